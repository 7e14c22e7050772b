package standin;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The stand-in server (host) in place of a Paper server with the voice chat plug-in: loads the
 * plug-in jars in plugins/, registers the stand-in voice chat service before they enable, ticks 20
 * times a second and runs console lines on its main thread. A console line is a game command run
 * as the console, or one of the lines that stand in for players:
 * join NAME [WORLD X Y Z], quit NAME, op NAME, gamemode MODE NAME, as NAME COMMAND...,
 * speak NAME [HZ] (one 20 ms microphone frame of a tone), group NAME GROUP normal|open|isolated,
 * and stop. Start it with --no-voicechat to leave the voice chat service out.
 */
public class StandInServer extends Server {
    static {
        // Async work (CompletableFuture) uses the common pool, which stop waits for, only when its
        // parallelism is above one; on two cores it would start a thread a task instead.
        System.setProperty("java.util.concurrent.ForkJoinPool.common.parallelism", "2");
    }

    private final File folder;
    private final VoicechatServerApi voicechat = new VoicechatServerApi();
    private final BukkitVoicechatService voicechatService = new BukkitVoicechatService(voicechat);
    private final Map<String, Group> groups = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private volatile boolean running = true;

    public StandInServer(File folder, boolean withVoicechat) {
        this.folder = folder;
        Bukkit.setServer(this);
        if (withVoicechat) {
            getServicesManager().register(BukkitVoicechatService.class, voicechatService);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), !Arrays.asList(args).contains("--no-voicechat"));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        server.start(jars == null ? List.of() : Arrays.asList(jars));
        Thread console = new Thread(() -> {
            Scanner in = new Scanner(System.in);
            while (in.hasNextLine()) server.console(in.nextLine());
            server.console("stop");
        });
        console.setDaemon(true);
        console.start();
        server.run();
        System.exit(0);
    }

    /** Loads the plug-ins in the given jars or folders, then enables them. */
    public void start(List<File> plugins) throws Exception {
        for (JavaPlugin plugin : getPluginManager().loadPlugins(plugins, new File(folder, "plugins"))) {
            getPluginManager().enablePlugin(plugin);
        }
        print("Done! Type a command, or stop.");
    }

    /** Queues a line for the main thread. */
    public void console(String line) {
        lines.add(line);
    }

    /** The main thread: console lines and scheduled tasks, 20 ticks a second, until stop. */
    public void run() throws InterruptedException {
        while (running) {
            for (String line; running && (line = lines.poll()) != null; ) {
                try {
                    handle(line.trim());
                } catch (RuntimeException e) {
                    print("Error in '" + line + "': " + e);
                }
            }
            getScheduler().tick();
            Thread.sleep(50);
        }
    }

    private void handle(String line) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "" -> {
            }
            case "join" -> {
                Location location = words.length >= 6
                        ? new Location(getWorld(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]), Double.parseDouble(words[5]))
                        : new Location(getWorld("world"), 0, 64, 0);
                Player player = new Player(words[1], location);
                player.setOp(ops.contains(player.getName()));
                getOnlinePlayers().add(player);
                voicechat.connect(player.getUniqueId());
                print(player.getName() + " joined the game");
                getPluginManager().callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                Player player = player(words[1]);
                getPluginManager().callEvent(new PlayerQuitEvent(player));
                getOnlinePlayers().remove(player);
                player.setOnline(false);
                voicechat.disconnect(player.getUniqueId());
                print(player.getName() + " left the game");
            }
            case "op" -> {
                player(words[1]).setOp(true);
                ops.add(words[1]);
            }
            case "gamemode" -> player(words[2]).setGameMode(GameMode.valueOf(words[1].toUpperCase()));
            case "as" -> dispatchCommand(player(words[1]), line.split("\\s+", 3)[2]);
            case "speak" -> speak(player(words[1]), words.length > 2 ? Double.parseDouble(words[2]) : 440);
            case "group" -> voicechat.getConnectionOf(player(words[1]).getUniqueId())
                    .setGroup(groups.computeIfAbsent(words[2], name -> new Group(name, Group.Type.valueOf(words[3].toUpperCase()))));
            case "stop" -> stop();
            default -> dispatchCommand(console, line);
        }
    }

    private Player player(String name) {
        Player player = getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("No player named " + name + " is online");
        return player;
    }

    /** One 20 ms frame (960 samples at 48 kHz) of a sine tone at level 8000, from the player's microphone. */
    private void speak(Player player, double hertz) {
        short[] samples = new short[960];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) Math.round(8000 * Math.sin(2 * Math.PI * hertz * i / 48000));
        }
        byte[] data = voicechat.createEncoder().encode(samples);
        voicechatService.fire(new MicrophonePacketEvent(voicechat, voicechat.getConnectionOf(player.getUniqueId()), new MicrophonePacket(data)));
    }

    /** Disables the plug-ins, lets the work they started in the background finish, and ends the main thread. */
    public void stop() {
        print("Stopping the server");
        List<JavaPlugin> plugins = new ArrayList<>(getPluginManager().getPlugins());
        for (int i = plugins.size() - 1; i >= 0; i--) {
            getPluginManager().disablePlugin(plugins.get(i));
        }
        ForkJoinPool.commonPool().awaitQuiescence(10, TimeUnit.SECONDS);
        running = false;
    }
}
