/*
 * Builds command topics by appending a fixed per-control suffix to the device name, with no
 * leading prefix. Switch state, brightness and colour arguments never change the topic.
 */
package com.welrofen.app.link.topics;

import com.welrofen.app.link.MqttLink;

// Generic ESPHome-style command topics
public class EspHomeTopics implements MqttLink.TopicMap {
    private final String base = "";
    @Override public String cmdSwitch(String device, boolean on){ return device + "/switch/command"; }
    @Override public String cmdBrightness(String device, int percent){ return device + "/light/brightness/command"; }
    @Override public String cmdRgb(String device, int r, int g, int b){ return device + "/light/rgb/command"; }
}
