// Stand-in for Paper's org.bukkit.Material: the blocks and items that the plug-in, its tests and
// the stand-in world use.
package org.bukkit;

public enum Material {
    AIR,
    DIRT,
    GRASS_BLOCK,
    BEDROCK,
    OAK_PLANKS,
    REDSTONE,
    CLOCK,
    BARRIER,
    PLAYER_HEAD,
    DIAMOND_SWORD,
    BREAD,
    TOTEM_OF_UNDYING;

    public boolean isAir() {
        return this == AIR;
    }
}
