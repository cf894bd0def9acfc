package dev.example.supportextender.integration.advanced;

/**
 * An advanced profile's target name with the bridge resolved for it.
 */
public record AdvancedBridgeBinding(String pluginName, AdvancedPluginBridge bridge) {
    public boolean isActive() {
        return bridge.isActive();
    }

    public String statusLine() {
        return pluginName + ": " + bridge.status();
    }
}
