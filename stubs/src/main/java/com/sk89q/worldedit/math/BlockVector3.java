// Stand-in for WorldEdit's com.sk89q.worldedit.math.BlockVector3: a block position.
package com.sk89q.worldedit.math;

public record BlockVector3(int x, int y, int z) {

    public static BlockVector3 at(int x, int y, int z) {
        return new BlockVector3(x, y, z);
    }

    public BlockVector3 add(BlockVector3 other) {
        return new BlockVector3(x + other.x, y + other.y, z + other.z);
    }

    public BlockVector3 subtract(int dx, int dy, int dz) {
        return new BlockVector3(x - dx, y - dy, z - dz);
    }
}
