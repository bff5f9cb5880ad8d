// Stand-in of the Bukkit API (no registry serves it): a section of nested maps read by dotted
// paths. A value missing here is looked up in the defaults, except by the getters given a default.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {

    protected Map<String, Object> map = new LinkedHashMap<>();
    protected MemorySection defaults;

    protected MemorySection() {
    }

    MemorySection(Map<String, Object> map, MemorySection defaults) {
        this.map = map;
        this.defaults = defaults;
    }

    /** YAML maps may have keys of any scalar type; sections key them by their text. */
    @SuppressWarnings("unchecked")
    protected static Map<String, Object> strings(Map<?, ?> raw) {
        Map<String, Object> out = new LinkedHashMap<>();
        raw.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> m ? strings(m) : v));
        return out;
    }

    private Object own(String path) {
        Object at = map;
        // An empty path looks up the key "" here, whereas Bukkit returns the section itself.
        for (String part : path.split("\\.")) {
            if (!(at instanceof Map<?, ?> m)) return null;
            at = m.get(part);
        }
        return at;
    }

    private Object get(String path) {
        Object v = own(path);
        return v == null && defaults != null ? defaults.get(path) : v;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        map.forEach((k, v) -> {
            keys.add(k);
            if (deep && v instanceof Map<?, ?>) {
                for (String sub : getConfigurationSection(k).getKeys(true)) keys.add(k + "." + sub);
            }
        });
        return keys;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = own(path);
        MemorySection fallback = defaults == null ? null : (MemorySection) defaults.getConfigurationSection(path);
        if (v instanceof Map<?, ?> m) return new MemorySection((Map<String, Object>) m, fallback);
        // When the path holds a value that is not a map, this stub still returns the defaults'
        // section, where Bukkit returns null.
        return fallback;
    }

    @Override
    public String getString(String path) {
        Object v = get(path);
        return v == null ? null : String.valueOf(v);
    }

    @Override
    public String getString(String path, String def) {
        Object v = own(path);
        return v == null ? def : String.valueOf(v);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return own(path) instanceof Boolean b ? b : def;
    }

    @Override
    public int getInt(String path, int def) {
        return own(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) if (o != null && !(o instanceof Map || o instanceof List)) out.add(String.valueOf(o));
        }
        return out;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) if (o instanceof Map<?, ?> m) out.add(m);
        }
        return out;
    }
}
