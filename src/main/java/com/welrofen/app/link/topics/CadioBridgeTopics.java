/*
 * Builds the command topic for each control under the fixed "cadio/devices/" prefix. Only the
 * device name shapes the topic, so switch state, brightness and colour arguments never change it.
 */
package com.welrofen.app.link.topics;

import com.welrofen.app.link.MqttLink;

// Maps CADIO bridge MQTT command topics
public class CadioBridgeTopics implements MqttLink.TopicMap {
    private final String prefix = "cadio/devices/";
    @Override public String cmdSwitch(String device, boolean on){ return prefix + device + "/set"; }
    @Override public String cmdBrightness(String device, int percent){ return prefix + device + "/brightness/set"; }
    @Override public String cmdRgb(String device, int r, int g, int b){ return prefix + device + "/rgb/set"; }
}
