package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;

/**
 * Stand-in for Bukkit's CommandSender: what it is sent is printed as "NAME <- chat: TEXT", the
 * text in MiniMessage form so that colours show. An op has every permission, others none.
 */
public class CommandSender {
    private final String name;
    private boolean op;

    public CommandSender(String name, boolean op) {
        this.name = name;
        this.op = op;
    }

    public String getName() {
        return name;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean hasPermission(String permission) {
        return op;
    }

    public void sendMessage(Component message) {
        show("chat", MiniMessage.miniMessage().serialize(message));
    }

    protected void show(String where, String text) {
        Bukkit.getServer().print(name + " <- " + where + ": " + text);
    }
}
