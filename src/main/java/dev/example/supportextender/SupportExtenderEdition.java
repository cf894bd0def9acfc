/*
 * Defines the two product editions, each bundling a display name, a license label, a power
 * percentage and a minimum Paper version. detect picks one at runtime from the config's edition
 * key or, failing that, from the jar file name.
 */
package dev.example.supportextender;

import dev.example.supportextender.integration.baseplugin.SemanticVersion;

import java.io.File;
import java.util.Locale;

import org.bukkit.configuration.file.FileConfiguration;

public enum SupportExtenderEdition {
    NORMAL("zSupportExtender", "trial", 60, new SemanticVersion(1, 19, 0)),
    PLUS("zSupportExtender +++", "premium", 1000, new SemanticVersion(1, 16, 0));

    /**
     * Upper target version shared by both editions, so maximumTargetVersion returns the same value
     * whichever constant it is called on.
     */
    private static final SemanticVersion MAX_TARGET = new SemanticVersion(26, 1, 2);

    private final String displayName;
    private final String licenseName;
    private final int powerPercent;
    private final SemanticVersion minimumPaperVersion;

    SupportExtenderEdition(
            String displayName,
            String licenseName,
            int powerPercent,
            SemanticVersion minimumPaperVersion
    ) {
        this.displayName = displayName;
        this.licenseName = licenseName;
        this.powerPercent = powerPercent;
        this.minimumPaperVersion = minimumPaperVersion;
    }

    /**
     * An explicit edition key wins. After trimming and lowercasing, plus, premium or +++ select
     * PLUS, and normal or trial select NORMAL. Any other value, including the default auto, falls
     * through to the jar name check.
     */
    public static SupportExtenderEdition detect(File jarFile, FileConfiguration config) {
        String configured = config.getString("edition", "auto");
        if (configured != null) {
            String normalized = configured.trim().toLowerCase(Locale.ROOT);
            if (normalized.equals("plus") || normalized.equals("premium") || normalized.equals("+++")) {
                return PLUS;
            }
            if (normalized.equals("normal") || normalized.equals("trial")) {
                return NORMAL;
            }
        }

        // A null jar yields an empty name, which contains none of the markers, so detection ends
        // at NORMAL. The test is a plain substring check, so a name like
        // zsupportextender-plus-2.jar selects PLUS.
        String jarName = jarFile == null ? "" : jarFile.getName().toLowerCase(Locale.ROOT);
        if (jarName.contains("+++") || jarName.contains("plus") || jarName.contains("premium")) {
            return PLUS;
        }

        return NORMAL;
    }

    public String displayName() {
        return displayName;
    }

    public String licenseName() {
        return licenseName;
    }

    public int powerPercent() {
        return powerPercent;
    }

    public SemanticVersion minimumPaperVersion() {
        return minimumPaperVersion;
    }

    public SemanticVersion maximumTargetVersion() {
        return MAX_TARGET;
    }

    /**
     * True only for the PLUS constant.
     */
    public boolean plus() {
        return this == PLUS;
    }
}
