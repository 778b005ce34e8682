/*
 * Serves wallet calls that a web page makes through the bridge. handle maps the request's method
 * name to one of four native flows, starts it, and returns true, or returns false for any other
 * name. Each flow finishes asynchronously and answers the page through the inherited sendSuccess
 * or sendError, keyed by the request's callbackId. The "result" or "resultType" key of the reply
 * JSON tells the page the outcome.
 */
package com.ralrotia.eggplant.wallet;

import android.app.Activity;

import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.ThreadUtils;
import com.ralrotia.eggplant.Pay.RechargeDialog;
import com.ralrotia.eggplant.Pay.WalletService;
import com.ralrotia.eggplant.mineTab.UserInfoService;
import com.ralrotia.eggplant.room.core.RoomHelper;
import com.ralrotia.pay.PayCallback;
import com.ralrotia.webbridge.JsApiHandler;
import com.ralrotia.webbridge.JsRequest;

import org.json.JSONObject;

/**
 * 为Wallet模块(钱包部分)提供jsapi服务
 */
public class WalletBridgeHandler extends JsApiHandler {

    public WalletBridgeHandler(String apiName) {
        super(apiName);
    }

    @Override
    public Boolean handle(JsRequest request) {
        // The base implementation only returns false, so its result is discarded here.
        super.handle(request);

        // Method names map to an intermediate code, and -1 stays for any other name. For example,
        // "withdraw" gives 3, which calls withdraw(request) and returns true.
        int action = -1;
        switch (request.method) {
            case "signContract":
                action = 2;
                break;
            case "withdraw":
                action = 3;
                break;
            case "bindWeiXin":
                action = 0;
                break;
            case "recharge":
                action = 1;
                break;
        }

        // True means the request was taken, not that the operation succeeded. The real outcome
        // reaches the page later through a callback.
        switch (action) {
            case 0:
                bindWeixin(request);
                return true;
            case 1:
                recharge(request);
                return true;
            case 2:
                signContract(request);
                return true;
            case 3:
                withdraw(request);
                return true;
            default:
                return false;
        }
    }

    //检测签约
    public void signContract(JsRequest request) {
        // The contract check needs the foreground activity. Without one the page gets errCode -1
        // and the check never starts.
        Activity currentActivity = AppContext.getCurrentActivity();
        if (null == currentActivity) {
            sendError(request, -1, "error params");
            return;
        }
        // A successful check replies {"result":true}. A failed check sends errCode -2, and an
        // exception while building the JSON sends -3 with the exception message.
        RoomHelper.getInstance().checkContract(currentActivity, new RoomHelper.ContractCallback() {
            @Override
            public void onResult(boolean success) {
                if (success) {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("result", true);
                        sendSuccess(request, result);
                    } catch (Exception e) {
                        sendError(request, -3, e.getMessage());
                    }
                } else {
                    sendError(request, -2, "error verify");
                }
            }
        });
    }

    public void withdraw(JsRequest request) {
        // No activity is needed here. WalletService errors pass through with their own code and
        // message, and only a JSON failure uses -4.
        WalletService.withdraw(new WalletService.WithdrawCallback() {
            @Override
            public void onSuccess() {
                JSONObject result = new JSONObject();
                try {
                    result.put("result", true);
                    sendSuccess(request, result);
                } catch (Exception e) {
                    sendError(request, -4, e.getMessage());
                }
            }

            @Override
            public void onError(int errCode, String errMsg) {
                sendError(request, errCode, errMsg);
            }
        });
    }

    //微信绑定
    public void bindWeixin(JsRequest request) {
        // Both outcomes are deferred through ThreadUtils with zero delay and sent as success
        // replies. The result is 1 when login succeeds and 0 when it fails, and the failure
        // message is not passed on.
        UserInfoService.loginWithWechat(new UserInfoService.WxOpenIdCallback() {
            @Override
            public void onSuccess() {
                ThreadUtils.postDelayed(() -> replySuccess(request), 0);
            }

            private void replySuccess(JsRequest request) {
                sendResultCode(request, 1);
            }

            @Override
            public void onFailure(String errorMsg) {
                ThreadUtils.postDelayed(() -> replyFailure(request), 0);
            }

            private void replyFailure(JsRequest request) {
                sendResultCode(request, 0);
            }
        });
    }

    /**
     * Sends {"result": resultCode} as a success. If building the JSON throws, it sends an error
     * with errCode 0 and no message.
     */
    public void sendResultCode(JsRequest request, int resultCode) {
        JSONObject result = new JSONObject();
        try {
            result.put("result", resultCode);
            sendSuccess(request, result);
        } catch (Exception e) {
            sendError(request, 0, null);
        }
    }

    /**
     * Each payment outcome reaches the page as a success reply. resultType is 1 for paid, with
     * rechargeValue set to the amount, 2 for a failed payment and 0 for a cancelled one, both with
     * rechargeValue 0. The code and message from onPayError are not forwarded.
     */
    public void recharge(JsRequest request) {
        final Activity currentActivity = AppContext.getCurrentActivity();
        RechargeDialog dialog = new RechargeDialog(currentActivity);
        dialog.setListener(new PayCallback() {
            @Override
            public void onPaySuccess(int amount) {
                JSONObject result = new JSONObject();
                try {
                    result.put("resultType", 1);
                    result.put("rechargeValue", amount);
                    sendSuccess(request, result);
                } catch (Exception e) {
                    sendError(request, 0, null);
                }
            }

            @Override
            public void onPayError(int code, String message) {
                JSONObject result = new JSONObject();
                try {
                    result.put("resultType", 2);
                    result.put("rechargeValue", 0);
                    sendSuccess(request, result);
                } catch (Exception e) {
                    sendError(request, 0, null);
                }
            }

            @Override
            public void onPayCancel() {
                JSONObject result = new JSONObject();
                try {
                    result.put("resultType", 0);
                    result.put("rechargeValue", 0);
                    sendSuccess(request, result);
                } catch (Exception e) {
                    sendError(request, 0, null);
                }
            }
        });
        // The listener is set before show, so the callbacks are in place before the user can act
        // in the dialog.
        dialog.show();
    }
}
