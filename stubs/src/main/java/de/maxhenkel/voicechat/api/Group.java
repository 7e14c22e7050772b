package de.maxhenkel.voicechat.api;

/** Stand-in for the voice chat API's Group: a named voice group of one type. */
public record Group(String getName, Type getType) {
    public enum Type {
        NORMAL, OPEN, ISOLATED
    }
}
