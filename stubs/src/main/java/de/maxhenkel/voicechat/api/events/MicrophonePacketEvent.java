package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

/** Stand-in for the voice chat API's event for one microphone frame of a player. */
public class MicrophonePacketEvent {
    private final VoicechatServerApi api;
    private final VoicechatConnection senderConnection;
    private final MicrophonePacket packet;
    private boolean cancelled;

    public MicrophonePacketEvent(VoicechatServerApi api, VoicechatConnection senderConnection, MicrophonePacket packet) {
        this.api = api;
        this.senderConnection = senderConnection;
        this.packet = packet;
    }

    public VoicechatServerApi getVoicechat() {
        return api;
    }

    public VoicechatConnection getSenderConnection() {
        return senderConnection;
    }

    public MicrophonePacket getPacket() {
        return packet;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
