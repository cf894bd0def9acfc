/*
 * Reads the materialCompat section of a Bukkit config into an immutable settings record. Folder
 * exclusions and alias keys and values are trimmed and uppercased. That way they match the
 * uppercased folder names and tokens that MaterialCompatPatcher looks up. Aliases start from a
 * built-in table of old-to-new names, and config entries add to it or override it.
 */
package dev.example.supportextender.integration.material;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public record MaterialCompatSettings(
        boolean enabled,
        boolean runOnStartup,
        boolean backupChangedFiles,
        boolean patchPluginFolders,
        boolean patchPluginJars,
        int maxFiles,
        Set<String> excludeFolderNames,
        Map<String, String> aliases
) {
    public static MaterialCompatSettings fromConfig(FileConfiguration config) {
        boolean enabled = config.getBoolean("materialCompat.enabled", true);
        boolean runOnStartup = config.getBoolean("materialCompat.runOnStartup", false);
        boolean backupChangedFiles = config.getBoolean("materialCompat.backupChangedFiles", true);
        boolean patchPluginFolders = config.getBoolean("materialCompat.patchPluginFolders", true);
        boolean patchPluginJars = config.getBoolean("materialCompat.patchPluginJars", true);
        // Values of zero or below are raised to 1, so a config of 0 still lets one candidate file
        // through.
        int maxFiles = Math.max(1, config.getInt("materialCompat.maxFiles", 250));

        // Names are trimmed and uppercased, and entries that end up blank are dropped; "libs " and
        // "LIBS" collapse into one.
        Set<String> excludes = config.getStringList("materialCompat.excludeFolderNames").stream()
                .map(MaterialCompatSettings::normalize)
                .filter(item -> !item.isBlank())
                .collect(Collectors.toSet());

        // Defaults go in first, so a config entry with the same key wins: "grass: tall_grass"
        // makes GRASS map to TALL_GRASS.
        Map<String, String> aliases = defaultAliases();
        ConfigurationSection section = config.getConfigurationSection("materialCompat.aliases");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                String value = section.getString(key, "");
                // A blank value is skipped rather than stored, so an empty value cannot remove a
                // default alias.
                if (key.isBlank() || value == null || value.isBlank()) {
                    continue;
                }
                aliases.put(normalize(key), normalize(value));
            }
        }

        // The copies are immutable. Map.copyOf drops the insertion order, which does not matter
        // because each token is looked up on its own.
        return new MaterialCompatSettings(
                enabled,
                runOnStartup,
                backupChangedFiles,
                patchPluginFolders,
                patchPluginJars,
                maxFiles,
                Set.copyOf(excludes),
                Map.copyOf(aliases)
        );
    }

    /**
     * Returns a mutable map so fromConfig can add entries to it. No new name here is also an old
     * name, so running the patcher again with only these aliases finds nothing more to change.
     * Whole-token matching keeps overlapping keys apart: "GRASS_PATH" maps to DIRT_PATH and is not
     * touched by the GRASS alias.
     */
    private static Map<String, String> defaultAliases() {
        Map<String, String> aliases = new LinkedHashMap<>();
        List<Alias> defaults = List.of(
                alias("GRASS_PATH", "DIRT_PATH"),
                alias("SCUTE", "TURTLE_SCUTE"),
                alias("GRASS", "SHORT_GRASS"),
                alias("SNOW_BALL", "SNOWBALL"),
                alias("EXP_BOTTLE", "EXPERIENCE_BOTTLE"),
                alias("FIREWORK", "FIREWORK_ROCKET"),
                alias("FIREWORK_CHARGE", "FIREWORK_STAR"),
                alias("WORKBENCH", "CRAFTING_TABLE"),
                alias("SIGN", "OAK_SIGN"),
                alias("WALL_SIGN", "OAK_WALL_SIGN"),
                alias("WOOD_DOOR", "OAK_DOOR"),
                alias("WOOD_BUTTON", "OAK_BUTTON"),
                alias("WOOD_PLATE", "OAK_PRESSURE_PLATE"),
                alias("GOLD_PLATE", "LIGHT_WEIGHTED_PRESSURE_PLATE"),
                alias("IRON_PLATE", "HEAVY_WEIGHTED_PRESSURE_PLATE"),
                alias("BED", "RED_BED"),
                alias("SKULL_ITEM", "SKELETON_SKULL"),
                alias("MONSTER_EGG", "CREEPER_SPAWN_EGG"),
                alias("RAW_FISH", "COD"),
                alias("COOKED_FISH", "COOKED_COD"),
                alias("SULPHUR", "GUNPOWDER"),
                alias("INK_SACK", "BLACK_DYE"),
                alias("ROSE_RED", "RED_DYE"),
                alias("CACTUS_GREEN", "GREEN_DYE"),
                alias("DANDELION_YELLOW", "YELLOW_DYE"),
                alias("STATIONARY_WATER", "WATER"),
                alias("STATIONARY_LAVA", "LAVA"),
                alias("GOLD_SWORD", "GOLDEN_SWORD"),
                alias("GOLD_AXE", "GOLDEN_AXE"),
                alias("GOLD_PICKAXE", "GOLDEN_PICKAXE"),
                alias("GOLD_SPADE", "GOLDEN_SHOVEL"),
                alias("GOLD_HOE", "GOLDEN_HOE"),
                alias("WOOD_SWORD", "WOODEN_SWORD"),
                alias("WOOD_AXE", "WOODEN_AXE"),
                alias("WOOD_PICKAXE", "WOODEN_PICKAXE"),
                alias("WOOD_SPADE", "WOODEN_SHOVEL"),
                alias("WOOD_HOE", "WOODEN_HOE")
        );
        for (Alias entry : defaults) {
            aliases.put(entry.oldName(), entry.newName());
        }
        return aliases;
    }

    private static Alias alias(String oldName, String newName) {
        return new Alias(oldName, newName);
    }

    /**
     * Null becomes an empty string, which the callers treat as blank.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.trim().toUpperCase(Locale.ROOT);
    }

    private record Alias(String oldName, String newName) {
    }
}
