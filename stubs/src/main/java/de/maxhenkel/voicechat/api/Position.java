package de.maxhenkel.voicechat.api;

/** Stand-in for the voice chat API's Position. */
public record Position(double getX, double getY, double getZ) {
    @Override
    public String toString() {
        return "(" + getX + ", " + getY + ", " + getZ + ")";
    }
}
