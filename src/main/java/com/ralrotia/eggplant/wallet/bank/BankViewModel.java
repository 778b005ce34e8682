/*
 * Runs the bank card requests for the binding screen: binding a card, looking up a card number,
 * and listing the user's cards. Each public method checks connectivity, then calls BankApi with a
 * method reference as the callback. That callback posts either the result to its own LiveData or
 * the NetError to a single error stream shared by all three requests. The bind and list requests
 * report a missing network as NetError 9002, while the lookup simply returns.
 */
package com.ralrotia.eggplant.wallet.bank;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;
import android.text.TextUtils;
import android.util.Log;

import com.ralrotia.commonutils.AppContextHolder;
import com.ralrotia.commonutils.NetworkUtils;
import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.network.NetError;

import java.util.Arrays;
import java.util.List;

public class BankViewModel extends ViewModel {
    /**
     * Card returned by a successful bind; BindBankActivity treats any value posted here as
     * success.
     */
    private MutableLiveData<BankCardInfo> bankInfo = new MutableLiveData<>();

    /**
     * Holds the result of fetchBankCardInfo, the lookup of a typed card number.
     */
    private MutableLiveData<BankCardInfo> boundBankInfo = new MutableLiveData<>();

    private MutableLiveData<List<BankCardInfo>> bankInfoList = new MutableLiveData<>();

    /**
     * Shared by all requests, so an observer cannot tell from this stream alone which call failed.
     */
    private MutableLiveData<NetError> errorLiveData = new MutableLiveData<>();

    /**
     * @param cardholder  持卡人
     * @param identity    身份证号
     * @param bankCardNum 银行卡号
     */
    public void bindBankCard(String cardholder, String identity, String bankCardNum) {
        if (!NetworkUtils.isNetworkAvailable(AppContextHolder.getContext())) {
            errorLiveData.postValue(new NetError(9002));
            return;
        }
        // Binds under the current user's userKey; the result comes back through onBindBankCard.
        BankApi.bindCard(UserManager.getInstance().userInfo.userKey,
                cardholder,
                identity,
                bankCardNum,
                this::onBindBankCard);
    }

    /**
     * 绑定银行卡结果
     *
     * @param bankInfo 绑定成功后返回银行卡信息
     * @param error    绑定失败返回错误信息
     */
    private void onBindBankCard(BankCardInfo bankInfo, NetError error) {
        Log.d("BindBankViewModel", "onBindBankCard: bankInfo = " + bankInfo + ", error = " + error);
        // An error takes precedence over any returned card. postValue can be called from any
        // thread and delivers on the main thread, keeping only the latest of several quick posts.
        if (error != null) {
            errorLiveData.postValue(error);
        } else {
            this.bankInfo.postValue(bankInfo);
        }
    }

    /**
     * 获取银行卡信息
     *
     * @param bankCardNum 银行卡号（不少于16位才会查询）
     */
    public void fetchBankCardInfo(String bankCardNum) {
        // Unlike the other requests, a missing network is not reported here; since the lookup runs
        // on every card number edit, typing offline produces no error messages.
        if (!NetworkUtils.isNetworkAvailable(AppContextHolder.getContext())) {
            return;
        }
        // Null, empty, or fewer than 16 characters sends nothing: a 15-digit number makes no
        // request, while a 16-digit one does.
        if (TextUtils.isEmpty(bankCardNum) || bankCardNum.length() < 16) {
            return;
        }
        BankApi.getBankCardInfo(bankCardNum, this::onBankCardInfoFetched);
    }

    /**
     * 获取银行卡信息结果
     *
     * @param bankInfo 查询成功返回银行卡信息
     * @param error    查询失败返回错误信息
     */
    private void onBankCardInfoFetched(BankCardInfo bankInfo, NetError error) {
        Log.d("BindBankViewModel", "onGetBankCardInfo: bankInfo = " + bankInfo + ", error = " + error);
        if (error != null) {
            errorLiveData.postValue(error);
        } else {
            this.boundBankInfo.postValue(bankInfo);
        }
    }

    /**
     * 获取银行卡信息列表
     */
    public void fetchBankCardList() {
        if (!NetworkUtils.isNetworkAvailable(AppContextHolder.getContext())) {
            errorLiveData.postValue(new NetError(9002));
            return;
        }
        BankApi.getBankCardList(UserManager.getInstance().userInfo.userKey,
                this::onBankCardListFetched);
    }

    /**
     * 获取银行卡列表结果
     *
     * @param bankInfoList 查询成功返回银行卡信息列表
     * @param error          查询失败返回错误信息
     */
    private void onBankCardListFetched(List<BankCardInfo> bankInfoList, NetError error) {
        // A null list is logged as "null" instead of failing in toArray.
        Log.d("BindBankViewModel", "onGetBankCard: bankInfoList = " +
                Arrays.toString(bankInfoList == null?null:bankInfoList.toArray()) + ", error = " + error);
        if (error != null) {
            errorLiveData.postValue(error);
        } else {
            this.bankInfoList.postValue(bankInfoList);
        }
    }

    /**
     * Only this getter hides the setter; the other three return MutableLiveData, so callers can
     * post to them too.
     */
    public LiveData<BankCardInfo> getBankInfo() {
        return bankInfo;
    }

    public MutableLiveData<BankCardInfo> getBoundBankInfo() {
        return boundBankInfo;
    }

    public MutableLiveData<List<BankCardInfo>> getBankInfoList() {
        return bankInfoList;
    }

    public MutableLiveData<NetError> getErrorLiveData() {
        return errorLiveData;
    }
}
