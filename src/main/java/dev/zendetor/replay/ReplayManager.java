/*
 * Keeps at most one replay session per viewer and hands out numbered arena slots, releasing both
 * when a session ends. start loads the recording, then its schematic, through callbacks, and
 * beginSession reserves a slot, registers the session and starts it. While a viewer has a session,
 * the listeners cancel world interaction and item drops and map the held control items to pause,
 * slow motion and finish. A slot is reserved through the concurrent set's add, which succeeds for
 * one caller only.
 */
package dev.zendetor.replay;

import com.sk89q.worldedit.extent.clipboard.Clipboard;

import dev.zendetor.ZendeTorPlugin;
import dev.zendetor.death.DeathRecord;
import dev.zendetor.death.RecordMeta;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Sesiones de reproducción: una por viewer, como mucho. Gestiona los slots de arena y los ítems
 * de control (pausa, cámara lenta y salir).
 */
public class ReplayManager implements Listener {

    private final ZendeTorPlugin plugin;
    /**
     * Keyed by viewer UUID; a present key means that viewer is in a replay, which is what the
     * listeners check.
     */
    private final Map<UUID, ReplaySession> sessions = new ConcurrentHashMap<>();
    /**
     * Slot numbers currently reserved; each session receives its slot and gives it back through
     * sessionDone.
     */
    private final Set<Integer> usedSlots = ConcurrentHashMap.newKeySet();

    public ReplayManager(ZendeTorPlugin plugin) {
        this.plugin = plugin;
    }

    /** Carga grabación + schematic y arranca la sesión (o avisa del error). */
    public void start(Player viewer, RecordMeta meta) {
        if (sessions.containsKey(viewer.getUniqueId())) {
            viewer.sendMessage(Component.text("Ya estas viendo una reproduccion.", NamedTextColor.RED));
            return;
        }
        viewer.sendMessage(Component.text("Cargando grabacion de " + meta.victimName + "...", NamedTextColor.GRAY));

        // The schematic is loaded only after the record loads; either failure messages the viewer,
        // and no slot is reserved.
        plugin.recordStore().loadRecord(meta, record ->
            plugin.recordStore().loadSchematic(meta,
                clipboard -> beginSession(viewer, record, clipboard),
                () -> error(viewer, "El esquematico de terreno de esta muerte no esta disponible.")),
            () -> error(viewer, "No se pudo leer la grabacion (death.json).")
        );
    }

    private void beginSession(Player viewer, DeathRecord record, Clipboard clipboard) {
        // Loading finishes in callbacks, so this repeats the check in start(). The viewer may have
        // left, or another start() may have opened a session first.
        if (!viewer.isOnline() || sessions.containsKey(viewer.getUniqueId())) {
            return;
        }
        // Reserved only after the checks above, so a rejected request holds no slot.
        Integer slot = acquireSlot();
        if (slot == null) {
            error(viewer, "Hay demasiadas reproducciones simultaneas; intentalo de nuevo en unos segundos.");
            return;
        }
        ReplaySession session = new ReplaySession(plugin, viewer, record, clipboard, slot);
        // Registered before begin, so the listeners already treat the viewer as in a replay while
        // the session starts.
        sessions.put(viewer.getUniqueId(), session);
        session.begin();
    }

    public void sessionDone(ReplaySession session) {
        // The two-argument remove deletes the entry only while it still maps to this session, so a
        // late finish cannot drop a newer session of the same viewer.
        sessions.remove(session.viewer().getUniqueId(), session);
        usedSlots.remove(session.slot());
    }

    // ------------------------------------------------------------------
    // Listeners
    // ------------------------------------------------------------------

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        // Removed before abort, so the listeners stop treating the player as a viewer.
        ReplaySession session = sessions.remove(e.getPlayer().getUniqueId());
        if (session != null) {
            session.abort();
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        ReplaySession session = sessions.get(e.getPlayer().getUniqueId());
        if (session == null) {
            return;
        }
        e.setCancelled(true); // durante la reproducción no se interactúa con el mundo
        // PlayerInteractEvent fires once per hand; reacting only to the main hand keeps one click
        // from toggling twice, while the off-hand event is still cancelled above.
        if (e.getHand() != EquipmentSlot.HAND) {
            return;
        }
        ItemStack item = e.getItem();
        if (item == null) {
            return;
        }
        Player viewer = e.getPlayer();
        switch (item.getType()) {
            case REDSTONE -> session.togglePause(viewer);
            case CLOCK -> session.toggleSlowMotion(viewer);
            case BARRIER -> session.finish();
            default -> {
            }
        }
    }

    @EventHandler
    public void onDrop(PlayerDropItemEvent e) {
        if (sessions.containsKey(e.getPlayer().getUniqueId())) {
            e.setCancelled(true); // los ítems de control no se pueden tirar
        }
    }

    // ------------------------------------------------------------------

    /** Reserva el primer slot de arena libre; null si están todos ocupados. */
    private Integer acquireSlot() {
        int max = plugin.configManager().maxConcurrentReplays();
        // Example: with max 3 and slots 0 and 1 taken, the loop returns 2; with 0 to 2 taken it
        // returns null. A max of zero or less always gives null.
        for (int i = 0; i < max; i++) {
            if (usedSlots.add(i)) {
                return i;
            }
        }
        return null;
    }

    private void error(Player viewer, String message) {
        if (viewer.isOnline()) {
            viewer.sendMessage(Component.text(message, NamedTextColor.RED));
        }
    }

    public void shutdown() {
        // Aborts every session, then empties both collections at once.
        for (ReplaySession session : sessions.values()) {
            session.abort();
        }
        sessions.clear();
        usedSlots.clear();
    }
}
