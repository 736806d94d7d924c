/*
 * Binds every ex.mqtt.* setting into one bean: connection target and credentials, timing and
 * session options for either protocol version, and the named groups of topics with their QoS.
 * Defaults for the v3 options come from Paho's MqttConnectOptions constants.
 */
package org.ralsavik.mqtt.config;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * MQTT配置(ex.mqtt.*)。未配置的项沿用Paho自身的默认值(v5的三个数值为null)。
 */
@Data
@ConfigurationProperties(prefix = "ex.mqtt")
public class ExMqttProperties {
    /**
     * Defaults to true, so MQTT stays on unless ex.mqtt.enabled=false is set.
     */
    private boolean enabled = true;
    /**
     * 3 或 5
     */
    private int protocolVersion = 3;
    private String brokerUrl;
    private String clientId;
    private String username;
    private String password;
    /**
     * 秒
     */
    private int connectionTimeout = MqttConnectOptions.CONNECTION_TIMEOUT_DEFAULT;
    /**
     * 秒
     */
    private int keepAliveInterval = MqttConnectOptions.KEEP_ALIVE_INTERVAL_DEFAULT;
    /**
     * A primitive boolean, so it is false unless set.
     */
    private boolean automaticReconnect;
    /**
     * 仅v3
     */
    private boolean cleanSession = MqttConnectOptions.CLEAN_SESSION_DEFAULT;
    /**
     * 仅v5
     */
    private Long sessionExpiryInterval;
    private Integer receiveMaximum;
    private Long maximumPacketSize;
    /**
     * 分组名 -> 该组订阅的主题
     */
    private Map<String, List<TopicConfig>> topics = new LinkedHashMap<>();

    @Data
    public static class TopicConfig {
        private String topic;
        /**
         * A primitive int, so an entry without qos is bound with QoS 0.
         */
        private int qos;
    }
}
