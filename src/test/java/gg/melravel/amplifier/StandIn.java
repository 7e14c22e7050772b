package gg.melravel.amplifier;

import static org.junit.jupiter.api.Assertions.fail;

import gg.melravel.amplifier.data.VoicePlayer;
import gg.melravel.amplifierapi.AmplifierAPI;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import standin.StandInServer;

/**
 * The stand-in server with the plug-in loaded from target/classes, run on its own main thread in
 * a folder of the test's. Lines go in as on the console; what is shown is read from its output.
 */
public class StandIn implements AutoCloseable {
    public final StandInServer server;
    private final Thread main;
    private int mark;
    private int syncs;

    public StandIn(File folder, boolean voicechat) throws Exception {
        server = new StandInServer(folder, voicechat);
        server.start(List.of(new File("target/classes")));
        main = new Thread(() -> {
            try {
                server.run();
            } catch (InterruptedException ignored) {
            }
        });
        main.start();
    }

    public StandIn(File folder) throws Exception {
        this(folder, true);
    }

    /** Started with Alice (op) and Bob joined. */
    public static StandIn withAliceAndBob(File folder) throws Exception {
        return new StandIn(folder).join("Alice", "Bob").run("op Alice");
    }

    /** The player's settings as the voice path reads them. */
    public VoicePlayer settings(String name) {
        return ((AmplifierPlugin) AmplifierAPI.getApi()).getVoiceManager().getVoicePlayer(server.getPlayerExact(name).getUniqueId());
    }

    /** Sets a value in the plug-in's config.yml, written from the shipped one when missing. */
    public static void config(File folder, String path, Object value) throws Exception {
        File file = new File(folder, "plugins/Amplifier/config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file.exists() ? file : new File("target/classes/config.yml"));
        config.set(path, value);
        config.save(file);
    }

    /** Runs the lines on the main thread and waits until they are done; output is read from here on. */
    public StandIn run(String... lines) {
        mark = server.output.size();
        for (String line : lines) server.console(line);
        server.console("sync" + ++syncs);
        await("Unknown command: sync" + syncs);
        return this;
    }

    /** Joins the players and waits until their settings are loaded. */
    public StandIn join(String... names) {
        for (String name : names) run("join " + name);
        for (String name : names) {
            Player player = server.getPlayerExact(name);
            waitFor(() -> AmplifierAPI.getApi().getVoiceManager().getVoicePlayer(player) != null, name + " loaded");
        }
        return this;
    }

    /** The first line since the last run that holds the text, waiting up to ten seconds for it. */
    public String await(String text) {
        String[] found = new String[1];
        waitFor(() -> (found[0] = since().stream().filter(line -> line.contains(text)).findFirst().orElse(null)) != null, text);
        return found[0];
    }

    public List<String> since() {
        List<String> output = List.copyOf(server.output);
        return output.subList(Math.min(mark, output.size()), output.size());
    }

    /** The voice lines that reached the player since the last run. */
    public List<String> heard(String name) {
        return since().stream().filter(line -> line.startsWith(name + " <- voice")).toList();
    }

    public static void waitFor(java.util.function.BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Waited in vain for: " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void close() throws Exception {
        server.console("stop");
        main.join(20000);
    }
}
