package dev.zendetor.death;

import com.destroystokyo.paper.profile.ProfileProperty;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.extent.clipboard.BlockArrayClipboard;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.function.operation.ForwardExtentCopy;
import com.sk89q.worldedit.function.operation.Operations;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;

import dev.zendetor.ZendeTorPlugin;
import dev.zendetor.recording.BlockChange;
import dev.zendetor.recording.TickSnapshot;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Captura la muerte en dos fases:
 * <ol>
 *   <li>{@link EntityDamageEvent} a prioridad HIGHEST: si el daño es mortal, anota
 *       {@code markHurt}/{@code markSwing}, copia los ticks grabados, captura el terreno
 *       y los cambios de bloque, y deja la captura pendiente.</li>
 *   <li>{@link PlayerDeathEvent} a prioridad MONITOR: completa el registro con nombres,
 *       skins y loot, y lo guarda.</li>
 * </ol>
 * Si la muerte no llega (por ejemplo, un totem), la captura pendiente caduca.
 */
public class DeathListener implements Listener {

    /** Holgura para descartar capturas huérfanas si la muerte nunca llega. */
    private static final int PENDING_TIMEOUT_TICKS = 2 * 20;

    private final ZendeTorPlugin plugin;

    /** Victim UUID -> capture currently in flight between EntityDamageEvent and PlayerDeathEvent. */
    private final Map<UUID, PendingCapture> pending = new ConcurrentHashMap<>();

    public DeathListener(ZendeTorPlugin plugin) {
        this.plugin = plugin;
    }

    private static final class PendingCapture {
        final Player victim;
        final Player killer;
        final List<TickSnapshot> victimTicks;
        final List<TickSnapshot> attackerTicks;
        final List<BlockChange> blockChanges;
        final Clipboard clipboard;
        final String cause;
        final BlockVector3 center;
        final long timestamp = System.currentTimeMillis();

        PendingCapture(Player victim, Player killer, List<TickSnapshot> victimTicks,
                       List<TickSnapshot> attackerTicks, List<BlockChange> blockChanges,
                       Clipboard clipboard, String cause, BlockVector3 center) {
            this.victim = victim;
            this.killer = killer;
            this.victimTicks = victimTicks;
            this.attackerTicks = attackerTicks;
            this.blockChanges = blockChanges;
            this.clipboard = clipboard;
            this.cause = cause;
            this.center = center;
        }
    }

    // --- Phase 1: lethal damage, before the death event ------------

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onLethalDamage(EntityDamageEvent event) {
        // Players who are already dead are ignored, so hits landing after death start no new
        // capture.
        if (!(event.getEntity() instanceof Player victim) || victim.isDead()) {
            return;
        }
        // Lethal means the final damage, after reductions, is at least the current health. A totem
        // can still prevent the death; the timeout below cleans that up.
        if (event.getFinalDamage() < victim.getHealth()) {
            return;
        }
        // Only one capture per victim is in flight. Later lethal hits inside the window keep the
        // first snapshot.
        if (pending.containsKey(victim.getUniqueId())) {
            return;
        }

        plugin.recordingManager().markHurt(victim.getUniqueId());
        // The killer is the player who deals this hit: getKiller() is only set once the hit lands,
        // so it is read only for other damage (a fall after a hit). onDeath reads getKiller()
        // again for the record, and by then it is the same player.
        Player killer = event instanceof EntityDamageByEntityEvent byEntity
                && byEntity.getDamager() instanceof Player damager ? damager : victim.getKiller();
        if (killer != null) {
            plugin.recordingManager().markSwing(killer.getUniqueId());
        }

        // An empty victim buffer aborts before the costly terrain copy.
        List<TickSnapshot> victimTicks = plugin.recordingManager().copy(victim.getUniqueId());
        if (victimTicks.isEmpty()) {
            // No buffer — nothing to replay.
            return;
        }

        // The centre is the victim's position at the lethal hit, not at the death event.
        Location center = victim.getLocation();
        // The copy runs synchronously inside the damage event, and its size grows with the radius.
        // Radius 40 gives 81 × 81 columns; in a world 384 blocks tall that is 2,519,424 blocks.
        Clipboard clipboard = captureTerrain(center);
        if (clipboard == null) {
            return; // Without terrain there is no replay — do not keep the event.
        }

        // With no killer, only the victim's block changes are merged (null is passed for the
        // killer).
        List<BlockChange> blockChanges = plugin.recordingManager().mergeBlockChanges(
                victim.getUniqueId(), killer != null ? killer.getUniqueId() : null);

        // Attacker ticks are null when there is no killer.
        PendingCapture capture = new PendingCapture(victim, killer, victimTicks,
                killer != null ? plugin.recordingManager().copy(killer.getUniqueId()) : null,
                blockChanges, clipboard, event.getCause().name(), BukkitAdapter.asBlockVector(center));

        // putIfAbsent is the final check, so only one capture per victim ever reaches the map.
        if (pending.putIfAbsent(victim.getUniqueId(), capture) != null) {
            return; // Another capture is already in flight for this victim.
        }

        // Orphan timeout: if the victim is still alive, drop this exact capture.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            PendingCapture stale = pending.get(victim.getUniqueId());
            if (stale == capture && !victim.isDead()) {
                pending.remove(victim.getUniqueId(), capture);
            }
        }, PENDING_TIMEOUT_TICKS);
    }

    // --- Phase 2: death event, complete and save ------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        // Removing means each capture is saved at most once. Deaths with no pending capture
        // produce no record.
        PendingCapture capture = pending.remove(victim.getUniqueId());
        if (capture == null) {
            return; // Death not preceded by a captured lethal damage.
        }

        DeathRecord record = new DeathRecord();
        record.victimUuid = victim.getUniqueId().toString();
        record.victimName = victim.getName();
        // The timestamp is the time of the lethal hit, in epoch milliseconds. Together with the
        // UUID it names the record folder.
        record.timestamp = capture.timestamp;
        record.cause = capture.cause;
        record.worldName = victim.getWorld().getName();
        Player killer = victim.getKiller();
        if (killer != null) {
            record.killerName = killer.getName();
            record.killerUuid = killer.getUniqueId().toString();
            String[] killerSkin = skin(killer);
            if (killerSkin != null) {
                record.killerSkinTexture = killerSkin[0];
                record.killerSkinSignature = killerSkin[1];
            }
        }
        String[] victimSkin = skin(victim);
        if (victimSkin != null) {
            record.skinTexture = victimSkin[0];
            record.skinSignature = victimSkin[1];
        }
        record.centerX = capture.center.x();
        record.centerY = capture.center.y();
        record.centerZ = capture.center.z();
        record.victimTicks = capture.victimTicks;
        record.attackerTicks = capture.attackerTicks;
        record.blockChanges = capture.blockChanges;
        // drops stays null when nothing dropped. A serialization failure loses only the loot; the
        // record is still saved.
        if (!event.getDrops().isEmpty()) {
            try {
                record.drops = Base64.getEncoder().encodeToString(
                        ItemStack.serializeItemsAsBytes(new ArrayList<>(event.getDrops())));
            } catch (Exception ex) {
                plugin.getLogger().warning("No se pudo serializar el loot de la muerte: " + ex.getMessage());
            }
        }

        // The clipboard and the record pass to another thread here and must not be touched
        // afterwards.
        plugin.recordStore().saveAsync(record, capture.clipboard);
    }

    /**
     * Copia con FAWE la columna de terreno (de la altura mínima a la máxima del
     * mundo) en un radio horizontal alrededor del centro, sin entidades.
     * Devuelve null si la copia falla.
     */
    private Clipboard captureTerrain(Location center) {
        try {
            int radius = plugin.configManager().horizontalRadius();
            World bukkitWorld = center.getWorld();
            // The region spans the full world height. getMaxHeight is exclusive, hence the -1.
            BlockVector3 min = BlockVector3.at(center.getBlockX() - radius,
                    bukkitWorld.getMinHeight(), center.getBlockZ() - radius);
            BlockVector3 max = BlockVector3.at(center.getBlockX() + radius,
                    bukkitWorld.getMaxHeight() - 1, center.getBlockZ() + radius);

            com.sk89q.worldedit.world.World world = BukkitAdapter.adapt(bukkitWorld);
            CuboidRegion region = new CuboidRegion(world, min, max);
            BlockArrayClipboard clipboard = new BlockArrayClipboard(region);

            try (EditSession session = WorldEdit.getInstance().newEditSession(world)) {
                // Copying to the region's own minimum point keeps every block at its world
                // coordinates inside the clipboard.
                ForwardExtentCopy copy = new ForwardExtentCopy(session, region, clipboard,
                        region.getMinimumPoint());
                // Only blocks are stored.
                copy.setCopyingEntities(false);
                Operations.complete(copy);
            }
            return clipboard;
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "No se pudo capturar el terreno de la muerte en " + center, ex);
            return null;
        }
    }

    /** Returns {texture, signature} of the player's `textures` profile, or null. */
    private String[] skin(Player player) {
        // The first textures property with a non-null value wins. Its signature may still be null.
        for (ProfileProperty property : player.getPlayerProfile().getProperties()) {
            if ("textures".equals(property.getName()) && property.getValue() != null) {
                return new String[] { property.getValue(), property.getSignature() };
            }
        }
        return null;
    }
}
