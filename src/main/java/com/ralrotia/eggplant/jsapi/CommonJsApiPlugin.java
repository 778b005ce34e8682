/*
 * Serves calls from web pages bridged into native code: handle() picks a method by the request's
 * method name and runs it against the activity that AppContext reports as current. Some actions
 * only act on the UI and never answer the page (goBack, openURL, setTitleBar, showToast). The
 * others build a JSONObject and answer through sendSuccess, or through sendError when building the
 * reply throws. Dialog and share replies are sent later from their button or result callbacks, so
 * each request must stay reachable until the user acts.
 */
package com.ralrotia.eggplant.jsapi;

import android.app.Activity;
import android.content.Intent;

import com.google.common.base.Strings;
import com.ralrotia.account.AccountManager;
import com.ralrotia.commonutils.AppContext;
import com.ralrotia.commonutils.ScreenUtils;
import com.ralrotia.eggplant.jump.UrlRouter;
import com.ralrotia.eggplant.model.UserInfo;
import com.ralrotia.eggplant.room.dialog.ConfirmDialog;
import com.ralrotia.eggplant.room.dialog.ToastMessage;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.share.ShareDialogBuilder;
import com.ralrotia.eggplant.share.ShareInfo;
import com.ralrotia.eggplant.share.ShareResultListener;
import com.ralrotia.webbridge.JsApiHandler;
import com.ralrotia.webbridge.JsRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONObject;

public class CommonJsApiPlugin extends JsApiHandler {

    public CommonJsApiPlugin(String name) {
        super(name);
    }

    /**
     * Returns true for the nine known method names even when the chosen action then does nothing
     * because of missing parameters; any other name leaves handled false.
     */
    @Override
    public Boolean handle(JsRequest request) {
        boolean handled = false;

        switch(request.method){

            case "goBack":
                closeActivity(request);
                handled =true;
                break;

            case "openURL":
                openUrl(request);
                handled =true;
                break;

            case "getBaseInfo":
                getBaseInfo(request);
                handled =true;
                break;

            case "setTitleBar":
                setTitleBar(request);
                handled =true;
                break;

            case "getUserInfo":
                getUserInfo(request);
                handled =true;
                break;

            case "share":
                share(request);
                handled =true;
                break;

            case "openNativePage":
                openNativePage(request);
                handled =true;
                break;

            case "showToast":
                showToast(request);
                handled =true;
                break;

            case "showDialog":
                showConfirmDialog(request);
                handled =true;
                break;
        }
        return handled;
    }

    /**
     * Finishes whichever activity is current; a null activity, or one already finishing, is left
     * alone so finish() is not called twice.
     */
    public void closeActivity(JsRequest request){
        Activity activity = AppContext.getCurrentActivity();
        if(activity!=null && !activity.isFinishing()){
            activity.finish();
        }
    }

    /**
     * Sends no reply to the page; a missing or empty text skips the toast entirely.
     */
    public void showToast(final JsRequest request){
        String text = request.params.get("text");
        String type = request.params.get("type");
        String duration = request.params.get("duration");

        if(Strings.isNullOrEmpty(text)){
            return;
        }

        Activity activity = AppContext.getCurrentActivity();
        ToastMessage.ToastType typeEnum = ToastMessage.ToastType.OK;
        // The type maps "1" to ERROR and "2" to ALERT; null or any other value, such as "3", keeps
        // OK.
        if( type!=null ) {
            if (type.equals("1"))
                typeEnum = ToastMessage.ToastType.ERROR;
            else if (type.equals("2"))
                typeEnum = ToastMessage.ToastType.ALERT;
        }

        int durationEnum = 0;
        // Only the exact string "1" selects duration 1; anything else, including null, stays 0.
        if( duration!=null && duration.equals("1") )
            durationEnum = 1;

        ToastMessage toastMessage = new ToastMessage(activity,text,typeEnum,durationEnum);
        toastMessage.show();
    }

    /**
     * The page gets a reply only when the user presses a button: callbackType 0 for cancel, 1 for
     * confirm. If either early return below is taken, no reply is ever sent for this request.
     */
    public void showConfirmDialog(final JsRequest request){
        String title = request.params.get("title");
        String msg = request.params.get("msg");
        String cancelBtn = request.params.get("cancelBtn");
        String confirmBtn = request.params.get("confirmBtn");

        // The dialog needs at least a title or a message, and at least one button label, to be
        // shown.
        if(Strings.isNullOrEmpty(title) && Strings.isNullOrEmpty(msg)){
            return;
        }

        if(Strings.isNullOrEmpty(cancelBtn) && Strings.isNullOrEmpty(confirmBtn)){
            return;
        }

        Activity activity = AppContext.getCurrentActivity();
        ConfirmDialog confirmDialog = new ConfirmDialog(activity,title,msg,cancelBtn,confirmBtn);
        confirmDialog.show(new ConfirmDialog.ConfirmCallback() {
            @Override
            public void onCancel() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("callbackType", 0);
                    sendSuccess(request, jsonObject);
                }
                catch (Exception ex) {
                    sendError(request, 0, null);
                }
            }

            @Override
            public void onConfirm() {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("callbackType", 1);
                    sendSuccess(request, jsonObject);
                }
                catch (Exception ex) {
                    sendError(request, 0, null);
                }
            }
        });

    }

    /**
     * Replies with the status bar height of the current activity and, only when it is non-empty,
     * the account's app version, so the page must tolerate a missing version key.
     */
    public void getBaseInfo(JsRequest request){
        int statusBarHeight = ScreenUtils.getStatusBarHeight(AppContext.getCurrentActivity());
        String version = AccountManager.getInstance().getAppVersion();

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("statusBarHeight", statusBarHeight);
            if(!Strings.isNullOrEmpty(version)){
                jsonObject.put("version",version);
            }
            sendSuccess(request, jsonObject);
        }
        catch (Exception ex) {
            sendError(request, 0, null);
        }
    }

    /**
     * Opens the URL in a new WebBrowserActivity launched from the current activity; no reply is
     * sent, and an empty URL does nothing.
     */
    public void openUrl(JsRequest request){
        String url = request.params.get("url");

        if(Strings.isNullOrEmpty(url)){
            return;
        }
        Activity activity = AppContext.getCurrentActivity();
        Intent intent = new Intent(activity,WebBrowserActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    /**
     * Changes only take effect when the current activity is a WebBrowserActivity; the title is
     * passed on even if null, while each colour is applied only if it parses.
     */
    public void setTitleBar(JsRequest request){
        String title = request.params.get("title");
        String backgroundColorStr = request.params.get("backgroundColor");
        String textColorStr = request.params.get("textColor");

        // Colours must be plain decimal integers: "-1" becomes -1 (all bits set, so opaque white
        // as ARGB), whereas "#FFFFFF" fails to parse and that colour is skipped.
        Integer backgroundColor = parseIntOrNull(backgroundColorStr);
        Integer textColor = parseIntOrNull(textColorStr);

        Activity activity = AppContext.getCurrentActivity();
        if( activity instanceof WebBrowserActivity) {
            WebBrowserActivity browserActivity = (WebBrowserActivity)activity;
            browserActivity.setNavigationTitle(title);
            if (backgroundColor != null) {
                browserActivity.setNavigationBackgroundColor(backgroundColor);
            }
            if (textColor != null) {
                browserActivity.setNavigationTitleColor(textColor);
            }
        }
    }

    /**
     * Integer.valueOf throws NumberFormatException for null as well as for non-numeric text, so
     * both cases yield null here.
     */
    private static Integer parseIntOrNull(String value) {
        try {
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Answers with a result key: numeric 0 when the URL is missing or empty, otherwise the boolean
     * that UrlRouter.route returns for the URL.
     */
    public void openNativePage(JsRequest request){
        String url = request.params.get("url");

        int result = 0;
        if(Strings.isNullOrEmpty(url)){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("result", result);
                sendSuccess(request, jsonObject);
            }
            catch (Exception ex) {
                sendError(request, 0, null);
            }
            return;
        }

        boolean isSuccess = UrlRouter.route(url);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("result", isSuccess);
            sendSuccess(request, jsonObject);
        }
        catch (Exception ex) {
            sendError(request, 0, null);
        }
    }

    /**
     * Builds the share data from the signed-in user's avatar and nickname, then lets request
     * parameters override fields; the page hears back only when the share dialog reports a result.
     */
    public void share(final JsRequest request){
        ShareInfo shareInfo = new ShareInfo();

        UserInfo userInfo = UserManager.getInstance().userInfo;
        shareInfo.coverUrl = userInfo.iconUrl;
        shareInfo.nickName = userInfo.nickName;

        if(request.params!=null){

            if(request.params.get("channel")!=null) {
                // A non-numeric channel is ignored, leaving the default channelFlags of ShareInfo.
                Integer channel = parseIntOrNull(request.params.get("channel"));
                if (channel != null) {
                    shareInfo.channelFlags = channel;
                }
            }

            if(request.params.get("title")!=null) {
                shareInfo.title = request.params.get("title");
            }

            if(request.params.get("summary")!=null) {
                shareInfo.shareDescription = request.params.get("summary");
            }

            if(request.params.get("panelTitle")!=null) {
                shareInfo.dialogTitle = request.params.get("panelTitle");
            }

            if(request.params.get("url")!= null){
                try {
                    // The URL arrives percent-encoded and is decoded as UTF-8, e.g. "a%20b"
                    // becomes "a b"; if decoding throws, shareUrl keeps its previous value.
                    shareInfo.shareUrl = URLDecoder.decode(request.params.get("url"),"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            if( request.params.get("imgUrl")!=null) {
                try {
                    // A supplied imgUrl replaces the user's avatar as the cover; on a decoding
                    // error the avatar stays.
                    shareInfo.coverUrl = URLDecoder.decode(request.params.get("imgUrl"),"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        ShareDialogBuilder creator = new ShareDialogBuilder();
        creator.setShareInfo(shareInfo).setResultListener(new ShareResultListener() {
            @Override
            public void onShareResult(ShareResultInfo shareResultInfo) {
                JSONObject jsonObject = new JSONObject();
                try {
                    // Share outcome fields are renamed for the page: status becomes errorCode and
                    // type becomes channel.
                    jsonObject.put("errorCode", shareResultInfo.status);
                    jsonObject.put("channel", shareResultInfo.type);
                    jsonObject.put("userId", shareResultInfo.userId);
                    sendSuccess(request, jsonObject);
                }
                catch (Exception ex) {
                    sendError(request, -1, ex.getMessage());
                }
            }
        }).createChannelDialog(AppContext.getCurrentActivity()).show();
    }

    /**
     * Replies with profile fields of the signed-in user held by UserManager; a failure while
     * building the JSON becomes sendError with code 0.
     */
    public void getUserInfo(JsRequest request){
        UserInfo userInfo = UserManager.getInstance().userInfo;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("nickName",userInfo.nickName);
            jsonObject.put("gender",userInfo.gender);
            jsonObject.put("avatar",userInfo.iconUrl);
            jsonObject.put("city",userInfo.city);
            jsonObject.put("province",userInfo.province);
            jsonObject.put("isMatchMaker",userInfo.isMatchMaker());
            sendSuccess(request, jsonObject);
        }
        catch (Exception ex) {
            sendError(request, 0, null);
        }
    }
}
