// Stand-in for the Tencent XG push SDK (com.tencent.android.tpush), which no registry serves:
// a shown notification.
package com.tencent.android.tpush;

public class XGPushShowedResult {
}
