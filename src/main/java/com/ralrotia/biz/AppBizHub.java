package com.ralrotia.biz;

/**
 * Holds the app's {@link BizProvider}; the app's links use the scheme "eggplant".
 */
public class AppBizHub {
    private static final AppBizHub INSTANCE = new AppBizHub();

    private final BizProvider bizProvider = () -> "eggplant";

    public static AppBizHub getInstance() {
        return INSTANCE;
    }

    public BizProvider getBizProvider() {
        return bizProvider;
    }
}
