// Stand-in for the Paper server (Bukkit API), written for this project; not the real API.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {
    private final Map<String, Object> values;

    // The section reads and writes this map (nested maps are sub-sections).
    protected ConfigurationSection(Map<String, Object> values) {
        this.values = values;
    }

    // The map holding the path's last key; with create, missing steps become new maps.
    private Map<String, Object> parent(String[] keys, boolean create) {
        Map<String, Object> map = values;
        for (int i = 0; i < keys.length - 1; i++) {
            if (map.get(keys[i]) instanceof Map<?, ?> next) {
                map = cast(next);
            } else if (!create) {
                return null;
            } else {
                Map<String, Object> next = new LinkedHashMap<>();
                map.put(keys[i], next);
                map = next;
            }
        }
        return map;
    }

    private Object get(String path) {
        // An empty path looks up the key "" and gives null here, while Bukkit returns the section
        // itself for an empty path.
        String[] keys = path.split("\\.", -1);
        Map<String, Object> map = parent(keys, false);
        return map == null ? null : map.get(keys[keys.length - 1]);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> cast(Map<?, ?> map) {
        return (Map<String, Object>) map;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item != null) {
                    result.add(item.toString());
                }
            }
        }
        return result;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection(cast(map)) : null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        addKeys(values, "", deep, keys);
        return keys;
    }

    private static void addKeys(Map<String, Object> map, String prefix, boolean deep, Set<String> keys) {
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(prefix + e.getKey());
            if (deep && e.getValue() instanceof Map<?, ?> sub) {
                addKeys(cast(sub), prefix + e.getKey() + ".", true, keys);
            }
        }
    }

    public void set(String path, Object value) {
        // An empty path stores the value under the key "" here; Bukkit rejects an empty path with
        // an IllegalArgumentException.
        String[] keys = path.split("\\.", -1);
        Map<String, Object> map = parent(keys, value != null);
        if (value != null) {
            map.put(keys[keys.length - 1], value);
        } else if (map != null) {
            map.remove(keys[keys.length - 1]);
        }
    }
}
