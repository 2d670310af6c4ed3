/*
 * Home-page payload: the current room and room id, several string lists, int flags and a coupon
 * count, an app configuration held as a raw string, and the MQTT connection info. Each field has a
 * plain getter and setter.
 */
package com.fenlanor.mclient.client.beans;

import java.util.List;

/**
 * 主页数据
 */
public class FreshMainData {
    private RoomInfo room;
    private String normal;
    private String keyNormal;
    private List<String> all;
    /**
     * set_face, lock and couponCount are ints, so a key missing from the JSON leaves them at 0.
     */
    private int set_face;
    private List<String> project_uid;
    private String room_id;
    private int lock;
    private String copLock;
    private String local_phone;
    private int couponCount;
    /**
     * appConfig is held as a string rather than a parsed object.
     */
    private String appConfig;
    /**
     * Despite its name, mqtt_topic carries a full MqttInfo with host, credentials and topics.
     */
    private MqttInfo mqtt_topic;

    public RoomInfo getRoom() {
        return room;
    }

    public void setRoom(RoomInfo room) {
        this.room = room;
    }

    public String getNormal() {
        return normal;
    }

    public void setNormal(String normal) {
        this.normal = normal;
    }

    public String getKeyNormal() {
        return keyNormal;
    }

    public void setKeyNormal(String keyNormal) {
        this.keyNormal = keyNormal;
    }

    public List<String> getAll() {
        return all;
    }

    public void setAll(List<String> all) {
        this.all = all;
    }

    public int getSet_face() {
        return set_face;
    }

    public void setSet_face(int set_face) {
        this.set_face = set_face;
    }

    public List<String> getProject_uid() {
        return project_uid;
    }

    public void setProject_uid(List<String> project_uid) {
        this.project_uid = project_uid;
    }

    /**
     * The getter is spelled getroom_id while the setter is setRoom_id; callers must use these
     * exact names.
     */
    public String getroom_id() {
        return room_id;
    }

    public void setRoom_id(String room_id) {
        this.room_id = room_id;
    }

    public int getLock() {
        return lock;
    }

    public void setLock(int lock) {
        this.lock = lock;
    }

    public String getCopLock() {
        return copLock;
    }

    public void setCopLock(String copLock) {
        this.copLock = copLock;
    }

    public String getLocal_phone() {
        return local_phone;
    }

    public void setLocal_phone(String local_phone) {
        this.local_phone = local_phone;
    }

    public int getCouponCount() {
        return couponCount;
    }

    public void setCouponCount(int couponCount) {
        this.couponCount = couponCount;
    }

    public String getAppConfig() {
        return appConfig;
    }

    public void setAppConfig(String appConfig) {
        this.appConfig = appConfig;
    }

    public MqttInfo getMqtt_topic() {
        return mqtt_topic;
    }

    public void setMqtt_topic(MqttInfo mqtt_topic) {
        this.mqtt_topic = mqtt_topic;
    }
}
