// Stand-in for Paper's org.bukkit.generator.ChunkGenerator: the world calls generateNoise once for
// each chunk that it loads for the first time.
package org.bukkit.generator;

import java.util.Random;

import org.bukkit.Material;

public abstract class ChunkGenerator {

    public void generateNoise(WorldInfo worldInfo, Random random, int chunkX, int chunkZ, ChunkData chunkData) {
    }

    /** Chunk-relative x and z (0 to 15), world y. */
    public interface ChunkData {
        void setBlock(int x, int y, int z, Material material);
    }
}
