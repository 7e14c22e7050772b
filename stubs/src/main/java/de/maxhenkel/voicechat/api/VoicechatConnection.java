package de.maxhenkel.voicechat.api;

/** Stand-in for the voice chat API's connection of one player, with the group it is in. */
public class VoicechatConnection {
    private final ServerPlayer player;
    private Group group;

    public VoicechatConnection(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }
}
