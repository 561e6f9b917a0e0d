// Stand-in for Bukkit's static access to the server: its logger, plugin manager and broadcast.
package org.bukkit;

import java.util.logging.Logger;

import org.bukkit.plugin.PluginManager;

public final class Bukkit {

    private static final PluginManager pluginManager = new PluginManager();

    public static Logger getLogger() {
        return Logger.getLogger("Minecraft");
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    /**
     * Always 1 here; Bukkit returns the number of players reached.
     */
    public static int broadcastMessage(String message) {
        StandInServer.print("everyone", message);
        return 1;
    }
}
