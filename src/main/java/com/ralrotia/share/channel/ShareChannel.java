/*
 * Base for platform channels: holds the context that subclasses use and requires onActivityResult,
 * which receives the platform's returned intent.
 */
package com.ralrotia.share.channel;

import android.content.Context;
import android.content.Intent;

import com.ralrotia.share.callback.ShareDispatcher;

abstract public class ShareChannel implements ShareDispatcher {

    Context context;

    public ShareChannel(Context context) {
        this.context = context;
    }

    abstract public void onActivityResult(int requestCode, int resultCode, Intent data);

}
