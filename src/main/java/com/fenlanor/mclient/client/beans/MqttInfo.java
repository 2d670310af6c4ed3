/*
 * Connection settings for the MQTT client: broker host, username and password, client id, a list
 * of topics to subscribe to and one topic to publish to.
 */
package com.fenlanor.mclient.client.beans;

import java.util.List;

/**
 * Mqtt 连接信息：服务器地址、账号、客户端 id、订阅主题和 publish() 发送的主题
 */
public class MqttInfo {
    private String host;
    private String username;
    private String password;
    private String client_id;
    /**
     * There can be many subscribe topics but only one publish topic; the list is null when the key
     * is absent.
     */
    private List<String> subscribe_topic;
    private String publish_topic;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public List<String> getSubscribe_topic() {
        return subscribe_topic;
    }

    public void setSubscribe_topic(List<String> subscribe_topic) {
        this.subscribe_topic = subscribe_topic;
    }

    public String getPublish_topic() {
        return publish_topic;
    }

    public void setPublish_topic(String publish_topic) {
        this.publish_topic = publish_topic;
    }
}
