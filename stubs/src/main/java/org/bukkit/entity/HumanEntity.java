// Stand-in for Paper's org.bukkit.entity.HumanEntity: the inventory and the open inventory view.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class HumanEntity extends LivingEntity implements InventoryHolder {

    private final PlayerInventory inventory = new PlayerInventory(this);
    private InventoryView openView;

    protected HumanEntity(EntityType type, Location location, UUID uniqueId) {
        super(type, location, uniqueId);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** A human's equipment is its inventory's armour and hands. */
    @Override
    public EntityEquipment getEquipment() {
        return new EntityEquipment() {
            @Override
            public ItemStack getItem(EquipmentSlot slot) {
                return inventory.getItem(slot);
            }

            @Override
            public void setItem(EquipmentSlot slot, ItemStack item) {
                inventory.setItem(slot, item);
            }
        };
    }

    /**
     * Fires no open or close event, unlike Paper.
     */
    public InventoryView openInventory(Inventory top) {
        openView = new InventoryView(top, inventory, this);
        return openView;
    }

    /** Null while no inventory is open. */
    public InventoryView getOpenInventory() {
        // In Paper this is never null: with nothing open it gives the view of the player's own
        // inventory.
        return openView;
    }

    public void closeInventory() {
        openView = null;
    }
}
