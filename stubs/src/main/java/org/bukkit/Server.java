package org.bukkit;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for Bukkit's Server: the state of the stand-in server (online players, worlds, plug-ins,
 * services, scheduler and commands). Everything a player or the console is shown goes through
 * print, which keeps it in output and writes it to standard output.
 */
public class Server {
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Map<String, BiConsumer<CommandSender, String[]>> commands = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    public final CommandSender console = new CommandSender("CONSOLE", true);
    public final List<String> output = new CopyOnWriteArrayList<>();

    /**
     * The list itself is returned, so callers can add or remove players through it, where Bukkit
     * gives an unmodifiable view.
     */
    public Collection<Player> getOnlinePlayers() {
        return players;
    }

    public Player getPlayer(UUID uniqueId) {
        return players.stream().filter(p -> p.getUniqueId().equals(uniqueId)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public World getWorld(String name) {
        // An unknown name creates a world here, where Bukkit gives null for a world that is not
        // loaded.
        return worlds.computeIfAbsent(name, World::new);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public void registerCommand(String name, BiConsumer<CommandSender, String[]> command) {
        commands.put(name, command);
    }

    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        BiConsumer<CommandSender, String[]> command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage(MiniMessage.miniMessage().deserialize("<red>Unknown command: " + words[0]));
        } else {
            command.accept(sender, Arrays.copyOfRange(words, 1, words.length));
        }
    }

    public synchronized void print(String line) {
        output.add(line);
        System.out.println(line);
    }
}
