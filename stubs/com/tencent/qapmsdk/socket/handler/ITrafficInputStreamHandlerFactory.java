// Stand-in for the QAPM SDK (com.tencent.qapmsdk, not served by any registry; the tree holds a few
// of its files): makes a handler for each socket stream.
package com.tencent.qapmsdk.socket.handler;

public interface ITrafficInputStreamHandlerFactory {
    ITrafficInputStreamHandler create();
}
