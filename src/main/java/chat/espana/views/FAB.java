package chat.espana.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Round floating action button whose normal, pressed and shadow colours are set from code; its
 * background is the circle they colour.
 */
public class FAB extends AppCompatImageButton {

    private final GradientDrawable circle = new GradientDrawable();
    private int colorNormal, colorPressed;

    public FAB(Context context, AttributeSet attrs) {
        super(context, attrs);
        circle.setShape(GradientDrawable.OVAL);
        setBackground(circle);
        setElevation(6 * getResources().getDisplayMetrics().density);
    }

    public void setColorNormal(int color) {
        colorNormal = color;
        updateColors();
    }

    public void setColorPressed(int color) {
        colorPressed = color;
        updateColors();
    }

    private void updateColors() {
        circle.setColor(new ColorStateList(new int[][]{{android.R.attr.state_pressed}, {}},
                new int[]{colorPressed, colorNormal}));
    }

    // Shadow colours exist on the platform from Android 9; older versions keep the default shadow.
    public void setShadowColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setOutlineAmbientShadowColor(color);
            setOutlineSpotShadowColor(color);
        }
    }
}
