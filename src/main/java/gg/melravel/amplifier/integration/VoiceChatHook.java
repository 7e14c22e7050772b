/*
 * Bridges the voice chat library into Bukkit: the library hands its API to initialize and
 * registers handlers through registerEvents, after which each microphone packet becomes a
 * PlayerMicrophoneEvent fired on the Bukkit event bus. The stored API is exposed to other code
 * through getVoicechatApi.
 */
package gg.melravel.amplifier.integration;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;

import gg.melravel.amplifier.AmplifierPlugin;
import gg.melravel.amplifierapi.api.event.PlayerMicrophoneEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class VoiceChatHook implements VoicechatPlugin {

    private final AmplifierPlugin plugin;
    /**
     * Null until the voice chat library calls initialize, so getVoicechatApi returns null before
     * that.
     */
    private VoicechatApi voicechatApi;

    public VoiceChatHook(AmplifierPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getPluginId() {
        return plugin.getName();
    }

    @Override
    public void registerEvents(EventRegistration registration){
        registration.registerEvent(MicrophonePacketEvent.class, this::onMicrophonePacket);
    }

    @Override
    public void initialize(VoicechatApi api) {
        this.voicechatApi = api;
    }

    /**
     * Packets with no sender connection, or whose sender is not an online Bukkit player, are
     * dropped without firing an event.
     */
    private void onMicrophonePacket(MicrophonePacketEvent event){
        VoicechatConnection connection = event.getSenderConnection();
        if(connection == null) return;

        Player player = Bukkit.getPlayer(connection.getPlayer().getUuid());
        if(player == null) return;

        PlayerMicrophoneEvent microphoneEvent = new PlayerMicrophoneEvent(player, connection, event);
        microphoneEvent.callEvent();
    }

    public VoicechatApi getVoicechatApi() {
        return voicechatApi;
    }
}
