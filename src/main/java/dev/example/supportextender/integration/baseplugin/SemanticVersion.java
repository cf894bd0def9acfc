/*
 * Turns free text such as a plugin or server version string into three ints, with 0.0.0 as the
 * fallback. It orders versions numerically field by field, so they can be compared or sorted.
 */
package dev.example.supportextender.integration.baseplugin;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A major.minor.patch version read from the first N.N or N.N.N found in a text.
 */
public record SemanticVersion(int major, int minor, int patch) implements Comparable<SemanticVersion> {
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?");
    private static final SemanticVersion ZERO = new SemanticVersion(0, 0, 0);
    /**
     * Compares major, then minor, then patch as numbers, so 1.9.0 sorts before 1.10.0, unlike a
     * string comparison.
     */
    private static final Comparator<SemanticVersion> ORDER = Comparator
            .comparingInt(SemanticVersion::major)
            .thenComparingInt(SemanticVersion::minor)
            .thenComparingInt(SemanticVersion::patch);

    /**
     * "1.20.4-R0.1-SNAPSHOT" gives 1.20.4 and "1.21" gives 1.21.0. Null, blank or no version gives
     * 0.0.0.
     */
    public static SemanticVersion parse(String text) {
        if (text == null || text.isBlank()) {
            return ZERO;
        }
        Matcher matcher = VERSION_PATTERN.matcher(text);
        if (!matcher.find()) {
            return ZERO;
        }
        // A digit run too long for an int makes parseInt throw NumberFormatException instead of
        // returning ZERO.
        int patch = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
        return new SemanticVersion(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), patch);
    }

    /**
     * Text that reads "0.0.0" also counts as zero here, the same as text with no version at all.
     */
    public boolean isZero() {
        return major == 0 && minor == 0 && patch == 0;
    }

    @Override
    public int compareTo(SemanticVersion other) {
        return ORDER.compare(this, other);
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + patch;
    }
}
