package dev.example.supportextender.integration.baseplugin;

/**
 * A base profile's target name with the bridge resolved for it.
 */
public record BridgeBinding(String pluginName, BasePluginBridge bridge) {
    public boolean isActive() {
        return bridge.isActive();
    }

    public String statusLine() {
        return pluginName + ": " + bridge.status();
    }
}
