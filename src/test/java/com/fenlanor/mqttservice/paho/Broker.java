package com.fenlanor.mqttservice.paho;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import java.util.Properties;

/**
 * The MQTT broker (moquette) on a loopback port, in memory, with no telemetry.
 */
public class Broker {

    private final Server server = new Server();

    public Broker() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", "0");
        properties.setProperty("websocket_port", "disabled");
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("telemetry_enabled", "false");
        properties.setProperty("use_metrics", "false");
        properties.setProperty("use_bugsnag", "false");
        server.startServer(new MemoryConfig(properties));
        // the port is known once the listener has bound
        long end = System.currentTimeMillis() + 10_000;
        while (server.getPort() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    public String getUrl() {
        return "tcp://127.0.0.1:" + server.getPort();
    }

    public void stop() {
        server.stopServer();
    }
}
