// Stand-in for Paper's org.bukkit.inventory.Inventory: a row of slots. Items are copied in and
// getContents hands out copies, as Paper does.
package org.bukkit.inventory;

public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] items;

    public Inventory(InventoryHolder holder, int size) {
        this.holder = holder;
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int index) {
        return items[index];
    }

    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    public ItemStack[] getContents() {
        return copy(items, 0, items.length);
    }

    /**
     * Entries past this inventory's size are ignored here; Paper rejects a longer array with an
     * IllegalArgumentException.
     */
    public void setContents(ItemStack[] contents) {
        for (int i = 0; i < items.length; i++) {
            setItem(i, i < contents.length ? contents[i] : null);
        }
    }

    public void clear() {
        setContents(new ItemStack[0]);
    }

    protected ItemStack[] copy(ItemStack[] source, int from, int length) {
        ItemStack[] copy = new ItemStack[length];
        for (int i = 0; i < length; i++) {
            copy[i] = source[from + i] != null ? source[from + i].clone() : null;
        }
        return copy;
    }
}
