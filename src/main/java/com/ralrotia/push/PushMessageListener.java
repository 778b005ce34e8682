/*
 * Contract for receiving a pushed message as a Bundle with its Context.
 */
package com.ralrotia.push;

import android.content.Context;
import android.os.Bundle;

public interface PushMessageListener {
    void onMessage(Context context, Bundle bundle);
}
