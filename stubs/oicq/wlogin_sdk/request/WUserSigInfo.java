// Stand-in for the WtLogin SDK (oicq.wlogin_sdk, QQ account login), which no registry serves:
// the tickets of a signed-in account, by ticket type; it travels in intents.
package oicq.wlogin_sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class WUserSigInfo implements Parcelable {
    final Map<Integer, Ticket> tickets = new HashMap<>();

    public WUserSigInfo() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(tickets.size());
        for (Ticket t : tickets.values()) {
            out.writeInt(t._type);
            out.writeByteArray(t._sig);
            out.writeByteArray(t._sig_key);
            out.writeLong(t._create_time);
            out.writeLong(t._expire_time);
        }
    }

    public static final Creator<WUserSigInfo> CREATOR = new Creator<WUserSigInfo>() {
        @Override
        public WUserSigInfo createFromParcel(Parcel in) {
            WUserSigInfo info = new WUserSigInfo();
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                Ticket t = new Ticket(in.readInt(), in.createByteArray(), in.createByteArray(), in.readLong(), in.readLong());
                info.tickets.put(t._type, t);
            }
            return info;
        }

        @Override
        public WUserSigInfo[] newArray(int size) {
            return new WUserSigInfo[size];
        }
    };
}
