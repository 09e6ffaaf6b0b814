// Stand-in for WorldEdit's com.sk89q.worldedit.extent.Extent: something blocks are read from and
// written to.
package com.sk89q.worldedit.extent;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BlockState;

public interface Extent {

    BlockState getBlock(BlockVector3 position);

    boolean setBlock(BlockVector3 position, BlockState block);
}
