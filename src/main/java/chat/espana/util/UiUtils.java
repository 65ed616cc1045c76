package chat.espana.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import chat.espana.R;

/**
 * Theme ids, tints, size conversions and colour palettes shared by the screens.
 */
public class UiUtils {

    public static int getMainTheme(boolean dark) {
        return dark ? R.style.AppTheme_Dark : R.style.AppTheme_Light;
    }

    public static int getNormalDialogTheme(boolean dark) {
        return dark ? R.style.Dialog_Dark : R.style.Dialog_Light;
    }

    public static int getFullDialogTheme(boolean dark) {
        return dark ? R.style.FullDialog_Dark : R.style.FullDialog_Light;
    }

    public static int getSemiDialogTheme(boolean dark) {
        return dark ? R.style.SemiDialog_Dark : R.style.SemiDialog_Light;
    }

    public static int getBottomSheetTheme(boolean dark) {
        return dark ? R.style.BottomSheet_Dark : R.style.BottomSheet_Light;
    }

    public static void tintDrawable(Context context, Drawable drawable, @ColorRes int color) {
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, color));
    }

    /**
     * A mutated copy, so icons tinted with different colours do not share one tint.
     */
    public static Drawable getTintedDrawable(Context context, @DrawableRes int res, @ColorInt int color) {
        Drawable drawable = ContextCompat.getDrawable(context, res).mutate();
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    /**
     * Puts the drawable left of the text, tinted with the theme's text colour.
     */
    public static void setDrawableLeft(Context context, @DrawableRes int res, TextView view, boolean dark) {
        Drawable drawable = ContextCompat.getDrawable(context, res);
        tintDrawable(context, drawable, dark ? R.color.colorTextDark : R.color.colorText);
        view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    /**
     * Pixels to scaled pixels, the unit setTextSize takes.
     */
    public static float pxToSp(Context context, int px) {
        return px / context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Density-independent pixels to pixels, rounded.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Letter badge backgrounds: light colours under the dark theme's black letters, deep ones
     * under the light theme's white letters.
     */
    public static int[] getPrimaryPalette(boolean dark) {
        if (dark) {
            return new int[]{0xFFEF9A9A, 0xFFF48FB1, 0xFFCE93D8, 0xFF9FA8DA,
                    0xFF90CAF9, 0xFF80CBC4, 0xFFA5D6A7, 0xFFFFCC80};
        }
        return new int[]{0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5,
                0xFF2196F3, 0xFF009688, 0xFF4CAF50, 0xFFFF9800};
    }

    /**
     * Nick colours, readable on the theme's message background.
     */
    public static int[] getSecondaryPalette(boolean dark) {
        if (dark) {
            return new int[]{0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF7986CB,
                    0xFF64B5F6, 0xFF4DB6AC, 0xFF81C784, 0xFFFFB74D};
        }
        return new int[]{0xFFD32F2F, 0xFFC2185B, 0xFF7B1FA2, 0xFF303F9F,
                0xFF1976D2, 0xFF00796B, 0xFF388E3C, 0xFFF57C00};
    }

    /**
     * The 16 mIRC colours by code. Under the dark theme 0 and 1 swap, so 0 stays the background
     * colour and 1 the text colour.
     */
    public static int[] getAccentPalette(boolean dark) {
        return new int[]{dark ? 0xFF000000 : 0xFFFFFFFF, dark ? 0xFFFFFFFF : 0xFF000000,
                0xFF00007F, 0xFF009300, 0xFFFF0000, 0xFF7F0000, 0xFF9C009C, 0xFFFC7F00,
                0xFFFFFF00, 0xFF00FC00, 0xFF009393, 0xFF00FFFF, 0xFF0000FC, 0xFFFF00FF,
                0xFF7F7F7F, 0xFFD2D2D2};
    }
}
