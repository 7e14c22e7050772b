package de.maxhenkel.voicechat.api;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Stand-in for the voice chat server API and the voice chat server behind it: one connection per
 * joined player, and every packet or channel sound that reaches a player is printed as
 * "NAME <- voice KIND: N samples, peak P, Z zero crossings", so that volume and pitch can be read.
 */
public class VoicechatServerApi implements VoicechatApi {
    private final Map<UUID, VoicechatConnection> connections = new ConcurrentHashMap<>();

    public void connect(UUID player) {
        connections.put(player, new VoicechatConnection(new ServerPlayer(player)));
    }

    public void disconnect(UUID player) {
        connections.remove(player);
    }

    public VoicechatConnection getConnectionOf(UUID player) {
        return connections.get(player);
    }

    @Override
    public OpusDecoder createDecoder() {
        return new OpusDecoder();
    }

    @Override
    public OpusEncoder createEncoder() {
        return new OpusEncoder();
    }

    public Position createPosition(double x, double y, double z) {
        return new Position(x, y, z);
    }

    public ServerLevel fromServerLevel(Object world) {
        return new ServerLevel((World) world);
    }

    public void sendStaticSoundPacketTo(VoicechatConnection connection, StaticSoundPacket packet) {
        deliver(connection, "static", packet.getOpusEncodedData());
    }

    public void sendLocationalSoundPacketTo(VoicechatConnection connection, LocationalSoundPacket packet) {
        deliver(connection, "locational at " + packet.getPosition() + " distance " + packet.getDistance(), packet.getOpusEncodedData());
    }

    public StaticAudioChannel createStaticAudioChannel(UUID channelId, ServerLevel level, VoicechatConnection connection) {
        return new StaticAudioChannel(this, connection);
    }

    public LocationalAudioChannel createLocationalAudioChannel(UUID channelId, ServerLevel level, Position position) {
        return new LocationalAudioChannel(this, level, position);
    }

    public void deliver(VoicechatConnection connection, String kind, byte[] data) {
        Player player = Bukkit.getPlayer(connection.getPlayer().getUuid());
        // A connection that has closed (its player quit, maybe to join again) carries nothing.
        if (player == null || connections.get(player.getUniqueId()) != connection) return;
        short[] samples = new OpusDecoder().decode(data);
        int peak = 0;
        int zeroCrossings = 0;
        for (int i = 0; i < samples.length; i++) {
            peak = Math.max(peak, Math.abs(samples[i]));
            if (i > 0 && (samples[i - 1] < 0) != (samples[i] < 0)) zeroCrossings++;
        }
        Bukkit.getServer().print(player.getName() + " <- voice " + kind + ": " + samples.length + " samples, peak " + peak + ", " + zeroCrossings + " zero crossings");
    }
}
