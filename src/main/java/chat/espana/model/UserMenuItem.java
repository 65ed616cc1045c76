package chat.espana.model;

import androidx.annotation.DrawableRes;

/**
 * A row of the user menu: its label, icon and the action id the click handler switches on.
 */
public class UserMenuItem {

    private final String title;
    private final int icon;
    private final int type;

    public UserMenuItem(String title, @DrawableRes int icon, int type) {
        this.title = title;
        this.icon = icon;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public int getIcon() {
        return icon;
    }

    public int getType() {
        return type;
    }
}
