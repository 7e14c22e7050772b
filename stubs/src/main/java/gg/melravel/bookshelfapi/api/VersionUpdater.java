package gg.melravel.bookshelfapi.api;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URLConnection;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonParser;

import gg.melravel.bookshelfapi.api.util.MiniMessageUtil;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the shared library's update notice: reads the newest version from the version URL
 * (a JSON list of versions, newest first) in the background, and tells an op or a player with
 * the NAME.update permission who joins when it differs from the running one. A failure only logs.
 */
public class VersionUpdater implements Listener {
    private final String name;
    private final String pageUrl;
    private final String version;
    private volatile String latest;

    public VersionUpdater(JavaPlugin plugin, String name, String pageUrl, String versionUrl, String version) {
        this.name = name;
        this.pageUrl = pageUrl;
        this.version = version;
        CompletableFuture.runAsync(() -> {
            try {
                URLConnection connection = URI.create(versionUrl).toURL().openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                try (Reader reader = new InputStreamReader(connection.getInputStream())) {
                    latest = JsonParser.parseReader(reader).getAsJsonArray().get(0).getAsJsonObject().get("version_number").getAsString();
                }
            } catch (Exception e) {
                plugin.getLogger().warning("Could not check for updates: " + e);
            }
        });
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (latest != null && !latest.equals(version.replaceFirst("^v", ""))
                && (player.isOp() || player.hasPermission(name.toLowerCase() + ".update"))) {
            player.sendMessage(MiniMessageUtil.deserialize("<yellow>" + name + " " + latest + " is out (running " + version + "): " + pageUrl));
        }
    }
}
