// Stand-in for WorldEdit's com.sk89q.worldedit.extent.clipboard.BlockArrayClipboard: the blocks
// of a region at their own coordinates (air is not stored); the origin starts at the minimum point.
package com.sk89q.worldedit.extent.clipboard;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.world.block.BlockState;
import com.sk89q.worldedit.world.block.BlockTypes;

import java.util.HashMap;
import java.util.Map;

public class BlockArrayClipboard implements Clipboard {

    private final CuboidRegion region;
    private final Map<BlockVector3, BlockState> blocks = new HashMap<>();
    private BlockVector3 origin;

    public BlockArrayClipboard(CuboidRegion region) {
        this.region = region;
        this.origin = region.getMinimumPoint();
    }

    @Override
    public CuboidRegion getRegion() {
        return region;
    }

    @Override
    public BlockVector3 getOrigin() {
        return origin;
    }

    public void setOrigin(BlockVector3 origin) {
        this.origin = origin;
    }

    @Override
    public BlockVector3 getDimensions() {
        BlockVector3 min = region.getMinimumPoint();
        BlockVector3 max = region.getMaximumPoint();
        return BlockVector3.at(max.x() - min.x() + 1, max.y() - min.y() + 1, max.z() - min.z() + 1);
    }

    @Override
    public BlockState getBlock(BlockVector3 position) {
        return blocks.getOrDefault(position, BlockTypes.AIR.getDefaultState());
    }

    /**
     * Always returns true and stores positions outside the region too, where WorldEdit's clipboard
     * returns false and keeps nothing.
     */
    @Override
    public boolean setBlock(BlockVector3 position, BlockState block) {
        if (block.isAir()) {
            blocks.remove(position);
        } else {
            blocks.put(position, block);
        }
        return true;
    }
}
