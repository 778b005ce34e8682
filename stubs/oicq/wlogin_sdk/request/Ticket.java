// Stand-in for the WtLogin SDK (oicq.wlogin_sdk, QQ account login), which no registry serves:
// one ticket: its bytes, its key, when it was made, and the PSKeys by domain.
package oicq.wlogin_sdk.request;

import java.util.HashMap;
import java.util.Map;

public class Ticket {
    public int _type;
    public byte[] _sig;
    public byte[] _sig_key;
    /** Seconds. */
    public long _create_time;
    public long _expire_time;
    public Map<String, byte[]> _pskey_map = new HashMap<>();

    public Ticket() {
    }

    public Ticket(int type, byte[] sig, byte[] sigKey, long createTime, long expireTime) {
        _type = type;
        _sig = sig;
        _sig_key = sigKey;
        _create_time = createTime;
        _expire_time = expireTime;
    }
}
