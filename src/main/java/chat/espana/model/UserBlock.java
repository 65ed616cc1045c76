package chat.espana.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserBlock
        implements Parcelable {

    public String getHostmask() {
        return hostmask;
    }

    public String getNick() {
        return nick;
    }

    private String hostmask;
    private String nick;

    public static final Creator<UserBlock> CREATOR = new Creator<UserBlock>() {
        @Override
        public UserBlock createFromParcel(Parcel in) {
            return new UserBlock(in);
        }

        @Override
        public UserBlock[] newArray(int size) {
            return new UserBlock[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes nick before hostmask; readFromParcel reads in the same order, so change both
        // together or the two fields swap.
        dest.writeString(nick);
        dest.writeString(hostmask);
    }

    public UserBlock(String hostmask, String nick) {
        this.hostmask = hostmask;
        this.nick = nick;
    }

    private UserBlock(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        // Must mirror writeToParcel: nick first, then hostmask.
        nick = in.readString();
        hostmask = in.readString();
    }
}
