package dev.example.supportextender.integration.advanced;

import java.util.List;

/**
 * One advanced profile from advancedCompat.profiles. A blank hook name means no hook.
 */
public record AdvancedBridgeSettings(
        String profileKey,
        String targetPluginName,
        List<String> pluginNameCandidates,
        String joinHook,
        String quitHook,
        String commandHook
) {
}
