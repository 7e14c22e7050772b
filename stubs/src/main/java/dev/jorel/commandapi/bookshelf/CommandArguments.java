package dev.jorel.commandapi.bookshelf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for CommandAPI's parsed arguments, by position or by node name; absent ones are null. */
public class CommandArguments {
    private final Map<String, Object> values = new LinkedHashMap<>();

    void put(String name, Object value) {
        values.put(name, value);
    }

    public Object get(int index) {
        return index < values.size() ? new ArrayList<>(values.values()).get(index) : null;
    }

    public Object get(String name) {
        return values.get(name);
    }
}
