/*
 * Holds an immutable chat user (prefix, nick, host and level) that can be passed between
 * components as a Parcelable. Identity is the lowercased nick, so equals and hashCode ignore
 * prefix, host and level: "Ana" and "ANA" match in sets and maps.
 */
package chat.espana.core;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatsiUser implements Parcelable {

    private final String prefix;
    private final String nick;
    private final String lowerNick;
    private final String hostmask;
    private final int level;

    public ChatsiUser(String prefix, String nick, String host, int level) {
        this.prefix = prefix;
        this.nick = nick;
        // A null nick throws here, since lowerNick is derived at construction.
        this.lowerNick = nick.toLowerCase();
        this.hostmask = host;
        this.level = level;
    }

    public String getHostmask() {
        return hostmask;
    }

    public String getNick() {
        return this.nick;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getLevel() { return level; }

    public boolean isVoiced() {
        // Example: prefix "@+" makes both isVoiced and isOperator true, and toString gives
        // "@+Ana".
        return (this.prefix.indexOf('+') >= 0);
    }

    @Override
    public boolean equals(final Object o) {
        if (o instanceof ChatsiUser)
            return ((ChatsiUser) o).lowerNick.equals(this.lowerNick);
        return false;
    }

    public boolean isOperator() {
        return (this.prefix.indexOf('@') >= 0);
    }

    @Override
    public int hashCode() {
        return this.lowerNick.hashCode();
    }

    @Override
    public String toString() {
        return getPrefix() + getNick();
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. The stored lowerNick is
     * read back rather than recomputed, so changing either method's order breaks the other.
     */
    private ChatsiUser(Parcel in) {
        this.prefix = in.readString();
        this.nick = in.readString();
        this.lowerNick = in.readString();
        this.hostmask = in.readString();
        this.level = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.prefix);
        out.writeString(this.nick);
        out.writeString(this.lowerNick);
        out.writeString(this.hostmask);
        out.writeInt(this.level);
    }

    public static final Parcelable.Creator<ChatsiUser> CREATOR
            = new Parcelable.Creator<ChatsiUser>() {
        public ChatsiUser createFromParcel(Parcel in) {
            return new ChatsiUser(in);
        }

        public ChatsiUser[] newArray(int size) {
            return new ChatsiUser[size];
        }
    };
}
