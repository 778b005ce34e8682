/*
 * Requests investigation questions and submits answers through RPC calls, and each request is
 * stamped with the account's business ID. Every public method builds its protobuf request,
 * attaches a TaskObserver and then submits it. Results therefore arrive later and pass through
 * ThreadUtils.run before they reach the caller's callback. When there is no usable payload, the
 * callback gets code -1 and null data. A null callback is tolerated everywhere. Results leave
 * these methods only through the callback interfaces; nothing is returned or kept in fields.
 */
package com.ralrotia.eggplant.session;

import com.ralrotia.account.AccountManager;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

import java.util.List;

import bellenor.FcgiInvestigation.AnswerInfo;
import bellenor.FcgiInvestigation.EnumInvType;
import bellenor.FcgiInvestigation.InvestigationAnswerReq;
import bellenor.FcgiInvestigation.InvestigationAnswerRsp;
import bellenor.FcgiInvestigation.InvestigationInfo;
import bellenor.FcgiInvestigation.InvestigationItem;
import bellenor.FcgiInvestigation.InvestigationReq;
import bellenor.FcgiInvestigation.InvestigationRsp;

public class InvestigationApi {
    private static final String TAG = LoginApi.class.getSimpleName();

    /**
     * Receives the server's return code and the question list; rtCode is -1 and questions is null
     * when no parsed response was available.
     */
    public interface InvestigationCallback {
        void onInfo(long rtCode, List<InvestigationInfo> questions);
    }

    /**
     * Receives the answer call's return code. It gets -1 when the reply was missing or unparsable,
     * or when the request failed with a non-null error.
     */
    public interface AnswerCallback {
        void onAnswered(int code);
    }

    /**
     * Asks for exactly one question of each listed type, so a list of three types yields three
     * items, each with question count 1. The types list must not be null, since it is iterated
     * directly. An empty list sends a request with no items.
     */
    public static void queryQuestionList(List<EnumInvType> types, final InvestigationCallback callback) {
        InvestigationReq.Builder pbBuilder = InvestigationReq.newBuilder();
        pbBuilder.setBIZID(AccountManager.getInstance().getBiz());
        for (EnumInvType type : types) {
            InvestigationItem.Builder item = InvestigationItem.newBuilder();
            item.setInvType(type);
            item.setQuestionNum(1);
            pbBuilder.addItemList(item.build());
        }

        // Both question queries post to the same endpoint and differ only in the items they build.
        RpcRequest rpcReq = new RpcRequest("fcgi/investigation/queryquestionlist");
        rpcReq.setPbRequest(pbBuilder.build());

        rpcReq.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest req, RpcResponse response) {
                if (response != null) {
                    // parseResponse is given the default instance as the target message type. A
                    // null result is reported to the callback as -1 with no list.
                    InvestigationRsp rsp = (InvestigationRsp) response.parseResponse(InvestigationRsp.getDefaultInstance());
                    if (rsp != null) {
                        long rtcode = rsp.getRtCode();
                        List<InvestigationInfo> infos = rsp.getQuestionListList();
                        ThreadUtils.run(() -> notifySuccess(callback, rtcode, infos));
                    } else {
                        ThreadUtils.run(() -> notifyMissingRsp(callback));
                    }
                } else {
                    ThreadUtils.run(() -> notifyNoResponse(callback));
                }
            }

            private static void notifySuccess(InvestigationCallback callback, long rtcode, List<InvestigationInfo> infos) {
                if (callback != null) {
                    callback.onInfo(rtcode, infos);
                }
            }

            private static void notifyMissingRsp(InvestigationCallback callback) {
                if (callback != null) {
                    callback.onInfo(-1, null);
                }
            }

            private static void notifyNoResponse(InvestigationCallback callback) {
                if (callback != null) {
                    callback.onInfo(-1, null);
                }
            }

            @Override
            public void onError(RpcRequest req, RpcError error) {
                // A null error produces no callback at all. A non-null error reaches
                // notifyRequestError, which reports nothing for this query, so callers must not
                // wait on onInfo after a failed request.
                if (error != null) {
                    ThreadUtils.run(() -> notifyRequestError(callback));
                }
            }

            // Request errors are not reported to the callback for this query.
            private static void notifyRequestError(InvestigationCallback callback) {
            }
        });

        // Submission is the last step, after both the request payload and the listener are in
        // place.
        RpcManager.submitTask(rpcReq);
    }

    /**
     * Sends the same request as queryQuestionList but for a single type with a caller-chosen
     * count. For example, num 5 sends one item asking for five questions of that type. num goes
     * into the request unchecked.
     */
    public static void queryQuestionListByType(EnumInvType type, int num, final InvestigationCallback callback) {
        InvestigationReq.Builder pbBuilder = InvestigationReq.newBuilder();
        pbBuilder.setBIZID(AccountManager.getInstance().getBiz());
        InvestigationItem.Builder item = InvestigationItem.newBuilder();
        item.setInvType(type);
        item.setQuestionNum(num);
        pbBuilder.addItemList(item.build());

        RpcRequest rpcReq = new RpcRequest("fcgi/investigation/queryquestionlist");
        rpcReq.setPbRequest(pbBuilder.build());

        rpcReq.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest req, RpcResponse response) {
                if (response != null) {
                    InvestigationRsp rsp = (InvestigationRsp) response.parseResponse(InvestigationRsp.getDefaultInstance());
                    if (rsp != null) {
                        long rtcode = rsp.getRtCode();
                        List<InvestigationInfo> infos = rsp.getQuestionListList();
                        ThreadUtils.run(() -> notifySuccess(callback, rtcode, infos));
                    } else {
                        ThreadUtils.run(() -> notifyMissingRsp(callback));
                    }
                } else {
                    ThreadUtils.run(() -> notifyNoResponse(callback));
                }
            }

            private static void notifySuccess(InvestigationCallback callback, long rtcode, List<InvestigationInfo> infos) {
                if (callback != null) {
                    callback.onInfo(rtcode, infos);
                }
            }

            private static void notifyMissingRsp(InvestigationCallback callback) {
                if (callback != null) {
                    callback.onInfo(-1, null);
                }
            }

            private static void notifyNoResponse(InvestigationCallback callback) {
                if (callback != null) {
                    callback.onInfo(-1, null);
                }
            }

            @Override
            public void onError(RpcRequest req, RpcError error) {
                // Unlike queryQuestionList, a request error here reaches the callback as -1 with a
                // null list; a null error still reports nothing.
                if (error != null) {
                    ThreadUtils.run(() -> notifyRequestError(callback));
                }
            }

            private static void notifyRequestError(InvestigationCallback callback) {
                if (callback != null) {
                    callback.onInfo(-1, null);
                }
            }
        });

        RpcManager.submitTask(rpcReq);
    }

    /**
     * Sends the answers from a sender uid and role type to a recipient uid and role type, under
     * the account's business ID. answers must not be null, because the whole list is added to the
     * request. The callback gets the server's retCode, or -1 when no parsed reply arrived or the
     * request failed with a non-null error.
     */
    public static void submitAnswers(long fromuid, int fromtype, long touid, int totype, List<AnswerInfo> answers, final AnswerCallback callback) {
        InvestigationAnswerReq.Builder pbBuilder = InvestigationAnswerReq.newBuilder();
        pbBuilder.setBIZID(AccountManager.getInstance().getBiz());
        pbBuilder.setFromUid(fromuid);
        pbBuilder.setFromRoleType(fromtype);
        pbBuilder.setToUid(touid);
        pbBuilder.setToRoleType(totype);
        pbBuilder.addAllAnswerList(answers);

        RpcRequest rpcReq = new RpcRequest("fcgi/investigation/AnswerQuestionList");
        rpcReq.setPbRequest(pbBuilder.build());

        rpcReq.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest req, RpcResponse response) {
                if (response != null) {
                    InvestigationAnswerRsp rsp = (InvestigationAnswerRsp) response.parseResponse(InvestigationAnswerRsp.getDefaultInstance());
                    if (rsp != null) {
                        int rtcode = rsp.getRetCode();
                        ThreadUtils.run(() -> notifySuccess(callback, rtcode));
                    } else {
                        ThreadUtils.run(() -> notifyMissingRsp(callback));
                    }
                } else {
                    ThreadUtils.run(() -> notifyNoResponse(callback));
                }
            }

            private static void notifySuccess(AnswerCallback callback, int rtcode) {
                if (callback != null) {
                    callback.onAnswered(rtcode);
                }
            }

            private static void notifyMissingRsp(AnswerCallback callback) {
                if (callback != null) {
                    callback.onAnswered(-1);
                }
            }

            private static void notifyNoResponse(AnswerCallback callback) {
                if (callback != null) {
                    callback.onAnswered(-1);
                }
            }

            @Override
            public void onError(RpcRequest req, RpcError error) {
                // A null error skips the callback, so in that one case onAnswered is never called.
                if (error != null) {
                    ThreadUtils.run(() -> notifyRequestError(callback));
                }
            }

            private static void notifyRequestError(AnswerCallback callback) {
                if (callback != null) {
                    callback.onAnswered(-1);
                }
            }
        });

        RpcManager.submitTask(rpcReq);
    }

}
