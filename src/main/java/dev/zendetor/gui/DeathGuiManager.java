package dev.zendetor.gui;

import dev.zendetor.ZendeTorPlugin;
import dev.zendetor.death.RecordMeta;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Lista de muertes grabadas en un cofre: un ítem por muerte, de la más reciente a la más antigua.
 * Un click en una muerte cierra el cofre y arranca su reproducción.
 */
public class DeathGuiManager implements Listener {

    /** Un cofre doble: las muertes que no caben no se listan. */
    private static final int MAX_SLOTS = 54;

    private final ZendeTorPlugin plugin;

    public DeathGuiManager(ZendeTorPlugin plugin) {
        this.plugin = plugin;
    }

    /** Lista las muertes (solo meta.json) y abre el cofre; sin muertes avisa y no abre nada. */
    public void open(Player viewer) {
        plugin.recordStore().listRecords(metas -> {
            if (!viewer.isOnline()) {
                return;
            }
            if (metas.isEmpty()) {
                viewer.sendMessage(Component.text("No hay muertes grabadas todavia.", NamedTextColor.GRAY));
                return;
            }
            DeathListHolder holder = new DeathListHolder(metas.subList(0, Math.min(metas.size(), MAX_SLOTS)));
            // Chest sizes go in rows of 9.
            int size = (holder.metas.size() + 8) / 9 * 9;
            holder.inventory = Bukkit.createInventory(holder, size, Component.text("Muertes grabadas"));
            for (int i = 0; i < holder.metas.size(); i++) {
                holder.inventory.setItem(i, icon(holder.metas.get(i)));
            }
            viewer.openInventory(holder.inventory);
        });
    }

    private ItemStack icon(RecordMeta meta) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        item.editMeta(itemMeta -> {
            itemMeta.displayName(Component.text(meta.victimName, NamedTextColor.YELLOW));
            List<Component> lore = new ArrayList<>();
            lore.add(Component.text("Causa: " + meta.cause, NamedTextColor.GRAY));
            if (meta.killerName != null) {
                lore.add(Component.text("Asesino: " + meta.killerName, NamedTextColor.RED));
            }
            lore.add(Component.text("Fecha: " + new SimpleDateFormat("dd/MM/yyyy HH:mm:ss")
                    .format(new Date(meta.timestamp)), NamedTextColor.GRAY));
            itemMeta.lore(lore);
        });
        return item;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof DeathListHolder holder)) {
            return;
        }
        // Nothing moves in this inventory, whatever the click.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        if (!(event.getWhoClicked() instanceof Player viewer) || slot < 0 || slot >= holder.metas.size()) {
            return;
        }
        viewer.closeInventory();
        plugin.replayManager().start(viewer, holder.metas.get(slot));
    }

    /** Marca el cofre como lista de muertes y guarda la muerte de cada slot. */
    private static final class DeathListHolder implements InventoryHolder {
        private final List<RecordMeta> metas;
        private Inventory inventory;

        private DeathListHolder(List<RecordMeta> metas) {
            this.metas = metas;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
