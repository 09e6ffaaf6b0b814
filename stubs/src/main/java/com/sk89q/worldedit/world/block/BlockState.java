// Stand-in for WorldEdit's com.sk89q.worldedit.world.block.BlockState: a block-data string.
package com.sk89q.worldedit.world.block;

public class BlockState {

    private final String data;

    public BlockState(String data) {
        this.data = data;
    }

    public String getAsString() {
        return data;
    }

    public boolean isAir() {
        return data.equals(BlockTypes.AIR.getDefaultState().data);
    }

    public BaseBlock toBaseBlock() {
        return new BaseBlock(this);
    }
}
