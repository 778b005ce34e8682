/*
 * Callback signalling that another user followed, with no data passed.
 */
package com.ralrotia.eggplant.relation;

public interface OtherUserFollowedListener {
  void onOtherUserFollowed();
}
