package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the Bukkit server: the members ReferralX and this stand-in's own classes call.
 */
public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Messenger getMessenger();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID uuid);

    /** An exact name first, else the first online name that starts with it, ignoring case. */
    Player getPlayer(String name);

    OfflinePlayer getOfflinePlayer(UUID uuid);

    CommandSender getConsoleSender();

    boolean dispatchCommand(CommandSender sender, String commandLine);
}
