// Stand-in for the WtLogin SDK (oicq.wlogin_sdk, QQ account login), which no registry serves:
// helpers; shouldKick tells the codes whose tickets must be dropped and signed in again.
package oicq.wlogin_sdk.tools;

public class util {
    /** The tickets are gone or expired. */
    public static final int E_NO_TICKET = 15;
    /** The tickets were refused. */
    public static final int E_BAD_TICKET = 16;

    public static boolean shouldKick(int code) {
        return code == E_NO_TICKET || code == E_BAD_TICKET;
    }
}
