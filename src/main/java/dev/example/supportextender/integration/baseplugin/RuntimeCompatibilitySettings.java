/*
 * Reads the minimum and highest-tested Paper versions from a Bukkit config into a record, falling
 * back to built-in defaults when a key is missing or blank, or when the parsed version reports
 * zero.
 */
package dev.example.supportextender.integration.baseplugin;

import org.bukkit.configuration.file.FileConfiguration;

public record RuntimeCompatibilitySettings(
        SemanticVersion minPaperVersion,
        SemanticVersion maxTestedPaperVersion
) {
    private static final SemanticVersion DEFAULT_MIN_PAPER = new SemanticVersion(1, 0, 0);
    private static final SemanticVersion DEFAULT_MAX_TESTED_PAPER = new SemanticVersion(26, 1, 2);

    public static RuntimeCompatibilitySettings fromConfig(FileConfiguration config) {
        // A missing or blank key becomes the default string before parsing; any other value is
        // trimmed first, so " 1.20.4 " parses as "1.20.4".
        SemanticVersion min = SemanticVersion.parse(normalize(config.getString("minPaperVersion"), "1.0.0"));
        SemanticVersion maxTested = SemanticVersion.parse(normalize(config.getString("maxTestedPaperVersion"), "26.1.2"));

        // A version that parses but reports zero is replaced by the same default that a missing
        // key would produce.
        if (min.isZero()) {
            min = DEFAULT_MIN_PAPER;
        }
        if (maxTested.isZero()) {
            maxTested = DEFAULT_MAX_TESTED_PAPER;
        }

        return new RuntimeCompatibilitySettings(min, maxTested);
    }

    private static String normalize(String value, String defaultValue) {
        if (value == null || value.isBlank()) {
            return defaultValue;
        }
        return value.trim();
    }
}
