package gg.melravel.amplifierapi.api.data;

import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * A player's voice settings. A who-can-hear set of null lets every eligible listener hear the
 * player; an empty set mutes them.
 */
public interface IVoicePlayer {

    UUID getUniqueId();

    float getPitch();

    void setPitch(float pitch);

    float getVolume();

    void setVolume(float volume);

    float getDistance();

    void setDistance(float distance);

    boolean isBroadcasting();

    void setBroadcasting(boolean broadcasting);

    boolean shouldReverb();

    void setShouldReverb(boolean shouldReverb);

    boolean isDeafened();

    void setDeafened(boolean deafened);

    void setWhoCanHear(@Nullable Set<UUID> whoCanHear);
}
