/*
 * Client calls for the follow graph: three list fetches that each refill one set in
 * RelationManager, follow and unfollow calls that send a batch of uids and then update the
 * following set, and a relation lookup. Each call builds a protobuf request stamped with the
 * account's biz id and the caller's uid, submits it through RpcManager, and turns the observer's
 * response or error into a callback posted with ThreadUtils.runOnUiThread. Every callback is
 * optional, since each delivery checks it for null. Follow and unfollow share sendFollowRequest
 * and pass it an inner FollowCallback, which applies the RelationManager change before the caller
 * hears of success.
 */
package com.ralrotia.eggplant.relation;

import android.util.Log;

import com.ralrotia.account.AccountManager;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

import bellenor.FcgiSns;

public class FollowApi {
  /**
   * Tag for the error lines each onError writes with Log.e before reporting the failure.
   */
  private static final String logTag = "c";

  /**
   * onSuccess carries no data; the fetched uids are read afterwards from RelationManager.
   */
  public interface FollowListCallback {
    void onSuccess();

    void onFailure(int code, String message);
  }

  /**
   * Also used inside this class as the adapter between sendFollowRequest and the follow and
   * unfollow calls.
   */
  public interface FollowCallback {
    void onSuccess();

    void onFailure(int code, String message);
  }

  /**
   * Delivers either a RelationType mapped by RelationManager or an error code and message.
   */
  public interface RelationCallback {
    void onRelation(RelationManager.RelationType relationState);

    void onError(int code, String message);
  }

  /**
   * Replaces the follower set in RelationManager with the uids that the followerlist endpoint
   * returns for uid.
   */
  public static void fetchFollowers(long uid, final FollowListCallback cb) {
    FcgiSns.FollowListReq.Builder req = FcgiSns.FollowListReq.newBuilder();
    req.setBIZID(AccountManager.getInstance().getBiz());
    req.setUID(uid);
    RpcRequest task = new RpcRequest("fcgi/sns/followerlist");
    task.setPbRequest(req.build());
    task.setListener(new TaskObserver() {
      @Override
      public void onResponse(RpcRequest task, RpcResponse resp) {
        // Parsing happens on the observer's thread; only the store update and the callback are
        // posted to the UI thread.
        final FcgiSns.FollowListRsp rsp = (FcgiSns.FollowListRsp) resp.parseResponse(FcgiSns.FollowListRsp.getDefaultInstance());
        ThreadUtils.runOnUiThread(() -> handleResponse(rsp, cb));
      }

      private static void handleResponse(FcgiSns.FollowListRsp rsp, FollowListCallback cb) {
        if (rsp != null) {
          // The set is cleared before refilling, so an empty list leaves it empty and stale uids
          // drop out; each item's ToUID becomes one RelationUser, so three items give three adds.
          RelationManager.getInstance().clearFollowers();
          int size = rsp.getFollowListCount();
          for (int i = 0; i < size; i++) {
            FcgiSns.FollowItem item = rsp.getFollowList(i);
            if (item != null) {
              RelationManager.getInstance().addFollower(new RelationUser(item.getToUID()));
            }
          }
        }
        // onSuccess also fires when parsing returned null, and in that case the stored followers
        // stay as they were.
        if (cb != null) {
          cb.onSuccess();
        }
      }

      @Override
      public void onError(RpcRequest request, RpcError error) {
        // The error is logged, then its code and toString text go to onFailure.
        Log.e(FollowApi.logTag, error.toString());
        ThreadUtils.runOnUiThread(() -> handleError(cb, error));
      }

      private static void handleError(FollowListCallback cb, RpcError error) {
        if (cb != null) {
          cb.onFailure(error.code, error.toString());
        }
      }
    });
    RpcManager.submitTask(task);
  }

  /**
   * Same flow as fetchFollowers against the followedlist endpoint, refilling the following set
   * instead.
   */
  public static void fetchFollowing(long uid, final FollowListCallback cb) {
    FcgiSns.FollowListReq.Builder req = FcgiSns.FollowListReq.newBuilder();
    req.setBIZID(AccountManager.getInstance().getBiz());
    req.setUID(uid);
    RpcRequest task = new RpcRequest("fcgi/sns/followedlist");
    task.setPbRequest(req.build());
    task.setListener(new TaskObserver() {
      @Override
      public void onResponse(RpcRequest task, RpcResponse resp) {
        final FcgiSns.FollowListRsp rsp = (FcgiSns.FollowListRsp) resp.parseResponse(FcgiSns.FollowListRsp.getDefaultInstance());
        ThreadUtils.runOnUiThread(() -> handleResponse(rsp, cb));
      }

      private static void handleResponse(FcgiSns.FollowListRsp rsp, FollowListCallback cb) {
        if (rsp != null) {
          // Cleared first, as in fetchFollowers, so the set mirrors the latest response.
          RelationManager.getInstance().clearFollowings();
          int size = rsp.getFollowListCount();
          for (int i = 0; i < size; i++) {
            FcgiSns.FollowItem item = rsp.getFollowList(i);
            if (item != null) {
              RelationManager.getInstance().addFollowing(new RelationUser(item.getToUID()));
            }
          }
        }
        if (cb != null) {
          cb.onSuccess();
        }
      }

      @Override
      public void onError(RpcRequest request, RpcError error) {
        Log.e(FollowApi.logTag, error.toString());
        ThreadUtils.runOnUiThread(() -> handleError(cb, error));
      }

      private static void handleError(FollowListCallback cb, RpcError error) {
        if (cb != null) {
          cb.onFailure(error.code, error.toString());
        }
      }
    });
    RpcManager.submitTask(task);
  }

  /**
   * Same flow against the friendlist endpoint, refilling the friend set; it uses the follow-list
   * request and response types.
   */
  public static void fetchFriends(long uid, final FollowListCallback cb) {
    FcgiSns.FollowListReq.Builder req = FcgiSns.FollowListReq.newBuilder();
    req.setBIZID(AccountManager.getInstance().getBiz());
    req.setUID(uid);
    RpcRequest task = new RpcRequest("fcgi/sns/friendlist");
    task.setPbRequest(req.build());
    task.setListener(new TaskObserver() {
      @Override
      public void onResponse(RpcRequest task, RpcResponse resp) {
        final FcgiSns.FollowListRsp rsp = (FcgiSns.FollowListRsp) resp.parseResponse(FcgiSns.FollowListRsp.getDefaultInstance());
        ThreadUtils.runOnUiThread(() -> handleResponse(rsp, cb));
      }

      private static void handleResponse(FcgiSns.FollowListRsp rsp, FollowListCallback cb) {
        if (rsp != null) {
          RelationManager.getInstance().clearFriends();
          int size = rsp.getFollowListCount();
          for (int i = 0; i < size; i++) {
            FcgiSns.FollowItem item = rsp.getFollowList(i);
            if (item != null) {
              RelationManager.getInstance().addFriend(new RelationUser(item.getToUID()));
            }
          }
        }
        if (cb != null) {
          cb.onSuccess();
        }
      }

      @Override
      public void onError(RpcRequest request, RpcError error) {
        Log.e(FollowApi.logTag, error.toString());
        ThreadUtils.runOnUiThread(() -> handleError(cb, error));
      }

      private static void handleError(FollowListCallback cb, RpcError error) {
        if (cb != null) {
          cb.onFailure(error.code, error.toString());
        }
      }
    });
    RpcManager.submitTask(task);
  }

  /**
   * Follows every uid in targetUIDs for uid; on success each target is added to the following set
   * before cb hears of it.
   */
  public static void followUsers(long uid, long[] targetUIDs, final FollowCallback cb) {
    sendFollowRequest(uid, targetUIDs, "fcgi/sns/follow", new FollowCallback() {
      @Override
      public void onSuccess() {
        // The store update and the caller's callback run together in one posted task, so the new
        // following ids are already stored when onSuccess runs.
        ThreadUtils.runOnUiThread(() -> addFollowingIds(targetUIDs, cb));
      }

      private static void addFollowingIds(long[] targetUIDs, FollowCallback cb) {
        // Every requested uid is added. Success is reported only when no uid failed.
        for (long add : targetUIDs) {
          RelationManager.getInstance().addFollowingId(add);
        }
        if (cb != null) {
          cb.onSuccess();
        }
      }

      @Override
      public void onFailure(int errorCode, String errorMessage) {
        // On failure RelationManager is left untouched, and the code and message pass through
        // unchanged.
        ThreadUtils.runOnUiThread(() -> notifyFailure(cb, errorCode, errorMessage));
      }

      private static void notifyFailure(FollowCallback cb, int errorCode, String errorMessage) {
        if (cb != null) {
          cb.onFailure(errorCode, errorMessage);
        }
      }
    });
  }

  /**
   * Mirror of followUsers against the unfollow endpoint; on success each target is removed from
   * the following set.
   */
  public static void unfollowUsers(long uid, long[] targetUIDs, final FollowCallback cb) {
    sendFollowRequest(uid, targetUIDs, "fcgi/sns/unfollow", new FollowCallback() {
      @Override
      public void onSuccess() {
        ThreadUtils.runOnUiThread(() -> removeFollowings(targetUIDs, cb));
      }

      // Runs only after a batch with no failed uid, and every target is removed before
      // cb.onSuccess.
      private static void removeFollowings(long[] targetUIDs, FollowCallback cb) {
        for (long remove : targetUIDs) {
          RelationManager.getInstance().removeFollowing(remove);
        }
        if (cb != null) {
          cb.onSuccess();
        }
      }

      @Override
      public void onFailure(int errorCode, String errorMessage) {
        ThreadUtils.runOnUiThread(() -> notifyFailure(cb, errorCode, errorMessage));
      }

      private static void notifyFailure(FollowCallback cb, int errorCode, String errorMessage) {
        if (cb != null) {
          cb.onFailure(errorCode, errorMessage);
        }
      }
    });
  }

  /**
   * Sends one follow-style request for a batch of target uids to the given cgi path and reduces
   * the outcome to a single success or failure for the whole batch.
   */
  public static void sendFollowRequest(long uid, long[] targetUIDs, String cgi, final FollowCallback
          cb) {
    FcgiSns.FollowReq.Builder req = FcgiSns.FollowReq.newBuilder();
    req.setBIZID(AccountManager.getInstance().getBiz());
    req.setUID(uid);
    // Target uids are appended in array order; an empty array sends a request with an empty list.
    for (long uid2 : targetUIDs) {
      req.addUIDList(uid2);
    }
    RpcRequest task = new RpcRequest(cgi);
    task.setPbRequest(req.build());
    task.setListener(new TaskObserver() {
      @Override
      public void onResponse(RpcRequest task, RpcResponse resp) {
        FcgiSns.FollowRsp rsp = (FcgiSns.FollowRsp) resp.parseResponse(FcgiSns.FollowRsp.getDefaultInstance());
        // A response that fails to parse is reported as a failure with code -1 and an empty
        // message.
        if (rsp == null) {
          ThreadUtils.runOnUiThread(() -> notifyFailure(cb, -1, ""));
          return;
        }
        // If the server lists any failed uid, the whole batch is reported as failure with code -1
        // and an empty message; for example, targets {10, 20} with a fail list holding 20 give
        // size 1, so onFailure(-1, "") runs and the follow wrappers update nothing.
        int size = rsp.getFailListCount();
        long[] failList = new long[size];
        for (int i2 = 0; i2 < size; i2++) {
          failList[i2] = rsp.getFailList(i2);
        }
        if (size > 0) {
          ThreadUtils.runOnUiThread(() -> notifyFailure(cb, -1, ""));
          return;
        }
        // Success is reported only when the response parses and lists no failed uid.
        ThreadUtils.runOnUiThread(() -> notifySuccess(cb));
      }

      private static void notifyFailure(FollowCallback cb, int code, String message) {
        if (cb != null) {
          cb.onFailure(code, message);
        }
      }

      private static void notifySuccess(FollowCallback cb) {
        if (cb != null) {
          cb.onSuccess();
        }
      }

      @Override
      public void onError(RpcRequest request, RpcError error) {
        Log.e(FollowApi.logTag, error.toString());
        ThreadUtils.runOnUiThread(() -> notifyError(cb, error));
      }

      private static void notifyError(FollowCallback cb, RpcError error) {
        if (cb != null) {
          // Unlike the list fetches, an RPC error here reports the server message instead of the
          // error's toString.
          cb.onFailure(error.code, error.getServerMessage());
        }
      }
    });
    RpcManager.submitTask(task);
  }

  /**
   * Asks for the relation between uid and dstUID. The result is delivered as a RelationType.
   */
  public static void getRelation(long uid, long dstUID, final RelationCallback cb) {
    FcgiSns.GetRelationReq.Builder req = FcgiSns.GetRelationReq.newBuilder();
    req.setBIZID(AccountManager.getInstance().getBiz());
    req.setUID(uid);
    req.setToUID(dstUID);
    RpcRequest task = new RpcRequest("fcgi/sns/getrelation");
    task.setPbRequest(req.build());
    task.setListener(new TaskObserver() {
      @Override
      public void onResponse(RpcRequest task, RpcResponse resp) {
        FcgiSns.GetRelationRsp rsp = (FcgiSns.GetRelationRsp) resp.parseResponse(FcgiSns.GetRelationRsp.getDefaultInstance());
        // A null parse or a missing relation field becomes onError with code -1 and an empty
        // message.
        if (rsp == null || rsp.getRelation() == null) {
          ThreadUtils.runOnUiThread(() -> handleMissingRelation(cb));
          return;
        }
        // RelationManager maps the server relation type to a RelationType before the result is
        // posted.
        final RelationManager.RelationType relation = RelationManager.getInstance().toRelationState(rsp
                .getRelation().getRType());
        ThreadUtils.runOnUiThread(() -> handleRelation(cb, relation));
      }

      private static void handleRelation(RelationCallback cb, RelationManager.RelationType relation) {
        if (cb != null) {
          cb.onRelation(relation);
        }
      }

      private static void handleMissingRelation(RelationCallback cb) {
        if (cb != null) {
          cb.onError(-1, "");
        }
      }

      @Override
      public void onError(RpcRequest request, RpcError error) {
        Log.e(FollowApi.logTag, error.toString());
        ThreadUtils.runOnUiThread(() -> handleError(cb, error));
      }

      private static void handleError(RelationCallback cb, RpcError error) {
        if (cb != null) {
          // RPC errors pass their code and toString text to onError.
          cb.onError(error.code, error.toString());
        }
      }
    });
    RpcManager.submitTask(task);
  }
}
