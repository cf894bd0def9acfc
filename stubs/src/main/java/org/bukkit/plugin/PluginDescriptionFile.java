// Stand-in for the Paper server (Bukkit API), written for this project; not the real API.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.error.YAMLException;

public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream) throws InvalidDescriptionException {
        Object root;
        try {
            root = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        } catch (YAMLException e) {
            throw new InvalidDescriptionException(e);
        }
        if (!(root instanceof Map<?, ?> map)) {
            throw new InvalidDescriptionException("plugin.yml is not a map");
        }
        name = text(map.get("name"));
        version = text(map.get("version"));
        main = text(map.get("main"));
        // Only name and main are required here, and name goes unchecked; Bukkit also throws when
        // version is missing and rejects names with characters other than letters, digits, space,
        // underscore, period and hyphen.
        if (name == null) {
            throw new InvalidDescriptionException("name is not defined");
        }
        if (main == null) {
            throw new InvalidDescriptionException("main is not defined");
        }
        if (map.get("commands") instanceof Map<?, ?> cmds) {
            for (Map.Entry<?, ?> e : cmds.entrySet()) {
                Map<String, Object> props = new LinkedHashMap<>();
                if (e.getValue() instanceof Map<?, ?> m) {
                    m.forEach((k, v) -> props.put(String.valueOf(k), v));
                }
                commands.put(String.valueOf(e.getKey()), props);
            }
        }
    }

    private static String text(Object value) {
        return value == null ? null : value.toString();
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
