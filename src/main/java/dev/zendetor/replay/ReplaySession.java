package dev.zendetor.replay;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.function.operation.Operation;
import com.sk89q.worldedit.function.operation.Operations;
import com.sk89q.worldedit.function.pattern.BlockPattern;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.session.ClipboardHolder;
import com.sk89q.worldedit.world.block.BlockTypes;

import dev.zendetor.ZendeTorPlugin;
import dev.zendetor.death.DeathRecord;
import dev.zendetor.recording.BlockChange;
import dev.zendetor.recording.DamageIndicator;
import dev.zendetor.recording.ExplosionEvent;
import dev.zendetor.recording.NearbyEntity;
import dev.zendetor.recording.TickSnapshot;

import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.EntityEffect;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Display;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Pose;
import org.bukkit.entity.TextDisplay;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

/**
 * Representa UNA reproduccion en curso: una sesion = un viewer en un slot.
 *
 * Pasos de una sesion:
 * 1) pasteTerrain: copia el schematic al void (los chunks se fuerzan antes,
 *    en begin).
 * 2) rewindBlockChanges: deshace en el void TODOS los cambios de bloque
 *    grabados, restaurando el suelo al estado del inicio de la grabacion.
 * 3) spawnNpcs: crea el NPC de la victima con su uuid/nombre/skin en la
 *    posicion del primer snapshot, y el del atacante cuando hubo uno.
 * 4) cada tick: mueve los NPCs, actualiza las marionetas de las entidades
 *    cercanas, y APLICA los cambios de bloque que ocurrieron en este tick.
 * 5) cierre: retira NPCs y efectos, limpia con WorldEdit y restaura al viewer.
 */
public class ReplaySession {

    private final ZendeTorPlugin plugin;
    private final Player viewer;
    private final DeathRecord record;
    private final Clipboard clipboard;
    private final int slot;

    private final World world;
    private final BlockVector3 pasteCenter;
    private int pasteCenterY;
    private final Location originalLocation;
    private final GameMode originalGameMode;

    private ReplayNpc victimNpc;
    private ReplayNpc attackerNpc;

    private BlockVector3 pastedMin;
    private BlockVector3 pastedMax;

    private BukkitTask task;
    private int tickIndex = 0;
    private int blockChangeIndex = 0;
    private final Map<UUID, Entity> puppets = new HashMap<>();
    // Jugadores cercanos grabados: se reproducen como NPC, no como marioneta.
    private final Map<UUID, ReplayNpc> bystanderActors = new HashMap<>();

    private boolean isPaused = false;
    private boolean isSlowMotion = false;
    private int slowTickCounter = 0;

    private boolean isPostDeath = false;
    private boolean replayEnded = false;
    private int postDeathTicks = 0;
    private ItemStack[] originalContents;
    private ItemStack[] originalArmor;
    private ItemStack[] originalExtra;
    private final boolean originalAllowFlight;

    private final Set<Entity> transientEffects = new HashSet<>();

    private boolean finished = false;

    public ReplaySession(ZendeTorPlugin plugin, Player viewer, DeathRecord record,
                         Clipboard clipboard, int slot) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.record = record;
        this.clipboard = clipboard;
        this.slot = slot;
        this.world = plugin.voidWorldManager().ensureWorld();
        this.pasteCenter = plugin.voidWorldManager().arenaCenter(slot);
        // Starts at the slot's arena height, but pasteTerrain may move it when the paste is
        // clamped vertically, so every recorded Y must be converted with this field, not with
        // pasteCenter.y().
        this.pasteCenterY = pasteCenter.y();
        this.originalLocation = viewer.getLocation();
        this.originalGameMode = viewer.getGameMode();
        this.originalAllowFlight = viewer.getAllowFlight();
    }

    public Player viewer() { return viewer; }
    public int slot() { return slot; }

    /** Construye el entorno y prepara el primer tick. */
    public void begin() {
        try {
            // Chunks are forced before the paste so the area is loaded while WorldEdit writes and
            // entities spawn.
            forceChunks(true);
            pasteTerrain();
            // Must run after the paste: the paste lays down the schematic terrain, and the rewind
            // then takes it back to how it was when recording began. Run first, the paste would
            // overwrite it.
            rewindBlockChanges();
            setupCinematicViewer();
            spawnNpcs();
            spawnPuppetsFrom(victimSnapshot(0).entities);
            // The timer starts last, so step never sees a half-built scene; it runs every server
            // tick, starting on the next one.
            task = Bukkit.getScheduler().runTaskTimer(plugin, this::step, 1L, 1L);
        } catch (Throwable ex) {
            // Cubre tambien Error, no solo Exception.
            plugin.getLogger().log(Level.SEVERE, "No se pudo iniciar la reproduccion", ex);
            // finish tolerates a partial setup: every cleanup step checks for null or for bounds
            // that were never set.
            finish();
        }
    }

    private void setupCinematicViewer() {
        PlayerInventory inv = viewer.getInventory();
        
        // Captured before the clear below; restoreViewer puts these back at the end.
        originalContents = inv.getContents();
        originalArmor = inv.getArmorContents();
        originalExtra = inv.getExtraContents();

        // Coloca al espectador por encima de la victima, mirandola.
        viewer.teleport(overviewLocation(victimSnapshot(0)));

        inv.clear();
        inv.setItem(0, controlItem(Material.REDSTONE, "Pausar / Reanudar", NamedTextColor.YELLOW,
            "Click derecho para pausar o reanudar la escena."));
        inv.setItem(4, controlItem(Material.CLOCK, "Camara Lenta", NamedTextColor.AQUA,
            "Click derecho para alternar la camara lenta."));
        inv.setItem(8, controlItem(Material.BARRIER, "Salir de la Repeticion", NamedTextColor.RED,
            "Click derecho para volver a tu mundo."));
            
        enforceCinematicState();
    }

    /**
     * Mantiene al espectador flotando e invisible MIENTRAS dura la reproduccion.
     * Se invoca en cada tick y restaura lo que otro codigo haya cambiado.
     */
    private void enforceCinematicState() {
        if (!viewer.isOnline()) return;
        // Re-applied every tick, while paused and after the end too, since step calls this before
        // any early return.
        if (viewer.getGameMode() != GameMode.ADVENTURE)
            viewer.setGameMode(GameMode.ADVENTURE);
        if (!viewer.getAllowFlight()) viewer.setAllowFlight(true);
        if (!viewer.isFlying()) viewer.setFlying(true);
        if (!viewer.isInvulnerable()) viewer.setInvulnerable(true);
        if (!viewer.hasPotionEffect(PotionEffectType.INVISIBILITY)) {
            // Duration -1 is the API's infinite duration; ambient, particles and icon are all off,
            // so nothing shows on screen.
            viewer.addPotionEffect(new PotionEffect(
                PotionEffectType.INVISIBILITY, -1, 0, false, false, false));
        }
    }

    private ItemStack controlItem(Material mat, String name, NamedTextColor color, String lore) {
        ItemStack item = new ItemStack(mat);
        item.editMeta(meta -> {
            meta.displayName(Component.text(name, color));
            meta.lore(List.of(Component.text(lore, NamedTextColor.GRAY)));
        });
        return item;
    }

    private TickSnapshot victimSnapshot(int i) {
        List<TickSnapshot> ticks = record.victimTicks;
        // The index is clamped to [0, size-1]: -3 gives the first snapshot and 999 gives the last.
        // victimTicks must not be empty, or get(-1) throws; inside begin that ends the session.
        return ticks.get(Math.min(Math.max(i, 0), ticks.size() - 1));
    }

    /** Convierte posicion absoluta grabada a la equivalente dentro del void. */
    private Location voidLocation(TickSnapshot s) {
        // Example: x=1050, centerX=1000 and pasteCenter.x=20000 give 20050. Y uses pasteCenterY so
        // it follows any vertical clamp.
        double x = s.x - record.centerX + pasteCenter.x();
        double y = s.y - record.centerY + pasteCenterY;
        double z = s.z - record.centerZ + pasteCenter.z();
        return new Location(world, x, y, z, s.yaw, s.pitch);
    }

    /**
     * Ubicacion de vista general del espectador: desplazada respecto a la
     * victima y MIRANDO hacia ella.
     */
    private Location overviewLocation(TickSnapshot s) {
        Location victim = voidLocation(s);
        // 5 bloques en cada eje respecto a la victima.
        Location loc = victim.clone().add(5.0, 5.0, 5.0);
        Vector toVictim = victim.toVector().subtract(loc.toVector());
        double vx = toVictim.getX(), vy = toVictim.getY(), vz = toVictim.getZ();
        double horizontal = Math.sqrt(vx * vx + vz * vz);
        // Yaw 0 faces +Z. For an offset of (-5,-5,-5) to the victim, atan2(5,-5) gives 135
        // degrees.
        loc.setYaw((float) Math.toDegrees(Math.atan2(-vx, vz)));
        // Positive pitch looks down: vy=-5 over a horizontal 7.07 gives about 35.3 degrees down.
        loc.setPitch((float) -Math.toDegrees(Math.atan2(vy, horizontal)));
        return loc;
    }

    private void pasteTerrain() throws Exception {
        BlockVector3 dims = clipboard.getDimensions();
        BlockVector3 origin = clipboard.getOrigin();

        // Destino: donde iria el origen del clipboard si el centro original
        // cayera sobre el centro actual de la zona.
        BlockVector3 to = BlockVector3.at(
            pasteCenter.x() - record.centerX + origin.x(),
            pasteCenter.y() - record.centerY + origin.y(),
            pasteCenter.z() - record.centerZ + origin.z()
        );

        // Clamp vertical al rango real de altura del void: si se saldria por
        // arriba o por abajo del mundo, se encaja dentro.
        int voidMinY = world.getMinHeight();
        int voidMaxY = world.getMaxHeight() - 1;
        // Example: min -64, max 319 and dims.y 40 give a top limit of 280, so to.y is kept in
        // [-64, 280]. If the clipboard is taller than the world, Math.max wins and it starts at
        // the minimum.
        int clampedY = Math.max(voidMinY, Math.min(to.y(), voidMaxY - dims.y() + 1));
        to = BlockVector3.at(to.x(), clampedY, to.z());

        // Recomputed from the clamped paste so recorded positions still land on the shifted
        // terrain. Example: to.y moved from 96 to 90 with centerY 64 and origin.y 60 gives 94, a
        // 6-block drop for everything.
        pasteCenterY = to.y() + record.centerY - origin.y();

        try (EditSession session = WorldEdit.getInstance().newEditSession(BukkitAdapter.adapt(world))) {
            Operation op = new ClipboardHolder(clipboard)
                .createPaste(session)
                .to(to)
                .ignoreAirBlocks(false)
                .copyEntities(false)
                .build();
            Operations.complete(op);
        }

        pastedMin = to;
        // Inclusive bounds: a width of 30 gives to.x .. to.x+29. cleanVoid clears exactly this
        // box.
        pastedMax = to.add(dims.subtract(1, 1, 1));
    }

    private void spawnNpcs() {
        TickSnapshot first = victimSnapshot(0);
        victimNpc = spawnNpc(voidLocation(first), first, record.victimUuid,
            record.victimName, record.skinTexture, record.skinSignature);

        // The attacker is only recreated with recorded ticks and a known uuid and name; otherwise
        // attackerNpc stays null and step skips it.
        if (record.attackerTicks != null && !record.attackerTicks.isEmpty()
            && record.killerUuid != null && record.killerName != null) {
            TickSnapshot a = record.attackerTicks.get(0);
            attackerNpc = spawnNpc(voidLocation(a), a, record.killerUuid,
                record.killerName, record.killerSkinTexture, record.killerSkinSignature);
        }
    }

    /**
     * Crea un NPC por la cadena de fallback: Citizens -> paquetes -> fantasma.
     * Si el NPC queda ROTO mas tarde, ensureNpc lo detecta cada tick y migra
     * al fantasma.
     */
    private ReplayNpc spawnNpc(Location loc, TickSnapshot first, String uuid, String name,
                               String skinTexture, String skinSignature) {
        // Each stage can fail by returning false or by throwing; either way the next stage is
        // tried.
        if (CitizensNpc.available()) {
            try {
                ReplayNpc npc = new CitizensNpc(plugin, viewer, uuid, name, skinTexture, skinSignature);
                if (npc.spawn(loc, first)) return npc;
            } catch (Throwable ex) {
                plugin.getLogger().warning("NPC de Citizens fallo (" + name + "): " + ex);
            }
        }
        if (plugin.protocolLibAvailable() && viewer.isOnline()) {
            try {
                ReplayNpc npc = new ProtocolNpc(plugin, viewer, name, skinTexture, skinSignature);
                if (npc.spawn(loc, first)) return npc;
            } catch (Throwable ex) {
                plugin.getLogger().warning("NPC por paquetes fallo (" + name + "): " + ex);
            }
        }
        ReplayNpc ghost = fallbackGhost(first, loc, uuid, name, skinTexture, skinSignature);
        if (ghost == null) {
            plugin.getLogger().warning("No se pudo crear el NPC de reserva (ArmorStand) para " + name
                + ": la escena se reproducira sin actor visible.");
        }
        return ghost;
    }

    /** NPC de reserva: fantasma Bukkit con la skin grabada. */
    private ReplayNpc fallbackGhost(TickSnapshot first, Location loc, String uuid, String name,
                                    String skinTexture, String skinSignature) {
        UUID id;
        try {
            // A uuid that does not parse is replaced by a random one, so the ghost can still be
            // created.
            id = UUID.fromString(uuid);
        } catch (Exception ex) {
            id = UUID.randomUUID();
        }
        GhostEntityNpc ghost = new GhostEntityNpc(name, id, skinTexture, skinSignature);
        return ghost.spawn(loc, first) ? ghost : null;
    }

    /**
     * Crea las marionetas de las entidades grabadas en un snapshot.
     * Los proyectiles se omiten y los jugadores se recrean como actores.
     */
    private void spawnPuppetsFrom(List<NearbyEntity> entities) {
        if (entities == null || entities.isEmpty()) return;
        for (NearbyEntity e : entities) {
            // Projectiles never become entities; updatePuppets shows them as particles instead.
            if (e.projectile) continue;
            if (e.isPlayer) { spawnBystander(e); continue; }
            spawnPuppet(e);
        }
    }

    /**
     * Jugador cercano: se recrea como NPC (CitizensNpc -> ProtocolNpc ->
     * fantasma) con su equipamiento grabado.
     */
    private void spawnBystander(NearbyEntity e) {
        try {
            // An invalid uuid throws here and no actor is created. Since null actors are not
            // stored, updatePuppets tries again on every tick where the player appears.
            UUID who = UUID.fromString(e.uuid);
            TickSnapshot eq = equipmentSnapshotOf(e);
            ReplayNpc actor = spawnNpc(voidLocation(e), eq, e.uuid,
                e.name != null ? e.name : "Jugador", e.skinTexture, e.skinSignature);
            if (actor != null) bystanderActors.put(who, actor);
        } catch (Exception ex) {
            plugin.getLogger().warning("No se pudo crear el actor del jugador cercano "
                + e.name + ": " + ex.getMessage());
        }
    }

    /** Arma un TickSnapshot temporal con solo el equipamiento de la entidad. */
    private TickSnapshot equipmentSnapshotOf(NearbyEntity e) {
        // Equipment only: the position comes from the NearbyEntity itself.
        TickSnapshot eq = new TickSnapshot();
        eq.mainHand = e.mainHand;
        eq.helmet = e.helmet;
        eq.chestplate = e.chestplate;
        eq.leggings = e.leggings;
        eq.boots = e.boots;
        return eq;
    }

    private void spawnPuppet(NearbyEntity e) {
        try {
            EntityType type;
            try {
                type = EntityType.valueOf(e.type);
            } catch (IllegalArgumentException ex) {
                return; // tipo desconocido: se omite
            }
            // Unspawnable types are skipped quietly.
            if (!type.isSpawnable()) return;

            LivingEntity puppet = (LivingEntity) world.spawnEntity(voidLocation(e), type);
            // With no AI or gravity the puppet moves only through the teleports in updatePuppets.
            // Invulnerability keeps explosions and the viewer from killing it, and
            // setRemoveWhenFarAway(false) keeps the server from despawning it.
            puppet.setAI(false);
            puppet.setGravity(false);
            puppet.setInvulnerable(true);
            puppet.setSilent(true);
            puppet.setRemoveWhenFarAway(false);
            EntityEquipment eq = puppet.getEquipment();
            if (eq != null) {
                eq.setItemInMainHand(puppetItem(e.mainHand));
                eq.setHelmet(puppetItem(e.helmet));
                eq.setChestplate(puppetItem(e.chestplate));
                eq.setLeggings(puppetItem(e.leggings));
                eq.setBoots(puppetItem(e.boots));
            }
            puppets.put(UUID.fromString(e.uuid), puppet);
        } catch (Throwable ex) {
            plugin.getLogger().warning("No se pudo crear la marioneta de tipo " + e.type + ": " + ex.getMessage());
        }
    }

    /**
     * Reconcilia las marionetas con el snapshot del tick actual: teleport a la
     * posicion grabada, altas y bajas. Las entidades existentes se teletransportan
     * en vez de recrearse.
     */
    private void updatePuppets(List<NearbyEntity> entities) {
        // A null list counts as empty, so every puppet and actor is removed.
        if (entities == null) entities = List.of();
        // Puppets and player actors are tracked apart because they live in different maps.
        Set<UUID> seen = new HashSet<>(entities.size());
        Set<UUID> seenPlayers = new HashSet<>(entities.size());
        for (NearbyEntity e : entities) {
            if (e.projectile) {
                // proyectil: particula en la posicion grabada
                world.spawnParticle(Particle.CRIT,
                    voidLocation(e), 1, 0, 0, 0, 0);
                continue;
            }
            UUID id;
            try {
                id = UUID.fromString(e.uuid);
            } catch (Exception ex) {
                continue;
            }
            if (e.isPlayer) {
                seenPlayers.add(id);
                ReplayNpc actor = bystanderActors.get(id);
                if (actor == null) {
                    // Jugador nuevo en el snapshot: se crea su actor.
                    spawnBystander(e);
                } else if (!actor.isBroken()) {
                    // A new equipment snapshot each tick lets armour and held item follow the
                    // recording.
                    actor.tick(voidLocation(e), equipmentSnapshotOf(e));
                } else {
                    // Actor roto: se retira y se reintenta la cadena de fallback.
                    actor.remove();
                    bystanderActors.remove(id);
                    spawnBystander(e);
                }
                continue;
            }
            seen.add(id);
            Entity puppet = puppets.get(id);
            if (puppet == null) {
                spawnPuppet(e);
            } else if (puppet.isValid()) {
                puppet.teleport(voidLocation(e));
            }
        }
        // bajas: quien ya no viene en el snapshot
        puppets.entrySet().removeIf(entry -> {
            if (seen.contains(entry.getKey())) return false;
            Entity p = entry.getValue();
            if (p != null) p.remove();
            return true;
        });
        bystanderActors.entrySet().removeIf(entry -> {
            if (seenPlayers.contains(entry.getKey())) return false;
            if (entry.getValue() != null) entry.getValue().remove();
            return true;
        });
    }

    private void removePuppets() {
        for (Entity p : puppets.values()) {
            if (p != null) p.remove();
        }
        puppets.clear();
        for (ReplayNpc a : bystanderActors.values()) {
            if (a != null) a.remove();
        }
        bystanderActors.clear();
    }

    /** Posicion grabada -> posicion equivalente dentro del void. */
    private Location voidLocation(NearbyEntity e) {
        double x = e.x - record.centerX + pasteCenter.x();
        double y = e.y - record.centerY + pasteCenterY;
        double z = e.z - record.centerZ + pasteCenter.z();
        return new Location(world, x, y, z, e.yaw, e.pitch);
    }

    private ItemStack puppetItem(String name) {
        Material material = TickSnapshot.parseMaterial(name);
        // Air maps to null, which empties that equipment slot.
        return material.isAir() ? null : new ItemStack(material);
    }

    /**
     * Deshace los cambios de bloque en orden inverso, dejando el terreno como
     * al inicio de la grabacion.
     */
    private void rewindBlockChanges() {
        List<BlockChange> changes = record.blockChanges;
        if (changes == null || changes.isEmpty()) return;
        // Reverse order matters when a block changed more than once. A->B then B->C is undone by
        // setting B, then A, which ends at A. Going forward would leave B.
        for (int i = changes.size() - 1; i >= 0; i--) {
            applyBlockData(changes.get(i), changes.get(i).before);
        }
        // Forward replay starts again from the first change.
        blockChangeIndex = 0;
    }

    /**
     * Aplica todos los cambios con tick menor o igual al tick actual de la
     * reproduccion.
     */
    private void applyBlockChangesForTick() {
        List<BlockChange> changes = record.blockChanges;
        if (changes == null || changes.isEmpty()) return;
        long replayTick = replayTick();
        // Expects changes sorted by ascending tick. Several changes in one tick are applied
        // together, and any change older than the first snapshot is applied on the first step.
        while (blockChangeIndex < changes.size() && changes.get(blockChangeIndex).tick <= replayTick) {
            BlockChange bc = changes.get(blockChangeIndex);
            applyBlockData(bc, bc.after);
            blockChangeIndex++;
        }
    }

    /**
     * Tick absoluto (mismo espacio temporal que BlockChange.tick) que representa
     * el progreso actual de la reproduccion.
     */
    private long replayTick() {
        long firstTick = victimSnapshot(0).tick;
        // Example: first snapshot tick 5000 and tickIndex 12 give 5012.
        return firstTick + tickIndex;
    }

    private void applyBlockData(BlockChange bc, String data) {
        int x = bc.x - record.centerX + pasteCenter.x();
        int y = bc.y - record.centerY + pasteCenterY;
        int z = bc.z - record.centerZ + pasteCenter.z();
        // Blocks above or below the void's height range are skipped; X and Z are not checked.
        if (y < world.getMinHeight() || y >= world.getMaxHeight()) return;
        try {
            Block block = world.getBlockAt(x, y, z);
            block.setBlockData(Bukkit.createBlockData(data));
        } catch (Exception ex) {
            plugin.getLogger().warning("No se pudo aplicar el bloque '" + data + "' del replay: " + ex.getMessage());
        }
    }

    /** Un tick de la reproduccion: avanza snapshots, mueve NPCs y aplica bloques. */
    private void step() {
        enforceCinematicState();
        // finished is checked because a timer run can already be queued while the session closes.
        if (finished || replayEnded || isPaused) return;

        if (isPostDeath) {
            postDeathTicks++;
            // 100 ticks are 5 seconds at 20 ticks per second; after that, step does nothing except
            // keep the viewer's state.
            if (postDeathTicks >= 100) { // 5 segundos despues (20 ticks/s)
                replayEnded = true;
                viewer.sendMessage(Component.text("Reproduccion finalizada: usa la Barrera para salir.", NamedTextColor.GRAY));
            }
            return;
        }

        if (tickIndex >= record.victimTicks.size()) {
            // Runs once: isPostDeath sends the following ticks to the branch above.
            playDeathMoment();
            return;
        }

        if (isSlowMotion) {
            slowTickCounter++;
            // Only even counts advance, which halves the speed. The counter keeps counting across
            // toggles and does not count while paused.
            if (slowTickCounter % 2 != 0) return; // Step at half speed
        }

        TickSnapshot s = victimSnapshot(tickIndex);
        Location victimLoc = voidLocation(s);
        // Replaced before moving, so a broken NPC is never ticked. A null result stays null from
        // here on.
        victimNpc = ensureNpc(victimNpc, s, victimLoc, record.victimUuid, record.victimName, record.skinTexture, record.skinSignature);
        if (victimNpc != null) victimNpc.tick(victimLoc, s);

        if (attackerNpc != null && record.attackerTicks != null && !record.attackerTicks.isEmpty()) {
            // If the attacker has fewer ticks, its last snapshot repeats and it stays still.
            TickSnapshot a = record.attackerTicks.get(Math.min(tickIndex, record.attackerTicks.size() - 1));
            Location attackerLoc = voidLocation(a);
            attackerNpc = ensureNpc(attackerNpc, a, attackerLoc, record.killerUuid, record.killerName, record.killerSkinTexture, record.killerSkinSignature);
            if (attackerNpc != null) attackerNpc.tick(attackerLoc, a);
        }

        // Sonido de dano solo en ticks donde la victima recibio golpe.
        if (s.hurt) {
            world.playSound(victimLoc, Sound.ENTITY_PLAYER_HURT, 1.0f, 1.0f);
        }

        spawnDamageIndicators(s.damage);
        replayExplosions(s.explosions);
        updatePuppets(s.entities);
        // Blocks are applied after the entities for the same tickIndex, and only then does the
        // index advance.
        applyBlockChangesForTick();

        tickIndex++;
    }

    void togglePause(Player p) {
        if (replayEnded) {
            p.sendMessage(Component.text("La reproduccion ya finalizo: usa la Barrera para salir.", NamedTextColor.GRAY));
            return;
        }
        isPaused = !isPaused;
        p.sendMessage(Component.text(isPaused ? "Reproduccion en pausa." : "Reproduccion reanudada.", isPaused ? NamedTextColor.YELLOW : NamedTextColor.GREEN));
    }

    void toggleSlowMotion(Player p) {
        if (replayEnded) {
            p.sendMessage(Component.text("La reproduccion ya finalizo: usa la Barrera para salir.", NamedTextColor.GRAY));
            return;
        }
        isSlowMotion = !isSlowMotion;
        p.sendMessage(Component.text(isSlowMotion ? "Camara lenta activada." : "Camara lenta desactivada.", NamedTextColor.AQUA));
    }

    /**
     * Escena final de la muerte: sonido, pose DYING, animacion de muerte y loot
     * en la ultima posicion grabada de la victima.
     */
    private void playDeathMoment() {
        isPostDeath = true;
        postDeathTicks = 0;
        // The death scene uses the victim's last recorded position.
        Location pos = voidLocation(victimSnapshot(record.victimTicks.size() - 1));
        world.playSound(pos, Sound.ENTITY_PLAYER_DEATH, 1.0f, 1.0f);

        Entity actor = victimNpc != null ? victimNpc.getEntity() : null;
        if (actor != null) {
            try {
                actor.setPose(Pose.DYING, true);
            } catch (Throwable ex) {
                plugin.getLogger().warning("No se pudo fijar la pose DYING del actor: " + ex.getMessage());
            }
            // status 3 = animacion de muerte (via paquetes).
            PacketEffects.sendEntityStatus(plugin, viewer, actor.getEntityId(), PacketEffects.STATUS_DEAD);
            // enum DEATH si existe en esta version, si no el clasico
            try {
                actor.playEffect(EntityEffect.DEATH);
            } catch (Throwable ignored) {
                try { actor.playEffect(EntityEffect.ENTITY_DEATH); } catch (Throwable ignore) {}
            }
        }

        dropLoot(pos);
    }

    /** Reproduce el loot grabado al morir; los items no se pueden recoger. */
    private void dropLoot(Location pos) {
        if (record.drops == null || record.drops.isEmpty()) {
            plugin.getLogger().info("[ZendeTor] Replay de " + record.victimName + " sin loot grabado (drops vacios en el registro).");
            return;
        }
        try {
            // Asegurar chunk cargado antes de spawnear
            int cx = pos.getBlockX() >> 4, cz = pos.getBlockZ() >> 4;
            if (!world.isChunkLoaded(cx, cz)) {
                world.getChunkAt(cx, cz); // carga sincrona si es necesario
            }
            // drops holds the Base64 of an ItemStack array serialized to bytes.
            byte[] bytes = Base64.getDecoder().decode(record.drops);
            ItemStack[] items = ItemStack.deserializeItemsFromBytes(bytes);
            plugin.getLogger().info("[ZendeTor] Explotando " + items.length + " items de loot en el replay de " + record.victimName + ".");
            
            int count = 0;
            for (ItemStack item : items) {
                if (item == null || item.getType().isAir()) continue;
                Item dropped = world.dropItemNaturally(pos, item);
                // Integer.MAX_VALUE makes the pickup delay effectively endless.
                dropped.setPickupDelay(Integer.MAX_VALUE); // imposible de recoger
                dropped.setVelocity(new Vector(
                    Math.random() - 0.5, 0.5, Math.random() - 0.5));
                // Tracked so finish can remove them.
                transientEffects.add(dropped);
                count++;
            }
            plugin.getLogger().info("[ZendeTor] " + count + " items de loot instanciados en el void.");
        } catch (Throwable ex) {
            plugin.getLogger().log(Level.SEVERE, "No se pudo reproducir el loot de la muerte de " + record.victimName, ex);
        }
    }

    /** Explosiones grabadas de este tick, recreadas dentro del void. */
    private void replayExplosions(List<ExplosionEvent> explosions) {
        if (explosions == null || explosions.isEmpty()) return;
        for (ExplosionEvent ev : explosions) {
            Location loc = new Location(world,
                ev.x - record.centerX + pasteCenter.x(),
                ev.y - record.centerY + pasteCenterY,
                ev.z - record.centerZ + pasteCenter.z());
            world.spawnParticle(Particle.EXPLOSION_EMITTER, loc, 1);
            world.playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 1.0f);
        }
    }

    private void spawnDamageIndicators(List<DamageIndicator> hits) {
        if (hits == null || hits.isEmpty()) return;
        for (DamageIndicator hit : hits) {
            try {
                Location loc = new Location(world,
                    hit.x - record.centerX + pasteCenter.x(),
                    hit.y - record.centerY + pasteCenterY,
                    hit.z - record.centerZ + pasteCenter.z());
                loc.add(0, 0.8, 0); // ligeramente por encima del punto de impacto
                
                // The consumer sets the display up before it enters the world, so it never shows
                // unstyled.
                TextDisplay display = world.spawn(loc, TextDisplay.class, d -> {
                    // Math.round turns 3.5 into "-4".
                    d.text(Component.text("-" + Math.round(hit.amount) + " \u2764", NamedTextColor.RED));
                    d.setBillboard(Display.Billboard.CENTER);
                    d.setDefaultBackground(false);
                });
                transientEffects.add(display);

            } catch (Throwable ex) {
                plugin.getLogger().warning("No se pudo crear el indicador de dano: " + ex.getMessage());
            }
        }
    }

    private void removeTransientEffects() {
        for (Entity e : transientEffects) {
            if (e != null && e.isValid()) e.remove();
        }
        transientEffects.clear();
    }

    /**
     * Red de seguridad de la cadena de fallback: si el NPC quedo roto, se
     * sustituye por el fantasma de Bukkit, en caliente, sin cancelar la
     * reproduccion.
     */
    private ReplayNpc ensureNpc(ReplayNpc npc, TickSnapshot first, Location loc,
                                String uuid, String name, String skinTexture, String skinSignature) {
        // The ghost may be null; the caller stores the result, so that actor is gone for the rest
        // of the replay.
        if (npc != null && npc.isBroken()) {
            npc.remove();
            plugin.getLogger().warning("NPC roto; sustituyendo por el fantasma de Bukkit (" + name + ").");
            ReplayNpc ghost = fallbackGhost(first, loc, uuid, name, skinTexture, skinSignature);
            if (ghost == null) {
                plugin.getLogger().warning("No se pudo crear el NPC de reserva (ArmorStand) para " + name + ".");
            }
            return ghost;
        }
        return npc;
    }

    /** Cierre idempotente. */
    public void finish() {
        if (finished) return;
        // Set before any cleanup, so calls made again during teardown, for example through
        // sessionDone, return at once.
        finished = true;
        // The task is cancelled first so step cannot run on a half-removed scene.
        cancelTask();
        removeNpcs();
        removePuppets();
        removeTransientEffects();
        cleanVoid();
        restoreViewer();
        // Called last, once the slot's area has been cleared.
        plugin.replayManager().sessionDone(this);
    }

    /** Cierre idempotente que solo restaura al espectador si sigue conectado. */
    public void abort() {
        if (finished) return;
        finished = true;
        cancelTask();
        removeNpcs();
        removePuppets();
        removeTransientEffects();
        cleanVoid();
        // Unlike finish, nothing on the viewer is touched when they have left.
        if (viewer.isOnline()) restoreViewer();
        plugin.replayManager().sessionDone(this);
    }

    private void cancelTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void removeNpcs() {
        if (victimNpc != null) { victimNpc.remove(); victimNpc = null; }
        if (attackerNpc != null) { attackerNpc.remove(); attackerNpc = null; }
    }

    /** Borra SOLO el cuboide pegado y libera los chunks forzados. */
    private void cleanVoid() {
        try {
            // If the paste never finished there are no bounds, so nothing is cleared; the chunks
            // are still released below.
            if (pastedMin == null || pastedMax == null) return;
            CuboidRegion region = new CuboidRegion(BukkitAdapter.adapt(world), pastedMin, pastedMax);
            try (EditSession session = WorldEdit.getInstance().newEditSession(BukkitAdapter.adapt(world))) {
                session.setBlocks(region,
                    new BlockPattern(BlockTypes.AIR.getDefaultState().toBaseBlock()));
            }
        } catch (Exception ex) {
            plugin.getLogger().log(Level.SEVERE, "No se pudo limpiar la arena del void (slot " + slot + ")", ex);
        } finally {
            // The chunks are released even when clearing fails.
            forceChunks(false);
        }
    }

    private void forceChunks(boolean load) {
        // Adds one chunk of margin. Example: radius 48 becomes 64, and center x=1000 forces chunks
        // 58..66.
        int radius = plugin.configManager().horizontalRadius() + 16;
        int minChunkX = (pasteCenter.x() - radius) >> 4;
        int maxChunkX = (pasteCenter.x() + radius) >> 4;
        int minChunkZ = (pasteCenter.z() - radius) >> 4;
        int maxChunkZ = (pasteCenter.z() + radius) >> 4;
        for (int cx = minChunkX; cx <= maxChunkX; cx++) {
            for (int cz = minChunkZ; cz <= maxChunkZ; cz++) {
                world.setChunkForceLoaded(cx, cz, load);
            }
        }
    }

    private void restoreViewer() {
        if (!viewer.isOnline()) return;
        
        PlayerInventory inv = viewer.getInventory();
        // Cleared first so the control items do not stay next to the restored items. When setup
        // failed before the inventory was captured, it is left as it is.
        if (originalContents != null) {
            inv.clear();
            inv.setContents(originalContents);
        }
        if (originalArmor != null) inv.setArmorContents(originalArmor);
        if (originalExtra != null) inv.setExtraContents(originalExtra);
        
        viewer.removePotionEffect(PotionEffectType.INVISIBILITY);
        viewer.setFlying(false);
        viewer.setAllowFlight(originalAllowFlight);
        viewer.setInvulnerable(false);
        
        Location target = originalLocation;
        // If the original world is gone, the viewer goes to the spawn of the first loaded world.
        if (Bukkit.getWorld(originalLocation.getWorld().getUID()) == null) {
            target = Bukkit.getWorlds().get(0).getSpawnLocation();
        }
        viewer.teleportAsync(target);
        viewer.setGameMode(originalGameMode);
        viewer.sendMessage(Component.text("Reproduccion finalizada: has vuelto a tu posicion.", NamedTextColor.GRAY));
    }
}
