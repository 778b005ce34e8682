package com.ralrotia.eggplant.room.helper;

import com.ralrotia.account.AccountManager;
import com.ralrotia.cloudface.CloudFaceVerifier;
import com.ralrotia.eggplant.mineTab.UserInfoService;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.rpc.RpcError;
import com.ralrotia.rpc.RpcManager;
import com.ralrotia.rpc.RpcRequest;
import com.ralrotia.rpc.RpcResponse;
import com.ralrotia.rpc.TaskObserver;

import bellenor.FcgiGw;

/**
 * The app's side of a face check: the face id order the SDK asks for (fcgi/gw/faceid), and the
 * real name it verified, which is stored with the user (qzsetverifiedperson).
 */
public class FaceVerifyHelper {

    public static void requestFaceId(CloudFaceVerifier.FaceIdReceiver receiver, String idNo, String name) {
        RpcRequest request = new RpcRequest("fcgi/gw/faceid");
        request.setPbRequest(FcgiGw.GetFaceIDReq.newBuilder()
                .setBIZID(AccountManager.getInstance().getBiz()).setIdNo(idNo).setName(name).build());
        request.setListener(new TaskObserver() {
            @Override
            public void onResponse(RpcRequest task, RpcResponse response) {
                FcgiGw.GetFaceIDRsp rsp = response.parseResponse(FcgiGw.GetFaceIDRsp.getDefaultInstance());
                if (rsp == null) {
                    receiver.onFaceIdError("rsp null");
                } else {
                    receiver.onFaceIdReady(rsp.getFaceID(), rsp.getOrderNo(), rsp.getNonceStr(), rsp.getSign());
                }
            }

            @Override
            public void onError(RpcRequest task, RpcError error) {
                receiver.onFaceIdError(error.toString());
            }
        });
        RpcManager.submitTask(request);
    }

    /**
     * Status 1 is verified: the name and id number become the user's real name.
     */
    public static void handleResult(int statusCode, String idNo, String name) {
        if (statusCode == 1) {
            UserManager.getInstance().userInfo.fullName = name;
            UserManager.getInstance().userInfo.identificationNum = idNo;
            UserInfoService.setVerifiedPerson(UserManager.getInstance().userInfo);
        }
    }
}
