// Stand-in for Paper's org.bukkit.Material: the blocks and items that the plug-in, its tests and
// the stand-in world use.
package org.bukkit;

public enum Material {
    AIR,
    STONE,
    DIRT,
    GRASS_BLOCK,
    BEDROCK,
    OAK_PLANKS,
    TNT,
    REDSTONE,
    CLOCK,
    BARRIER,
    PLAYER_HEAD,
    DIAMOND_SWORD,
    IRON_HELMET,
    IRON_CHESTPLATE,
    IRON_LEGGINGS,
    IRON_BOOTS,
    SHIELD,
    BREAD,
    TOTEM_OF_UNDYING;

    public boolean isAir() {
        return this == AIR;
    }
}
