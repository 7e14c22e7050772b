/*
 * Checks that voice crosses servers through a Redis channel on localhost:6379, using a channel
 * name unique to each run. A second Jedis client subscribes to see what the server publishes. The
 * test then publishes three messages itself: the server's own packet, a malformed message, and a
 * copy from another server ID. Finally it checks which messages reach players and that the
 * server's subscription ends on stop.
 */
package gg.melravel.amplifier.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gg.melravel.amplifier.StandIn;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

class RedisManagerTest {
    @TempDir
    File folder;

    @Test
    void voiceCrossesServersThroughTheChannel() throws Exception {
        // nanoTime makes the channel name unique, so messages from other runs cannot mix in.
        String channel = "amplifier:test:" + System.nanoTime();
        StandIn.config(folder, "redis.enabled", true);
        StandIn.config(folder, "redis.channel", channel);
        BlockingQueue<String> published = new LinkedBlockingQueue<>();
        JedisPubSub listener = new JedisPubSub() {
            @Override
            public void onMessage(String ch, String message) {
                published.add(message);
            }
        };
        // One connection publishes and queries, while the other blocks in subscribe on its own
        // thread.
        try (Jedis jedis = new Jedis("localhost", 6379); Jedis subscriber = new Jedis("localhost", 6379);
             StandIn s = StandIn.withAliceAndBob(folder)) {
            Thread subscribing = new Thread(() -> subscriber.subscribe(listener, channel));
            subscribing.start();
            // There are two subscribers, the plug-in and this test; publishing before both are
            // listening could lose the message.
            StandIn.waitFor(() -> jedis.pubsubNumSub(channel).get(channel) == 2, "both subscribed");
            String serverId = YamlConfiguration.loadConfiguration(new File(folder, "plugins/Amplifier/config.yml")).getString("redis.server-id");

            s.run("startbroadcasting Alice", "speak Alice");
            String message = published.poll(10, TimeUnit.SECONDS);
            assertNotNull(message);
            JsonObject packet = JsonParser.parseString(message).getAsJsonObject();
            // Each published packet carries the sending server's ID from config.yml.
            assertEquals(serverId, packet.get("serverId").getAsString());

            // An empty run moves the output mark, so only what follows the publishes is checked.
            s.run();
            jedis.publish(channel, message);
            jedis.publish(channel, "{not json");
            packet.addProperty("serverId", "other");
            jedis.publish(channel, packet.toString());
            // Only one of the two well-formed copies may reach Bob. The copy with the server's own
            // ID is expected to be skipped, the copy from other is played to the players including
            // Alice, and the bad JSON is logged as a failure.
            s.await("Bob <- voice static channel: 960 samples, peak 8000, 17 zero crossings");
            s.await("Alice <- voice static channel");
            s.await("Failed to handle Redis voice packet");
            assertEquals(1, s.heard("Bob").size());

            // Closing inside the block stops the server, so its subscription can be seen to end;
            // the try statement then closes it again.
            s.close();
            StandIn.waitFor(() -> jedis.pubsubNumSub(channel).get(channel) == 1, "the server's subscription ended");
            // unsubscribe makes the blocking subscribe call return, so the subscribing thread can
            // be joined.
            listener.unsubscribe();
            subscribing.join();
        }
    }
}
