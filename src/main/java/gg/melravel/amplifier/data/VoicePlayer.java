/*
 * Holds per-player voice settings keyed by a UUID: volume, pitch, distance, broadcasting, reverb
 * and deafened flags, and an optional set of listener UUIDs. Each value is a plain mutable field
 * with a getter and setter. The listener set starts null, and its add, remove and reset helpers
 * only act once a set has been supplied through setWhoCanHear.
 */
package gg.melravel.amplifier.data;

import gg.melravel.amplifierapi.api.data.IVoicePlayer;

import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class VoicePlayer implements IVoicePlayer {

    private final UUID uniqueId;
    private float volume = 1.0f;
    private float pitch = 0.0f;
    /**
     * Starts at -1 until setDistance is called; this class enforces no range on it.
     */
    private float distance = -1;
    /**
     * Null means no set has been installed; the mutators below then do nothing rather than create
     * one.
     */
    private @Nullable Set<UUID> whoCanHear;

    private boolean isBroadcasting = false;

    private boolean shouldReverb = false;

    private boolean isDeafened = false;

    public VoicePlayer(Player player) {
        this.uniqueId = player.getUniqueId();
        this.whoCanHear = null;
    }

    public VoicePlayer(UUID uniqueId) {
        this.uniqueId = uniqueId;
        this.whoCanHear = null;
    }

    public boolean shouldReverb(){
        return shouldReverb;
    }


    public void setShouldReverb(boolean shouldReverb){
        this.shouldReverb = shouldReverb;
    }

    public boolean isDeafened(){
        return isDeafened;
    }

    public void setDeafened(boolean deafened){
        this.isDeafened = deafened;
    }

    public void setBroadcasting(boolean broadcasting){
        this.isBroadcasting = broadcasting;
    }

    public boolean isBroadcasting(){
        return isBroadcasting;
    }

    public @Nullable Set<UUID> getWhoCanHear(){
        return whoCanHear;
    }

    /**
     * Empties the installed set in place, so other holders of the same reference see it cleared;
     * the field itself stays non-null.
     */
    public void resetWhoCanHear(){
        if(whoCanHear != null){
            whoCanHear.clear();
        }
    }

    public void addWhoCanHear(UUID player){
        if(whoCanHear != null){
            whoCanHear.add(player);
        }
    }

    public void removeWhoCanHear(UUID player){
        if(whoCanHear != null){
            whoCanHear.remove(player);
        }
    }

    /**
     * Stores the caller's set reference directly, so later add and remove calls change that same
     * set; passing null disables them again.
     */
    public void setWhoCanHear(@Nullable Set<UUID> whoCanHear){
        this.whoCanHear = whoCanHear;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public float getPitch() {
        return pitch;
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setDistance(float distance){
        this.distance = distance;
    }

    public float getDistance(){
        return distance;
    }
}
