package de.maxhenkel.voicechat.api;

/** Stand-in for the voice chat API's Group: a named voice group of one type. */
public class Group {
    public enum Type {
        NORMAL, OPEN, ISOLATED
    }

    private final String name;
    private final Type type;

    public Group(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }
}
