/*
 * Checks the properties a client needs before one is built. All checks are skipped when disabled;
 * otherwise a non-blank broker URL, a non-blank client ID and a password accompanying any username
 * are required, each failure throwing IllegalStateException that names the property key.
 */
package org.ralsavik.mqtt.config;

import org.springframework.util.StringUtils;

public class MqttConfigValidator {
    public static void validate(ExMqttProperties properties) {
        if (!properties.isEnabled()) {
            return;
        }

        // hasText treats null, empty and whitespace-only values alike as missing.
        if (!StringUtils.hasText(properties.getBrokerUrl())) {
            throw new IllegalStateException("请配置mqtt连接地址(ex.mqtt.broker-url)");
        }

        if (!StringUtils.hasText(properties.getClientId())) {
            throw new IllegalStateException("请配置mqtt客户端ID(ex.mqtt.client-id)");
        }

        // 检查用户名密码配置完整性
        if (properties.getUsername() != null && properties.getPassword() == null) {
            throw new IllegalStateException("配置了用户名(ex.mqtt.username)必须同时配置密码(ex.mqtt.password)");
        }

        // SSL地址目前不做额外校验
        if (properties.getBrokerUrl().startsWith("ssl://")) {
        }
    }
}
