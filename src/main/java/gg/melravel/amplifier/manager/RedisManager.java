package gg.melravel.amplifier.manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.StaticAudioChannel;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;

import gg.melravel.amplifier.AmplifierPlugin;
import gg.melravel.amplifier.data.VoicePlayer;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisPubSub;

/**
 * The listener map is only touched inside a main-thread task and in the quit handler, so the Redis
 * and pool threads never access it.
 */
public class RedisManager implements Listener {

    private final AmplifierPlugin plugin;
    private final JedisPool jedisPool;

    private final String channel;
    private final String serverId; // unique id for server
    private final Gson gson;

    private final ExecutorService executorService = Executors.newCachedThreadPool();
    private volatile JedisPubSub subscriber;

    // uuid to static audio channel
    private final HashMap<UUID, StaticAudioChannel> staticAudioChannelMap = new HashMap<>();

    public RedisManager(AmplifierPlugin plugin) {
        this.plugin = plugin;
        this.channel = plugin.getConfig().getString("redis.channel", "amplifier:voice");
        // Every server on the channel needs its own id. Incoming packets carrying this same id are
        // ignored, so two servers sharing one would never hear each other.
        this.serverId = plugin.getConfig().getString("redis.server-id", "server1");

        // Create Gson instance for serialization/deserialization
        this.gson = new GsonBuilder()
                .create();

        // Configure JedisPool with a pool configuration
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        // This caps the pool at 10 connections. The subscriber started in initialize holds one for
        // as long as it stays subscribed.
        poolConfig.setMaxTotal(10);
        poolConfig.setMaxIdle(5);
        poolConfig.setMinIdle(1);
        poolConfig.setTestOnBorrow(true);
        poolConfig.setTestOnReturn(true);
        poolConfig.setTestWhileIdle(true);

        // Get Redis URL from config or use default
        String uri = plugin.getConfig().getString("redis.uri", "redis://localhost:6379");
        String password = plugin.getConfig().getString("redis.password", "");

        if (!password.isEmpty()) {
            // If password is set, use connection with auth
            String host = "localhost";
            int port = 6379;

            // Parse redis URL manually
            if (uri.startsWith("redis://")) {
                String[] parts = uri.substring(8).split(":");
                if (parts.length > 0) {
                    host = parts[0];
                    if (parts.length > 1) {
                        port = Integer.parseInt(parts[1]);
                    }
                }
            }

            // 2000 is the connection and socket timeout in milliseconds.
            this.jedisPool = new JedisPool(poolConfig, host, port, 2000, password);
        } else {
            // No password, use simple connection
            this.jedisPool = new JedisPool(poolConfig, uri);
        }

        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Initialize the Redis connection and subscribe to the channel
     */
    public void initialize() {
        if(!plugin.config().getBoolean("redis.enabled", false)) return;

        // Start a separate thread for subscription
        executorService.execute(() -> {
            try (Jedis jedisSubscriber = jedisPool.getResource()) {
                jedisSubscriber.subscribe(subscriber = new JedisPubSub() {
                    @Override
                    public void onMessage(String ch, String message) {
                        // Errors are caught per message, so one malformed payload does not end the
                        // subscription.
                        try {
                            // Deserialize the packet using Gson
                            VoicePacket packet = gson.fromJson(message, VoicePacket.class);

                            // Ignore messages from this server to avoid echo
                            if (!packet.serverId.equals(serverId)) {
                                handleVoicePacket(packet);
                            }
                        } catch (Exception e) {
                            plugin.getLogger().severe("Failed to handle Redis voice packet: " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }, channel);
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to handle Redis voice packet: " + e.getMessage());
                e.printStackTrace();
            }
        });

        // This is logged as soon as the task is queued, before the subscription is known to have
        // succeeded.
        plugin.getLogger().info("RedisManager initialized and subscribed to channel: " + channel);
    }

    /**
     * Shutdown the Redis connection: the subscription ends, which ends its thread
     */
    public void shutdown() {
        if (subscriber != null && subscriber.isSubscribed()) {
            subscriber.unsubscribe();
        }
        executorService.shutdown();

        if (jedisPool != null) {
            jedisPool.close();
        }
    }

    /**
     * Broadcast a voice packet to all servers in the cluster
     *
     * @param voicePlayer The player sending the voice
     * @param opusData The raw Opus encoded audio data
     * @param builder The sound packet builder
     * @return A CompletableFuture that completes when the message is published
     */
    public CompletableFuture<Void> broadcastVoice(VoicePlayer voicePlayer, byte[] opusData, LocationalSoundPacket.Builder<?> builder) {
        if(!plugin.getConfig().getBoolean("redis.enabled", false)) {
            return CompletableFuture.completedFuture(null);
        }

        // This runs on the common ForkJoinPool, not on executorService. Failures are only logged,
        // and the returned future still completes normally.
        return CompletableFuture.runAsync(() -> {
            try (Jedis jedis = jedisPool.getResource()) {
                LocationalSoundPacket packet = builder.build();
                // Create a new voice packet with just the essential data
                VoicePacket voicePacket = new VoicePacket(
                        serverId,
                        voicePlayer.getUniqueId(),
                        opusData,
                        voicePlayer.getDistance(),
                        opusData, // The same audio data, played back on the receiving servers
                        voicePlayer.getDistance(),
                        packet.getCategory(),
                        packet.getPosition().getX(),
                        packet.getPosition().getY(),
                        packet.getPosition().getZ()
                );

                // Serialize to JSON
                String message = gson.toJson(voicePacket);

                // Publish to Redis channel
                jedis.publish(channel, message);

            } catch (Exception e) {
                plugin.getLogger().severe("Failed to broadcast voice packet: " + e.getMessage());
            }
        });
    }



    /**
     * Handle an incoming voice packet from another server
     */
    private void handleVoicePacket(VoicePacket packet) {
        // Schedule on main thread for safety
        Bukkit.getScheduler().runTask(plugin, () -> {
            // This runs on the main thread. Every online player with a voice connection gets the
            // raw audio, and the packet's position, distance and category are not used here.
            plugin.getServer().getOnlinePlayers().forEach(p -> {
                VoicechatServerApi api = (VoicechatServerApi) plugin.getVoiceChatHook().getVoicechatApi();
                VoicechatConnection connection = api.getConnectionOf(p.getUniqueId());
                if(connection != null) {
                    StaticAudioChannel audioChannel = staticAudioChannelMap.get(p.getUniqueId());
                    if(audioChannel == null){
                        // There is one static channel per listener, created on first use with the
                        // world the player is in at that moment. It is reused until the player
                        // quits.
                        audioChannel = api.createStaticAudioChannel(p.getUniqueId(), api.fromServerLevel(p.getLocation().getWorld()), connection);
                        staticAudioChannelMap.put(p.getUniqueId(), audioChannel);
                    }

                    // If createStaticAudioChannel gave null, only this player is skipped. The
                    // stored null makes the next packet try to create the channel again.
                    if(audioChannel == null) return;
                    audioChannel.send(packet.builderOpusData);
                }
            });
        });
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Dropping the entry means a rejoining player gets a fresh channel.
        Player player = event.getPlayer();
        // remove player from hashmap
        staticAudioChannelMap.remove(player.getUniqueId());
    }

    /**
     * A record representing a voice packet to be sent over Redis
     */
    private record VoicePacket(
            String serverId,       // The server that sent this packet
            UUID playerUuid,       // The player who is speaking
            byte[] opusData,       // The Opus encoded audio data
            float distance,        // The maximum distance of the voice
            byte[] builderOpusData, // Audio data played back on receiving servers
            float builderDistance, // The speaking player's distance
            String category,       // Sound category
            double posX,           // X position of the sound
            double posY,           // Y position of the sound
            double posZ            // Z position of the sound
    ) {}
}
