/*
 * Boots and tears down the ZendeTor services. onEnable loads the config, refuses to run without
 * FastAsyncWorldEdit, builds the store, void-world, recording, replay and GUI managers, prepares
 * the void world, starts recording, then registers listeners and the zendetor command. Other
 * classes reach each service through the accessor methods, which return the single instances
 * created here. onDisable shuts replay and then recording down, skipping any manager that was
 * never built.
 */
package dev.zendetor;

import dev.zendetor.command.ZendeTorCommand;
import dev.zendetor.config.ConfigManager;
import dev.zendetor.death.DeathListener;
import dev.zendetor.death.RecordStore;
import dev.zendetor.gui.DeathGuiManager;
import dev.zendetor.recording.RecordingManager;
import dev.zendetor.replay.ReplayManager;
import dev.zendetor.replay.VoidWorldManager;

import java.util.Objects;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Punto de entrada de ZendeTor. Orquesta el ciclo de vida de los servicios:
 * grabación continua, capturas de muerte, disco y replays.
 *
 * <p>El plugin necesita FAWE para el esquemático del terreno; si no está
 * presente se deshabilita al arrancar.
 */
public final class ZendeTorPlugin extends JavaPlugin {

    /**
     * These fields stay null when onEnable returns early because FAWE is missing; only
     * configManager is set before that check, so the accessors below can return null in that case.
     */
    private ConfigManager configManager;
    private RecordStore recordStore;
    private RecordingManager recordingManager;
    private VoidWorldManager voidWorldManager;
    private ReplayManager replayManager;
    private DeathGuiManager guiManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        this.configManager = new ConfigManager(this);
        configManager.load();

        // The lookup is by the plugin name registered with the server; a null result disables this
        // plugin and stops enabling before any listener, task or command is set up.
        if (getServer().getPluginManager().getPlugin("FastAsyncWorldEdit") == null) {
            getLogger().severe("FastAsyncWorldEdit (FAWE) no esta instalado: ZendeTor no puede funcionar sin el.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        this.recordStore = new RecordStore(this);
        this.voidWorldManager = new VoidWorldManager(this);
        this.recordingManager = new RecordingManager(this);
        this.replayManager = new ReplayManager(this);
        this.guiManager = new DeathGuiManager(this);

        // A failure to create the void world is only logged; recording, listeners and the command
        // are still set up after it.
        try {
            voidWorldManager.ensureWorld();
        } catch (Exception ex) {
            getLogger().log(Level.SEVERE, "No se pudo crear el mundo void de ZendeTor", ex);
        }

        recordingManager.start();

        getServer().getPluginManager().registerEvents(new DeathListener(this), this);
        getServer().getPluginManager().registerEvents(replayManager, this);
        getServer().getPluginManager().registerEvents(guiManager, this);

        // requireNonNull throws a NullPointerException with this message when plugin.yml declares
        // no zendetor command, which ends onEnable after recording has already started.
        PluginCommand command = Objects.requireNonNull(
                getCommand("zendetor"), "zendetor no esta definido en plugin.yml");
        command.setExecutor(new ZendeTorCommand(this));

        // bufferTicks is in server ticks at 20 per second, so the default 200 logs 10 s; integer
        // division drops fractions, e.g. 250 ticks shows 12 s.
        getLogger().info("ZendeTor habilitado. Grabando los ultimos "
                + (configManager.bufferTicks() / 20) + " s de vida de cada jugador.");
    }

    @Override
    public void onDisable() {
        // The null checks cover the early FAWE exit in onEnable, where these managers were never
        // built.
        if (replayManager != null) {
            replayManager.shutdown();
        }
        if (recordingManager != null) {
            recordingManager.shutdown();
        }
        getLogger().info("ZendeTor deshabilitado.");
    }

    public ConfigManager configManager() {
        return configManager;
    }

    public RecordStore recordStore() {
        return recordStore;
    }

    public RecordingManager recordingManager() {
        return recordingManager;
    }

    public VoidWorldManager voidWorldManager() {
        return voidWorldManager;
    }

    public ReplayManager replayManager() {
        return replayManager;
    }

    public DeathGuiManager guiManager() {
        return guiManager;
    }

    /** @return true si ProtocolLib esta presente. */
    public boolean protocolLibAvailable() {
        return getServer().getPluginManager().getPlugin("ProtocolLib") != null;
    }
}
