/*
 * Wraps whichever Paho async client the Spring context holds under the name "mqttClient", v3 or
 * v5, behind a single subscribe and publish API. The constructor fetches that bean once. Each
 * public method checks its runtime type and hands off to a version-specific private helper. The
 * helper builds the request and turns the library's checked exception into the unchecked
 * MqttOperationException. Subscribing blocks until the broker acknowledges, while publishing
 * returns once the client has accepted the message.
 */
package org.ralsavik.mqtt.component;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.springframework.context.ApplicationContext;

/**
 * MQTT操作组件，提供简单的订阅和发布功能
 */
public class MqttOperator {
    /**
     * Typed as Object because configuration decides whether it is a v3 or v5 client, so every call
     * dispatches on instanceof.
     */
    private final Object mqttClient;
    private final ApplicationContext context;

    public MqttOperator(ApplicationContext context) {
        this.context = context;
        // The bean is resolved eagerly, so an "mqttClient" bean must be obtainable when this
        // operator is constructed, or construction fails.
        this.mqttClient = context.getBean("mqttClient");
    }

    /**
     * 订阅主题
     *
     * @param topic 主题
     * @param qos   QoS等级
     */
    public void subscribe(String topic, int qos) {
        // The v3 and v5 client classes are distinct types, so at most one branch can match for a
        // given bean.
        if (mqttClient instanceof MqttAsyncClient) {
            subscribeV3(topic, qos);
        } else if (mqttClient instanceof org.eclipse.paho.mqttv5.client.MqttAsyncClient) {
            subscribeV5(topic, qos);
        } else {
            // No library exception exists in this case, so the cause is null.
            throw new MqttOperationException("Unsupported MQTT client type", null);
        }
    }

    /**
     * 发布消息
     *
     * @param topic    主题
     * @param payload  消息内容
     * @param qos      QoS等级
     * @param retained 是否保留消息
     */
    public void publish(String topic, byte[] payload, int qos, boolean retained) {
        if (mqttClient instanceof MqttAsyncClient) {
            publishV3(topic, payload, qos, retained);
        } else if (mqttClient instanceof org.eclipse.paho.mqttv5.client.MqttAsyncClient) {
            publishV5(topic, payload, qos, retained);
        } else {
            throw new MqttOperationException("Unsupported MQTT client type", null);
        }
    }

    private void subscribeV3(String topic, int qos) {
        MqttAsyncClient client = (MqttAsyncClient) mqttClient;
        // Because the token is awaited, a rejected or failed subscription reaches the caller here
        // as MqttOperationException.
        try {
            // 使用waitForCompletion()等待订阅完成
            client.subscribe(topic, qos).waitForCompletion();
        } catch (MqttException e) {
            throw new MqttOperationException("MQTT v3 subscribe failed", e);
        }
    }

    private void publishV3(String topic, byte[] payload, int qos, boolean retained) {
        // QoS is expected to be 0, 1 or 2, and the Paho message rejects other values with
        // IllegalArgumentException.
        MqttMessage message = new MqttMessage(payload);
        message.setQos(qos);
        message.setRetained(retained);

        MqttAsyncClient client = (MqttAsyncClient) mqttClient;
        try {
            // The returned delivery token is not awaited, so this returns before delivery
            // completes and only errors raised while handing the message to the client are
            // wrapped.
            client.publish(topic, message);
        } catch (MqttException e) {
            throw new MqttOperationException("MQTT v3 publish failed", e);
        }
    }

    private void subscribeV5(String topic, int qos) {
        org.eclipse.paho.mqttv5.client.MqttAsyncClient client = (org.eclipse.paho.mqttv5.client.MqttAsyncClient) mqttClient;
        try {
            // 使用waitForCompletion()等待订阅完成
            client.subscribe(topic, qos).waitForCompletion();
        } catch (org.eclipse.paho.mqttv5.common.MqttException e) {
            throw new MqttOperationException("MQTT v5 subscribe failed", e);
        }
    }

    private void publishV5(String topic, byte[] payload, int qos, boolean retained) {
        org.eclipse.paho.mqttv5.common.MqttMessage message = new org.eclipse.paho.mqttv5.common.MqttMessage(payload);
        message.setQos(qos);
        message.setRetained(retained);

        org.eclipse.paho.mqttv5.client.MqttAsyncClient client = (org.eclipse.paho.mqttv5.client.MqttAsyncClient) mqttClient;
        try {
            client.publish(topic, message);
        } catch (org.eclipse.paho.mqttv5.common.MqttException e) {
            throw new MqttOperationException("MQTT v5 publish failed", e);
        }
    }

    /**
     * Unchecked, so callers need not declare it, and it carries the v3 or v5 library exception as
     * its cause.
     */
    public static class MqttOperationException extends RuntimeException {
        public MqttOperationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
