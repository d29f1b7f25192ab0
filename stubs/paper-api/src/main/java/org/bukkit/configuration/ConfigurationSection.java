/* Stand-in for the Paper server API (not the real Paper): only what CoreChatX calls. */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Values by dotted path, nested sections, and the block and inline comments above and beside each
 * key. A path that is not set falls back to the defaults, if any, where no explicit default is
 * given.
 */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, List<String>> comments = new HashMap<>();
    private final Map<String, List<String>> inlineComments = new HashMap<>();
    protected ConfigurationSection defaults;

    /**
     * The keys directly in this section, in file order; CoreChatX never asks for deep keys.
     */
    public Set<String> getKeys(boolean deep) {
        // The deep flag is ignored here, so only direct keys come back even when deep is true.
        // Bukkit's ConfigurationSection also lists the nested paths in that case.
        return new LinkedHashSet<>(values.keySet());
    }

    public Object get(String path) {
        Object value = get(path, null);
        return value == null && defaults != null ? defaults.get(path) : value;
    }

    public Object get(String path, Object def) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.getOrDefault(path, def);
        }
        return values.get(path.substring(0, dot)) instanceof ConfigurationSection child
                ? child.get(path.substring(dot + 1), def)
                : def;
    }

    public boolean isSet(String path) {
        return get(path, null) != null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path, null) instanceof ConfigurationSection;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value instanceof String || value instanceof Number || value instanceof Boolean ? String.valueOf(value) : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number value ? value.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number value ? value.doubleValue() : def;
    }

    public List<String> getStringList(String path) {
        List<String> strings = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object value : list) {
                if (value != null) {
                    strings.add(String.valueOf(value));
                }
            }
        }
        return strings;
    }

    /**
     * Null removes the path; a map becomes a section.
     */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String head = path.substring(0, dot);
            ConfigurationSection child = values.get(head) instanceof ConfigurationSection section ? section : null;
            if (child == null && value != null) {
                child = createSection(head);
            }
            if (child != null) {
                child.set(path.substring(dot + 1), value);
            }
            return;
        }
        if (value == null) {
            values.remove(path);
            comments.remove(path);
            inlineComments.remove(path);
        } else if (value instanceof Map<?, ?> map) {
            ConfigurationSection section = new ConfigurationSection();
            map.forEach((key, child) -> section.set(String.valueOf(key), child));
            values.put(path, section);
        } else {
            values.put(path, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        set(path, Map.of());
        return getConfigurationSection(path);
    }

    public List<String> getComments(String path) {
        ConfigurationSection parent = parentOf(path);
        return parent == null ? List.of() : parent.comments.getOrDefault(lastKey(path), List.of());
    }

    public List<String> getInlineComments(String path) {
        ConfigurationSection parent = parentOf(path);
        return parent == null ? List.of() : parent.inlineComments.getOrDefault(lastKey(path), List.of());
    }

    public void setComments(String path, List<String> lines) {
        ConfigurationSection parent = parentOf(path);
        if (parent != null) {
            parent.comments.put(lastKey(path), new ArrayList<>(lines));
        }
    }

    public void setInlineComments(String path, List<String> lines) {
        ConfigurationSection parent = parentOf(path);
        if (parent != null) {
            parent.inlineComments.put(lastKey(path), new ArrayList<>(lines));
        }
    }

    protected void clear() {
        values.clear();
        comments.clear();
        inlineComments.clear();
    }

    private ConfigurationSection parentOf(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 ? this : get(path.substring(0, dot), null) instanceof ConfigurationSection section ? section : null;
    }

    private static String lastKey(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }
}
