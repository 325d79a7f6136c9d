package org.bukkit.command;

/**
 * Stand-in for Bukkit's PluginCommand: a command declared in plugin.yml and the executor set for it.
 */
public class PluginCommand extends Command {
    private CommandExecutor executor;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }
}
