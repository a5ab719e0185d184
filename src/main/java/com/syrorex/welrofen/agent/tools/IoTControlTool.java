/*
 * Sends switch, brightness or colour commands to smart devices, in the form "<prefix> <device>
 * <action>". The prefix picks one of four DeviceLink fields from LinkRegistry, and a toast plus a
 * reply text reports the result. The four branches parse the input in the same way and differ only
 * in which link they use and in their messages. Any exception, such as a number too large for an
 * int, becomes an "IoT error" reply.
 */
package com.syrorex.welrofen.agent.tools;

import android.content.Context;
import android.widget.Toast;

import com.syrorex.welrofen.agent.AgentResponse;
import com.syrorex.welrofen.agent.AgentTool;
import com.welrofen.app.link.DeviceLink;
import com.welrofen.app.link.LinkRegistry;

public class IoTControlTool implements AgentTool {
    @Override
    public boolean canHandle(String input) {
        String t = input.toLowerCase();
        // The prefix match ignores case and needs the trailing space, so a bare "u" is not
        // accepted.
        return t.startsWith("u ") || t.startsWith("ha ") || t.startsWith("bridge ") || t.startsWith("local ");
    }

    @Override
    public AgentResponse execute(Context ctx, String input) {
        String low = input.toLowerCase();
        try {
            if (low.startsWith("u ")) {
                // The original input is split rather than the lowercased copy, so device names
                // keep their case. When called through AgentEngine.process the input is already
                // trimmed, so the split yields no leading empty token.
                String[] parts = input.split("\\s+");
                DeviceLink link = LinkRegistry.get().universal;
                // parts[1] is the device and parts[2] the action; an input with fewer than three
                // words takes the "not configured" branch even when the link is set.
                if (parts.length >= 3 && link != null) {
                    String dev = parts[1];
                    // "on" or "off" in any case becomes a boolean switch state, for example "u
                    // lamp ON" calls setSwitch("lamp", true).
                    if ("on".equalsIgnoreCase(parts[2]) || "off".equalsIgnoreCase(parts[2])) {
                        link.setSwitch(dev, "on".equalsIgnoreCase(parts[2]));
                    } else if (parts[2].matches("\\d+")) {
                        link.setBrightness(dev, Integer.parseInt(parts[2]));
                    } else if ("rgb".equalsIgnoreCase(parts[2]) && parts.length >= 6) {
                        link.setRgb(dev, Integer.parseInt(parts[3]), Integer.parseInt(parts[4]), Integer.parseInt(parts[5]));
                    } else {
                        // A known prefix with an unknown action returns without a toast.
                        return new AgentResponse("No IoT action matched.", false);
                    }
                } else {
                    Toast.makeText(ctx, "Universal link not configured", Toast.LENGTH_SHORT).show();
                    return new AgentResponse("Universal link not configured.", false);
                }
                // Success is reported as soon as the DeviceLink call returns.
                Toast.makeText(ctx, "Universal OK", Toast.LENGTH_SHORT).show();
                return new AgentResponse("Sent command via Universal link.", true);
            } else if (low.startsWith("ha ")) {
                String[] parts = input.split("\\s+");
                DeviceLink link = LinkRegistry.get().haLink;
                if (parts.length >= 3 && link != null) {
                    String dev = parts[1];
                    if ("on".equalsIgnoreCase(parts[2]) || "off".equalsIgnoreCase(parts[2])) {
                        link.setSwitch(dev, "on".equalsIgnoreCase(parts[2]));
                    } else if (parts[2].matches("\\d+")) {
                        link.setBrightness(dev, Integer.parseInt(parts[2]));
                    } else if ("rgb".equalsIgnoreCase(parts[2]) && parts.length >= 6) {
                        link.setRgb(dev, Integer.parseInt(parts[3]), Integer.parseInt(parts[4]), Integer.parseInt(parts[5]));
                    } else {
                        return new AgentResponse("No IoT action matched.", false);
                    }
                } else {
                    Toast.makeText(ctx, "HA not configured", Toast.LENGTH_SHORT).show();
                    return new AgentResponse("Home Assistant not configured.", false);
                }
                Toast.makeText(ctx, "HA OK", Toast.LENGTH_SHORT).show();
                return new AgentResponse("Sent Home Assistant command.", true);
            } else if (low.startsWith("bridge ")) {
                String[] parts = input.split("\\s+");
                DeviceLink link = LinkRegistry.get().mqttBridge;
                if (parts.length >= 3 && link != null) {
                    String dev = parts[1];
                    if ("on".equalsIgnoreCase(parts[2]) || "off".equalsIgnoreCase(parts[2])) {
                        link.setSwitch(dev, "on".equalsIgnoreCase(parts[2]));
                    } else if (parts[2].matches("\\d+")) {
                        link.setBrightness(dev, Integer.parseInt(parts[2]));
                    } else if ("rgb".equalsIgnoreCase(parts[2]) && parts.length >= 6) {
                        link.setRgb(dev, Integer.parseInt(parts[3]), Integer.parseInt(parts[4]), Integer.parseInt(parts[5]));
                    } else {
                        return new AgentResponse("No IoT action matched.", false);
                    }
                } else {
                    Toast.makeText(ctx, "Bridge not configured", Toast.LENGTH_SHORT).show();
                    return new AgentResponse("MQTT Bridge not configured.", false);
                }
                Toast.makeText(ctx, "Bridge OK", Toast.LENGTH_SHORT).show();
                return new AgentResponse("Sent Bridge MQTT command.", true);
            } else if (low.startsWith("local ")) {
                String[] parts = input.split("\\s+");
                DeviceLink link = LinkRegistry.get().mqttLocal;
                if (parts.length >= 3 && link != null) {
                    String dev = parts[1];
                    if ("on".equalsIgnoreCase(parts[2]) || "off".equalsIgnoreCase(parts[2])) {
                        link.setSwitch(dev, "on".equalsIgnoreCase(parts[2]));
                    } else if (parts[2].matches("\\d+")) {
                        link.setBrightness(dev, Integer.parseInt(parts[2]));
                    } else if ("rgb".equalsIgnoreCase(parts[2]) && parts.length >= 6) {
                        link.setRgb(dev, Integer.parseInt(parts[3]), Integer.parseInt(parts[4]), Integer.parseInt(parts[5]));
                    } else {
                        return new AgentResponse("No IoT action matched.", false);
                    }
                } else {
                    Toast.makeText(ctx, "Local MQTT not configured", Toast.LENGTH_SHORT).show();
                    return new AgentResponse("Local MQTT not configured.", false);
                }
                Toast.makeText(ctx, "Local MQTT OK", Toast.LENGTH_SHORT).show();
                return new AgentResponse("Sent Local MQTT command.", true);
            }
        } catch (Exception e) {
            // Parse errors and exceptions from the link calls both end here, with toolExecuted set
            // to false.
            return new AgentResponse("IoT error: " + e.getMessage(), false);
        }
        // Reached only when execute is called on input that canHandle would reject.
        return new AgentResponse("No IoT action matched.", false);
    }
}
