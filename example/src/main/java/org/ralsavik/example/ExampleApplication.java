/*
 * Starts a Spring Boot application that registers a listener bean logging each message on one
 * configured topic, and a start-up runner that publishes once to that same topic through the
 * MqttOperator.
 */
package org.ralsavik.example;

import java.util.List;

import org.ralsavik.mqtt.component.MqttOperator;
import org.ralsavik.mqtt.config.MqttConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * Logs every message on the example topic, and publishes its program arguments there at start-up.
 */
@SpringBootApplication
public class ExampleApplication {
    private static final Logger log = LoggerFactory.getLogger(ExampleApplication.class);

    /**
     * Takes the topic of the first entry in the "example" group of ex.mqtt.topics, so that entry
     * must be configured or start-up fails on the missing placeholder.
     */
    @Value("${ex.mqtt.topics.example[0].topic}")
    private String topic;

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    public MqttConfig.MqttTopicListener exampleListener() {
        return new MqttConfig.MqttTopicListener() {
            @Override
            public void onMessageReceived(String topic, String message) {
                log.info("Received on {}: {}", topic, message);
            }

            @Override
            public List<String> getSubscribedTopics() {
                // Listing the topic here is what routes its messages to this listener.
                return List.of(topic);
            }
        };
    }

    @Bean
    public ApplicationRunner greet(MqttOperator operator) {
        return args -> {
            // With no arguments the default greeting is sent; arguments "hi there" are joined into
            // "hi there".
            String text = args.getSourceArgs().length == 0 ? "Hello, MQTT" : String.join(" ", args.getSourceArgs());
            // Sent at QoS 1 and not retained; getBytes() encodes with the platform default
            // charset.
            operator.publish(topic, text.getBytes(), 1, false);
        };
    }
}
