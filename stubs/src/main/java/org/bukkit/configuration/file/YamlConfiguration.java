// Stand-in for the Paper server (Bukkit API), written for this project; not the real API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration extends FileConfiguration {
    private final Map<String, Object> values;

    public YamlConfiguration() {
        this(new LinkedHashMap<>());
    }

    private YamlConfiguration(Map<String, Object> values) {
        super(values);
        this.values = values;
    }

    /**
     * Malformed YAML and a top level that is not a map both throw IOException in this stub,
     * whereas Bukkit's YamlConfiguration throws InvalidConfigurationException for both.
     */
    public void load(File file) throws IOException {
        Object root;
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        } catch (YAMLException e) {
            throw new IOException("Invalid YAML in " + file + ": " + e.getMessage(), e);
        }
        if (root != null && !(root instanceof Map)) {
            throw new IOException("Top level of " + file + " is not a map");
        }
        values.clear();
        if (root != null) {
            values.putAll(stringKeys((Map<?, ?>) root));
        }
    }

    // Keys like "1:" or "true:" come back from snakeyaml as non-strings; paths need strings.
    private static Map<String, Object> stringKeys(Map<?, ?> map) {
        Map<String, Object> result = new LinkedHashMap<>();
        map.forEach((k, v) -> result.put(String.valueOf(k), v instanceof Map<?, ?> m ? stringKeys(m) : v));
        return result;
    }

    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        // The same list set under two paths is written twice, not as an anchor and alias.
        options.setDereferenceAliases(true);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            new Yaml(options).dump(values, out);
        }
    }
}
