// Stand-in for Paper's org.bukkit.block.data.BlockData: a block-data string such as
// "minecraft:oak_planks" (Server.createBlockData checks it).
package org.bukkit.block.data;

import java.util.Locale;

import org.bukkit.Material;

public class BlockData {

    private final String data;

    public BlockData(String data) {
        this.data = data;
    }

    public String getAsString() {
        return data;
    }

    public Material getMaterial() {
        String id = data.substring(data.indexOf(':') + 1);
        int states = id.indexOf('[');
        return Material.valueOf((states < 0 ? id : id.substring(0, states)).toUpperCase(Locale.ROOT));
    }
}
