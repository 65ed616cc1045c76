package chat.espana.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import chat.espana.R;

/**
 * Tutorial overlay: dims the window, leaves a clear circle around the target view and shows a
 * title, a text and a dismiss button next to it. Dismissing removes it and reports the detach.
 */
public class ShowcaseView extends FrameLayout {
    private static final String PREFS_NAME = "showcaseview";

    private final LinearLayout contentBox;
    private final TextView titleView;
    private final TextView contentView;
    private final Button dismissButton;
    private final Paint clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int maskColor;
    private View target;
    private float targetX;
    private float targetY;
    private float radius;
    private boolean showOnce;
    private long delay;
    private ShowcaseDetachedListener detachedListener;

    public ShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        // The clear circle needs its own layer to punch through the dim colour.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // The showcase colour at 90% opacity, so the screen stays visible under it.
        maskColor = (ContextCompat.getColor(context, R.color.colorShowcase) & 0x00FFFFFF) | 0xE6000000;
        // Touches outside the button do not reach the screen below.
        setClickable(true);

        int padding = dp(24);
        contentBox = new LinearLayout(context);
        contentBox.setOrientation(LinearLayout.VERTICAL);
        contentBox.setPadding(padding, padding, padding, padding);

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        contentBox.addView(titleView);

        contentView = new TextView(context);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        contentBox.addView(contentView);

        dismissButton = new Button(context);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.END;
        buttonParams.topMargin = dp(16);
        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
            }
        });
        contentBox.addView(dismissButton, buttonParams);

        addView(contentBox, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void setDetachedListener(ShowcaseDetachedListener detachedListener) {
        this.detachedListener = detachedListener;
    }

    public void setConfig(ShowcaseConfig config) {
        delay = config.getDelay();
    }

    private String showOnceKey() {
        return "shown_" + titleView.getText() + "_" + contentView.getText();
    }

    /**
     * Adds the overlay to the activity's window after the configured delay. A show-once view
     * that was shown before is not added and is reported as dismissed at once, so a queue moves
     * on to its next view.
     */
    public void show(Activity activity) {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (showOnce && prefs.getBoolean(showOnceKey(), false)) {
            notifyDetached();
            return;
        }
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (showOnce) {
                    prefs.edit().putBoolean(showOnceKey(), true).apply();
                }
                decorView.addView(ShowcaseView.this, new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }, delay);
    }

    private void hide() {
        ((ViewGroup) getParent()).removeView(this);
        notifyDetached();
    }

    private void notifyDetached() {
        if (detachedListener != null) {
            detachedListener.onDetached(this, true, false);
        }
    }

    /**
     * Centres the circle on the target and puts the texts below it when the target is in the
     * upper half of the screen, above it otherwise.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int[] ownLocation = new int[2];
        int[] targetLocation = new int[2];
        getLocationInWindow(ownLocation);
        target.getLocationInWindow(targetLocation);
        targetX = targetLocation[0] - ownLocation[0] + target.getWidth() / 2f;
        targetY = targetLocation[1] - ownLocation[1] + target.getHeight() / 2f;
        radius = Math.max(target.getWidth(), target.getHeight()) / 2f + dp(16);
        if (targetY < getHeight() / 2f) {
            contentBox.setY(targetY + radius);
        } else {
            contentBox.setY(targetY - radius - contentBox.getHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(maskColor);
        canvas.drawCircle(targetX, targetY, radius, clearPaint);
    }

    public static class Builder {
        private final ShowcaseView showcaseView;

        public Builder(Activity activity) {
            showcaseView = new ShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            showcaseView.target = target;
            return this;
        }

        /**
         * An empty title hides the title line.
         */
        public Builder setTitle(String title) {
            showcaseView.titleView.setText(title);
            showcaseView.titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
            return this;
        }

        public Builder setContentText(String text) {
            showcaseView.contentView.setText(text);
            return this;
        }

        public Builder setButtonText(String text) {
            showcaseView.dismissButton.setText(text);
            return this;
        }

        /**
         * Shows the view only the first time; the shown mark is kept in shared preferences under
         * the title and text.
         */
        public Builder setShowOnce(boolean showOnce) {
            showcaseView.showOnce = showOnce;
            return this;
        }

        public ShowcaseView build() {
            return showcaseView;
        }
    }
}
