// Stand-in for WorldEdit's com.sk89q.worldedit.EditSession: reads and writes a stand-in world at
// once (FAWE queues and flushes on close; there is nothing to flush here).
package com.sk89q.worldedit;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.function.pattern.BlockPattern;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldedit.world.block.BlockState;

import org.bukkit.block.data.BlockData;

public class EditSession implements Extent, AutoCloseable {

    private final org.bukkit.World world;

    EditSession(World world) {
        this.world = BukkitAdapter.adapt(world);
    }

    @Override
    public BlockState getBlock(BlockVector3 position) {
        return new BlockState(world.getBlockData(position.x(), position.y(), position.z()).getAsString());
    }

    /** Positions above or below the world are left alone. */
    @Override
    public boolean setBlock(BlockVector3 position, BlockState block) {
        if (position.y() < world.getMinHeight() || position.y() >= world.getMaxHeight()) {
            return false;
        }
        world.setBlockData(position.x(), position.y(), position.z(), new BlockData(block.getAsString()));
        return true;
    }

    public int setBlocks(CuboidRegion region, BlockPattern pattern) {
        int changed = 0;
        for (BlockVector3 position : region) {
            if (setBlock(position, pattern.applyBlock(position).toImmutableState())) {
                changed++;
            }
        }
        return changed;
    }

    @Override
    public void close() {
    }
}
