// Stand-in for WorldEdit's com.sk89q.worldedit.regions.CuboidRegion: the box between two corners,
// walked x, then y, then z.
package com.sk89q.worldedit.regions;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.world.World;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class CuboidRegion implements Iterable<BlockVector3> {

    private final BlockVector3 min;
    private final BlockVector3 max;

    /**
     * The world argument is dropped, whereas WorldEdit's region keeps it as its world.
     */
    public CuboidRegion(World world, BlockVector3 pos1, BlockVector3 pos2) {
        this.min = BlockVector3.at(Math.min(pos1.x(), pos2.x()), Math.min(pos1.y(), pos2.y()), Math.min(pos1.z(), pos2.z()));
        this.max = BlockVector3.at(Math.max(pos1.x(), pos2.x()), Math.max(pos1.y(), pos2.y()), Math.max(pos1.z(), pos2.z()));
    }

    public BlockVector3 getMinimumPoint() {
        return min;
    }

    public BlockVector3 getMaximumPoint() {
        return max;
    }

    @Override
    public Iterator<BlockVector3> iterator() {
        return new Iterator<>() {
            private int x = min.x();
            private int y = min.y();
            private int z = min.z();

            @Override
            public boolean hasNext() {
                return z <= max.z();
            }

            @Override
            public BlockVector3 next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                BlockVector3 next = BlockVector3.at(x, y, z);
                if (++x > max.x()) {
                    x = min.x();
                    if (++y > max.y()) {
                        y = min.y();
                        z++;
                    }
                }
                return next;
            }
        };
    }
}
