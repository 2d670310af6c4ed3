/*
 * Face settings of a room as received: charge mode, video URL and expiry time, all kept as
 * strings.
 */
package com.fenlanor.mclient.client.beans;

/**
 * 房间的人脸配置
 */
public class FaceConfig {
    private String charge_mode;
    private String face_video_url;
    /**
     * The expiry time is stored as text and is not parsed here.
     */
    private String expire_time;

    public String getCharge_mode() {
        return charge_mode;
    }

    public void setCharge_mode(String charge_mode) {
        this.charge_mode = charge_mode;
    }

    public String getFace_video_url() {
        return face_video_url;
    }

    public void setFace_video_url(String face_video_url) {
        this.face_video_url = face_video_url;
    }

    public String getExpire_time() {
        return expire_time;
    }

    public void setExpire_time(String expire_time) {
        this.expire_time = expire_time;
    }
}
