// Stand-in for WorldEdit's com.sk89q.worldedit.world.block.BlockTypes, with the type that the
// plug-in uses.
package com.sk89q.worldedit.world.block;

public final class BlockTypes {

    public static final BlockType AIR = new BlockType("minecraft:air");

    private BlockTypes() {
    }
}
