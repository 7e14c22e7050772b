package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.ServerLevel;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Stand-in for the voice chat API's locational audio channel: a sound sent on it reaches every
 * connected player of its world within its distance of its position.
 */
public class LocationalAudioChannel {
    private final VoicechatServerApi api;
    private final ServerLevel level;
    private Position position;
    private float distance = 48;

    public LocationalAudioChannel(VoicechatServerApi api, ServerLevel level, Position position) {
        this.api = api;
        this.level = level;
        this.position = position;
    }

    public void updateLocation(Position position) {
        this.position = position;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    /** Categories only matter to a client's volume settings. */
    public void setCategory(String category) {
    }

    public void send(byte[] opusData) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            VoicechatConnection connection = api.getConnectionOf(player.getUniqueId());
            double dx = player.getX() - position.getX();
            double dy = player.getY() - position.getY();
            double dz = player.getZ() - position.getZ();
            if (connection != null && player.getWorld() == level.world() && Math.sqrt(dx * dx + dy * dy + dz * dz) <= distance) {
                api.deliver(connection, "locational channel at " + position + " distance " + distance, opusData);
            }
        }
    }
}
