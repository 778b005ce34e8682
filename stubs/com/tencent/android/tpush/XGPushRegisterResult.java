// Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves:
// the outcome of a registration.
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
