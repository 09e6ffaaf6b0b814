// Stand-in for Paper's org.bukkit.inventory.PlayerInventory: 36 storage slots (0-8 the hotbar),
// then boots, leggings, chestplate and helmet (36-39) and the off hand (40).
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {

    private int heldItemSlot;

    public PlayerInventory(InventoryHolder holder) {
        super(holder, 41);
    }

    /**
     * Any value is kept here; Paper rejects a slot outside 0 to 8 with an
     * IllegalArgumentException.
     */
    public void setHeldItemSlot(int slot) {
        this.heldItemSlot = slot;
    }

    private int slotOf(EquipmentSlot slot) {
        return switch (slot) {
            case HAND -> heldItemSlot;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
            case OFF_HAND -> 40;
        };
    }

    public ItemStack getItem(EquipmentSlot slot) {
        return getItem(slotOf(slot));
    }

    public void setItem(EquipmentSlot slot, ItemStack item) {
        setItem(slotOf(slot), item);
    }

    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(EquipmentSlot.HAND);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(EquipmentSlot.OFF_HAND);
        return item != null ? item : new ItemStack(Material.AIR);
    }

    public ItemStack getHelmet() {
        return getItem(EquipmentSlot.HEAD);
    }

    public ItemStack getChestplate() {
        return getItem(EquipmentSlot.CHEST);
    }

    public ItemStack getLeggings() {
        return getItem(EquipmentSlot.LEGS);
    }

    public ItemStack getBoots() {
        return getItem(EquipmentSlot.FEET);
    }

    public ItemStack[] getArmorContents() {
        return copy(super.getContents(), 36, 4);
    }

    public void setArmorContents(ItemStack[] armor) {
        for (int i = 0; i < 4; i++) {
            setItem(36 + i, i < armor.length ? armor[i] : null);
        }
    }

    public ItemStack[] getExtraContents() {
        return copy(super.getContents(), 40, 1);
    }

    public void setExtraContents(ItemStack[] extra) {
        setItem(40, extra.length > 0 ? extra[0] : null);
    }
}
