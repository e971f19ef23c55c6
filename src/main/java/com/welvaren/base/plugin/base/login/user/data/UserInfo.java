package com.welvaren.base.plugin.base.login.user.data;

/**
 * 登录用户信息
 */
public class UserInfo {
    public String uid = "";
    public String token = "";
    /** "1" for a user created by this login */
    public String isNewUser = "0";
    /** whether the user has passed real-name verification */
    public boolean realName;

    public boolean isRealName() {
        return realName;
    }
}
