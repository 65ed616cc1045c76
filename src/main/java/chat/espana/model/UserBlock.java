package chat.espana.model;

import android.os.Parcel;
import android.os.Parcelable;

public class UserBlock
        implements Parcelable {

    public String getUserName() {
        return userName;
    }

    public String getUserId() {
        return userId;
    }

    private String userName;
    private String userId;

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
        // Writes userId before userName; readFromParcel reads in the same order, so change both
        // together or the two fields swap.
        dest.writeString(userId);
        dest.writeString(userName);
    }

    public UserBlock(String userName, String userId) {
        this.userName = userName;
        this.userId = userId;
    }

    private UserBlock(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        // Must mirror writeToParcel: userId first, then userName.
        userId = in.readString();
        userName = in.readString();
    }
}
