/*
 * One of the user's rooms as sent by the server. It carries identifiers for the room, project and
 * building, display names, the ur_ settings for this user in the room, an optional FaceConfig and
 * a numeric home id. tuya_home_id is the only long field and defaults to 0; all other scalars are
 * strings.
 */
package com.fenlanor.mclient.client.beans;

/**
 * 房间信息
 */
public class RoomInfo {
    /**
     * uid, project_id, p_id, building_uid and building_id are separate keys, each with its own
     * getter and setter.
     */
    private String uid;
    private String project_name;
    private String building_name;
    private String room_name;
    /**
     * The ur_ values, including ur_default_room, are strings, so any flag in them is compared as
     * text.
     */
    private String ur_dnd;
    private String ur_identity;
    private String ur_transfer_phone;
    /**
     * A long, which is 0 when the key is missing.
     */
    private long tuya_home_id;
    private String app_accredit;
    /**
     * A nested object parsed into FaceConfig; it is null when the key is absent.
     */
    private FaceConfig face_config;
    private String project_id;
    private String building_uid;
    private String ur_default_room;
    private String p_id;
    private String building_id;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getProject_name() {
        return project_name;
    }

    public void setProject_name(String project_name) {
        this.project_name = project_name;
    }

    public String getBuilding_name() {
        return building_name;
    }

    public void setBuilding_name(String building_name) {
        this.building_name = building_name;
    }

    public String getRoom_name() {
        return room_name;
    }

    public void setRoom_name(String room_name) {
        this.room_name = room_name;
    }

    public String getUr_dnd() {
        return ur_dnd;
    }

    public void setUr_dnd(String ur_dnd) {
        this.ur_dnd = ur_dnd;
    }

    public String getUr_identity() {
        return ur_identity;
    }

    public void setUr_identity(String ur_identity) {
        this.ur_identity = ur_identity;
    }

    public String getUr_transfer_phone() {
        return ur_transfer_phone;
    }

    public void setUr_transfer_phone(String ur_transfer_phone) {
        this.ur_transfer_phone = ur_transfer_phone;
    }

    public long getTuya_home_id() {
        return tuya_home_id;
    }

    public void setTuya_home_id(long tuya_home_id) {
        this.tuya_home_id = tuya_home_id;
    }

    public String getApp_accredit() {
        return app_accredit;
    }

    public void setApp_accredit(String app_accredit) {
        this.app_accredit = app_accredit;
    }

    public FaceConfig getFace_config() {
        return face_config;
    }

    public void setFace_config(FaceConfig face_config) {
        this.face_config = face_config;
    }

    public String getProject_id() {
        return project_id;
    }

    public void setProject_id(String project_id) {
        this.project_id = project_id;
    }

    public String getBuilding_uid() {
        return building_uid;
    }

    public void setBuilding_uid(String building_uid) {
        this.building_uid = building_uid;
    }

    public String getUr_default_room() {
        return ur_default_room;
    }

    public void setUr_default_room(String ur_default_room) {
        this.ur_default_room = ur_default_room;
    }

    public String getP_id() {
        return p_id;
    }

    public void setP_id(String p_id) {
        this.p_id = p_id;
    }

    public String getBuilding_id() {
        return building_id;
    }

    public void setBuilding_id(String building_id) {
        this.building_id = building_id;
    }
}
