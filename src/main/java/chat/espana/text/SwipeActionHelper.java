/*
 * Adds swipe handling to a RecyclerView: attach installs an ItemTouchHelper whose callback allows
 * left and right swipes but no dragging, paints a red strip with a white message icon under the
 * item as it slides, and passes each finished swipe to the listener with the item's adapter
 * position. The listener is read only when a swipe completes, so setListener must be called before
 * the first swipe, not necessarily before attach.
 */
package chat.espana.text;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;

import chat.espana.R;
import chat.espana.util.UiUtils;

public class SwipeActionHelper {

    Activity activity;
    RecyclerView recyclerView;
    SwipeListener listener;

    public SwipeActionHelper(Activity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;
    }

    public void setListener(SwipeListener listener) {
        this.listener = listener;
    }

    public void attach() {
        // Drag directions 0 and onMove returning false disable reordering, leaving only the two
        // swipe directions active.
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
                Drawable icon;
                ColorDrawable background;
                // False means the icon and background must be built on the next draw; it is set
                // once they are and cleared when the item is back at rest.
                boolean swiped;

                @Override
                public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                    return super.getSwipeDirs(recyclerView, viewHolder);
                }

                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                    // Only LEFT and RIGHT reach the listener. No callback fires while the RecyclerView
                    // has no adapter.
                    if (swipeDir == ItemTouchHelper.LEFT) {
                        int position = viewHolder.getAdapterPosition();
                        if (recyclerView.getAdapter() == null) return;
                        listener.onSwipeLeft(position, viewHolder);
                    } else if (swipeDir == ItemTouchHelper.RIGHT) {
                        int position = viewHolder.getAdapterPosition();
                        if (recyclerView.getAdapter() == null) return;
                        listener.onSwipeRight(position, viewHolder);
                    }
                }

                @Override
                public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                    super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

                    // Items with no adapter position, such as ones being removed, get only the
                    // default drawing.
                    if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
                        return;
                    }

                    if (!swiped) {
                        // Rebuilt on the first draw of each swipe; the icon must be a
                        // BitmapDrawable, and a new drawable holding its bitmap scaled to the
                        // icon_24 dimension is the one tinted white.
                        icon = ContextCompat.getDrawable(activity, R.drawable.ic_message_white_24dp);
                        background = new ColorDrawable(ContextCompat.getColor(activity, R.color.colorRed));
                        if (icon != null) {
                            Bitmap b = ((BitmapDrawable) icon).getBitmap();
                            icon = new BitmapDrawable(activity.getResources(), Bitmap.createScaledBitmap(b, (int) activity.getResources().getDimension(R.dimen.icon_24), (int) activity.getResources().getDimension(R.dimen.icon_24), true));
                            swiped = true;
                            UiUtils.tintDrawable(activity, icon, R.color.colorWhite);
                        }
                    }

                    // A zero offset means the item is back in place, so the next swipe rebuilds
                    // the drawables.
                    if (dX == 0) {
                        swiped = false;
                    }

                    View itemView = viewHolder.itemView;

                    // The same offset centers the icon vertically and insets it from the edge
                    // being revealed: a 72 px item with a 24 px icon gets 24 px both ways.
                    int iconMargin = (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
                    int iconTop = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
                    int iconBottom = iconTop + icon.getIntrinsicHeight();

                    // A right swipe (positive dX) reveals the left edge, so the strip grows from
                    // there as wide as the offset; a left swipe mirrors this from the right edge.
                    if (dX > 0) {
                        int iconLeft = itemView.getLeft() + iconMargin;
                        int iconRight = iconLeft + icon.getIntrinsicWidth();
                        icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
                        background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX), itemView.getBottom());
                    } else if (dX < 0) {
                        int iconLeft = itemView.getRight() - iconMargin - icon.getIntrinsicWidth();
                        int iconRight = itemView.getRight() - iconMargin;
                        icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
                        background.setBounds(itemView.getRight() + ((int) dX), itemView.getTop(), itemView.getRight(), itemView.getBottom());
                    } else {
                        icon.setBounds(0, 0, 0, 0);
                        background.setBounds(0, 0, 0, 0);
                    }

                    background.draw(canvas);
                    icon.draw(canvas);
                }

                @Override
                public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
                    // The item must travel a fifth of its width before release counts as a swipe.
                    return 0.2f;
                }
        };

        new ItemTouchHelper(callback).attachToRecyclerView(recyclerView);
    }

    /**
     * Receives completed swipes with the adapter position at swipe time and the holder,
     * onSwipeLeft for leftward swipes and onSwipeRight for rightward ones.
     */
    public interface SwipeListener {
        void onSwipeLeft(int position, RecyclerView.ViewHolder viewHolder);
        void onSwipeRight(int position, RecyclerView.ViewHolder viewHolder);
    }

}
