// Stand-in for Paper's org.bukkit.entity.Item: an item lying in a stand-in world.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

public class Item extends Entity {

    private ItemStack itemStack;
    private int pickupDelay;

    public Item(EntityType type, Location location) {
        super(type, location);
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public void setItemStack(ItemStack itemStack) {
        this.itemStack = itemStack.clone();
    }

    public int getPickupDelay() {
        return pickupDelay;
    }

    /**
     * Never counts down here; in Paper the delay drops by one each tick.
     */
    public void setPickupDelay(int delay) {
        this.pickupDelay = delay;
    }
}
