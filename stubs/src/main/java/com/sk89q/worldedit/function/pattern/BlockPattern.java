// Stand-in for WorldEdit's com.sk89q.worldedit.function.pattern.BlockPattern: the same block
// everywhere.
package com.sk89q.worldedit.function.pattern;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BaseBlock;

public class BlockPattern {

    private final BaseBlock block;

    public BlockPattern(BaseBlock block) {
        this.block = block;
    }

    public BaseBlock applyBlock(BlockVector3 position) {
        return block;
    }
}
