package de.maxhenkel.voicechat.api.packets;

import de.maxhenkel.voicechat.api.Position;

/** Stand-in for the voice chat API's sound packet placed at a position and heard within a distance. */
public record LocationalSoundPacket(byte[] getOpusEncodedData, Position getPosition, float getDistance, String getCategory) {
    public Builder<?> locationalSoundPacketBuilder() {
        return new Builder<>(this);
    }

    public static class Builder<T> {
        private byte[] opusEncodedData;
        private Position position;
        private float distance;
        private String category;

        Builder(LocationalSoundPacket from) {
            opusEncodedData = from.getOpusEncodedData();
            position = from.getPosition();
            distance = from.getDistance();
            category = from.getCategory();
        }

        public Builder<T> opusEncodedData(byte[] data) {
            this.opusEncodedData = data;
            return this;
        }

        public Builder<T> position(Position position) {
            this.position = position;
            return this;
        }

        public Builder<T> distance(float distance) {
            this.distance = distance;
            return this;
        }

        public Builder<T> category(String category) {
            this.category = category;
            return this;
        }

        public LocationalSoundPacket build() {
            return new LocationalSoundPacket(opusEncodedData, position, distance, category);
        }
    }
}
