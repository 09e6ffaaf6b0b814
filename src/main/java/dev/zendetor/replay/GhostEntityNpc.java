/*
 * Shows a recorded player during replay as an invulnerable, gravity-free armor stand with arms and
 * a yellow visible name, wearing a player head made from the captured skin and the first
 * snapshot's other equipment. spawn has to run first: it creates the stand that tick, getEntity
 * and remove then work on. tick only moves the stand to each replay location and plays the hurt
 * effect, so equipment changes after the first snapshot are not shown. A failed spawn is logged
 * and reported as false, leaving no stand.
 */
package dev.zendetor.replay;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import dev.zendetor.recording.TickSnapshot;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * NPC de replay basado en un ArmorStand real del servidor: lleva el equipo del snapshot
 * inicial, una cabeza con la skin del jugador y su nombre visible.
 */
public class GhostEntityNpc implements ReplayNpc {
    private final String name;
    private final UUID ownerUuid;
    private final String skinTexture;
    private final String skinSignature;
    /**
     * Null before spawn, after a failed spawn and after remove; tick does nothing while it is null
     * or no longer valid.
     */
    private ArmorStand stand;

    public GhostEntityNpc(String name, UUID ownerUuid, String skinTexture, String skinSignature) {
        this.name = name;
        this.ownerUuid = ownerUuid;
        this.skinTexture = skinTexture;
        this.skinSignature = skinSignature;
    }

    @Override
    public boolean spawn(Location loc, TickSnapshot first) {
        World world = loc.getWorld();
        try {
            // Asegurar que el chunk esté cargado antes del spawn.
            int cx = loc.getBlockX() >> 4;
            int cz = loc.getBlockZ() >> 4;
            if (!world.isChunkLoaded(cx, cz)) {
                world.getChunkAt(cx, cz);
            }
            // The consumer runs before the entity is added to the world, so the stand appears
            // already named and dressed.
            stand = world.spawn(loc, ArmorStand.class, as -> {
                as.setGravity(false);
                as.setSilent(true);
                as.setInvulnerable(true);
                as.setMarker(false);
                as.setVisible(true);
                as.setBasePlate(false);
                as.setArms(true);
                // Evita que el armor stand se despawnee por lejanía.
                as.setRemoveWhenFarAway(false);
                as.customName(Component.text(name, NamedTextColor.YELLOW));
                as.setCustomNameVisible(true);
                // The helmet slot gets the skin head, so the snapshot's recorded helmet is never
                // shown.
                as.getEquipment().setHelmet(skinHead());
                as.getEquipment().setChestplate(item(first.chestplate));
                as.getEquipment().setLeggings(item(first.leggings));
                as.getEquipment().setBoots(item(first.boots));
                as.getEquipment().setItemInMainHand(item(first.mainHand));
                as.getEquipment().setItemInOffHand(item(first.offHand));
            });
        } catch (Throwable t) {
            Bukkit.getLogger().warning(
                "[ZendeTor] GhostEntityNpc no pudo hacer spawn (" + name + "): " + t);
            stand = null;
            return false;
        }
        // Reports failure if the spawn call returned a stand that is already invalid.
        return stand != null && stand.isValid();
    }

    @Override
    public void tick(Location to, TickSnapshot s) {
        if (stand == null || !stand.isValid()) {
            return;
        }
        // The stand has gravity disabled, so it stays wherever each tick teleports it.
        stand.teleport(to);
        if (s.hurt) {
            // El armor stand es invulnerable: se reproduce el efecto de golpe a mano.
            try {
                stand.playEffect(EntityEffect.HURT);
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public Entity getEntity() {
        // Null before spawn and after remove; after a failed spawn it is null as well.
        return stand;
    }

    @Override
    public void remove() {
        if (stand != null) {
            stand.remove();
            stand = null;
        }
    }

    private ItemStack item(String materialName) {
        // Null, unknown and air names all parse to AIR and give a null item, which leaves that
        // slot empty.
        Material m = TickSnapshot.parseMaterial(materialName);
        return m.isAir() ? null : new ItemStack(m);
    }

    /** Cabeza de jugador con la skin capturada. */
    private ItemStack skinHead() {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        if (head.getItemMeta() instanceof SkullMeta meta) {
            // Perfil con el UUID y nombre del jugador más la propiedad "textures" si existe.
            PlayerProfile profile = Bukkit.createProfile(ownerUuid, name);
            if (skinTexture != null) {
                // The texture is stored signed when a signature was captured, and unsigned
                // otherwise; with no texture the head carries only the UUID and name.
                profile.setProperty(skinSignature != null
                        ? new ProfileProperty("textures", skinTexture, skinSignature)
                        : new ProfileProperty("textures", skinTexture));
            }
            meta.setPlayerProfile(profile);
            head.setItemMeta(meta);
        }
        return head;
    }
}
