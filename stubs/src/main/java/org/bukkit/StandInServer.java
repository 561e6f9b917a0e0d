// Stand-in for a Minecraft server: it enables each plugin whose plugin.yml lies in plugins/*.jar or
// on its own class path, then reads lines from standard input: "/command args" from the console,
// "name: text" as chat and "name: /command args" as a command of player name. Players' permission
// nodes come from players.yml. Each message is printed as "[whom it reaches] message".
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {

    private static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    private static final Map<String, JavaPlugin> owners = new HashMap<>();
    private static final Map<String, String> usages = new HashMap<>();

    static void print(String whom, String message) {
        out.println("[" + whom + "] " + message);
    }

    /** The working folder is the first argument, else the current one. */
    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : ".");
        File plugins = new File(folder, "plugins");
        plugins.mkdirs();
        List<URL> jars = new ArrayList<>();
        for (File jar : plugins.listFiles((dir, name) -> name.endsWith(".jar"))) {
            jars.add(jar.toURI().toURL());
        }
        ClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), StandInServer.class.getClassLoader());
        List<JavaPlugin> enabled = new ArrayList<>();
        for (URL description : Collections.list(loader.getResources("plugin.yml"))) {
            Map<String, Object> yml = new Yaml().load(description.openStream());
            JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
            plugin.init(new File(plugins, (String) yml.get("name")));
            Map<String, Map<String, String>> commands = (Map<String, Map<String, String>>) yml.getOrDefault("commands", Map.of());
            for (String command : commands.keySet()) {
                owners.put(command, plugin);
                usages.put(command, commands.get(command).get("usage"));
            }
            plugin.onEnable();
            enabled.add(plugin);
        }
        YamlConfiguration players = YamlConfiguration.loadConfiguration(new File(folder, "players.yml"));
        CommandSender console = message -> print("console", message);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.equals("stop");) {
            int colon = line.indexOf(": ");
            if (colon < 0 || line.startsWith("/")) {
                command(console, line.replaceFirst("^/", ""));
                continue;
            }
            Player player = player(line.substring(0, colon), players.getStringList(line.substring(0, colon)));
            String text = line.substring(colon + 2);
            if (text.startsWith("/")) {
                command(player, text.substring(1));
            } else {
                // Fired synchronously on the reading thread here, whereas Bukkit fires player chat
                // asynchronously.
                AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(player, text);
                Bukkit.getPluginManager().callEvent(chat);
                print("everyone", String.format(chat.getFormat(), player.getName(), chat.getMessage()));
            }
        }
        for (JavaPlugin plugin : enabled) {
            plugin.onDisable();
        }
    }

    private static void command(CommandSender sender, String line) {
        String[] words = line.split(" ");
        String label = words[0].toLowerCase();
        if (!owners.containsKey(label)) {
            sender.sendMessage("Unknown command.");
        } else if (!owners.get(label).onCommand(sender, new Command(label), words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(usages.get(label).replace("<command>", words[0]));
        }
    }

    private static Player player(String name, List<String> nodes) {
        return new Player() {
            public String getName() {
                return name;
            }

            public void sendMessage(String message) {
                print(name, message);
            }

            public boolean hasPermission(String node) {
                return nodes.stream().anyMatch(node::equalsIgnoreCase);
            }

            // Only prints: the player stays and can chat on later lines, unlike a Bukkit kick,
            // which disconnects.
            public void kickPlayer(String message) {
                print(name, "kicked: " + message);
            }

            // Only prints to the console and keeps no ban list, whereas Bukkit records the ban.
            public void setBanned(boolean banned) {
                print("console", name + (banned ? " banned" : " unbanned"));
            }
        };
    }
}
