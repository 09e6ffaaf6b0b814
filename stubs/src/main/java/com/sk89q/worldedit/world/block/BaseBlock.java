// Stand-in for WorldEdit's com.sk89q.worldedit.world.block.BaseBlock.
package com.sk89q.worldedit.world.block;

public class BaseBlock {

    /**
     * Holds no NBT data, unlike WorldEdit's BaseBlock.
     */
    private final BlockState state;

    BaseBlock(BlockState state) {
        this.state = state;
    }

    public BlockState toImmutableState() {
        return state;
    }
}
