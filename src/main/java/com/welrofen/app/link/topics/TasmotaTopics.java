/*
 * Builds command topics as "cmnd/<device>/" plus a fixed per-control word. Switch state,
 * brightness and colour arguments never change the topic.
 */
package com.welrofen.app.link.topics;

import com.welrofen.app.link.MqttLink;

public class TasmotaTopics implements MqttLink.TopicMap {
    // Tasmota command topics: cmnd/<device>/POWER, cmnd/<device>/Dimmer, cmnd/<device>/Color
    @Override public String cmdSwitch(String device, boolean on){ return "cmnd/" + device + "/POWER"; }
    @Override public String cmdBrightness(String device, int percent){ return "cmnd/" + device + "/Dimmer"; }
    @Override public String cmdRgb(String device, int r, int g, int b){ return "cmnd/" + device + "/Color"; }
}
