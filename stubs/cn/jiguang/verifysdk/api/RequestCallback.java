// Stand-in for the JiGuang one-tap verify SDK (cn.jiguang.verifysdk), which no registry serves:
// the answer of init.
package cn.jiguang.verifysdk.api;

public interface RequestCallback<T> {
    void onResult(int code, T msg);
}
