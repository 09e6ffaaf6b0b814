package dev.zendetor.replay;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.WrappedDataValue;
import com.comphenix.protocol.wrappers.WrappedDataWatcher;

import dev.zendetor.ZendeTorPlugin;
import dev.zendetor.recording.TickSnapshot;

import java.util.List;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.trait.trait.Equipment;
import net.citizensnpcs.trait.SkinTrait;

import org.bukkit.Bukkit;
import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;

/**
 * NPC de replay basado en Citizens (NPC temporal de tipo jugador).
 * La skin se aplica a partir de la textura capturada, o por nombre si no la hay.
 */
public class CitizensNpc implements ReplayNpc {
    private final ZendeTorPlugin plugin;
    private final Player viewer;
    private final String uuid;
    private final String name;
    private final String skinTexture;
    private final String skinSignature;
    private NPC npc;
    /**
     * The signature always contains "|", so this empty start value never matches it and the first
     * tick always applies equipment.
     */
    private String lastEquipment = "";
    /**
     * Holds the previous tick's handRaised value, used to detect the tick where the hand goes up.
     */
    private boolean blockingActive = false;

    public CitizensNpc(ZendeTorPlugin plugin, Player viewer, String uuid, String name,
                       String skinTexture, String skinSignature) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.uuid = uuid;
        this.name = name;
        this.skinTexture = skinTexture;
        this.skinSignature = skinSignature;
    }

    public static boolean available() {
        return Bukkit.getPluginManager().isPluginEnabled("Citizens") && CitizensAPI.hasImplementation();
    }

    @Override
    public boolean spawn(Location loc, TickSnapshot first) {
        try {
            // At most the first 16 characters of the name are kept for the NPC.
            String safeName = name.length() > 16 ? name.substring(0, 16) : name;
            npc = CitizensAPI.getTemporaryNPCRegistry().createNPC(EntityType.PLAYER, safeName);
            npc.setProtected(true);

            // Skin del jugador: textura capturada si existe, si no por nombre.
            SkinTrait skin = npc.getOrAddTrait(SkinTrait.class);
            if (skinTexture != null) {
                // The argument order is uuid, signature, texture. The signature may be null.
                skin.setSkinPersistent(uuid, skinSignature, skinTexture);
            } else {
                skin.setSkinName(name);
            }

            applyEquipment(first);
            return npc.spawn(loc);
        } catch (Throwable t) {
            plugin.getLogger().warning("CitizensNpc no pudo hacer spawn (" + name + "): " + t);
            // Destroyed as well, so an NPC already created does not stay in the registry.
            remove();
            return false;
        }
    }

    @Override
    public void tick(Location to, TickSnapshot s) {
        // A tick that arrives while the NPC is missing is dropped, not replayed later.
        if (npc == null || !npc.isSpawned()) {
            return;
        }
        npc.teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN);
        if (s.swinging) {
            swing();
        }
        if (s.hurt) {
            hurt();
        }
        updateEquipment(s);
        updateBlocking(s);
    }

    private void swing() {
        try {
            if (npc.isSpawned() && npc.getEntity() instanceof Player p) {
                p.swingMainHand();
            }
        } catch (Throwable ignored) {
        }
    }

    private void hurt() {
        try {
            if (npc.isSpawned() && npc.getEntity() != null) {
                npc.getEntity().playEffect(EntityEffect.HURT);
            }
        } catch (Throwable ignored) {
        }
    }

    @Override
    public Entity getEntity() {
        return (npc != null && npc.isSpawned()) ? npc.getEntity() : null;
    }

    @Override
    public void remove() {
        try {
            if (npc != null) {
                npc.destroy();
            }
        } catch (Throwable ignored) {
        }
        npc = null;
    }

    private void applyEquipment(TickSnapshot s) {
        Equipment eq = npc.getOrAddTrait(Equipment.class);
        eq.set(Equipment.EquipmentSlot.HAND, item(s.mainHand));
        eq.set(Equipment.EquipmentSlot.OFF_HAND, item(s.offHand));
        eq.set(Equipment.EquipmentSlot.HELMET, item(s.helmet));
        eq.set(Equipment.EquipmentSlot.CHESTPLATE, item(s.chestplate));
        eq.set(Equipment.EquipmentSlot.LEGGINGS, item(s.leggings));
        eq.set(Equipment.EquipmentSlot.BOOTS, item(s.boots));
    }

    private void updateEquipment(TickSnapshot s) {
        // Solo se re-aplica el equipo si cambió respecto del último tick.
        String sig = equipmentSignature(s);
        if (sig.equals(lastEquipment)) {
            return;
        }
        // This is updated before applying, so an apply that throws is not retried until the
        // equipment changes.
        lastEquipment = sig;
        try {
            applyEquipment(s);
        } catch (Throwable t) {
            plugin.getLogger().warning("CitizensNpc: error aplicando equipo (" + name + "): " + t.getMessage());
        }
    }

    /**
     * Pose de mano levantada para el replay, derivada de la bandera handRaised por tick:
     *  - en el borde de subida se envía ENTITY_STATUS 29 (bloqueo con escudo) al viewer;
     *  - cada tick se envía la flag de entidad "usando ítem" con la mano activa.
     */
    private void updateBlocking(TickSnapshot s) {
        boolean raised = s.handRaised;
        // The edge is computed before the spawned check, so the state stays correct even on ticks
        // where the entity is missing.
        boolean rising = raised && !blockingActive;
        blockingActive = raised;
        if (npc == null || !npc.isSpawned() || npc.getEntity() == null) {
            return;
        }
        int entityId = npc.getEntity().getEntityId();
        if (rising) {
            PacketEffects.sendEntityStatus(plugin, viewer, entityId, PacketEffects.STATUS_SHIELD_BLOCK);
        }
        // Sent every tick, including when the hand is lowered, where flags are 0 and the pose is
        // cleared.
        sendUsingItemFlag(entityId, raised, s.activeHand);
    }

    /** Pone o quita la flag de "usando ítem" en los metadatos del NPC visto por el viewer
     *  (byte de índice 8: 0x01 = mano principal, 0x02 = mano secundaria, 0 = sin uso). */
    private void sendUsingItemFlag(int entityId, boolean raised, String activeHand) {
        if (!viewer.isOnline() || !plugin.protocolLibAvailable()) {
            return;
        }
        try {
            // For example, raised with OFF_HAND gives 0x02, raised with MAIN_HAND or null gives
            // 0x01, and not raised gives 0.
            byte flags = !raised ? 0
                    : ("OFF_HAND".equals(activeHand) ? (byte) 0x02 : (byte) 0x01);
            WrappedDataWatcher.Serializer byteSer = WrappedDataWatcher.Registry.get(Byte.class, false);
            WrappedDataValue value = new WrappedDataValue(8, byteSer, flags);
            PacketContainer meta = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
            meta.getIntegers().write(0, entityId);
            // The packet carries only this single value, so other metadata of the entity is left
            // as it is.
            meta.getDataValueCollectionModifier().write(0, List.of(value));
            ProtocolLibrary.getProtocolManager().sendServerPacket(viewer, meta);
        } catch (Throwable ignored) {
        }
    }

    private ItemStack item(String material) {
        Material m = TickSnapshot.parseMaterial(material);
        return m.isAir() ? null : new ItemStack(m);
    }

    /**
     * Null slots concatenate as "null", e.g. "DIAMOND_SWORD|null|null|null|null|null".
     */
    private static String equipmentSignature(TickSnapshot s) {
        return s.mainHand + "|" + s.offHand + "|" + s.helmet + "|" + s.chestplate
                + "|" + s.leggings + "|" + s.boots;
    }

}
