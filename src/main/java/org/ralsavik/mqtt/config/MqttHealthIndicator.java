/*
 * Reports actuator health from the "mqttClient" bean: UP with the broker URI when the client says
 * it is connected, otherwise DOWN with a reason. The protocol version is read once at construction
 * to choose which Paho client class the bean is cast to.
 */
package org.ralsavik.mqtt.config;

import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.stereotype.Component;

@Component("mqttHealthIndicator")
public class MqttHealthIndicator implements HealthIndicator {

    private final Object mqttClient;
    private final boolean isMqtt5;

    public MqttHealthIndicator(@Qualifier("mqttClient") Object mqttClient, ExMqttProperties properties) {
        this.mqttClient = mqttClient;
        // The cast in health() must match the bean's real type. Version 5 selects the v5 class,
        // and any other value is treated as v3.
        this.isMqtt5 = properties.getProtocolVersion() == 5;
    }

    @Override
    public Health health() {
        if (isMqtt5) {
            if (mqttClient != null && ((MqttAsyncClient) mqttClient).isConnected()) {
                return Health.up()
                        .withDetail("broker", ((MqttAsyncClient) mqttClient).getServerURI())
                        .build();
            }
        } else {
            if (mqttClient != null && ((org.eclipse.paho.client.mqttv3.MqttAsyncClient) mqttClient).isConnected()) {
                return Health.up()
                        .withDetail("broker", ((org.eclipse.paho.client.mqttv3.MqttAsyncClient) mqttClient).getServerURI())
                        .build();
            }
        }
        // Reached when the client is null or reports that it is not connected, for either version.
        return Health.down()
                .withDetail("reason", "MQTT客户端未连接")
                .build();
    }
}
