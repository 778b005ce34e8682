package com.ralrotia.eggplant.userRegister.login;

/**
 * Holds the nickname and avatar that a QQ or WeChat login brought, until the profile editor that
 * follows the gender page takes them.
 */
public class AccountStore {
    private static final AccountStore instance = new AccountStore();

    private String nickName;
    private String avatarUrl;

    public static AccountStore getInstance() {
        return instance;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
