/*
 * Shows gallery items as a grid of thumbnails and reports taps to the hosting context through
 * GalleryCallback. Each bind starts an AsyncTaskEx on this adapter's own TaskExecutor, which reads
 * the item's Uri off the main thread; Picasso then loads a 150×150 center-cropped thumbnail into
 * the holder. A holder keeps the last task started for it, so a rebind can cancel that task before
 * the reused view gets a new image. In select mode each cell also shows its title, and a tap
 * reports that title; otherwise a tap reports the whole item.
 */
package chat.espana.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import chat.espana.R;
import chat.espana.gallery.task.AsyncTaskEx;
import chat.espana.gallery.task.TaskExecutor;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ItemViewHolder> {

    private final Context context;
    private final TaskExecutor taskExecutor;
    private final ArrayList<GalleryItem> items;
    private final RecyclerView recyclerView;
    private final Boolean selectMode;

    private GalleryCallback listener;

    public GalleryAdapter(Context context, ArrayList<GalleryItem> items, RecyclerView recyclerView, boolean selectMode) {
        // One core thread, up to ten threads, and extra threads that sit idle end after ten
        // seconds; TaskExecutor explains how its queue makes the pool grow.
        this.taskExecutor = new TaskExecutor(1, 10, 10);
        this.context = context;
        this.items = items;
        this.recyclerView = recyclerView;
        this.selectMode = selectMode;

        // The context is the only source of the callback; if it does not implement
        // GalleryCallback, the cast failure is swallowed and listener stays null.
        try {
            this.listener = (GalleryCallback) context;
        } catch (ClassCastException ignored) { }
    }

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tapped cell's layout position indexes the same list that onBindViewHolder reads.
            int position = recyclerView.getChildLayoutPosition(view);
            // In select mode a click reports the item's title, its folder name. Otherwise it reports the
            // whole item.
            if (selectMode) {
                listener.onBucketSelected(items.get(position).getTitle());
            } else {
                listener.onItemSelected(items.get(position));
            }
        }
    };

    @SuppressLint({"RecyclerView", "SetTextI18n"})
    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {

        final GalleryItem item = items.get(position);
        // Cancelling sets the old task's flag, so its finish takes the cancelled path instead of
        // onPostExecute, and the old Uri never reaches this reused view.
        if (holder.loadTask != null && !holder.loadTask.isCancelled()) {
            holder.loadTask.cancel(true);
        }

        holder.loadTask = new AsyncTaskEx<Void, Void, Uri>() {
            @Override
            public Uri doInBackground(Void... nothing) {
                // A task cancelled before it runs returns null, which onPostExecute treats as
                // nothing to load.
                if (isCancelled()) {
                    return null;
                }
                return item.getUri();
            }

            @Override
            public void onPostExecute(Uri imgUri) {
                super.onPostExecute(imgUri);
                if (imgUri == null) {
                    return;
                }

                // Runs on the thread that delivers AsyncTaskEx results. The memory cache is
                // neither read nor written and the network cache is skipped, so each bind loads
                // the image again at 150×150.
                Picasso.with(context)
                        .load(imgUri)
                        .placeholder(R.drawable.preview)
                        .error(R.drawable.preview)
                        .resize(150, 150)
                        .centerCrop()
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .noFade()
                        .into(holder.thumbnail);
            }
        };

        taskExecutor.execute(holder.loadTask);

        // Visibility is set on every bind because a holder can move between positions and modes.
        if (selectMode) {
            holder.titleView.setVisibility(View.VISIBLE);
            holder.titleView.setText(item.getTitle());
        }
        else {
            holder.titleView.setVisibility(View.GONE);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.gallery_item, parent, false);

        // One shared listener serves every cell and finds the position from the clicked view.
        view.setOnClickListener(itemClickListener);
        return new ItemViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Holds one cell's thumbnail and title views and the load task last started for it.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView thumbnail;
        AsyncTaskEx<Void, Void, Uri> loadTask;
        TextView titleView;

        public View view;

        ItemViewHolder(View view) {
            super(view);
            this.view = view;
            thumbnail = view.findViewById(R.id.image);
            titleView = view.findViewById(R.id.title);
        }

    }

}
