/*
 * Decides whether a server version counts as working, checking it against either a fixed table of
 * release series or a caller-given min/max range. The table is expanded once, at class load, into
 * an ordered list of version strings and a set used for lookups. The range-aware methods fall back
 * to the table whenever either bound is null or zero.
 */
package dev.example.supportextender.runtime;

import dev.example.supportextender.integration.baseplugin.SemanticVersion;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class PaperVersionMatrix {
    /**
     * Each row is major, minor, highest patch: {1, 20, 6} expands to 1.20 and 1.20.1 through
     * 1.20.6.
     */
    private static final int[][] SERIES = {
            {1, 19, 4},
            {1, 20, 6},
            {1, 21, 11}
    };

    private static final List<String> WORKING_VERSIONS = buildWorkingVersions();
    /**
     * Must stay below WORKING_VERSIONS, because static fields initialise in declaration order and
     * the list would otherwise still be null here.
     */
    private static final Set<String> WORKING_VERSION_SET = new LinkedHashSet<>(WORKING_VERSIONS);

    private PaperVersionMatrix() {
    }

    public static List<String> workingVersions() {
        return WORKING_VERSIONS;
    }

    public static List<String> workingVersions(SemanticVersion minVersion, SemanticVersion maxVersion) {
        if (minVersion == null || maxVersion == null || minVersion.isZero() || maxVersion.isZero()) {
            return workingVersions();
        }
        // An inverted range yields an empty list rather than an error or the fixed table.
        if (minVersion.compareTo(maxVersion) > 0) {
            return List.of();
        }
        // Lists every major.minor and major.minor.patch between the bounds; open ends stop at minor 99 / patch 12
        List<String> versions = new ArrayList<>();
        // Example: 1.20.5 to 1.21.1 yields 1.20, 1.20.5 through 1.20.12, then 1.21 and 1.21.1;
        // 1.20 is listed even though it sorts below the lower bound.
        for (int major = minVersion.major(); major <= maxVersion.major(); major++) {
            int startMinor = major == minVersion.major() ? minVersion.minor() : 0;
            int endMinor = major == maxVersion.major() ? maxVersion.minor() : 99;
            for (int minor = startMinor; minor <= endMinor; minor++) {
                int startPatch = major == minVersion.major() && minor == minVersion.minor() ? minVersion.patch() : 0;
                int endPatch = major == maxVersion.major() && minor == maxVersion.minor() ? maxVersion.patch() : 12;
                versions.add(major + "." + minor);
                // Patches start at 1 because the bare major.minor entry added just above already
                // stands for patch 0.
                for (int patch = Math.max(1, startPatch); patch <= endPatch; patch++) {
                    versions.add(major + "." + minor + "." + patch);
                }
            }
        }
        return List.copyOf(versions);
    }

    public static String statusFor(String rawVersion) {
        SemanticVersion parsed = SemanticVersion.parse(rawVersion);
        if (isWorking(parsed)) {
            return "working";
        }
        return "best-effort";
    }

    public static String statusFor(String rawVersion, SemanticVersion minVersion, SemanticVersion maxVersion) {
        // A missing or zero bound falls back to the fixed series list, as in workingVersions.
        if (minVersion == null || maxVersion == null || minVersion.isZero() || maxVersion.isZero()) {
            return statusFor(rawVersion);
        }
        SemanticVersion parsed = SemanticVersion.parse(rawVersion);
        // A version that parses to zero is never treated as inside the range.
        if (parsed.isZero()) {
            return "best-effort";
        }
        // Both bounds are inclusive; unlike the one-argument form, a version outside them gets its
        // own status instead of best-effort.
        if (parsed.compareTo(minVersion) >= 0 && parsed.compareTo(maxVersion) <= 0) {
            return "working";
        }
        return "outside-edition-range";
    }

    private static boolean isWorking(SemanticVersion version) {
        if (version.isZero()) {
            return false;
        }
        String key = toMajorMinorPatchOrMajorMinor(version);
        return WORKING_VERSION_SET.contains(key);
    }

    private static String toMajorMinorPatchOrMajorMinor(SemanticVersion version) {
        // A patch of zero or below is keyed as major.minor, so 1.20.0 matches the 1.20 table
        // entry.
        if (version.patch() <= 0) {
            return version.major() + "." + version.minor();
        }
        return version.major() + "." + version.minor() + "." + version.patch();
    }

    private static List<String> buildWorkingVersions() {
        List<String> versions = new ArrayList<>();
        for (int[] series : SERIES) {
            int major = series[0];
            int minor = series[1];
            int maxPatch = series[2];
            versions.add(major + "." + minor);
            for (int patch = 1; patch <= maxPatch; patch++) {
                versions.add(major + "." + minor + "." + patch);
            }
        }
        // The copy is unmodifiable, so workingVersions() can hand out this shared list directly.
        return List.copyOf(versions);
    }
}
