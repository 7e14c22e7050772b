/*
 * Bootstraps the voice chat amplifier and acts as the object handed out through AmplifierAPI.
 * onLoad reads and migrates config.yml and prepares the command framework. onEnable then finishes
 * command setup, publishes the plugin as the API and makes sure a server id exists. It creates the
 * voice chat hook, VoiceManager and RedisManager and registers commands only when the voice chat
 * service is present. The shared Configuration is read by the distance accessors and the command
 * classes, and onDisable tears down whichever managers were created.
 */
package gg.melravel.amplifier;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.VoicechatServerApi;

import dev.jorel.commandapi.bookshelf.CommandAPI;
import dev.jorel.commandapi.bookshelf.CommandAPIBukkitConfig;

import gg.melravel.amplifier.command.AmplifierCommand;
import gg.melravel.amplifier.command.MuteGlobalVoiceChatCommand;
import gg.melravel.amplifier.command.MuteVoiceChatCommand;
import gg.melravel.amplifier.command.ReloadAmplifierConfigurationCommand;
import gg.melravel.amplifier.command.SetDeafenedCommand;
import gg.melravel.amplifier.command.SetGlobalVoiceDistanceCommand;
import gg.melravel.amplifier.command.SetPitchCommand;
import gg.melravel.amplifier.command.SetReverbCommand;
import gg.melravel.amplifier.command.SetVoiceDistanceCommand;
import gg.melravel.amplifier.command.SetVolumeCommand;
import gg.melravel.amplifier.command.StartBroadcastingCommand;
import gg.melravel.amplifier.command.StopBroadcastingCommand;
import gg.melravel.amplifier.command.UnmuteGlobalVoiceChatCommand;
import gg.melravel.amplifier.command.UnmuteVoiceChatCommand;
import gg.melravel.amplifier.integration.VoiceChatHook;
import gg.melravel.amplifier.manager.RedisManager;
import gg.melravel.amplifier.manager.VoiceManager;
import gg.melravel.amplifierapi.AmplifierAPI;
import gg.melravel.amplifierapi.IAmplifierAPI;
import gg.melravel.bookshelfapi.api.Configuration;
import gg.melravel.bookshelfapi.api.VersionUpdater;
import gg.melravel.bookshelfapi.api.util.Metrics;

import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class AmplifierPlugin extends JavaPlugin implements IAmplifierAPI {

    /**
     * These three stay null when the voice chat service is missing, which is why onDisable checks
     * them before cleanup.
     */
    private VoiceManager voiceManager;
    private VoiceChatHook voiceChatHook;
    private RedisManager redisManager;
    /**
     * Created in onLoad, so it is ready before onEnable; command classes reach it through
     * config().
     */
    private Configuration config;

    /**
     * The config layout version that updateConfigVersion migrates toward and onEnable checks
     * against.
     */
    private static final int CONFIG_VERSION = 2;

    public static final String VERSION = "v1.0.31";
    public static final Random SEED = new Random();

    @Override
    public void onLoad() {
        // Loading and migrating here means the version and translation keys are already current
        // when onEnable reads them.
        config = new Configuration(this, "config.yml");
        config.initialize();
        updateConfigVersion();

        // CommandAPI needs its load hook here and its enable hook at the start of onEnable, in
        // that order.
        CommandAPI.onLoad(new CommandAPIBukkitConfig(this));
    }

    @Override
    public void onEnable() {
        CommandAPI.onEnable();

        AmplifierAPI.setApi(this);

        saveDefaultConfig();

        new Metrics(this, 26141);

        // updateConfigVersion has already raised any lower version to CONFIG_VERSION, so this
        // warning is left for values it does not handle, such as a version above 2.
        if (config().getInt("version") != CONFIG_VERSION) {
            getLogger().severe("==========================================");
            getLogger().severe("OUTDATED CONFIGURATION FILE");
            getLogger().severe("Your configuration file is outdated. Please delete your config.yml and restart the server.");
            getLogger().severe("Amplifier may not function properly because of this!");
            getLogger().severe("==========================================");
        }

        // A missing id is replaced with the 8 hex characters before the first dash of a random
        // UUID and saved, so the same id is reused after restarts.
        if (config.getString("redis.server-id") == null) {
            String randomId = UUID.randomUUID().toString().split("-")[0];
            config.set("redis.server-id", randomId);
            config.save();
            getLogger().info("No server ID found in config.yml. Generated a random ID: " + randomId);
        }

        getServer().getPluginManager().registerEvents(new VersionUpdater(this, "Amplifier", "https://modrinth.com/plugin/amplifier", "https://api.modrinth.com/v2/project/amplifier/version", VERSION), this);

        // Everything that depends on the voice chat API is created only inside this branch;
        // without the service the plugin disables itself and those fields stay null.
        BukkitVoicechatService service = Bukkit.getServer().getServicesManager().load(BukkitVoicechatService.class);

        if (service != null) {
            voiceChatHook = new VoiceChatHook(this);
            service.registerPlugin(voiceChatHook);

            // Commands are registered after the managers because their handlers call
            // getVoiceManager when run and need it to be non-null.
            voiceManager = new VoiceManager(this);

            redisManager = new RedisManager(this);
            redisManager.initialize();

            registerCommands();

            getLogger().info("Amplifier plugin has been enabled!");
        } else {
            getLogger().severe("Voice chat service not found! Plugin will be disabled.");
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    /**
     * Each command resolves the managers through the plugin only when executed; every command
     * except the version command receives the plugin instance.
     */
    private void registerCommands() {
        new AmplifierCommand().register();
        new ReloadAmplifierConfigurationCommand(this).register();

        new StartBroadcastingCommand(this).register();
        new StopBroadcastingCommand(this).register();

        new SetVoiceDistanceCommand(this).register();
        new SetVolumeCommand(this).register();
        new SetPitchCommand(this).register();

        new MuteVoiceChatCommand(this).register();
        new UnmuteVoiceChatCommand(this).register();

        new SetGlobalVoiceDistanceCommand(this).register();
        new SetDeafenedCommand(this).register();
        new MuteGlobalVoiceChatCommand(this).register();
        new UnmuteGlobalVoiceChatCommand(this).register();
        new SetReverbCommand(this).register();
    }

    @Override
    public void onDisable() {
        CommandAPI.onDisable();

        // These checks cover the case where onEnable disabled the plugin before any manager was
        // created.
        if (voiceManager != null) {
            voiceManager.cleanup();
        }

        if (redisManager != null) {
            redisManager.shutdown();
        }

        getLogger().info("Amplifier plugin has been disabled!");
    }

    @Override
    public VoiceManager getVoiceManager() {
        return voiceManager;
    }

    @Override
    public float getVoiceDistance() {
        // Falls back to 48 blocks when the key is absent; the stored double is narrowed to float.
        return (float) config.getDouble("voicechat.max-distance", 48.0);
    }

    @Override
    public void setVoiceDistance(float distance) {
        // The new distance is written to disk at once, so a value set by command persists across
        // restarts.
        config.set("voicechat.max-distance", distance);
        config.save();
    }

    @Override
    public VoicechatServerApi getVoicechatApi() {
        return (VoicechatServerApi) getVoiceChatHook().getVoicechatApi();
    }

    public Configuration config() {
        return config;
    }

    public VoiceChatHook getVoiceChatHook() {
        return voiceChatHook;
    }

    public RedisManager getRedisManager() {
        return redisManager;
    }

    public void updateConfigVersion() {
        // Runs only for versions below CONFIG_VERSION; the switch yields the version number that
        // is written back once its steps are done.
        if (config.getInt("version") < CONFIG_VERSION) {
            getLogger().info("Updating configuration file to version " + CONFIG_VERSION);

            config.set("version", switch (config.getInt("version")) {
                // A config with no version key predates versioning and is updated like version 1.
                case 0, 1 -> {
                    // Defaults are added only when no translations section exists, so messages an
                    // operator has already customised are kept.
                    if (!config.contains("translations")) {
                        config.set("translations.voicechat_disabled", "<red>Voice chat is globally muted!</red>");
                        config.set("translations.broadcasting_voice", "<green>Your voice is currently being broadcasted!</green>");
                        config.set("translations.voicechat_suppressed", "<red>Your voice is currently being suppressed!</red>");
                    }

                    yield 2;
                }
                // Reached by any other value below CONFIG_VERSION, such as a negative one; it
                // stamps the current version without adding any keys.
                default -> {
                    getLogger().warning("Unknown config version. Skipping update.");
                    yield CONFIG_VERSION;
                }
            });

            // A single save persists the new version together with any translation keys added
            // above.
            config.save();
        }
    }
}
