/*
 * Static slot for one confirm callback, which EMContractActivity runs once and then clears.
 */
package com.ralrotia.eggplant.commonUI;

/**
 * 合同回调保持器
 */

public class ContractCallbackHolder {
    public static ContractCallback callback;

    public interface ContractCallback{
        public void onConfirm();
    }

}
