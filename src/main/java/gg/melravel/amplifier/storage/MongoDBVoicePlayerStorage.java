/*
 * Saves, loads and deletes voice player settings as MongoDB documents, one per player, matched by
 * the uuid string field. initialize reads the connection URI, database and collection names from
 * the plugin config, opens the client and stores the collection. Every later call uses that
 * collection, so they need initialize to have completed. Each operation runs on the common
 * ForkJoinPool, logs any exception and rethrows it wrapped, which completes its future
 * exceptionally.
 */
package gg.melravel.amplifier.storage;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;

import gg.melravel.amplifier.AmplifierPlugin;
import gg.melravel.amplifier.data.VoicePlayer;
import gg.melravel.amplifierapi.api.data.IVoicePlayer;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bson.Document;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Keeps one document per player, keyed by the uuid string field. The client and collection stay
 * null until initialize completes, and close closes the client.
 */
public class MongoDBVoicePlayerStorage implements VoicePlayerStorage {
    private final AmplifierPlugin plugin;
    /**
     * Both fields are assigned on a pool thread inside initialize.
     */
    private MongoClient mongoClient;
    private MongoCollection<Document> collection;

    public MongoDBVoicePlayerStorage(AmplifierPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public CompletableFuture<Void> initialize() {
        return CompletableFuture.runAsync(() -> {
            try {
                FileConfiguration config = plugin.getConfig();
                String uri = config.getString("storage.mongodb.uri");
                String database = config.getString("storage.mongodb.database");
                String collectionName = config.getString("storage.mongodb.collection");

                assert uri != null;
                mongoClient = MongoClients.create(uri);
                assert database != null;
                MongoDatabase mongoDatabase = mongoClient.getDatabase(database);
                assert collectionName != null;
                collection = mongoDatabase.getCollection(collectionName);
                
                // Create index on uuid field
                collection.createIndex(new Document("uuid", 1));
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to initialize MongoDB storage: " + e.getMessage());
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public CompletableFuture<Void> saveVoicePlayer(VoicePlayer voicePlayer) {
        return CompletableFuture.runAsync(() -> {
            try {
                // A fresh document is built on each save. Because replaceOne swaps the whole
                // stored document, no field left out here survives a save.
                Document doc = new Document()
                    .append("uuid", voicePlayer.getUniqueId().toString())
                    .append("broadcasting", voicePlayer.isBroadcasting())
                    .append("pitch", voicePlayer.getPitch())
                    .append("volume", voicePlayer.getVolume())
                    .append("distance", voicePlayer.getDistance())
                    .append("reverb", voicePlayer.shouldReverb())
                    .append("deafened", voicePlayer.isDeafened());

                Set<UUID> whoCanHear = voicePlayer.getWhoCanHear();
                if (whoCanHear != null) {
                    doc.append("who_can_hear", whoCanHear.stream()
                        .map(UUID::toString)
                        .toList());
                } else {
                    // A null set is stored as an explicit null field, which load treats the same
                    // as a missing one.
                    doc.append("who_can_hear", null);
                }
                
                // With upsert, a document with a matching uuid is replaced, and when there is none
                // this one is inserted.
                collection.replaceOne(
                    Filters.eq("uuid", voicePlayer.getUniqueId().toString()),
                    doc,
                    new ReplaceOptions().upsert(true)
                );
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to save voice player: " + e.getMessage());
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public CompletableFuture<IVoicePlayer> loadVoicePlayer(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // first() gives null when no document matches, which becomes a null result for the
                // caller.
                Document doc = collection.find(Filters.eq("uuid", uuid.toString())).first();
                if (doc == null) {
                    return null;
                }
                
                Set<UUID> whoCanHear = null;
                // A null or missing field yields a null set. An empty stored list yields an empty
                // set.
                if (doc.get("who_can_hear") != null) {
                    whoCanHear = new HashSet<>();
                    for (String uuidStr : doc.getList("who_can_hear", String.class)) {
                        whoCanHear.add(UUID.fromString(uuidStr));
                    }
                }
                
                VoicePlayer voicePlayer = new VoicePlayer(uuid);
                voicePlayer.setWhoCanHear(whoCanHear);
                // The defaults cover documents that lack a field.
                voicePlayer.setShouldReverb(doc.getBoolean("reverb", false));
                voicePlayer.setDeafened(doc.getBoolean("deafened", false));
                voicePlayer.setBroadcasting(doc.getBoolean("broadcasting", false));
                // BSON has no 32-bit float, so saved floats come back as Double. They are read
                // with Double defaults of 0, 1 and -1 and narrowed, so a saved 0.5F volume returns
                // as 0.5.
                voicePlayer.setPitch(doc.get("pitch", 0.0D).floatValue());
                voicePlayer.setVolume(doc.get("volume", 1.0D).floatValue());
                voicePlayer.setDistance(doc.get("distance", -1.0D).floatValue());
                
                return voicePlayer;
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to load voice player: " + e.getMessage());
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public CompletableFuture<Void> deleteVoicePlayer(UUID uuid) {
        return CompletableFuture.runAsync(() -> {
            try {
                collection.deleteOne(Filters.eq("uuid", uuid.toString()));
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to delete voice player: " + e.getMessage());
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void close() {
        // The client is null when close runs before initialize created it or when creation failed.
        if (mongoClient != null) {
            mongoClient.close();
        }
    }
}
