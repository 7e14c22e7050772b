package de.maxhenkel.voicechat.api.packets;

/** Stand-in for the voice chat API's static (non-positional) sound packet. */
public record StaticSoundPacket(byte[] getOpusEncodedData, String getCategory) {
    public static class Builder {
        private byte[] opusEncodedData;
        private String category;

        Builder(byte[] opusEncodedData) {
            this.opusEncodedData = opusEncodedData;
        }

        public Builder opusEncodedData(byte[] data) {
            this.opusEncodedData = data;
            return this;
        }

        public Builder category(String category) {
            this.category = category;
            return this;
        }

        public StaticSoundPacket build() {
            return new StaticSoundPacket(opusEncodedData, category);
        }
    }
}
