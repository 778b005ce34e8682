package com.ralrotia.eggplant.userRegister.register;

import com.ralrotia.eggplant.session.UserManager;
import com.ralrotia.eggplant.userRegister.OneClickLoginChecker;

/**
 * 注册会话状态管理器（单例）。
 * <p>
 * 管理注册流程的模式。
 *
 */
public class RegisterSession {

    private static RegisterSession instance;

    /** 注册模式：1 = 鲜花模式, 其他 = 默认模式 */
    private int state = 0;

    private int attempts = 0;

    /** 一键登录是否可用：-1=未初始化, 0=不可用, 1=可用 */
    private int verifyEnabled = -1;

    /**
     * 获取单例实例。
     *
     * @return RegisterSession 实例。
     */
    public static RegisterSession getInstance() {
        if (instance == null) {
            instance = new RegisterSession();
        }
        return instance;
    }

    /**
     * 重置会话。
     */
    public void reset() {
        // Only the static reference is cleared. The next getInstance starts over with state 0 and
        // verifyEnabled -1, while holders of the old object keep its values.
        instance = null;
    }

    /**
     * 设置注册模式。
     *
     * @param state 1=鲜花模式，其他=默认模式。
     */
    public void setState(int state) {
        this.state = state;
    }

    /**
     * 获取当前注册模式。
     *
     * @return 注册模式，1=鲜花模式，其他=默认模式。
     */
    public int getState() {
        return state;
    }

    /**
     * 生成默认用户名：昵称 + 用户 ID，如 "开心的少年123456"。
     *
     * @return 默认用户名
     */
    public String buildUserName() {
        long userId = UserManager.getInstance().userId;
        // The user ID is appended with no separator and may be 0 if UserManager has none yet.
        return NicknameGenerator.generateNickname(this.state) + userId;
    }

    /**
     * 是否可用一键登录。
     * 首次调用时缓存结果，后续不再重复读取。
     *
     * @return true 可用，false 不可用。
     */
    public boolean isVerifyEnabled() {
        if (verifyEnabled == -1) {
            // This is read once per instance. Later changes in OneClickLoginChecker are not seen
            // until reset.
            verifyEnabled = OneClickLoginChecker.isOneClickLoginEnabled() ? 1 : 0;
        }
        return verifyEnabled == 1;
    }
}
