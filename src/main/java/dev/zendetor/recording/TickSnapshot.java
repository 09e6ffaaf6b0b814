package dev.zendetor.recording;

import com.destroystokyo.paper.profile.ProfileProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * One player's state for one recorded tick. Equipment fields hold a Material name, or null for an
 * empty slot or air.
 */
public class TickSnapshot {
    public long tick;
    public double x, y, z;
    public float yaw, pitch;
    public double health;
    public boolean swinging;
    public boolean hurt;
    public boolean blocking;
    /** true si el jugador tenía la mano levantada (usando un ítem) en este tick. */
    public boolean handRaised;
    /** Mano con la que se usa el ítem (MAIN_HAND / OFF_HAND). null si no hay uso. */
    public String activeHand;
    public String mainHand;
    public String offHand;
    public String helmet;
    public String chestplate;
    public String leggings;
    public String boots;
    /** Entidades cercanas (proyectiles y otras entidades vivas) en este tick. Null si no hay ninguna. */
    public List<NearbyEntity> entities;
    /** Indicadores de daño pendientes en este snapshot. Null si no hay ninguno. */
    public List<DamageIndicator> damage;
    /** Explosiones pendientes en este snapshot. Null si no hay ninguna. */
    public List<ExplosionEvent> explosions;

    /**
     * The pending damage and explosion lists are stored as given, not copied, so later changes by
     * the caller show up in this snapshot. A null or empty list is stored as null.
     */
    public static TickSnapshot capture(Player player, long tick, double entityScanRadius,
                                       List<DamageIndicator> pendingDamage,
                                       List<ExplosionEvent> pendingExplosions) {
        TickSnapshot s = new TickSnapshot();
        s.tick = tick;
        Location l = player.getLocation();
        s.x = l.getX();
        s.y = l.getY();
        s.z = l.getZ();
        s.yaw = l.getYaw();
        s.pitch = l.getPitch();
        s.health = player.getHealth();
        s.blocking = player.isBlocking();
        s.handRaised = player.isHandRaised();
        if (s.handRaised) {
            EquipmentSlot ah = player.getHandRaised();
            // If the hand is raised but no slot is reported, MAIN_HAND is assumed, so activeHand
            // is never null while handRaised is true.
            s.activeHand = ah != null ? ah.name() : "MAIN_HAND";
        }
        s.mainHand = materialName(player.getInventory().getItemInMainHand());
        s.offHand = materialName(player.getInventory().getItemInOffHand());
        s.helmet = materialName(player.getInventory().getHelmet());
        s.chestplate = materialName(player.getInventory().getChestplate());
        s.leggings = materialName(player.getInventory().getLeggings());
        s.boots = materialName(player.getInventory().getBoots());
        s.entities = captureNearby(player, entityScanRadius);
        s.damage = (pendingDamage != null && !pendingDamage.isEmpty()) ? pendingDamage : null;
        s.explosions = (pendingExplosions != null && !pendingExplosions.isEmpty()) ? pendingExplosions : null;
        return s;
    }

    /**
     * Captura las entidades cercanas para poder reconstruirlas en el replay:
     * proyectiles (cualquier tipo) y entidades vivas distintas del propio jugador.
     * Los otros jugadores incluyen su skin (textures/signature); las entidades vivas, el equipo visible.
     */
    private static List<NearbyEntity> captureNearby(Player player, double radius) {
        // Only the recorded player is left out, matched by UUID. Projectiles of any type are kept,
        // including the player's own.
        Collection<Entity> found = player.getWorld().getNearbyEntities(
                player.getLocation(), radius, radius, radius, e ->
                e instanceof Projectile
                        || (e instanceof LivingEntity && !e.getUniqueId().equals(player.getUniqueId())));
        // Returns null rather than an empty list, as the entities field expects.
        if (found.isEmpty()) return null;
        List<NearbyEntity> list = new ArrayList<>(found.size());
        for (Entity e : found) {
            NearbyEntity n = new NearbyEntity();
            n.uuid = e.getUniqueId().toString();
            n.type = e.getType().name();
            n.projectile = e instanceof Projectile;
            Location l = e.getLocation();
            n.x = l.getX();
            n.y = l.getY();
            n.z = l.getZ();
            n.yaw = l.getYaw();
            n.pitch = l.getPitch();
            if (e instanceof Player other) {
                n.isPlayer = true;
                n.name = other.getName();
                String[] skin = playerSkin(other);
                // With no "textures" property the skin fields stay null. The signature alone may
                // also be null.
                if (skin != null) { n.skinTexture = skin[0]; n.skinSignature = skin[1]; }
            }
            // Players pass this check too, so they also get equipment. The off hand of nearby
            // entities is not captured.
            if (e instanceof LivingEntity le) {
                EntityEquipment eq = le.getEquipment();
                if (eq != null) {
                    n.mainHand = materialName(eq.getItemInMainHand());
                    n.helmet = materialName(eq.getHelmet());
                    n.chestplate = materialName(eq.getChestplate());
                    n.leggings = materialName(eq.getLeggings());
                    n.boots = materialName(eq.getBoots());
                }
            }
            list.add(n);
        }
        return list;
    }

    /** Extrae [value, signature] de la propiedad "textures" del perfil de un jugador, o null. */
    private static String[] playerSkin(Player p) {
        for (ProfileProperty prop : p.getPlayerProfile().getProperties()) {
            if ("textures".equals(prop.getName()) && prop.getValue() != null) {
                return new String[]{prop.getValue(), prop.getSignature()};
            }
        }
        return null;
    }

    /**
     * A null item and any air type both become null, which parseMaterial turns back into AIR.
     */
    private static String materialName(ItemStack item) {
        if (item == null || item.getType().isAir()) {
            return null;
        }
        return item.getType().name();
    }

    /**
     * A null or unknown name gives AIR instead of throwing, so callers treat it as an empty slot.
     */
    public static Material parseMaterial(String name) {
        if (name == null) {
            return Material.AIR;
        }
        try {
            return Material.valueOf(name);
        } catch (IllegalArgumentException ex) {
            return Material.AIR;
        }
    }
}
