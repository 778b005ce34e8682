// Stand-in for the JiGuang one-tap verify SDK (cn.jiguang.verifysdk), which no registry serves:
// the answer of loginAuth: the code, and the token for the app's server on success.
package cn.jiguang.verifysdk.api;

public interface VerifyListener {
    void onResult(int code, String content, String operator);
}
