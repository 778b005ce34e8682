// Stand-in for the Tencent IM SDK (com.tencent.imsdk, TIM), which no registry serves: in-process,
// the kinds of message element, with the SDK's numbers.
package com.tencent.imsdk;

public enum TIMElemType {
    Invalid(0), Text(1), Image(2), Custom(4), Face(7), GroupSystem(9);

    private final int value;

    TIMElemType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
