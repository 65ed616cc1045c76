/*
 * Shows a snackbar as soon as it is constructed: the background comes from the color resource id,
 * the text gets white color and the FontNormal style, and an indefinite snackbar gets an OK action
 * that dismisses it.
 */
package chat.espana.text;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import chat.espana.R;
import chat.espana.util.UiUtils;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarHelper {
    public SnackbarHelper(Context context, View parent, String text, int id, int duration) {
        Snackbar snackbar = Snackbar.make(parent, text, duration);
        // An indefinite snackbar gets a dismiss action.
        if (duration == Snackbar.LENGTH_INDEFINITE) {
            snackbar.setAction("OK", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snackbar.dismiss();
                }
            });
        }
        // Applies even when no action was added.
        snackbar.setActionTextColor(context.getResources().getColor(R.color.colorWhite));
        View group = snackbar.getView();
        group.setBackgroundColor(ContextCompat.getColor(context, id));
        TextView textView = group.findViewById(R.id.snackbar_text);
        // Text size is set after the appearance, so it overrides any size the style carries.
        textView.setTextAppearance(context, R.style.FontNormal);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(UiUtils.pxToSp(context, 14));
        snackbar.show();
    }
}
