// Stand-in for Citizens' net.citizensnpcs.api.trait.trait.Equipment: what the NPC's body wears
// and holds.
package net.citizensnpcs.api.trait.trait;

import java.util.EnumMap;
import java.util.Map;

import net.citizensnpcs.api.trait.Trait;

import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.ItemStack;

public class Equipment extends Trait {

    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

    public void set(EquipmentSlot slot, ItemStack item) {
        items.put(slot, item);
        if (npc.isSpawned()) {
            apply(slot);
        }
    }

    @Override
    public void onSpawn() {
        items.keySet().forEach(this::apply);
    }

    private void apply(EquipmentSlot slot) {
        ((LivingEntity) npc.getEntity()).getEquipment().setItem(slot.bukkitSlot, items.get(slot));
    }

    public enum EquipmentSlot {
        HAND(org.bukkit.inventory.EquipmentSlot.HAND),
        OFF_HAND(org.bukkit.inventory.EquipmentSlot.OFF_HAND),
        HELMET(org.bukkit.inventory.EquipmentSlot.HEAD),
        CHESTPLATE(org.bukkit.inventory.EquipmentSlot.CHEST),
        LEGGINGS(org.bukkit.inventory.EquipmentSlot.LEGS),
        BOOTS(org.bukkit.inventory.EquipmentSlot.FEET);

        private final org.bukkit.inventory.EquipmentSlot bukkitSlot;

        EquipmentSlot(org.bukkit.inventory.EquipmentSlot bukkitSlot) {
            this.bukkitSlot = bukkitSlot;
        }
    }
}
