// Stand-in for WorldEdit's com.sk89q.worldedit.function.operation.ForwardExtentCopy: copies each
// block of the region so that "from" lands on "to" (the region's minimum point when no "from" is
// given). The stand-in copies blocks only, never entities.
package com.sk89q.worldedit.function.operation;

import com.sk89q.worldedit.extent.Extent;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;

public class ForwardExtentCopy implements Operation {

    private final Extent source;
    private final CuboidRegion region;
    private final BlockVector3 from;
    private final Extent destination;
    private final BlockVector3 to;
    private boolean copyingEntities = true;

    public ForwardExtentCopy(Extent source, CuboidRegion region, Extent destination, BlockVector3 to) {
        this(source, region, region.getMinimumPoint(), destination, to);
    }

    public ForwardExtentCopy(Extent source, CuboidRegion region, BlockVector3 from,
                             Extent destination, BlockVector3 to) {
        this.source = source;
        this.region = region;
        this.from = from;
        this.destination = destination;
        this.to = to;
    }

    public void setCopyingEntities(boolean copyingEntities) {
        this.copyingEntities = copyingEntities;
    }

    @Override
    public Operation resume() {
        BlockVector3 offset = to.subtract(from.x(), from.y(), from.z());
        for (BlockVector3 position : region) {
            destination.setBlock(position.add(offset), source.getBlock(position));
        }
        return null;
    }
}
