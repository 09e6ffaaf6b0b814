// Stand-in for Paper's org.bukkit.World: blocks as block-data strings (air is not stored), height
// -64 to 319, chunks generated on first load, entities, and the sounds and particles played.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;

public class World implements WorldInfo {

    private static final String AIR = "minecraft:air";

    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final ChunkGenerator generator;
    private final Map<Long, String> blocks = new HashMap<>();
    private final Set<Long> loadedChunks = new HashSet<>();
    private final Set<Long> forcedChunks = new HashSet<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Map<GameRule<?>, Object> gameRules = new HashMap<>();
    private final List<String> sounds = new ArrayList<>();
    private final List<String> particles = new ArrayList<>();

    public World(String name, ChunkGenerator generator) {
        this.name = name;
        this.generator = generator;
    }

    public enum Environment {
        NORMAL
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    /** Above the highest block at 0, 0; y 64 when that column is empty. */
    public Location getSpawnLocation() {
        for (int y = getMaxHeight() - 1; y >= getMinHeight(); y--) {
            if (!getBlockData(0, y, 0).getMaterial().isAir()) {
                return new Location(this, 0.5, y + 1, 0.5);
            }
        }
        return new Location(this, 0.5, 64, 0.5);
    }

    // ---- Blocks and chunks ----

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public BlockData getBlockData(int x, int y, int z) {
        loadChunk(x >> 4, z >> 4);
        return new BlockData(blocks.getOrDefault(key(x, y, z), AIR));
    }

    public void setBlockData(int x, int y, int z, BlockData data) {
        if (y < getMinHeight() || y >= getMaxHeight()) {
            throw new IllegalArgumentException("y fuera del mundo: " + y);
        }
        loadChunk(x >> 4, z >> 4);
        if (data.getMaterial().isAir()) {
            blocks.remove(key(x, y, z));
        } else {
            blocks.put(key(x, y, z), data.getAsString());
        }
    }

    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return loadedChunks.contains(chunkKey(chunkX, chunkZ));
    }

    public Chunk getChunkAt(int chunkX, int chunkZ) {
        loadChunk(chunkX, chunkZ);
        return new Chunk();
    }

    public void setChunkForceLoaded(int chunkX, int chunkZ, boolean forced) {
        if (forced) {
            loadChunk(chunkX, chunkZ);
            forcedChunks.add(chunkKey(chunkX, chunkZ));
        } else {
            // Clearing the flag leaves the chunk loaded, as chunks here never unload, whereas the
            // server unloads a chunk once nothing keeps it.
            forcedChunks.remove(chunkKey(chunkX, chunkZ));
        }
    }

    public boolean isChunkForceLoaded(int chunkX, int chunkZ) {
        return forcedChunks.contains(chunkKey(chunkX, chunkZ));
    }

    private void loadChunk(int chunkX, int chunkZ) {
        long chunk = chunkKey(chunkX, chunkZ);
        if (!loadedChunks.add(chunk) || generator == null) {
            return;
        }
        generator.generateNoise(this, new Random(chunk), chunkX, chunkZ, (x, y, z, material) -> {
            if (!material.isAir()) {
                blocks.put(key(chunkX * 16 + x, y, chunkZ * 16 + z), "minecraft:" + material.name().toLowerCase());
            }
        });
    }

    private static long key(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        gameRules.put(rule, value);
        return true;
    }

    // ---- Entities ----

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    /** Stand-in hook: an entity enters this world (spawn, join, teleport). */
    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    /** Stand-in hook: an entity leaves this world (remove, quit, teleport). */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    public Collection<Entity> getNearbyEntities(Location location, double x, double y, double z,
                                                Predicate<? super Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : entities) {
            Location l = entity.getLocation();
            // Only each entity's location point is tested against the box, whereas the server
            // tests whether the entity's bounding box overlaps it.
            if (Math.abs(l.getX() - location.getX()) <= x && Math.abs(l.getY() - location.getY()) <= y
                    && Math.abs(l.getZ() - location.getZ()) <= z && (filter == null || filter.test(entity))) {
                found.add(entity);
            }
        }
        return found;
    }

    public Entity spawnEntity(Location location, EntityType type) {
        return spawn(location, type.getEntityClass(), null);
    }

    /** The consumer sets the entity up before it enters the world. */
    public <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function) {
        EntityType type = EntityType.of(clazz);
        if (type == null || !type.isSpawnable()) {
            throw new IllegalArgumentException("No se puede generar " + clazz.getSimpleName());
        }
        T entity;
        try {
            entity = clazz.getConstructor(EntityType.class, Location.class).newInstance(type, location.clone());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException(ex);
        }
        if (function != null) {
            function.accept(entity);
        }
        // No spawn event is fired, unlike the server, which calls EntitySpawnEvent
        // (CreatureSpawnEvent for mobs) and may cancel the spawn.
        addEntity(entity);
        return entity;
    }

    public Item dropItemNaturally(Location location, ItemStack item) {
        // The item lands exactly at the location with no ItemSpawnEvent, whereas the server
        // offsets it randomly and fires that event.
        Item dropped = new Item(EntityType.ITEM, location.clone());
        dropped.setItemStack(item);
        addEntity(dropped);
        return dropped;
    }

    // ---- Effects ----

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds.add(sound.name());
    }

    public void spawnParticle(Particle particle, Location location, int count) {
        particles.add(particle.name());
    }

    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        particles.add(particle.name());
    }

    /** Stand-in record of the sounds played in this world, oldest first. */
    public List<String> getPlayedSounds() {
        return sounds;
    }

    /** Stand-in record of the particles shown in this world, oldest first. */
    public List<String> getShownParticles() {
        return particles;
    }
}
