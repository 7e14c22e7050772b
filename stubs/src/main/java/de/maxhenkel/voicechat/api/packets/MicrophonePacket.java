package de.maxhenkel.voicechat.api.packets;

/** Stand-in for the voice chat API's microphone packet. */
public class MicrophonePacket {
    private final byte[] opusEncodedData;

    /**
     * Built directly here, while in the real API MicrophonePacket is an interface implemented
     * inside the voice chat.
     */
    public MicrophonePacket(byte[] opusEncodedData) {
        this.opusEncodedData = opusEncodedData;
    }

    public byte[] getOpusEncodedData() {
        return opusEncodedData;
    }

    public StaticSoundPacket.Builder staticSoundPacketBuilder() {
        return new StaticSoundPacket.Builder(opusEncodedData);
    }

    public LocationalSoundPacket.Builder<?> locationalSoundPacketBuilder() {
        return new LocationalSoundPacket.Builder<>(new LocationalSoundPacket(opusEncodedData, null, 0, null));
    }
}
