/*
 * Takes each speaking player's microphone audio from the voice chat API, applies their pitch,
 * volume and reverb settings, and re-sends it either to their group or to nearby listeners. It
 * also plays stand-alone Opus sounds at a location or to every player. Voice player settings are
 * cached in a concurrent map keyed by UUID. They are loaded from a storage backend picked by
 * config, and saved on quit and in cleanup. Per-player codecs, SoundTouch instances and sample
 * buffers live in separate UUID maps and are released on quit, by a repeating timer after
 * inactivity, and in cleanup. A shared encoder/decoder pair serves playSound, and the same timer
 * renews it once it has been idle. cleanup is meant to run last: it stops both timers, queues the
 * final saves and closes the storage after them.
 */
package gg.melravel.amplifier.manager;

import com.tianscar.soundtouch.SoundTouch;

import de.maxhenkel.voicechat.api.Group;
import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.LocationalAudioChannel;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

import gg.melravel.amplifier.AmplifierPlugin;
import gg.melravel.amplifier.data.VoicePlayer;
import gg.melravel.amplifier.storage.LocalVoicePlayerStorage;
import gg.melravel.amplifier.storage.MongoDBVoicePlayerStorage;
import gg.melravel.amplifier.storage.SQLVoicePlayerStorage;
import gg.melravel.amplifier.storage.VoicePlayerStorage;
import gg.melravel.amplifierapi.api.data.IVoicePlayer;
import gg.melravel.amplifierapi.api.event.PlayerMicrophoneEvent;
import gg.melravel.amplifierapi.api.manager.IVoiceManager;
import gg.melravel.amplifierapi.util.AudioUtil;
import gg.melravel.amplifierapi.util.SoundUtil;
import gg.melravel.bookshelfapi.api.util.MiniMessageUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;
import org.jetbrains.annotations.Nullable;

/**
 * Serves as the plugin's voice manager and as a Bukkit listener; the constructor registers it for
 * join, quit and microphone events.
 */
public class VoiceManager implements IVoiceManager, Listener {

    /**
     * SoundTouch instances are set up for mono audio at this rate. At 48000 Hz, a PACKET_SIZE of
     * 960 samples is 20 ms of sound.
     */
    private static final int SAMPLE_RATE = 48000;
    /**
     * Caps how many samples processPitch feeds into SoundTouch per call, and sets the size of each
     * player's reusable output buffer.
     */
    private static final int PACKET_SIZE = 960;
    /**
     * Given in server ticks, because it is passed to runTaskTimer as both delay and period; 100
     * ticks is about five seconds at the nominal 20 ticks per second.
     */
    private static final long CLEANUP_INTERVAL = 100L;
    /**
     * Compared against differences of System.currentTimeMillis values, so it is in milliseconds.
     */
    private static final long INACTIVITY_THRESHOLD = 30000L; // 30 seconds

    /**
     * Settings cache for players whose load has finished. An absent entry means "not loaded", and
     * most paths then skip the player or treat them as not deafened.
     */
    private final Map<UUID, VoicePlayer> voicePlayers = new ConcurrentHashMap<>();
    /**
     * Per-speaker Opus codecs are created on a player's first packet and reused, so each stream
     * keeps its own codec state between packets.
     */
    private final Map<UUID, OpusDecoder> decoders = new ConcurrentHashMap<>();
    private final Map<UUID, OpusEncoder> encoders = new ConcurrentHashMap<>();
    /**
     * Time of each speaker's last handled packet on the non-group path; the cleanup timer reads it
     * to release idle players' resources.
     */
    private final Map<UUID, Long> lastActivity = new ConcurrentHashMap<>();
    /**
     * One static channel per player, for playSound calls with distance -1; the entry is dropped on
     * quit.
     */
    private final Map<UUID, StaticAudioChannel> staticAudioChannelMap = new ConcurrentHashMap<>();
    /**
     * Keyed by world UID, not by player.
     */
    private final Map<UUID, LocationalAudioChannel> locationalAudioChannelMap = new ConcurrentHashMap<>();
    /**
     * Stateful pitch shifters, one per speaker. Samples left over from one packet come out with a
     * later one.
     */
    private final Map<UUID, SoundTouch> soundTouchMap = new ConcurrentHashMap<>();
    /**
     * Per-player output arrays of PACKET_SIZE shorts that processPitch fills and returns.
     */
    private final Map<UUID, short[]> audioBufferMap = new ConcurrentHashMap<>();

    /**
     * Shared by playSound only. It starts null and is created there on first use, or by the
     * cleanup timer once the first deadline passes.
     */
    private OpusDecoder globalDecoder;

    private final AmplifierPlugin plugin;
    private final VoicePlayerStorage storage;
    /**
     * Done once every save started so far is done; cleanup closes the storage after it.
     */
    private CompletableFuture<Void> saves = CompletableFuture.completedFuture(null);
    private BukkitTask cleanupTask;
    private BukkitTask statusTask;
    private OpusEncoder globalEncoder;
    /**
     * Holds a deadline rather than a timestamp: now plus INACTIVITY_THRESHOLD. It is set here at
     * construction and pushed forward by each playSound call.
     */
    private Long lastGlobalActivity = System.currentTimeMillis() + INACTIVITY_THRESHOLD;

    public VoiceManager(AmplifierPlugin plugin) {
        this.plugin = plugin;

        // Initialize the appropriate storage implementation based on config
        String storageType = plugin.getConfig().getString("storage.type", "LOCAL").toUpperCase();
        // The config value is upper-cased first, so "mysql" also selects SQL. Any value other than
        // MYSQL or MONGODB falls back to local storage.
        switch (storageType) {
            case "MYSQL" -> this.storage = new SQLVoicePlayerStorage(plugin);
            case "MONGODB" -> this.storage = new MongoDBVoicePlayerStorage(plugin);
            default -> this.storage = new LocalVoicePlayerStorage(plugin);
        }

        // Initialize the storage system
        storage.initialize().thenRun(() -> {
            plugin.getLogger().info("Storage system initialized successfully with type: " + storageType);
        }).exceptionally(e -> {
            // A failed initialization is only logged. The constructor does not join this future
            // and goes on to register events and start both timers either way.
            plugin.getLogger().severe("Failed to initialize storage system: " + e.getMessage());
            return null;
        });

        // Without this registration, the @EventHandler methods below would never be called.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        startCleanupTask();
        startStatusDisplayTask();
    }

    /**
     * Runs on the server thread every CLEANUP_INTERVAL ticks, starting after one interval.
     */
    private void startCleanupTask() {
        cleanupTask = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            long currentTime = System.currentTimeMillis();

            // Removing an entry also releases that player's codecs, SoundTouch and buffer. If they
            // speak again, computeIfAbsent in onPlayerMicrophone makes fresh ones. Example: with
            // the last packet at t=0, the entry is old enough once t exceeds 30000 ms, and it goes
            // at the next run, up to about five seconds later.
            lastActivity.entrySet().removeIf(entry -> {
                if (currentTime - entry.getValue() > INACTIVITY_THRESHOLD) {
                    UUID uuid = entry.getKey();
                    cleanupPlayerResources(uuid);
                    return true;
                }
                return false;
            });

            // True once the deadline has passed. The global codecs are then closed and replaced,
            // not left null, and the deadline moves forward another 30 s, so this repeats every
            // threshold while playSound stays unused.
            if (lastGlobalActivity - System.currentTimeMillis() < 0) {
                if (globalDecoder != null) {
                    globalDecoder.close();
                }

                if (globalEncoder != null) {
                    globalEncoder.close();
                }

                globalDecoder = plugin.getVoiceChatHook().getVoicechatApi().createDecoder();
                globalEncoder = plugin.getVoiceChatHook().getVoicechatApi().createEncoder();

                lastGlobalActivity = System.currentTimeMillis() + INACTIVITY_THRESHOLD;
            }
        }, CLEANUP_INTERVAL, CLEANUP_INTERVAL);
    }

    /**
     * Every 20 ticks, starting at once, it shows each online player one action-bar line.
     * "Disabled" takes precedence over "broadcasting", which takes precedence over "suppressed"
     * (volume 0). A message whose translation key is missing is simply not shown.
     */
    private void startStatusDisplayTask() {
        statusTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                // When voice chat is disabled, every player gets the disabled message and their
                // own state is not looked at.
                if (!plugin.getVoiceManager().isEnabled()) {
                    @Nullable String translation = plugin.config().getString("translations.voicechat_disabled", null);
                    if (translation != null) {
                        player.sendActionBar(MiniMessageUtil.deserialize(translation));
                    }
                    continue;
                }

                // Players whose settings have not loaded yet get no message.
                VoicePlayer voicePlayer = getVoicePlayer(player.getUniqueId());
                if (voicePlayer != null) {
                    if (voicePlayer.isBroadcasting()) {
                        @Nullable String translation = plugin.config().getString("translations.broadcasting_voice", null);
                        if (translation != null) {
                            player.sendActionBar(MiniMessageUtil.deserialize(translation));
                        }
                        continue;
                    }

                    if (voicePlayer.getVolume() == 0) {
                        @Nullable String translation = plugin.config().getString("translations.voicechat_suppressed", null);
                        if (translation != null) {
                            player.sendActionBar(MiniMessageUtil.deserialize(translation));
                        }
                    }
                }
            }
        }, 0L, 20L);
    }

    /**
     * The timers are stopped first, so neither can run against the maps or global codecs while
     * they are being closed and cleared.
     */
    @Override
    public void cleanup() {
        if (cleanupTask != null) {
            cleanupTask.cancel();
        }

        if (statusTask != null) {
            statusTask.cancel();
        }

        // Save all player data before cleanup
        for (VoicePlayer voicePlayer : voicePlayers.values()) {
            // Each save is joined into the shared saves future, so the close below waits for it
            // and for any quit saves still pending. The exceptionally handler logs a failure here
            // and turns it into a null result.
            saves = CompletableFuture.allOf(saves, storage.saveVoicePlayer(voicePlayer).exceptionally(e -> {
                plugin.getLogger().severe("Failed to save voice player data during cleanup: " + e.getMessage());
                return null;
            }));
        }
        // The storage's connections are released when the last save, here or on a quit, is done.
        saves.whenComplete((done, e) -> storage.close());

        // Walks a snapshot of the cached players' UUIDs. Only resources belonging to cached
        // players are released in this loop.
        for (UUID uuid : new HashSet<>(voicePlayers.keySet())) {
            cleanupPlayerResources(uuid);
        }

        if (globalEncoder != null) {
            globalEncoder.close();
        }

        if (globalDecoder != null) {
            globalDecoder.close();
        }

        voicePlayers.clear();
        lastActivity.clear();

        // Clean up any remaining SoundTouch instances
        for (SoundTouch soundTouch : soundTouchMap.values()) {
            try {
                soundTouch.close();
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to close SoundTouch during cleanup: " + e.getMessage());
            }
        }
        soundTouchMap.clear();
        audioBufferMap.clear();
    }

    /**
     * Removes and closes the decoder, encoder and SoundTouch, and drops the buffer. Each remove
     * returns null when nothing is stored, so a second call for the same UUID does nothing. The
     * settings cache, activity map and audio channels are left alone.
     */
    private void cleanupPlayerResources(UUID uuid) {
        OpusDecoder decoder = decoders.remove(uuid);
        if (decoder != null) {
            decoder.close();
        }

        OpusEncoder encoder = encoders.remove(uuid);
        if (encoder != null) {
            encoder.close();
        }

        SoundTouch soundTouch = soundTouchMap.remove(uuid);
        if (soundTouch != null) {
            try {
                soundTouch.close();
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to close SoundTouch for player " + uuid + ": " + e.getMessage());
            }
        }
        audioBufferMap.remove(uuid);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The returned future is ignored; a load failure is logged inside
        // fetchOrCreateVoicePlayer.
        fetchOrCreateVoicePlayer(player);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID playerUuid = player.getUniqueId();

        // The static channel is bound to this connection; a rejoining player gets a new one.
        staticAudioChannelMap.remove(playerUuid);

        VoicePlayer voicePlayer = voicePlayers.remove(playerUuid);
        // A player whose load never finished is not saved, and this handler then leaves their
        // codecs for the inactivity timer or cleanup to release.
        if (voicePlayer == null) return;

        // Chained into saves, so cleanup closes the storage only after this save completes.
        saves = CompletableFuture.allOf(saves, storage.saveVoicePlayer(voicePlayer));
        cleanupPlayerResources(playerUuid);
    }

    /**
     * Called for every microphone packet as well as on join. Until a player is cached, each call
     * starts another storage load.
     */
    @Override
    public CompletableFuture<IVoicePlayer> fetchOrCreateVoicePlayer(Player player) {
        // A cached player completes at once; otherwise the cache is filled when storage has
        // loaded the player, and the future then completes with the cached instance.
        VoicePlayer cachedPlayer = voicePlayers.get(player.getUniqueId());
        if (cachedPlayer != null) {
            return CompletableFuture.completedFuture(cachedPlayer);
        }

        // On a load failure, whenComplete logs and passes the exception on, so the returned future
        // completes exceptionally and thenApply is skipped.
        return storage.loadVoicePlayer(player.getUniqueId()).whenComplete((voicePlayerData, throwable) -> {
            if (throwable != null) {
                plugin.getLogger().severe("Failed to load voice player data for " + player.getName() + ": " + throwable.getMessage());
                return;
            }

            if (voicePlayerData == null) {
                // A player with no stored record gets default settings. These are first written
                // out on quit or in cleanup.
                voicePlayerData = new VoicePlayer(player);
            }

            // putIfAbsent keeps whichever load finished first. Every caller's future then resolves
            // to that single cached instance through thenApply. The cast expects storage to return
            // this module's VoicePlayer class.
            voicePlayers.putIfAbsent(player.getUniqueId(), (VoicePlayer) voicePlayerData);
        }).thenApply(loaded -> voicePlayers.get(player.getUniqueId()));
    }

    /**
     * Returns the input unchanged for pitch 0, null or empty input, a missing SoundTouch, too
     * little output, or any exception. With a player, the returned array may be that player's
     * shared buffer, which the next pitched packet overwrites.
     */
    private short[] processPitch(short[] data, float pitch, Player player) {
        if (pitch == 0 || data == null || data.length == 0) {
            return data;
        }

        SoundTouch s = null;
        try {
            if (player != null) {
                s = fetchPlayerSoundTouch(player);
            } else {
                // Without a player, a throwaway SoundTouch, set up like a player's, is used and
                // closed at the end, so nothing carries over between calls.
                s = new SoundTouch();
                s.setSampleRate(SAMPLE_RATE);
                s.setChannels(1);
            }

            // Null when fetchPlayerSoundTouch failed to build one; the audio then passes through
            // unpitched.
            if (s == null) {
                return data;
            }

            // Convert pitch to semi-tones (10 units correspond to one octave)
            float semiTones = pitch / 10.0F * 12.0F;
            s.setPitchSemiTones(semiTones);

            // For real-time chunks, we'll process the data directly
            if (data != null && data.length > 0) {
                // At most 960 samples are fed in; any samples past that are not passed to
                // SoundTouch.
                s.putSamples(data, 0, Math.min(data.length, PACKET_SIZE));
                // The throwaway instance gets no later input, so all it holds back is let out
                // now, and the sound keeps its own length.
                int frameSize = PACKET_SIZE;
                // A player's shifter is not flushed, because it streams across packets and keeps
                // its tail for the next one. A full 960-sample frame is required before anything
                // is read back.
                if (player == null) {
                    s.flush();
                    // Example: a 480-sample input sets frameSize to 480, so 480 samples are read
                    // back into a new 480-sample array.
                    frameSize = Math.min(data.length, PACKET_SIZE);
                }

                // Try to receive processed samples
                int availableSamples = (int) s.numSamples();
                // If fewer samples are ready, for instance on a speaker's first packets while the
                // shifter fills, this call returns the unpitched input.
                if (availableSamples >= frameSize) {
                    short[] buf;
                    if (player != null) {
                        buf = fetchPlayerAudioBuffer(player);
                    } else {
                        buf = new short[frameSize];
                    }

                    if (buf != null && buf.length >= frameSize) {
                        // Any received count above zero replaces data with buf. A short read
                        // leaves the rest of buf as it was.
                        int received = s.receiveSamplesI16(buf, 0, frameSize);
                        if (received > 0) {
                            data = buf;
                        }
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Error processing pitch: " + e.getMessage());
        } finally {
            // Only the throwaway instance is closed here. A player's shifter stays in
            // soundTouchMap until cleanupPlayerResources.
            if (player == null && s != null) {
                s.close();
            }
        }

        return data;
    }

    /**
     * The worlds are compared by name, ignoring case. canSee excludes players the sender is hidden
     * from. A spectator is heard only by spectators, while a non-spectator is heard in any game
     * mode.
     */
    private boolean shouldReceiveVoice(Player listener, Player sender, boolean isSpectator) {
        return listener.getWorld().getName().equalsIgnoreCase(sender.getWorld().getName()) &&
                listener.isOnline() &&
                listener.canSee(sender) &&
                (!isSpectator || listener.getGameMode() == GameMode.SPECTATOR);
    }

    /**
     * The speaker hears their own audio only when voice-chat.debug is true. Listeners whose
     * settings have not loaded count as not deafened.
     */
    private void forEachEligibleListener(Player sender, Consumer<Player> action) {
        boolean isSpectator = sender.getGameMode() == GameMode.SPECTATOR;
        for (Player listener : plugin.getServer().getOnlinePlayers()) {
            if (listener == sender && !plugin.getConfig().getBoolean("voice-chat.debug", false)) continue;
            if (!shouldReceiveVoice(listener, sender, isSpectator)) continue;
            IVoicePlayer voiceListener = getVoicePlayer(listener);
            if (voiceListener != null && voiceListener.isDeafened()) continue;
            action.accept(listener);
        }
    }

    /**
     * The audio runs through decode, pitch, volume, reverb and encode, then goes to the speaker's
     * group when they have one. Without a group, it is routed by onVoiceChatPacket. For an
     * uncached player, this whole body runs only after their settings finish loading.
     */
    @EventHandler
    public void onPlayerMicrophone(PlayerMicrophoneEvent event) {
        Player player = event.player();
        MicrophonePacketEvent ev = event.event();

        fetchOrCreateVoicePlayer(player).thenAccept(voicePlayer -> {
            // Without a sender connection, the event is not cancelled and nothing is re-sent.
            if (ev.getSenderConnection() == null) return;

            VoicechatServerApi api = ev.getVoicechat();
            MicrophonePacket originalPacket = ev.getPacket();
            byte[] originalData = originalPacket.getOpusEncodedData();
            UUID playerUuid = player.getUniqueId();

            // Reuse or create decoder/encoder per player
            OpusDecoder decoder = decoders.computeIfAbsent(playerUuid, k -> api.createDecoder());
            OpusEncoder encoder = encoders.computeIfAbsent(playerUuid, k -> api.createEncoder());

            // If codec creation fails, it returns before cancel, so the untouched original packet
            // is not suppressed here.
            if (decoder == null || encoder == null) return;

            // Cancelling happens before the enabled check. When voice chat is disabled, a player
            // without the bypass permission is therefore silenced, not passed through.
            ev.cancel();

            if (!plugin.getVoiceManager().isEnabled() && !player.hasPermission("lodestone.amplifier.bypass")) {
                return; // Voicechat is disabled
            }

            short[] data = decoder.decode(originalData);

            // Apply pitch effect if set
            if (voicePlayer.getPitch() != 0) {
                try {
                    data = processPitch(data, voicePlayer.getPitch(), player);
                } catch (Exception e) {
                    plugin.getLogger().warning("Error processing pitch for player " + player.getName() + ": " + e.getMessage());
                }
            }
            // Apply volume effect if different from default
            if (voicePlayer.getVolume() != 1.0F) {
                data = SoundUtil.applyVolume(data, voicePlayer.getVolume());
            }
            // Apply reverb effect if enabled
            if (voicePlayer.shouldReverb()) {
                // Reverb works on float samples, so the data is converted there and back, using
                // fixed parameters.
                data = AudioUtil.floatToShort(SoundUtil.applyReverb(AudioUtil.shortToFloat(data), 0.7f, 0.35f));
            }

            byte[] encoded = encoder.encode(data);
            @Nullable VoicechatConnection voicechatConnection = api.getConnectionOf(playerUuid);

            if (voicechatConnection != null) {
                @Nullable Group potentialGroup = voicechatConnection.getGroup();
                if (potentialGroup != null) {
                    // The packet is built before the group type is checked, and it has the same
                    // encoded audio as the locational path.
                    StaticSoundPacket packet = ev.getPacket()
                            .staticSoundPacketBuilder()
                            .opusEncodedData(encoded)
                            .category(null)
                            .build();

                    // For any other group type the method returns here. Since the event is already
                    // cancelled, that audio goes nowhere.
                    if (potentialGroup.getType() != Group.Type.ISOLATED && potentialGroup.getType() != Group.Type.NORMAL && potentialGroup.getType() != Group.Type.OPEN) {
                        return; // If the group isn't isolated, normal Or open, we don't handle it.
                    }
                    forEachEligibleListener(player, listener -> {
                        VoicechatConnection listenerConnection = api.getConnectionOf(listener.getUniqueId());
                        if (listenerConnection != null) {
                            boolean isGroupMember = potentialGroup.equals(listenerConnection.getGroup());

                            // Members of the speaker's group get a non-positional packet; unless the
                            // group is isolated, every other eligible listener gets the same audio
                            // placed at the speaker, where a distance of -1 means the server voice
                            // distance. Broadcast mode and the whoCanHear list are not consulted on
                            // this path.
                            if (isGroupMember) {
                                api.sendStaticSoundPacketTo(listenerConnection, packet);
                            } else if (potentialGroup.getType() != Group.Type.ISOLATED) {
                                // Placed at the speaker's current coordinates, with distance -1
                                // resolved to the plugin's voice distance, just as on the
                                // non-group path.
                                Position position = api.createPosition(player.getX(), player.getY(), player.getZ());
                                LocationalSoundPacket locPacket = ev.getPacket()
                                        .locationalSoundPacketBuilder()
                                        .opusEncodedData(encoded)
                                        .position(position)
                                        .category(null)
                                        .distance(voicePlayer.getDistance() == -1 ? plugin.getVoiceDistance() : voicePlayer.getDistance())
                                        .build();
                                api.sendLocationalSoundPacketTo(listenerConnection, locPacket);
                            }
                        }
                    });
                    // Returns before the activity update, so only speakers on the non-group path
                    // are tracked for the inactivity timer.
                    return;
                }
            }

            // Default behavior when not in a group
            Position position = api.createPosition(player.getX(), player.getY(), player.getZ());
            LocationalSoundPacket packet = ev.getPacket()
                    .locationalSoundPacketBuilder()
                    .opusEncodedData(encoded)
                    .position(position)
                    .category(null)
                    .distance(voicePlayer.getDistance() == -1 ? plugin.getVoiceDistance() : voicePlayer.getDistance())
                    .build();

            // Broadcast mode and the whoCanHear list are applied inside onVoiceChatPacket.
            onVoiceChatPacket(api, player, packet);

            // Recorded after sending. This timestamp is what keeps the cleanup timer from
            // releasing this speaker's codecs.
            lastActivity.put(playerUuid, System.currentTimeMillis());
        });
    }

    /**
     * Players whose settings are not cached are skipped. In broadcast mode, each eligible listener
     * gets the audio placed 1.5 blocks above their own location with a 100000 distance, so the
     * speaker's position and range do not limit it.
     */
    public void onVoiceChatPacket(VoicechatServerApi api, Player player, LocationalSoundPacket packet) {
        VoicePlayer voicePlayer = getVoicePlayer(player.getUniqueId());
        if (voicePlayer == null) return;

        if (voicePlayer.isBroadcasting()) {
            // Send to all eligible listeners
            forEachEligibleListener(player, listener -> {
                VoicechatConnection connection = api.getConnectionOf(listener.getUniqueId());
                if (connection != null) {
                    final Location pLoc = listener.getLocation();
                    api.sendLocationalSoundPacketTo(connection, packet.locationalSoundPacketBuilder()
                            .position(api.createPosition(pLoc.getX(), pLoc.getY()+1.5, pLoc.getZ()))
                            .distance(100000f)
                            .category(null)
                            .build());
                }
            });

            // When Redis is enabled, a copy of the original packet's data, position, category and
            // distance also goes to the Redis manager.
            if (plugin.getConfig().getBoolean("redis.enabled", false)) {
                LocationalSoundPacket.Builder<?> builder = packet.locationalSoundPacketBuilder();
                builder.opusEncodedData(packet.getOpusEncodedData());
                builder.position(packet.getPosition());
                builder.category(packet.getCategory());
                builder.distance(packet.getDistance());

                plugin.getRedisManager().broadcastVoice(voicePlayer, packet.getOpusEncodedData(), builder);
            }
        } else {
            boolean isSpectator = player.getGameMode() == GameMode.SPECTATOR;
            // A null list means every eligible listener. A non-null list, even an empty one,
            // limits hearing to the UUIDs it holds.
            if (voicePlayer.getWhoCanHear() == null) {
                forEachEligibleListener(player, listener -> {
                    VoicechatConnection connection = api.getConnectionOf(listener.getUniqueId());
                    if (connection != null) {
                        api.sendLocationalSoundPacketTo(connection, packet);
                    }
                });
                return;
            }
            // Send to specific listeners
            for (UUID listenerUuid : voicePlayer.getWhoCanHear()) {
                Player listener = Bukkit.getPlayer(listenerUuid);

                // The same world, visibility and spectator checks as shouldReceiveVoice are
                // applied here, but there is no self-skip, so a speaker listed in their own
                // whoCanHear hears themselves. Bukkit.getPlayer gives null for players who are not
                // online.
                if (listener == null
                        || !listener.getWorld().getName().equalsIgnoreCase(player.getWorld().getName())
                        || !listener.isOnline()
                        || !listener.canSee(player)
                        || (isSpectator && listener.getGameMode() != GameMode.SPECTATOR)) continue;

                IVoicePlayer voiceListener = getVoicePlayer(listener);
                if (voiceListener != null && voiceListener.isDeafened()) continue;

                VoicechatConnection connection = api.getConnectionOf(listener.getUniqueId());
                if (connection != null) {
                    api.sendLocationalSoundPacketTo(connection, packet);
                }
            }
        }
    }

    /**
     * Gets a VoicePlayer by its UUID.
     *
     * @param uuid The UUID of the player.
     * @return The VoicePlayer instance, or null if not found.
     */
    @Override
    public VoicePlayer getVoicePlayer(UUID uuid) {
        return voicePlayers.get(uuid);
    }

    /**
     * Gets a VoicePlayer by its player.
     *
     * @param player The player instance.
     * @return The VoicePlayer instance, or null if not found.
     */
    @Override
    public IVoicePlayer getVoicePlayer(Player player) {
        return getVoicePlayer(player.getUniqueId());
    }

    /**
     * Checks if the voice chat plugin is enabled.
     *
     * @return True if enabled, false otherwise.
     */
    @Override
    public boolean isEnabled() {
        // Read from config on every call, with true when unset, so a change made through
        // setEnabled applies at the next check.
        return plugin.config().getBoolean("voice-chat.enabled", true);
    }

    /**
     * Sets whether the voice chat plugin is enabled.
     *
     * @param enabled True to enable, false to disable.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Saved straight away, so the setting persists to disk.
        plugin.config().set("voice-chat.enabled", enabled);
        plugin.config().save();
    }

    /**
     * Plays a sound at the specified location using the default volume and voice distance.
     *
     * @param location The location to play the sound at.
     * @param data     The sound data to play.
     */
    @Override
    public void playSound(Location location, byte[] data) {
        // With volume 1 and pitch 0, playSound leaves the audio unaltered.
        playSound(location, data, 1);
    }

    /**
     * Plays a sound at the specified location with a volume multiplier.
     *
     * @param location The location to play the sound at.
     * @param data     The sound data to play.
     * @param volume   The volume multiplier.
     */
    @Override
    public void playSound(Location location, byte[] data, float volume) {
        // Uses the plugin's voice distance as the default range, and pitch 0.
        playSound(location, data, volume, 0, plugin.getVoiceDistance());
    }

    /**
     * Plays a sound at the specified location with a volume multiplier and distance.
     *
     * @param location The location to play the sound at.
     * @param data     The sound data to play.
     * @param volume   The volume multiplier.
     * @param distance The distance at which the sound can be heard.
     */
    @Override
    public void playSound(Location location, byte[] data, float volume, float distance) {
        playSound(location, data, volume, 0, distance);
    }

    /**
     * Plays a sound at the specified location with volume, pitch, and distance effects.
     * A distance of -1 plays the sound to every connected player.
     *
     * @param location The location to play the sound at.
     * @param originalData The sound data to play.
     * @param volume   The volume multiplier.
     * @param pitch    The pitch shift.
     * @param distance The distance at which the sound can be heard.
     */
    @Override
    public void playSound(Location location, byte[] originalData, float volume, float pitch, float distance) {
        try {
            // The API from the hook is cast to the server-side API, whose channel-creation methods
            // are used below.
            VoicechatServerApi api = (VoicechatServerApi) plugin.getVoiceChatHook().getVoicechatApi();
            if (api == null) {
                plugin.getLogger().warning("Voicechat API is not available, cannot play sound");
                return; // Voicechat API not available
            }

            // Moving the deadline forward keeps the cleanup timer from replacing the global codecs
            // while sounds are still being played.
            lastGlobalActivity = System.currentTimeMillis() + INACTIVITY_THRESHOLD;

            // Both codecs start out null, so the first playSound call, or the timer once the
            // deadline passes, creates them.
            if (globalEncoder == null) {
                plugin.getLogger().warning("Global encoder is null, creating a new one");
                globalEncoder = plugin.getVoiceChatHook().getVoicechatApi().createEncoder();
            }

            if (globalDecoder == null) {
                plugin.getLogger().warning("Global decoder is null, creating a new one");
                globalDecoder = plugin.getVoiceChatHook().getVoicechatApi().createDecoder();
            }

            plugin.getLogger().warning("Playing sound at location " + location + " with volume " + volume + ", pitch " + pitch + ", distance " + distance);

            // Every call goes through one shared decoder and encoder, so consecutive sounds share
            // codec state.
            short[] data = globalDecoder.decode(originalData);

            plugin.getLogger().warning("Decoded sound data for location " + location + " with volume " + volume + ", pitch " + pitch + ", distance " + distance);

            // Volume is applied before pitch here, while the microphone path applies pitch first.
            if (volume != 1.0F) {
                plugin.getLogger().warning("Applying volume " + volume + " to sound data for location " + location);
                data = SoundUtil.applyVolume(data, volume);
            }

            if (pitch != 0) {
                plugin.getLogger().warning("Applying pitch " + pitch + " to sound data for location " + location);
                // With a null player, processPitch flushes a throwaway shifter, so the output
                // keeps the input's length, up to 960 samples.
                data = processPitch(data, pitch, null);  // Pass null because its a global effect
            }

            plugin.getLogger().warning("Applying sound effects with volume " + volume + " and pitch " + pitch);

            byte[] encodedData = globalEncoder.encode(data);

            // A distance of -1 plays the sound to every connected player through a per-player
            // static channel. The channel is created once in the player's current world and then
            // reused until the player quits.
            if (distance == -1f) {
                plugin.getServer().getOnlinePlayers().forEach(p -> {
                    VoicechatConnection connection = api.getConnectionOf(p.getUniqueId());
                    if (connection != null) {
                        StaticAudioChannel audioChannel = staticAudioChannelMap.get(p.getUniqueId());

                        if (audioChannel == null) {
                            audioChannel = api.createStaticAudioChannel(p.getUniqueId(), api.fromServerLevel(p.getLocation().getWorld()), connection);
                            // When no channel can be made, only this player is skipped: the return
                            // leaves the lambda, and forEach moves on.
                            if (audioChannel == null) {
                                plugin.getLogger().warning("Failed to create static audio channel for player " + p.getName());
                                return;
                            }
                            staticAudioChannelMap.put(p.getUniqueId(), audioChannel);
                        }

                        plugin.getLogger().warning("Playing sound to player " + p.getName() + " at location " + location);

                        audioChannel.send(encodedData);
                    }
                });
            } else {
                // Locational channels are cached per world UID and moved to each sound's location
                // and distance.
                LocationalAudioChannel audioChannel = locationalAudioChannelMap.get(location.getWorld().getUID());

                Position position = api.createPosition(location.getX(), location.getY(), location.getZ());

                // A channel is created only the first time a world is used here, and later calls
                // reuse it.
                if (audioChannel == null) {
                    audioChannel = api.createLocationalAudioChannel(location.getWorld().getUID(), api.fromServerLevel(location.getWorld()), position);
                }

                if (audioChannel != null) {
                    audioChannel.updateLocation(position);
                    audioChannel.setDistance(distance);
                    audioChannel.setCategory(null);
                    audioChannel.send(encodedData);
                    plugin.getLogger().warning("Playing sound to locational audio channel at " + position + " with distance " + distance);

                    // A channel is cached only once it exists and has sent; failures leave no
                    // entry, so the next call tries again.
                    locationalAudioChannelMap.put(location.getWorld().getUID(), audioChannel);
                } else {
                    plugin.getLogger().warning("Failed to create locational audio channel for world " + location.getWorld().getName());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates and caches a mono 48 kHz shifter on first use. A creation failure returns null and
     * caches nothing, so the next packet tries again.
     */
    private SoundTouch fetchPlayerSoundTouch(Player player) {
        SoundTouch s = soundTouchMap.get(player.getUniqueId());
        if (s == null) {
            try {
                s = new SoundTouch();
                s.setSampleRate(SAMPLE_RATE);
                s.setChannels(1);
                soundTouchMap.put(player.getUniqueId(), s);
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to create SoundTouch for player " + player.getName() + ": " + e.getMessage());
                return null;
            }
        }
        return s;
    }

    private short[] fetchPlayerAudioBuffer(Player player) {
        // A function returning null makes computeIfAbsent store nothing, so a later call would try
        // again; otherwise the same array is handed back on every call.
        return audioBufferMap.computeIfAbsent(player.getUniqueId(), k -> {
            try {
                return new short[PACKET_SIZE];
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to create audio buffer for player " + player.getName() + ": " + e.getMessage());
                return null;
            }
        });
    }
}
