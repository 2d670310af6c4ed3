/*
 * Wrapper whose data list holds the user's rooms as RoomInfo entries.
 */
package com.fenlanor.mclient.client.beans;

import java.util.List;

/**
 * 我的房间列表
 */
public class AllRooms {
    private List<RoomInfo> data;

    public List<RoomInfo> getData() {
        return data;
    }

    public void setData(List<RoomInfo> data) {
        this.data = data;
    }
}
