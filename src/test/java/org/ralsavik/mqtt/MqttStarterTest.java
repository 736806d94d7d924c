/*
 * Runs the MQTT starter end to end against a real broker, for protocol versions 3 and 5. Each test
 * builds a fresh context through start(), passing its own settings as command-line arguments. The
 * two Listener beans queue what they receive, and the tests poll those queues with a five-second
 * timeout. A separate plain Paho client, outsideClient(), publishes from outside before or during
 * a test and reads retained messages afterwards.
 */
package org.ralsavik.mqtt;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.mqttv5.client.MqttConnectionOptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;
import org.ralsavik.mqtt.component.MqttOperator;
import org.ralsavik.mqtt.config.MqttConfig;
import org.ralsavik.mqtt.config.MqttHealthIndicator;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.actuate.health.Status;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.io.support.PropertiesLoaderUtils;

/**
 * Each test starts its own application against the broker of the test settings, with its own
 * client id and topics under a fresh prefix.
 */
class MqttStarterTest {

    /**
     * A minimal context: auto-configuration supplies the MQTT beans and this class adds only the
     * listeners and one extra bean.
     */
    @EnableAutoConfiguration
    @Configuration(proxyBeanMethods = false)
    static class TestApplication {
        // Stands for an application's own @Primary bean, such as Jackson's ObjectMapper.
        @Bean
        @Primary
        Object applicationPrimaryBean() {
            // Start-up must still succeed and wire the MQTT beans while an unrelated bean is
            // marked @Primary.
            return new Object();
        }

        @Bean
        Listener first(@Value("${test.prefix}") String prefix) {
            // Only /a and /d/+ are configured for the "first" group in start(); /c is listed but
            // subscribed only at run time by the operator test.
            return new Listener(prefix + "/a", prefix + "/c", prefix + "/d/+");
        }

        @Bean
        Listener second(@Value("${test.prefix}") String prefix) {
            // /a is not configured in the "second" group, yet the tests expect this listener to
            // receive /a, because it lists that topic.
            return new Listener(prefix + "/a", prefix + "/b");
        }
    }

    /**
     * Records each delivery as "topic=message", for example "test/x/b=live", in a thread-safe
     * queue that the test thread polls.
     */
    static class Listener implements MqttConfig.MqttTopicListener {
        final List<String> topics;
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        Listener(String... topics) {
            this.topics = List.of(topics);
        }

        @Override
        public void onMessageReceived(String topic, String message) {
            received.add(topic + "=" + message);
        }

        @Override
        public List<String> getSubscribedTopics() {
            return topics;
        }
    }

    /**
     * JUnit creates a new instance for each test method and each parameterized run, so every run
     * gets its own topics and client id. Retained messages from earlier runs therefore never reach
     * it.
     */
    private final String prefix = "test/" + UUID.randomUUID();

    private ConfigurableApplicationContext start(String... properties) {
        // properties() sets default properties. The arguments passed to run() have higher
        // precedence, so a test can override them, for example by blanking ex.mqtt.client-id.
        return new SpringApplicationBuilder(TestApplication.class)
                .properties("test.prefix=" + prefix, "ex.mqtt.client-id=" + prefix,
                        "ex.mqtt.topics.first[0].topic=" + prefix + "/a", "ex.mqtt.topics.first[0].qos=1",
                        "ex.mqtt.topics.first[1].topic=" + prefix + "/d/+",
                        "ex.mqtt.topics.second[0].topic=" + prefix + "/b")
                .run(Arrays.stream(properties).map(property -> "--" + property).toArray(String[]::new));
    }

    private static MqttClient outsideClient() throws Exception {
        // Reuses the broker URL from the classpath application.properties, so the outside client
        // reaches the same broker the context uses.
        String broker = PropertiesLoaderUtils.loadAllProperties("application.properties").getProperty("ex.mqtt.broker-url");
        // A random client id keeps this client from colliding with the context's client, whose id
        // is the prefix.
        MqttClient client = new MqttClient(broker, "outside-" + UUID.randomUUID(), new MemoryPersistence());
        client.connect();
        return client;
    }

    @ParameterizedTest
    @ValueSource(ints = {3, 5})
    void connectsSubscribesAndDispatchesToListingListeners(int version) throws Exception {
        MqttClient outside = outsideClient();
        // A retained QoS 1 message published before the context starts is delivered when the
        // context subscribes, proving the configured subscriptions are made at start-up.
        outside.publish(prefix + "/a", "before start".getBytes(), 1, true);
        try (ConfigurableApplicationContext ctx = start("ex.mqtt.protocol-version=" + version,
                "ex.mqtt.username=user", "ex.mqtt.password=secret", "ex.mqtt.session-expiry-interval=120",
                "ex.mqtt.receive-maximum=20", "ex.mqtt.maximum-packet-size=65536")) {
            // The single mqttClient bean is the v5 or the v3 async client, depending on the
            // version.
            assertThat(ctx.getBean("mqttClient")).isInstanceOf(version == 5
                    ? org.eclipse.paho.mqttv5.client.MqttAsyncClient.class
                    : org.eclipse.paho.client.mqttv3.MqttAsyncClient.class);
            Health health = ctx.getBean(MqttHealthIndicator.class).health();
            assertThat(health.getStatus()).isEqualTo(Status.UP);
            assertThat(health.getDetails()).containsEntry("broker", ctx.getEnvironment().getProperty("ex.mqtt.broker-url"));
            if (version == 5) {
                MqttConnectionOptions options = ctx.getBean(MqttConnectionOptions.class);
                assertThat(options.getUserName()).isEqualTo("user");
                // The same password is expected as bytes in the v5 options but as a char array in
                // the v3 options below.
                assertThat(options.getPassword()).isEqualTo("secret".getBytes());
                assertThat(options.getSessionExpiryInterval()).isEqualTo(120L);
                assertThat(options.getReceiveMaximum()).isEqualTo(20);
                assertThat(options.getMaximumPacketSize()).isEqualTo(65536L);
            } else {
                MqttConnectOptions options = ctx.getBean(MqttConnectOptions.class);
                assertThat(options.getUserName()).isEqualTo("user");
                assertThat(options.getPassword()).isEqualTo("secret".toCharArray());
            }

            Listener first = ctx.getBean("first", Listener.class);
            Listener second = ctx.getBean("second", Listener.class);
            // Both listeners list /a, so the single retained message is expected in each queue.
            assertThat(first.received.poll(5, SECONDS)).isEqualTo(prefix + "/a=before start");
            assertThat(second.received.poll(5, SECONDS)).isEqualTo(prefix + "/a=before start");
            outside.publish(prefix + "/b", "live".getBytes(), 0, false);
            assertThat(second.received.poll(5, SECONDS)).isEqualTo(prefix + "/b=live");
            // Checked right after second got /b: first does not list /b, so nothing may reach it.
            assertThat(first.received).isEmpty();
            outside.publish(prefix + "/d/1", "wild".getBytes(), 0, false);
            // /d/1 reaches first through the wildcard /d/+ it lists.
            assertThat(first.received.poll(5, SECONDS)).isEqualTo(prefix + "/d/1=wild");
        } finally {
            outside.disconnect();
        }
    }

    @ParameterizedTest
    @ValueSource(ints = {3, 5})
    void operatorSubscribesAtRunTimeAndPublishes(int version) throws Exception {
        try (ConfigurableApplicationContext ctx = start("ex.mqtt.protocol-version=" + version)) {
            MqttOperator operator = ctx.getBean(MqttOperator.class);
            // /c is not configured for any group, so only this run-time subscription brings first
            // its message.
            operator.subscribe(prefix + "/c", 1);
            operator.publish(prefix + "/c", "kept".getBytes(), 1, true);
            assertThat(ctx.getBean("first", Listener.class).received.poll(5, SECONDS)).isEqualTo(prefix + "/c=kept");
        }
        // Runs after the context has closed, so the retained message can only come from the broker
        // itself.
        MqttClient outside = outsideClient();
        BlockingQueue<MqttMessage> retained = new LinkedBlockingQueue<>();
        outside.subscribe(prefix + "/c", (topic, message) -> retained.add(message));
        MqttMessage message = retained.poll(5, SECONDS);
        // Disconnects before asserting, so a failing assertion does not leave the client
        // connected.
        outside.disconnect();
        assertThat(message.isRetained()).isTrue();
        assertThat(message.getPayload()).isEqualTo("kept".getBytes());
    }

    @Test
    void healthIsDownOnceTheClientIsDisconnected() throws Exception {
        try (ConfigurableApplicationContext ctx = start()) {
            // No protocol version is given, so the default of 3 yields the v3 client.
            // waitForCompletion() blocks until the disconnect finishes, so the health check sees
            // it.
            ctx.getBean("mqttClient", org.eclipse.paho.client.mqttv3.MqttAsyncClient.class).disconnect().waitForCompletion();
            Health health = ctx.getBean(MqttHealthIndicator.class).health();
            assertThat(health.getStatus()).isEqualTo(Status.DOWN);
            assertThat(health.getDetails()).containsKey("reason");
        }
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "ex.mqtt.broker-url= | 请配置mqtt连接地址(ex.mqtt.broker-url)",
            "ex.mqtt.client-id= | 请配置mqtt客户端ID(ex.mqtt.client-id)",
            "ex.mqtt.username=user | 配置了用户名(ex.mqtt.username)必须同时配置密码(ex.mqtt.password)"
    })
    void invalidSettingsStopStartup(String setting, String message) {
        // Each case blanks one required setting or adds a username without a password. The
        // exception from the failed start must carry exactly the given message as its root cause.
        assertThatThrownBy(() -> start(setting)).hasRootCauseMessage(message);
    }

    @Test
    void disabledStartsWithoutBrokerOrMqttBeans() {
        // Port 1 points at a broker that cannot be reached, yet the context starts, because no
        // MQTT client is created when MQTT is disabled.
        try (ConfigurableApplicationContext ctx = start("ex.mqtt.enabled=false", "ex.mqtt.broker-url=tcp://localhost:1")) {
            assertThat(ctx.containsBean("mqttClient")).isFalse();
            assertThat(ctx.getBeansOfType(MqttOperator.class)).isEmpty();
            // Besides the client, the operator and every health indicator are also absent when
            // disabled.
            assertThat(ctx.getBeansOfType(HealthIndicator.class)).isEmpty();
        }
    }
}
