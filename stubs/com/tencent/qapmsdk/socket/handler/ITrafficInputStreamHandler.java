// Stand-in for the QAPM SDK (com.tencent.qapmsdk, not served by any registry; the tree holds a few
// of its files): watches the bytes read from a socket.
package com.tencent.qapmsdk.socket.handler;

import com.tencent.qapmsdk.socket.model.SocketInfo;

public interface ITrafficInputStreamHandler {
    void onInput(byte[] b, int off, int len, int total, SocketInfo socketInfo);

    void onClose();
}
