/*
 * Builds a grid of emoji strings once, in the constructor, and keeps it in a popup window that
 * show and dismiss open and close. A keyboard is made only through
 * Builder.fromRoot(root).build(input, button); the root view supplies the context, the display
 * density and the window that the popup is anchored to. Tapping a cell edits the input's text
 * directly, and the dismiss listener keeps the toggle button's selected state in step with the
 * popup.
 */
package chat.espana.emoji;

import android.content.Context;
import android.text.Editable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A panel of common emoji shown above the input row; tapping one inserts it at the cursor of
 * the {@link EmojiEditText}. The toggle button is marked selected while the panel is shown.
 */
public class EmojiKeyboard {
    // Hearts, hands and a few others after the emoticons block.
    private static final int[] EXTRA_EMOJI = {0x2764, 0x1F494, 0x1F495, 0x1F44D, 0x1F44E, 0x1F44C,
            0x1F44F, 0x1F64F, 0x1F4AA, 0x1F44B, 0x1F525, 0x1F389, 0x1F48B, 0x1F339, 0x2B50, 0x1F4A9};

    private final View rootView;
    private final EmojiEditText editText;
    private final ImageButton toggleButton;
    private final PopupWindow popup;

    private EmojiKeyboard(View rootView, EmojiEditText editText, ImageButton toggleButton) {
        this.rootView = rootView;
        this.editText = editText;
        this.toggleButton = toggleButton;
        Context context = rootView.getContext();

        List<String> emoji = new ArrayList<>();
        // Adds the 80 code points from 0x1F600 to 0x1F64F inclusive, then the 16 extras, giving 96
        // cells, or 12 rows of 8; Character.toChars makes a surrogate pair for values above
        // 0xFFFF.
        for (int codePoint = 0x1F600; codePoint <= 0x1F64F; codePoint++) {
            emoji.add(new String(Character.toChars(codePoint)));
        }
        for (int codePoint : EXTRA_EMOJI) {
            emoji.add(new String(Character.toChars(codePoint)));
        }

        GridView grid = new GridView(context);
        grid.setNumColumns(8);
        // Resource id 0 is never used because getView builds its own TextView; a recycled view
        // keeps its size and padding and only has its text set again.
        grid.setAdapter(new ArrayAdapter<String>(context, 0, emoji) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView item = (TextView) convertView;
                if (item == null) {
                    item = new TextView(getContext());
                    item.setGravity(Gravity.CENTER);
                    item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
                    item.setPadding(0, dp(6), 0, dp(6));
                }
                item.setText(getItem(position));
                return item;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                insert((String) parent.getItemAtPosition(position));
            }
        });

        // The panel takes the theme's window background colour.
        TypedValue background = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        grid.setBackgroundColor(background.data);

        popup = new PopupWindow(grid, ViewGroup.LayoutParams.MATCH_PARENT, dp(250));
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs however the popup closes, dismiss() included, so the button is never left
                // selected.
                EmojiKeyboard.this.toggleButton.setSelected(false);
            }
        });
    }

    private int dp(int value) {
        // Converts dp to pixels with rounding, e.g. 250 at density 2.75 gives 687.5, which rounds
        // to 688.
        return Math.round(value * rootView.getResources().getDisplayMetrics().density);
    }

    private void insert(String emoji) {
        Editable text = editText.getText();
        // A selection index of -1 (no cursor) is clamped to 0, so the emoji then goes at the
        // start.
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        // The selection may run backwards, so min and max order its ends; any selected text is
        // replaced by the emoji.
        text.replace(Math.min(start, end), Math.max(start, end), emoji);
    }

    public boolean isShowing() {
        return popup.isShowing();
    }

    /**
     * Shows the panel with its bottom edge on the top of the toggle button.
     */
    public void show() {
        int[] location = new int[2];
        toggleButton.getLocationInWindow(location);
        // With BOTTOM gravity, y is measured up from the window's bottom edge, e.g. window height
        // 2000 and button top 1800 give 200, so the panel ends at the button's top.
        popup.showAtLocation(rootView, Gravity.BOTTOM | Gravity.START, 0,
                rootView.getRootView().getHeight() - location[1]);
        toggleButton.setSelected(true);
    }

    public void dismiss() {
        popup.dismiss();
    }

    public static class Builder {
        private final View rootView;

        /**
         * Private, so fromRoot is the only way to get a builder.
         */
        private Builder(View rootView) {
            this.rootView = rootView;
        }

        public static Builder fromRoot(View rootView) {
            return new Builder(rootView);
        }

        public EmojiKeyboard build(EmojiEditText editText, ImageButton toggleButton) {
            return new EmojiKeyboard(rootView, editText, toggleButton);
        }
    }
}
