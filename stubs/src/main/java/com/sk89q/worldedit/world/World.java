// Stand-in for WorldEdit's com.sk89q.worldedit.world.World: a stand-in Bukkit world as WorldEdit
// sees it (BukkitAdapter converts both ways).
package com.sk89q.worldedit.world;

public class World {

    private final org.bukkit.World world;

    public World(org.bukkit.World world) {
        this.world = world;
    }

    public org.bukkit.World getWorld() {
        return world;
    }
}
