// Stand-in for WorldEdit's com.sk89q.worldedit.world.block.BlockType.
package com.sk89q.worldedit.world.block;

public class BlockType {

    private final BlockState defaultState;

    BlockType(String id) {
        this.defaultState = new BlockState(id);
    }

    public BlockState getDefaultState() {
        return defaultState;
    }
}
