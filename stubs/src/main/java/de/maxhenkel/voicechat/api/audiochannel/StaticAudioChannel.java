package de.maxhenkel.voicechat.api.audiochannel;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;

/** Stand-in for the voice chat API's static audio channel to one connection. */
public class StaticAudioChannel {
    private final VoicechatServerApi api;
    private final VoicechatConnection connection;

    public StaticAudioChannel(VoicechatServerApi api, VoicechatConnection connection) {
        this.api = api;
        this.connection = connection;
    }

    public void send(byte[] opusData) {
        api.deliver(connection, "static channel", opusData);
    }
}
