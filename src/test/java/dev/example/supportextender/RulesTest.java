/*
 * Checks plugin rules that need no running server: how version strings parse and order, what
 * status a server version gets when no range is set, and how bridge profiles are read from YAML.
 */
package dev.example.supportextender;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.example.supportextender.integration.baseplugin.BridgeProfileLoader;
import dev.example.supportextender.integration.baseplugin.BridgeSettings;
import dev.example.supportextender.integration.baseplugin.SemanticVersion;
import dev.example.supportextender.runtime.PaperVersionMatrix;

import java.util.List;
import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class RulesTest {
    @Test
    void versionsParseFromTheFirstNumberPairAndCompareNumerically() {
        // Text around the version is skipped, so the Paper build string gives 1.20.4 and not the
        // 0.1 of its suffix.
        assertEquals(new SemanticVersion(1, 20, 4), SemanticVersion.parse("git-Paper 1.20.4-R0.1-SNAPSHOT"));
        assertEquals("1.21.0", SemanticVersion.parse("1.21").toString());
        // Null, and text with no digits, both give the zero version rather than an error.
        assertTrue(SemanticVersion.parse(null).isZero());
        assertTrue(SemanticVersion.parse("banana").isZero());
        // Parts compare as numbers, so minor 9 sorts below minor 10, where plain string order
        // would put it after.
        assertTrue(SemanticVersion.parse("1.9").compareTo(SemanticVersion.parse("1.10")) < 0);
        assertTrue(SemanticVersion.parse("2.0.0").compareTo(SemanticVersion.parse("1.99.99")) > 0);
    }

    @Test
    void serverStatusWithUnsetBoundsFallsBackToTheSeriesListAsTheVersionListDoes() {
        // Unset bounds, whether zero versions or null, leave the answer to the per-series list,
        // which rates 1.20.4 working and 1.18.2 best-effort.
        assertEquals("working", PaperVersionMatrix.statusFor("1.20.4", SemanticVersion.parse(null), SemanticVersion.parse(null)));
        assertEquals("best-effort", PaperVersionMatrix.statusFor("1.18.2", null, null));
    }

    @Test
    void profilesMatchNamesByLettersAndDigitsAndDropRepeatedOrBlankCandidates() {
        // Keys keep only letters and digits in lower case, so hyphens, spaces and case differences
        // vanish.
        assertEquals("myplugin", BridgeProfileLoader.normalizedPluginKey("My-Plugin"));
        assertEquals(BridgeProfileLoader.normalizedPluginKey("my plugin"), BridgeProfileLoader.normalizedPluginKey("MYPLUGIN"));

        YamlConfiguration config = new YamlConfiguration();
        config.set("bridgeProfiles.first.plugin", "MyPlugin");
        // "my-plugin" is dropped because it matches the plugin's own key, the blank entry goes,
        // and "mp" repeats "MP"; the plugin name leads the expected list.
        config.set("bridgeProfiles.first.aliases", List.of("my-plugin", " ", "MP", "mp"));
        // Only "1.0=onJoin" survives; an entry with no "=", an empty version or a blank method
        // name is dropped.
        config.set("bridgeProfiles.first.versionMappings", List.of("1.0=onJoin", "no-separator", "=onJoin", "2.0= "));
        // A profile with neither plugin nor aliases takes its section name for both.
        config.set("bridgeProfiles.second.versionMappings", List.of());
        List<BridgeSettings> profiles = BridgeProfileLoader.load(config);

        assertEquals(new BridgeSettings("first", "MyPlugin", List.of("MyPlugin", "MP"), Map.of("1.0", "onJoin")), profiles.get(0));
        assertEquals(new BridgeSettings("second", "second", List.of("second"), Map.of()), profiles.get(1));
    }
}
