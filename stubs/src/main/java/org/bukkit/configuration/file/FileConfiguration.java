// Stand-in for Bukkit's FileConfiguration: values under dotted paths ("prefix.1" is key 1 of the
// section prefix), each falling back to a default.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class FileConfiguration {

    protected final Map<String, Object> values = new LinkedHashMap<>();
    protected Map<String, Object> defaults = new LinkedHashMap<>();
    protected final Options options = new Options();

    public static class Options {

        boolean copyDefaults;
        String header;
        boolean copyHeader = true;

        public Options copyDefaults(boolean value) {
            copyDefaults = value;
            return this;
        }

        public Options header(String value) {
            header = value;
            return this;
        }

        public Options copyHeader(boolean value) {
            copyHeader = value;
            return this;
        }
    }

    public Options options() {
        return options;
    }

    public void addDefault(String path, Object value) {
        defaults.put(path, value);
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults.values;
    }

    /**
     * A section path such as "prefix" gives null here, since values are kept flat; Bukkit returns
     * the section.
     */
    public Object get(String path) {
        return values.containsKey(path) ? values.get(path) : defaults.get(path);
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String path) {
        return Boolean.TRUE.equals(get(path));
    }

    public int getInt(String path) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        if (get(path) instanceof List) {
            for (Object item : (List<?>) get(path)) {
                list.add(String.valueOf(item));
            }
        }
        return list;
    }

    public boolean isSet(String path) {
        return values.containsKey(path);
    }

    public void set(String path, Object value) {
        values.put(path, value);
    }

    public abstract void save(File file) throws IOException;
}
