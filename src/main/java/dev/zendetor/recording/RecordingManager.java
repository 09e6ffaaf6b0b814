/*
 * Keeps a rolling per-player recording. Once start has run, recordTick runs every server tick: it
 * advances a shared tick counter, stores one snapshot per online player, and hands that snapshot
 * the damage and explosion lists the event listeners collected since the previous tick. It then
 * trims each buffer and that player's block changes to the configured window. Hurt and swing
 * events flag the newest existing snapshot, and block changes carry the current counter, so
 * anything that happens between tick t and t + 1 is filed under t. copy and mergeBlockChanges read
 * this state, and shutdown cancels the timer and clears every map.
 */
package dev.zendetor.recording;

import dev.zendetor.ZendeTorPlugin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.scheduler.BukkitTask;

/**
 * Grabación continua: cada tick guarda un {@link TickSnapshot} de cada jugador conectado en su
 * buffer, que conserva los últimos {@code recording.buffer-ticks}. También anota los cambios de
 * bloque de cada jugador y el daño y las explosiones cercanas. Todo corre en el hilo principal.
 */
public class RecordingManager implements Listener {

    private final ZendeTorPlugin plugin;
    /**
     * Per-player snapshots, oldest first. An entry is created on a player's first recorded tick
     * and is removed only by shutdown.
     */
    private final Map<UUID, Deque<TickSnapshot>> buffers = new HashMap<>();
    /**
     * Keyed by the observing player, not the damaged entity. The next recordTick removes the entry
     * and hands the list to that player's snapshot.
     */
    private final Map<UUID, List<DamageIndicator>> pendingDamage = new HashMap<>();
    private final Map<UUID, List<ExplosionEvent>> pendingExplosions = new HashMap<>();
    /**
     * Keyed by the player who broke or placed the block. These are aged out in recordTick only
     * while that player is online.
     */
    private final Map<UUID, Deque<BlockChange>> blockChanges = new HashMap<>();
    private BukkitTask task;
    /**
     * Starts at 0, so changes made before the first recordTick carry tick 0. shutdown does not
     * reset it.
     */
    private long tick;

    public RecordingManager(ZendeTorPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // The listeners are registered first, then the tick runs one tick after start and every
        // tick after that.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::recordTick, 1L, 1L);
    }

    public void shutdown() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        buffers.clear();
        pendingDamage.clear();
        pendingExplosions.clear();
        blockChanges.clear();
    }

    private void recordTick() {
        // Incrementing before capture makes the new snapshot carry the new value. Events until the
        // next run then reuse it, as in a break after snapshot 25 being logged at 25.
        tick++;
        int maxTicks = plugin.configManager().bufferTicks();
        int entityRadius = plugin.configManager().entityRadius();
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID id = player.getUniqueId();
            // The pending lists are handed over to the snapshot; the next event starts new ones.
            Deque<TickSnapshot> buffer = buffers.computeIfAbsent(id, k -> new ArrayDeque<>());
            // Map.remove yields null when nothing is pending, and the tests then see null damage
            // in that snapshot rather than an empty list.
            buffer.addLast(TickSnapshot.capture(player, tick, entityRadius,
                    pendingDamage.remove(id), pendingExplosions.remove(id)));
            // A loop rather than a single removal, so a smaller configured size shrinks the buffer
            // at once. With 20 ticks, after tick 30 it holds ticks 11 to 30.
            while (buffer.size() > maxTicks) {
                buffer.removeFirst();
            }
            Deque<BlockChange> changes = blockChanges.get(id);
            // Keeps only changes newer than the buffer's oldest snapshot. At tick 21 with 20
            // ticks, changes at ticks 0 and 1 go and tick 2 stays. Checking only the head relies
            // on changes being appended in rising tick order.
            while (changes != null && !changes.isEmpty() && changes.peekFirst().tick <= tick - maxTicks) {
                changes.removeFirst();
            }
        }
    }

    /** Copia del buffer del jugador, del más antiguo al más reciente; vacía si no hay ninguno. */
    public List<TickSnapshot> copy(UUID player) {
        Deque<TickSnapshot> buffer = buffers.get(player);
        // The list is new, but it holds the same snapshot objects, so later marks on the newest
        // one show through it.
        return buffer != null ? new ArrayList<>(buffer) : new ArrayList<>();
    }

    /** Marca el golpe recibido en el snapshot más reciente del jugador. */
    public void markHurt(UUID player) {
        // With no snapshot yet, because the player has not been ticked since joining, the mark is
        // lost.
        TickSnapshot last = newest(player);
        if (last != null) {
            last.hurt = true;
        }
    }

    /** Marca el golpe de brazo en el snapshot más reciente del jugador. */
    public void markSwing(UUID player) {
        TickSnapshot last = newest(player);
        if (last != null) {
            last.swinging = true;
        }
    }

    private TickSnapshot newest(UUID player) {
        Deque<TickSnapshot> buffer = buffers.get(player);
        return buffer != null ? buffer.peekLast() : null;
    }

    /** Cambios de bloque de la víctima y, si lo hay, del asesino, juntos y por tick. */
    public List<BlockChange> mergeBlockChanges(UUID victim, UUID killer) {
        // Copies into a fresh list, so sorting and adding never touch the stored deques.
        List<BlockChange> merged = new ArrayList<>(blockChanges.getOrDefault(victim, new ArrayDeque<>()));
        if (killer != null) {
            merged.addAll(blockChanges.getOrDefault(killer, new ArrayDeque<>()));
        }
        // List.sort is stable, so on equal ticks the victim's changes stay ahead of the killer's.
        merged.sort(Comparator.comparingLong(change -> change.tick));
        return merged;
    }

    // ------------------------------------------------------------------
    // Listeners
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof LivingEntity entity)) {
            return;
        }
        // Only a damaged player gets the hurt flag. The indicator below goes to every nearby
        // observer, the victim included at distance 0.
        if (entity instanceof Player player) {
            markHurt(player.getUniqueId());
        }
        Location at = entity.getLocation();
        // A full sphere using the entity radius. With radius 5, a zombie 6 blocks away yields no
        // indicator.
        double radius = plugin.configManager().entityRadius();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (near(player.getLocation(), at, radius, true)) {
                DamageIndicator hit = new DamageIndicator();
                hit.x = at.getX();
                hit.y = at.getY();
                hit.z = at.getZ();
                // The final amount, after reductions such as armor, rather than the raw damage.
                hit.amount = event.getFinalDamage();
                pendingDamage.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>()).add(hit);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSwing(PlayerAnimationEvent event) {
        markSwing(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent event) {
        Location at = event.getLocation();
        // The horizontal radius, ignoring height: a blast 4 blocks away at y 100 counts, and one 6
        // blocks away at the same height does not.
        double radius = plugin.configManager().horizontalRadius();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (near(player.getLocation(), at, radius, false)) {
                ExplosionEvent explosion = new ExplosionEvent();
                explosion.x = at.getX();
                explosion.y = at.getY();
                explosion.z = at.getZ();
                pendingExplosions.computeIfAbsent(player.getUniqueId(), k -> new ArrayList<>()).add(explosion);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        // A broken block is recorded as turning into air.
        addBlockChange(event.getPlayer(), event.getBlock(),
                event.getBlock().getBlockData().getAsString(), "minecraft:air");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        // The replaced state gives what stood there before, so placing into air records air as
        // before.
        addBlockChange(event.getPlayer(), event.getBlockPlaced(),
                event.getBlockReplacedState().getBlockData().getAsString(),
                event.getBlockPlaced().getBlockData().getAsString());
    }

    private void addBlockChange(Player player, Block block, String before, String after) {
        BlockChange change = new BlockChange();
        // The latest snapshot's tick, not the next one.
        change.tick = tick;
        change.x = block.getX();
        change.y = block.getY();
        change.z = block.getZ();
        change.before = before;
        change.after = after;
        blockChanges.computeIfAbsent(player.getUniqueId(), k -> new ArrayDeque<>()).addLast(change);
    }

    /** Same world and within the radius: a sphere, or a horizontal circle when vertical is false. */
    private static boolean near(Location a, Location b, double radius, boolean vertical) {
        // Different worlds never count, whatever the coordinates.
        if (a.getWorld() != b.getWorld()) {
            return false;
        }
        double dx = a.getX() - b.getX();
        double dy = vertical ? a.getY() - b.getY() : 0;
        double dz = a.getZ() - b.getZ();
        // Squared distances avoid a square root and include the boundary: dx 4, dz 3 gives 25,
        // which is within radius 5.
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }
}
