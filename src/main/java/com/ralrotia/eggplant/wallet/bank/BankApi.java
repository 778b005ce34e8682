/*
 * Wraps three bank card services in one pattern: build a protobuf request, send it through call,
 * parse the reply in a per-service lambda and convert each card to BankCardInfo. call routes
 * transport failures through NetError.from to the same callback. A result therefore arrives either
 * as a card or list with a null error, or as null with an error.
 */
package com.ralrotia.eggplant.wallet.bank;

import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.network.NetError;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

import java.util.ArrayList;
import java.util.List;

import bellenor.FcgiQzAssets;

/**
 * The bank card services. Each answer comes on the RPC thread, either a result or a NetError.
 */
public class BankApi {

    public interface CardCallback {
        void onResult(BankCardInfo card, NetError error);
    }

    public interface CardListCallback {
        void onResult(List<BankCardInfo> cards, NetError error);
    }

    /**
     * Binds the card to the signed-in user whose session key is token.
     */
    public static void bindCard(String token, String cardholder, String identity, String cardNumber, CardCallback callback) {
        // The user id comes from the session, while the session key is the caller's token.
        FcgiQzAssets.BindBankCardReq req = FcgiQzAssets.BindBankCardReq.newBuilder()
                .setUID(UserManager.getInstance().userId)
                .setSKey(token)
                .setCardHolder(cardholder)
                .setIdNo(identity)
                .setCardNo(cardNumber)
                .build();
        // The bound card as the server returns it, converted field by field.
        call("fcgi/qzassets/bindbankcard", req, (RpcResponse response) -> {
            FcgiQzAssets.BindBankCardRsp rsp = response.parseResponse(FcgiQzAssets.BindBankCardRsp.getDefaultInstance());
            if (rsp != null) {
                callback.onResult(BankCardInfo.from(rsp.getCard()), null);
            }
        }, error -> callback.onResult(null, error));
    }

    /**
     * The bank and type of a card number.
     */
    public static void getBankCardInfo(String cardNumber, CardCallback callback) {
        // Only the card number is sent, with no user id or key.
        FcgiQzAssets.QueryBankCardInfoReq req = FcgiQzAssets.QueryBankCardInfoReq.newBuilder().setCardNo(cardNumber).build();
        call("fcgi/qzassets/querybankcardinfo", req, (RpcResponse response) -> {
            FcgiQzAssets.QueryBankCardInfoRsp rsp = response.parseResponse(FcgiQzAssets.QueryBankCardInfoRsp.getDefaultInstance());
            if (rsp != null) {
                callback.onResult(BankCardInfo.from(rsp.getCard()), null);
            }
        }, error -> callback.onResult(null, error));
    }

    /**
     * The cards bound to the signed-in user whose session key is token.
     */
    public static void getBankCardList(String token, CardListCallback callback) {
        FcgiQzAssets.QueryBankCardListReq req = FcgiQzAssets.QueryBankCardListReq.newBuilder()
                .setUID(UserManager.getInstance().userId)
                .setSKey(token)
                .build();
        call("fcgi/qzassets/querybankcardlist", req, (RpcResponse response) -> {
            FcgiQzAssets.QueryBankCardListRsp rsp = response.parseResponse(FcgiQzAssets.QueryBankCardListRsp.getDefaultInstance());
            if (rsp != null) {
                // Filled in the server's order; a reply with no cards gives an empty list, not
                // null.
                List<BankCardInfo> cards = new ArrayList<>();
                for (FcgiQzAssets.BankCard card : rsp.getCardsList()) {
                    cards.add(BankCardInfo.from(card));
                }
                callback.onResult(cards, null);
            }
        }, error -> callback.onResult(null, error));
    }

    /**
     * Splits TaskObserver's success method out, so each service writes its parsing as a lambda.
     */
    private interface ResponseHandler {
        void onResponse(RpcResponse response);
    }

    /**
     * The failure half of TaskObserver, already converted to NetError.
     */
    private interface ErrorHandler {
        void onError(NetError error);
    }

    /**
     * Creates the request, attaches the protobuf body and the listener, then submits it, so the
     * listener is in place before any reply can arrive.
     */
    private static void call(String service, com.google.protobuf.GeneratedMessageV3 req, ResponseHandler onResponse, ErrorHandler onError) {
        RpcRequest request = new RpcRequest(service);
        request.setPbRequest(req);
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest request, RpcResponse response) {
                onResponse.onResponse(response);
            }

            @Override
            public void onError(RpcRequest request, RpcError error) {
                // RpcError is converted to NetError, the error type the bank callbacks use.
                onError.onError(NetError.from(error));
            }
        });
        RpcManager.submitTask(request);
    }
}
