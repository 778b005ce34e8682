// Stand-in for the QAPM SDK (com.tencent.qapmsdk, not served by any registry; the tree holds a few
// of its files): one monitored socket and the time its first bytes arrived.
package com.tencent.qapmsdk.socket.model;

public class SocketInfo {
    public long firstPackageStamp;

    public void readStamp(long stamp) {
        if (firstPackageStamp == 0) {
            firstPackageStamp = stamp;
        }
    }
}
