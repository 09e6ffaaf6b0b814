// Stand-in for WorldEdit's com.sk89q.worldedit.session.PasteBuilder: the clipboard's origin lands
// on "to". The stand-in pastes blocks only, never entities.
package com.sk89q.worldedit.session;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.function.operation.ForwardExtentCopy;
import com.sk89q.worldedit.function.operation.Operation;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.block.BlockState;

public class PasteBuilder {

    private final Clipboard clipboard;
    private final Extent target;
    private BlockVector3 to = BlockVector3.at(0, 0, 0);
    private boolean ignoreAirBlocks;
    private boolean copyEntities;

    PasteBuilder(Clipboard clipboard, Extent target) {
        this.clipboard = clipboard;
        this.target = target;
    }

    public PasteBuilder to(BlockVector3 to) {
        this.to = to;
        return this;
    }

    public PasteBuilder ignoreAirBlocks(boolean ignoreAirBlocks) {
        this.ignoreAirBlocks = ignoreAirBlocks;
        return this;
    }

    /**
     * The flag is kept but build never reads it, so passing true changes nothing.
     */
    public PasteBuilder copyEntities(boolean copyEntities) {
        this.copyEntities = copyEntities;
        return this;
    }

    public Operation build() {
        Extent destination = !ignoreAirBlocks ? target : new Extent() {
            @Override
            public BlockState getBlock(BlockVector3 position) {
                return target.getBlock(position);
            }

            @Override
            public boolean setBlock(BlockVector3 position, BlockState block) {
                return !block.isAir() && target.setBlock(position, block);
            }
        };
        return new ForwardExtentCopy(clipboard, clipboard.getRegion(), clipboard.getOrigin(), destination, to);
    }
}
