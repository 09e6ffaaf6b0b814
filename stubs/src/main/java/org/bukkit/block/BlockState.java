// Stand-in for Paper's org.bukkit.block.BlockState: a block's data at the moment it was taken.
package org.bukkit.block;

import org.bukkit.block.data.BlockData;

public class BlockState {

    private final BlockData data;

    public BlockState(BlockData data) {
        this.data = data;
    }

    public BlockData getBlockData() {
        return data;
    }
}
