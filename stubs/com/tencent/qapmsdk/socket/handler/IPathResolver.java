// Stand-in for the QAPM SDK (com.tencent.qapmsdk, not served by any registry; the tree holds a few
// of its files): turns a request path into the name it is reported under.
package com.tencent.qapmsdk.socket.handler;

public interface IPathResolver {
    String resolve(String sourcePath);
}
