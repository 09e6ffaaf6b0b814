package dev.zendetor.replay;

import com.sk89q.worldedit.math.BlockVector3;

import dev.zendetor.ZendeTorPlugin;

import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;

/**
 * Mundo void compartido donde se pegan los schematics. Cada slot de arena se separa en el eje X
 * por la separación configurada para que reproducciones paralelas no se mezclen.
 */
public class VoidWorldManager {

    private final ZendeTorPlugin plugin;

    public VoidWorldManager(ZendeTorPlugin plugin) {
        this.plugin = plugin;
    }

    /** Devuelve el mundo void, creándolo si no existe. */
    public World ensureWorld() {
        String name = plugin.configManager().voidWorldName();
        World world = Bukkit.getWorld(name);
        // An existing world still gets its gamerules reapplied on every call.
        if (world != null) {
            applyGamerules(world);
            return world;
        }
        world = WorldCreator.name(name)
            .environment(World.Environment.NORMAL)
            .generator(new VoidGenerator())
            .createWorld();
        applyGamerules(world);
        plugin.getLogger().info("Mundo void '" + name + "' creado para las reproducciones.");
        return world;
    }

    private void applyGamerules(World world) {
        // Los drops de entidades quedan activados.
        world.setGameRule(GameRule.DO_ENTITY_DROPS, true);
    }

    /** Punto de origen de la arena del slot (para WorldEdit). */
    public BlockVector3 arenaCenter(int slot) {
        // The X offset grows with the slot while Y and Z are shared. For example, slot 2 with a
        // separation of 1000 is centred at x=2000.
        return BlockVector3.at(slot * plugin.configManager().slotSeparation(),
            plugin.configManager().voidBaseY(), 0);
    }

    /**
     * No crea terreno: los bloques vienen del schematic.
     */
    static final class VoidGenerator extends ChunkGenerator {
        @Override
        public void generateNoise(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
        }
    }
}
