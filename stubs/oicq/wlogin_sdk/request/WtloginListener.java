// Stand-in for the WtLogin SDK (oicq.wlogin_sdk, QQ account login), which no registry serves:
// the answers of WtloginHelper's calls.
package oicq.wlogin_sdk.request;

import oicq.wlogin_sdk.tools.ErrMsg;

public abstract class WtloginListener {

    public void OnException(ErrMsg e, int type, WUserSigInfo userSigInfo) {
    }

    public void onQuickLogin(String uin, WtloginHelper.QuickLoginParam param, int errCode, ErrMsg errMsg) {
    }

    public void OnGetStWithoutPasswd(String uin, long srcAppid, long dstAppid, int dstAppPri, long sigMap,
                                     WUserSigInfo userSigInfo, int errCode, ErrMsg errMsg) {
    }

    public void OnGetStWithPasswd(String uin, long srcAppid, int mainSigMap, long dstAppid, String dstAppName,
                                  WUserSigInfo userSigInfo, int errCode, ErrMsg errMsg) {
    }
}
