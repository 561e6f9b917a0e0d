// Stand-in for Bukkit's Player: a player on the stand-in server.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

    String getName();

    boolean hasPermission(String name);

    void kickPlayer(String message);

    void setBanned(boolean banned);
}
