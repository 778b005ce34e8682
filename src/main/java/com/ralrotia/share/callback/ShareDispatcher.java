/*
 * Declares a single callback, share, which takes a share entity and a listener that receives the
 * outcome.
 */
package com.ralrotia.share.callback;

import com.ralrotia.share.Share;

public interface ShareDispatcher {
    public void share(final Share.ShareEntity e, final Share.ShareListener l);
}
