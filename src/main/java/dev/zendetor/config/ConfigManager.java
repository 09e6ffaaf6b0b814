/*
 * Reads tunables from the plugin's config.yml into fields, using a default for each missing key
 * and forcing numbers into fixed ranges; load must run before any getter, which otherwise returns
 * 0 or null.
 */
package dev.zendetor.config;

import dev.zendetor.ZendeTorPlugin;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Lee los parametros de config.yml con valores por defecto seguros y limites
 * acotados para evitar configuraciones absurdas.
 */
public class ConfigManager {

    private final ZendeTorPlugin plugin;

    private int bufferTicks;
    private int horizontalRadius;
    private int entityRadius;
    private String voidWorldName;
    private int voidBaseY;
    private int slotSeparation;
    private int maxConcurrentReplays;

    public ConfigManager(ZendeTorPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        FileConfiguration config = plugin.getConfig();
        // Each value is kept inside its range, e.g. a buffer-ticks of 500 becomes 400 and 5
        // becomes 20; a key that is absent uses the default given here.
        this.bufferTicks = clamp(config.getInt("recording.buffer-ticks", 200), 20, 400);
        this.horizontalRadius = clamp(config.getInt("snapshot.horizontal-radius", 40), 5, 128);
        this.entityRadius = clamp(config.getInt("snapshot.entity-radius", 20), 5, 64);
        // The world name is not validated. Only a missing key falls back to zendetor_void.
        this.voidWorldName = config.getString("void.world-name", "zendetor_void");
        this.voidBaseY = clamp(config.getInt("void.base-y", 64), -60, 300);
        // Slot separation only has a floor of 200 and no ceiling, unlike the clamped values.
        this.slotSeparation = Math.max(200, config.getInt("void.slot-separation", 1000));
        this.maxConcurrentReplays = clamp(config.getInt("replay.max-concurrent", 16), 1, 64);
    }

    /**
     * Caps value at max first, then lifts it to min: clamp(-100, -60, 300) gives -60.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public int bufferTicks() {
        return bufferTicks;
    }

    public int horizontalRadius() {
        return horizontalRadius;
    }

    public int entityRadius() {
        return entityRadius;
    }

    public String voidWorldName() {
        return voidWorldName;
    }

    public int voidBaseY() {
        return voidBaseY;
    }

    public int slotSeparation() {
        return slotSeparation;
    }

    public int maxConcurrentReplays() {
        return maxConcurrentReplays;
    }
}
