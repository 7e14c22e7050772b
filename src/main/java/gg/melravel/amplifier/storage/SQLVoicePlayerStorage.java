/*
 * Saves, loads and deletes voice player settings as rows of a SQL table reached through a HikariCP
 * connection pool. initialize builds the pool from the storage.sql keys in the plugin config and
 * creates the table if it is absent. Save, load and delete each borrow a connection, run one
 * prepared statement and return the connection when their try block closes. The who_can_hear set
 * is kept as one comma-separated text column, which save joins and load splits. Any exception is
 * logged and rethrown so the future fails.
 */
package gg.melravel.amplifier.storage;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import gg.melravel.amplifier.AmplifierPlugin;
import gg.melravel.amplifier.data.VoicePlayer;
import gg.melravel.amplifierapi.api.data.IVoicePlayer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Stores players in the voice_players table through a Hikari pool. dataSource is null until
 * initialize runs, so the other calls depend on it finishing first; close shuts the pool.
 */
public class SQLVoicePlayerStorage implements VoicePlayerStorage {
    private final AmplifierPlugin plugin;
    /**
     * Assigned on a pool thread in initialize.
     */
    private HikariDataSource dataSource;

    public SQLVoicePlayerStorage(AmplifierPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public CompletableFuture<Void> initialize() {
        return CompletableFuture.runAsync(() -> {
            FileConfiguration config = plugin.getConfig();
            HikariConfig hikariConfig = new HikariConfig();
            
            hikariConfig.setJdbcUrl(config.getString("storage.sql.url"));
            hikariConfig.setUsername(config.getString("storage.sql.username"));
            hikariConfig.setPassword(config.getString("storage.sql.password"));
            // When the key is missing the pool size is 10.
            hikariConfig.setMaximumPoolSize(config.getInt("storage.sql.pool-size", 10));
            
            dataSource = new HikariDataSource(hikariConfig);
            
            try (Connection conn = dataSource.getConnection()) {
                // VARCHAR(36) fits the 8-4-4-4-12 form of UUID.toString. The column defaults match
                // the values the file and MongoDB loaders fall back to.
                conn.createStatement().execute("""
                    CREATE TABLE IF NOT EXISTS voice_players (
                        uuid VARCHAR(36) PRIMARY KEY,
                        who_can_hear TEXT,
                        broadcasting BOOLEAN DEFAULT FALSE,
                        pitch FLOAT DEFAULT 0.0,
                        volume FLOAT DEFAULT 1.0,
                        distance FLOAT DEFAULT -1.0,
                        should_reverb BOOLEAN DEFAULT FALSE,
                        is_deafened BOOLEAN DEFAULT FALSE,
                        last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP
                    )
                """);
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to initialize SQL storage: " + e.getMessage());
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public CompletableFuture<Void> saveVoicePlayer(VoicePlayer voicePlayer) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(
                    "INSERT INTO voice_players (uuid, who_can_hear, broadcasting, pitch, volume, distance, should_reverb, is_deafened) VALUES (?, ?, ?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE who_can_hear = ?, broadcasting = ?, pitch = ?, volume = ?, distance = ?, should_reverb = ?, is_deafened = ?")) {
                
                Set<UUID> whoCanHear = voicePlayer.getWhoCanHear();
                // For a set of two UUIDs a and b this gives "a,b", in the set's iteration order.
                // An empty set gives "", and a null set is passed as a null string.
                String whoCanHearStr = whoCanHear == null ? null : 
                    String.join(",", whoCanHear.stream().map(UUID::toString).toList());
                
                // Parameters 1 to 8 are the inserted values. When the uuid primary key already
                // exists, the update branch instead uses 9 to 15, which repeat 2 to 8, so uuid
                // itself never changes.
                stmt.setString(1, voicePlayer.getUniqueId().toString());
                stmt.setString(2, whoCanHearStr);
                stmt.setBoolean(3, voicePlayer.isBroadcasting());
                stmt.setFloat(4, voicePlayer.getPitch());
                stmt.setFloat(5, voicePlayer.getVolume());
                stmt.setFloat(6, voicePlayer.getDistance());
                stmt.setBoolean(7, voicePlayer.shouldReverb());
                stmt.setBoolean(8, voicePlayer.isDeafened());
                stmt.setString(9, whoCanHearStr);
                stmt.setBoolean(10, voicePlayer.isBroadcasting());
                stmt.setFloat(11, voicePlayer.getPitch());
                stmt.setFloat(12, voicePlayer.getVolume());
                stmt.setFloat(13, voicePlayer.getDistance());
                stmt.setBoolean(14, voicePlayer.shouldReverb());
                stmt.setBoolean(15, voicePlayer.isDeafened());
                
                stmt.executeUpdate();
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to save voice player: " + e.getMessage());
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public CompletableFuture<IVoicePlayer> loadVoicePlayer(UUID uuid) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(
                    "SELECT who_can_hear, broadcasting, pitch, volume, distance, should_reverb, is_deafened FROM voice_players WHERE uuid = ?")) {
                
                stmt.setString(1, uuid.toString());
                // The result set is closed along with its statement when the try block ends.
                ResultSet rs = stmt.executeQuery();
                
                // uuid is the primary key, so there is at most one row.
                if (rs.next()) {
                    String whoCanHearStr = rs.getString("who_can_hear");
                    Set<UUID> whoCanHear = null;
                    
                    // NULL loads as a null list and an empty string as an empty set, as in the
                    // file and MongoDB backends.
                    if (whoCanHearStr != null) {
                        whoCanHear = new HashSet<>();
                        // The empty string is handled on its own because "".split(",") returns one
                        // empty element, which UUID.fromString would reject.
                        for (String uuidStr : whoCanHearStr.isEmpty() ? new String[0] : whoCanHearStr.split(",")) {
                            whoCanHear.add(UUID.fromString(uuidStr));
                        }
                    }
                    
                    VoicePlayer voicePlayer = new VoicePlayer(uuid);
                    voicePlayer.setWhoCanHear(whoCanHear);
                    voicePlayer.setBroadcasting(rs.getBoolean("broadcasting"));
                    // getFloat and getBoolean return 0 and false for SQL NULL.
                    voicePlayer.setPitch(rs.getFloat("pitch"));
                    voicePlayer.setVolume(rs.getFloat("volume"));
                    voicePlayer.setDistance(rs.getFloat("distance"));
                    voicePlayer.setShouldReverb(rs.getBoolean("should_reverb"));
                    voicePlayer.setDeafened(rs.getBoolean("is_deafened"));
                    
                    return voicePlayer;
                }
                
                // No row matched, so the future completes with null.
                return null;
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to load voice player: " + e.getMessage());
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public CompletableFuture<Void> deleteVoicePlayer(UUID uuid) {
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = dataSource.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(
                    "DELETE FROM voice_players WHERE uuid = ?")) {
                
                stmt.setString(1, uuid.toString());
                // An unknown uuid deletes zero rows without raising an error.
                stmt.executeUpdate();
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to delete voice player: " + e.getMessage());
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public void close() {
        // dataSource is null when close runs before initialize created the pool.
        if (dataSource != null) {
            dataSource.close();
        }
    }
}
