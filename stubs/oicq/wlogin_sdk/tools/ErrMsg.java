// Stand-in for the WtLogin SDK (oicq.wlogin_sdk, QQ account login), which no registry serves:
// the message of a failed call.
package oicq.wlogin_sdk.tools;

public class ErrMsg {
    private final String message;

    public ErrMsg() {
        this("");
    }

    public ErrMsg(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return message;
    }
}
