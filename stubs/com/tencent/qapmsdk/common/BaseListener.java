// Stand-in for the QAPM SDK (com.tencent.qapmsdk, not served by any registry; the tree holds a few
// of its files): the base of its listeners.
package com.tencent.qapmsdk.common;

public interface BaseListener {
}
