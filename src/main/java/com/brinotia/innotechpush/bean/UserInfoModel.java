package com.brinotia.innotechpush.bean;

/**
 * What the push server binds: the own channel's guid, the app's user, and the vendor channel with its
 * token. Changes reach the server through BroadcastUtils.sendUpdateUserInfoBroadcast.
 */
public class UserInfoModel {

    private static final UserInfoModel INSTANCE = new UserInfoModel();

    private String guid;
    private String member_id;
    private String channel;
    private String device_token1;

    public static UserInfoModel getInstance() {
        return INSTANCE;
    }

    public synchronized String getGuid() {
        return guid;
    }

    public synchronized void setGuid(String guid) {
        this.guid = guid;
    }

    public synchronized String getMember_id() {
        return member_id;
    }

    public synchronized void setMember_id(String member_id) {
        this.member_id = member_id;
    }

    public synchronized String getChannel() {
        return channel;
    }

    public synchronized void setChannel(String channel) {
        this.channel = channel;
    }

    public synchronized String getDevice_token1() {
        return device_token1;
    }

    public synchronized void setDevice_token1(String device_token1) {
        this.device_token1 = device_token1;
    }
}
