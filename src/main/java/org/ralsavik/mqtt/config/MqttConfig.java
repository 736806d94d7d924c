/*
 * Auto-configuration that builds and connects one MQTT client bean named "mqttClient" when
 * ex.mqtt.enabled is true or absent and both Paho libraries are present. The protocol-version
 * property picks the nested class: 3 or unset selects the v3 setup, and 5 selects the v5 one. Each
 * class validates the properties in its constructor and derives connection options from them. It
 * creates the client with in-memory persistence and installs a callback that forwards every
 * incoming message to each MqttTopicListener bean whose filters match. It then connects, waits,
 * and subscribes every configured topic. Applications receive messages by declaring
 * MqttTopicListener beans.
 */
package org.ralsavik.mqtt.config;

import java.util.Collection;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttTopic;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.client.IMqttToken;
import org.eclipse.paho.mqttv5.client.MqttAsyncClient;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.eclipse.paho.mqttv5.client.MqttDisconnectResponse;
import org.eclipse.paho.mqttv5.common.packet.MqttProperties;
import org.eclipse.paho.mqttv5.common.util.MqttTopicValidator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.Import;
import org.springframework.util.StringUtils;
import org.ralsavik.mqtt.component.MqttOperator;
import org.ralsavik.mqtt.component.SpringApplicationContextHolder;

/**
 * The import registers the context holder, health indicator and operator whenever this
 * configuration is active.
 */
@Configuration
@ConditionalOnClass({MqttAsyncClient.class, org.eclipse.paho.client.mqttv3.MqttAsyncClient.class})
@EnableConfigurationProperties(ExMqttProperties.class)
@Import({SpringApplicationContextHolder.class, MqttHealthIndicator.class, MqttOperator.class})
@ConditionalOnProperty(
        prefix = "ex.mqtt",
        name = "enabled",
        havingValue = "true",
        matchIfMissing = true
)
@Slf4j
public class MqttConfig {
    /**
     * MQTT主题消息监听
     */
    public interface MqttTopicListener {
        /**
         * 消息到达：topic
         *
         * @param topic   订阅的主题
         * @param message 消息内容
         */
        void onMessageReceived(String topic, String message);

        /**
         * 监听的主题
         *
         * @return 主题
         */
        List<String> getSubscribedTopics();
    }

    // A protocol-version other than 3 or 5 activates neither nested configuration, so no
    // "mqttClient" bean is defined.
    @Configuration
    @ConditionalOnProperty(
            prefix = "ex.mqtt",
            name = "protocol-version",
            havingValue = "3",
            matchIfMissing = true
    )
    public static class Mqtt3Config {
        private final ExMqttProperties properties;

        public Mqtt3Config(ExMqttProperties properties) {
            this.properties = properties;
            // Validating in the constructor makes startup fail with IllegalStateException before
            // any connection attempt when required settings are missing.
            MqttConfigValidator.validate(properties);
        }

        // MQTT v3 配置
        @Bean
        @ConditionalOnMissingBean
        public MqttConnectOptions mqttConnectOptions() {
            // Because of @ConditionalOnMissingBean, an application's own MqttConnectOptions bean
            // replaces this whole method, including the clean-session setting below.
            MqttConnectOptions options = new MqttConnectOptions();
            configureCommonOptions(options);
            options.setCleanSession(properties.isCleanSession());
            return options;
        }

        private void configureCommonOptions(MqttConnectOptions options) {
            options.setServerURIs(new String[]{properties.getBrokerUrl()});

            // Credentials are sent only when the username has text, so a blank or absent username
            // connects without any.
            if (StringUtils.hasText(properties.getUsername())) {
                options.setUserName(properties.getUsername());
                options.setPassword(properties.getPassword().toCharArray());
            }

            options.setConnectionTimeout(properties.getConnectionTimeout());
            options.setKeepAliveInterval(properties.getKeepAliveInterval());
            options.setAutomaticReconnect(properties.isAutomaticReconnect());
        }

        @Bean("mqttClient")
        @ConditionalOnMissingBean
        @DependsOn("org.ralsavik.mqtt.component.SpringApplicationContextHolder")
        public org.eclipse.paho.client.mqttv3.MqttAsyncClient mqttClient(MqttConnectOptions options) throws Exception {
            // MemoryPersistence keeps in-flight QoS 1 and 2 state only in memory, so that state
            // does not survive a restart.
            org.eclipse.paho.client.mqttv3.MqttAsyncClient client =
                    new org.eclipse.paho.client.mqttv3.MqttAsyncClient(
                            properties.getBrokerUrl(),
                            properties.getClientId(),
                            new MemoryPersistence()
                    );

            // 消息回调：分发给订阅了该主题的监听器
            client.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable throwable) {
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    // The context is fetched per message rather than captured here, so listener
                    // beans registered after the client was built are also seen.
                    ApplicationContext ctx = SpringApplicationContextHolder.getApplicationContext();
                    log.info("MQTT原始消息到达 topic: {}", topic);
                    // Listener beans are looked up again for each message. A listed topic may be a
                    // filter with wildcards, so a listener listing "sensor/+" receives "sensor/1".
                    Collection<MqttTopicListener> listeners = ctx.getBeansOfType(MqttTopicListener.class).values();
                    for (MqttTopicListener listener : listeners) {
                        List<String> subscribedTopics = listener.getSubscribedTopics();
                        // anyMatch stops at the first matching filter, so a listener whose filters
                        // match the topic several times is still called only once per message.
                        if (subscribedTopics.stream().anyMatch(filter -> MqttTopic.isMatched(filter, topic))){
                            // The payload bytes are decoded with the platform default charset.
                            listener.onMessageReceived(topic, new String(message.getPayload()));
                        }
                    }
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
                }
            });
            // Blocks bean creation until the broker accepts the connection, and a failure throws
            // and aborts context startup. Subscriptions come after it because they need a
            // connected client.
            client.connect(options).waitForCompletion();
            // 自动订阅配置的所有主题
            properties.getTopics().forEach((groupName, topicConfigs) -> topicConfigs.forEach(topicConfig -> {
                try {
                    client.subscribe(topicConfig.getTopic(), topicConfig.getQos());
                } catch (MqttException e) {
                    log.error("Failed to subscribe to topic: {}", topicConfig.getTopic(), e);
                    // The checked exception is rewrapped because the lambda cannot throw it. This
                    // stops the remaining subscriptions and fails bean creation.
                    throw new RuntimeException(e);
                }
            }));

            return client;
        }
    }

    // Unlike the v3 class this has no matchIfMissing, so it activates only when protocol-version
    // is exactly 5.
    @Configuration
    @ConditionalOnProperty(
            prefix = "ex.mqtt",
            name = "protocol-version",
            havingValue = "5"
    )
    public static class Mqtt5Config {
        private final ExMqttProperties properties;

        public Mqtt5Config(ExMqttProperties properties) {
            this.properties = properties;
            MqttConfigValidator.validate(properties);
        }

        private void configureCommonOptions(MqttConnectionOptions options) {
            options.setServerURIs(new String[]{properties.getBrokerUrl()});
            if (StringUtils.hasText(properties.getUsername())) {
                options.setUserName(properties.getUsername());
                // The v5 options take the password as bytes in the platform default charset, where
                // v3 takes characters.
                options.setPassword(properties.getPassword().getBytes());
            }
            options.setConnectionTimeout(properties.getConnectionTimeout());
            options.setKeepAliveInterval(properties.getKeepAliveInterval());
            options.setAutomaticReconnect(properties.isAutomaticReconnect());
        }

        // MQTT v5 配置
        @Bean
        @ConditionalOnMissingBean
        public MqttConnectionOptions mqtt5ConnectOptions() {
            MqttConnectionOptions options = new MqttConnectionOptions();
            configureCommonOptions(options);
            // These v5 session and flow-control limits replace the v3 clean-session flag, which is
            // not set here.
            options.setSessionExpiryInterval(properties.getSessionExpiryInterval());
            options.setReceiveMaximum(properties.getReceiveMaximum());
            options.setMaximumPacketSize(properties.getMaximumPacketSize());
            return options;
        }

        /**
         * Same bean name as the v3 client, so only one such bean exists, and the operator and
         * health indicator find it by this name.
         */
        @Bean("mqttClient")
        @ConditionalOnMissingBean
        @DependsOn("org.ralsavik.mqtt.component.SpringApplicationContextHolder")
        public MqttAsyncClient mqtt5Client(MqttConnectionOptions options) throws Exception {
            MqttAsyncClient client = new MqttAsyncClient(
                    properties.getBrokerUrl(),
                    properties.getClientId(),
                    new org.eclipse.paho.mqttv5.client.persist.MemoryPersistence()
            );

            client.setCallback(new org.eclipse.paho.mqttv5.client.MqttCallback() {
                @Override
                public void disconnected(MqttDisconnectResponse mqttDisconnectResponse) {

                }

                @Override
                public void mqttErrorOccurred(org.eclipse.paho.mqttv5.common.MqttException e) {

                }

                @Override
                public void messageArrived(String topic, org.eclipse.paho.mqttv5.common.MqttMessage message) {
                    ApplicationContext ctx = SpringApplicationContextHolder.getApplicationContext();
                    log.info("MQTT原始消息到达 topic: {}", topic);
                    Collection<MqttTopicListener> listeners = ctx.getBeansOfType(MqttTopicListener.class).values();
                    for (MqttTopicListener listener : listeners) {
                        List<String> subscribedTopics = listener.getSubscribedTopics();
                        // MqttTopicValidator.isMatched takes the filter first and the concrete
                        // topic second, as the v3 MqttTopic.isMatched does.
                        if (subscribedTopics.stream().anyMatch(filter -> MqttTopicValidator.isMatched(filter, topic))){
                            listener.onMessageReceived(topic, new String(message.getPayload()));
                        }
                    }
                }

                @Override
                public void deliveryComplete(IMqttToken iMqttToken) {
                }

                @Override
                public void connectComplete(boolean reconnect, String serverURI) {
                    // Invoked after the initial connect and after each automatic reconnect, with
                    // the reconnect flag telling them apart.
                    log.info("connectComplete v5");
                }

                @Override
                public void authPacketArrived(int reasonCode, MqttProperties mqttProperties) {

                }
            });
            client.connect(options).waitForCompletion();
            // Same subscription loop as the v3 client: every topic of every group is subscribed
            // with its QoS, and a failure aborts bean creation.
            properties.getTopics().forEach((groupName, topicConfigs) -> topicConfigs.forEach(topicConfig -> {
                try {
                    client.subscribe(topicConfig.getTopic(), topicConfig.getQos());
                } catch (org.eclipse.paho.mqttv5.common.MqttException e) {
                    log.error("Failed to subscribe to topic: {}", topicConfig.getTopic(), e);
                    throw new RuntimeException(e);
                }
            }));
            return client;
        }


    }
}
