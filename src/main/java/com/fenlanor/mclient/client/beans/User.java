/*
 * Profile of the logged-in user with id, phone, real name and nickname, all strings.
 */
package com.fenlanor.mclient.client.beans;

/**
 * 登录用户
 */
public class User {
    /**
     * This uid identifies the user and is a separate value from RoomInfo.uid.
     */
    private String uid;
    private String user_phone;
    private String user_realname;
    private String user_nickname;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUser_phone() {
        return user_phone;
    }

    public void setUser_phone(String user_phone) {
        this.user_phone = user_phone;
    }

    public String getUser_realname() {
        return user_realname;
    }

    public void setUser_realname(String user_realname) {
        this.user_realname = user_realname;
    }

    public String getUser_nickname() {
        return user_nickname;
    }

    public void setUser_nickname(String user_nickname) {
        this.user_nickname = user_nickname;
    }
}
