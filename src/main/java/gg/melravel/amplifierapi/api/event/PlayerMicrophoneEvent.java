/*
 * A Bukkit event that hands listeners the online player who sent a microphone frame, along with
 * that player's voice chat connection and the voice chat library's own packet event. The three
 * values are fixed at construction and exposed through read-only accessors.
 */
package gg.melravel.amplifierapi.api.event;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/**
 * Fired on the Bukkit side for each microphone packet of an online player.
 */
public class PlayerMicrophoneEvent extends Event {

    private final Player player;
    private final VoicechatConnection connection;
    /**
     * The library's packet event is passed through unchanged, so Bukkit listeners act on the same
     * packet the voice chat service is handling.
     */
    private final MicrophonePacketEvent event;

    public PlayerMicrophoneEvent(Player player, VoicechatConnection connection, MicrophonePacketEvent event) {
        this.player = player;
        this.connection = connection;
        this.event = event;
    }

    public Player player() {
        return player;
    }

    public VoicechatConnection connection() {
        return connection;
    }

    public MicrophonePacketEvent event() {
        return event;
    }
}
