/*
 * Plain bean for a user's profile, with a getter and setter for each of its four String fields.
 * PersistenceTest shows that a nickname never set reads back as an empty string after a
 * Persistence round trip.
 */
package com.selnolix.account.data;

public class UserInfo {
    private String nickname;
    private String userName;
    private String avatar;
    private String openId;

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }
}
