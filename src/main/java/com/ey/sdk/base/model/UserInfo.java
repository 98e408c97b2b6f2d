package com.ey.sdk.base.model;

/**
 * The signed-in player; an empty one means no sign-in.
 */
public class UserInfo {
    /**
     * Fields start as empty strings, so a getter returns null only after its setter was given
     * null.
     */
    private String uid = "";
    private String name = "";
    /**
     * There is no setter, so token keeps its initial value.
     */
    private String token = "";

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "UserInfo{uid='" + uid + "', name='" + name + "', token='" + token + "'}";
    }
}
