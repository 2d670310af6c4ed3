/*
 * Immutable reply to a door unit: an answer type and a timestamp, both fixed in the constructor.
 */
package com.fenlanor.mclient.client.beans;

/**
 * 回复门口机的 answer 内容
 */
public class MQBackPY {
    private final String type;
    private final String timestamp;

    public MQBackPY(String type, String timestamp) {
        this.type = type;
        this.timestamp = timestamp;
    }

    public String getType() {
        return type;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
