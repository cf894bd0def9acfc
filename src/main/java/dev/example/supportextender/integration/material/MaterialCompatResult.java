/*
 * Immutable summary of one patch run: whether patching was enabled, the scan and change counts,
 * the total alias replacements, one message per changed or failed item, and a note.
 */
package dev.example.supportextender.integration.material;

import java.util.List;

public record MaterialCompatResult(
        boolean enabled,
        int scannedFiles,
        int scannedJars,
        int changedFiles,
        int changedJars,
        int replacementCount,
        List<String> changed,
        List<String> errors,
        String note
) {
    /**
     * Used when nothing ran: all counts are zero, both lists are empty and the reason becomes the
     * note.
     */
    public static MaterialCompatResult disabled(String reason) {
        return new MaterialCompatResult(false, 0, 0, 0, 0, 0, List.of(), List.of(), reason);
    }
}
