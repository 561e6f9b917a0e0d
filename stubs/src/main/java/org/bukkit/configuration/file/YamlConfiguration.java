// Stand-in for Bukkit's YamlConfiguration: a FileConfiguration read and written as YAML, with its
// header as "# " lines on top.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** A missing or unreadable file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        // Every IOException is ignored silently; Bukkit's logs read errors other than a missing
        // file.
        try {
            config.load(Files.readString(file.toPath()));
        } catch (IOException e) {
        }
        return config;
    }

    public static YamlConfiguration loadConfiguration(InputStream stream) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
        }
        return config;
    }

    private void load(String text) {
        StringBuilder header = new StringBuilder();
        for (String line : text.split("\n")) {
            if (!line.startsWith("#")) {
                break;
            }
            header.append(line.replaceFirst("^# ?", "")).append('\n');
        }
        if (header.length() > 0) {
            options.header = header.toString();
        }
        // Malformed YAML throws from here; Bukkit's loadConfiguration logs it and returns an empty
        // configuration.
        Object root = new Yaml().load(text);
        if (root instanceof Map) {
            flatten((Map<?, ?>) root, "");
        }
    }

    private void flatten(Map<?, ?> section, String prefix) {
        for (Map.Entry<?, ?> entry : section.entrySet()) {
            String path = prefix + entry.getKey();
            if (entry.getValue() instanceof Map) {
                flatten((Map<?, ?>) entry.getValue(), path + ".");
            } else {
                values.put(path, entry.getValue());
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void save(File file) throws IOException {
        Map<String, Object> all = new LinkedHashMap<>(values);
        if (options.copyDefaults) {
            defaults.forEach(all::putIfAbsent);
        }
        Map<String, Object> root = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : all.entrySet()) {
            Map<String, Object> section = root;
            String[] keys = entry.getKey().split("\\.");
            for (int i = 0; i < keys.length - 1; i++) {
                section = (Map<String, Object>) section.computeIfAbsent(keys[i], key -> new LinkedHashMap<String, Object>());
            }
            section.put(keys[keys.length - 1], entry.getValue());
        }
        StringBuilder text = new StringBuilder();
        if (options.copyHeader && options.header != null) {
            for (String line : options.header.split("\n")) {
                text.append("# ").append(line).append('\n');
            }
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // Fails if the folder is missing; Bukkit's save creates parent folders first.
        Files.writeString(file.toPath(), text.append(new Yaml(dumper).dump(root)));
    }
}
