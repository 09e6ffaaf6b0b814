/*
 * Shows a replayed player to one viewer purely through ProtocolLib packets, with no server-side
 * entity. spawn announces a profile with PLAYER_INFO and then sends SPAWN_ENTITY. tick sends a
 * teleport, a head rotation, an optional swing or hurt animation and any changed equipment. remove
 * sends ENTITY_DESTROY and a PLAYER_INFO removal. Each field goes through safeWrite, so a field
 * the running server version lacks is skipped or turned into an exception; broken records a
 * movement or animation error, and clearing equipmentSupported stops equipment packets for the
 * rest of the NPC's life.
 */
package dev.zendetor.replay;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.Pair;
import com.comphenix.protocol.wrappers.PlayerInfoData;
import com.comphenix.protocol.wrappers.WrappedChatComponent;
import com.comphenix.protocol.wrappers.WrappedGameProfile;
import com.comphenix.protocol.wrappers.WrappedSignedProperty;

import dev.zendetor.ZendeTorPlugin;
import dev.zendetor.recording.TickSnapshot;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * NPC de paquetes con ProtocolLib: una entidad PLAYER que solo ve el viewer. Cada campo se escribe
 * con safeWrite(index) porque la estructura de los paquetes cambia entre versiones, y un error marca
 * el NPC como roto en vez de tumbar el tick.
 */
public class ProtocolNpc implements ReplayNpc {

    /** IDs altos para no chocar con entidades reales. */
    private static final AtomicInteger NEXT_ENTITY_ID = new AtomicInteger(1_100_000);

    private final ZendeTorPlugin plugin;
    private final Player viewer;

    /**
     * Taken once per instance from the shared counter, so each NPC gets a distinct id, and every
     * packet reuses it so the client ties teleports, animations and the destroy to this one
     * entity.
     */
    private final int entityId = NEXT_ENTITY_ID.getAndIncrement();
    /**
     * Random per NPC and shared by the profile, the PLAYER_INFO entry and SPAWN_ENTITY; the client
     * matches the spawned entity to its name and skin through this UUID.
     */
    private final UUID npcId = UUID.randomUUID();
    private final String name;
    private final String skinTexture;
    private final String skinSignature;

    /**
     * Starts empty, and equipmentSignature always contains '|' separators, so the first
     * sendEquipment call never matches and always goes through.
     */
    private String lastEquipment = "";

    /** Se desactiva tras el primer fallo al enviar el equipo. */
    private boolean equipmentSupported = true;
    /** Se marca tras un error de paquetes en tick(). */
    private boolean broken = false;

    public ProtocolNpc(ZendeTorPlugin plugin, Player viewer, String name, String skinTexture, String skinSignature) {
        this.plugin = plugin;
        this.viewer = viewer;
        this.name = name;
        this.skinTexture = skinTexture;
        this.skinSignature = skinSignature;
    }

    @Override
    public boolean spawn(Location location, TickSnapshot first) {
        try {
            // The client must know the profile before the spawn packet refers to its UUID, so
            // PLAYER_INFO is sent first.
            sendPlayerInfo(EnumWrappers.PlayerInfoAction.ADD_PLAYER);
            sendSpawn(location);
            if (equipmentSupported) {
                try {
                    sendEquipment(first);
                } catch (Exception e) {
                    // An equipment failure still leaves the spawn successful; only later equipment
                    // packets are turned off.
                    equipmentSupported = false;
                }
            }
            return true;
        } catch (Throwable t) {
            plugin.getLogger().warning("ProtocolNpc no pudo hacer spawn (" + name + "): " + t);
            // Clears whatever part of the spawn did reach the client; remove swallows its own
            // errors, so this path still returns false.
            remove();
            return false;
        }
    }

    @Override
    public void tick(Location where, TickSnapshot state) {
        // Un error acá marca el NPC como roto; el equipo se envía aparte con su propio indicador.
        try {
            sendTeleport(where);
            if (state.swinging) {
                sendAnimation(0);
            }
            if (state.hurt) {
                sendHurt();
            }
        } catch (Throwable t) {
            // Only sets the flag, so later tick calls still run; isBroken reports it to the
            // caller.
            broken = true;
            plugin.getLogger().warning("ProtocolNpc error de paquetes (" + name + "): " + t.getMessage());
        }
        // Runs even after a movement error above, because equipment failures are tracked by their
        // own flag.
        if (equipmentSupported) {
            try {
                sendEquipment(state);
            } catch (Exception e) {
                equipmentSupported = false;
            }
        }
    }

    @Override
    public void remove() {
        try {
            // Each step has its own try, so a failed destroy still attempts the PLAYER_INFO
            // removal.
            sendDestroy();
        } catch (Exception ignored) {
        }
        try {
            sendPlayerInfo(EnumWrappers.PlayerInfoAction.REMOVE_PLAYER);
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean isBroken() {
        return broken;
    }

    /** Escribe solo si el campo existe: nombres/estructuras cambian entre versiones. */
    private static <T> boolean safeWrite(StructureModifier<T> modifier, int index, T value) {
        // Indexes are zero-based, so size 3 admits 0 to 2; a missing index writes nothing and
        // returns false, letting callers choose a fallback field or throw.
        if (modifier.size() > index) {
            modifier.write(index, value);
            return true;
        }
        return false;
    }

    private ProtocolManager pm() {
        return ProtocolLibrary.getProtocolManager();
    }

    private void send(PacketContainer packet) throws InvocationTargetException {
        // Packets for an offline viewer are dropped without an error.
        if (viewer.isOnline()) {
            pm().sendServerPacket(viewer, packet);
        }
    }

    private static byte angle(float degrees) {
        // Maps degrees onto 256 steps: 90 gives 64, and 270 gives 192, which the narrowing to byte
        // stores as -64, the same turn modulo 256.
        return (byte) (degrees * 256f / 360f);
    }

    private WrappedGameProfile profile() {
        // El nombre de un GameProfile admite como mucho 16 caracteres.
        String cut = name.length() > 16 ? name.substring(0, 16) : name;
        // Example: a 20-character name keeps its first 16 characters, while the display name in
        // PLAYER_INFO still uses the full name.
        WrappedGameProfile profile = new WrappedGameProfile(npcId, cut);
        // Without a texture the profile has no skin property; an error building the property is
        // swallowed so the NPC still appears, without a skin.
        if (skinTexture != null) {
            try {
                profile.getProperties().put("textures",
                    new WrappedSignedProperty("textures", skinTexture, skinSignature));
            } catch (Throwable ignored) {
            }
        }
        return profile;
    }

    private void sendPlayerInfo(EnumWrappers.PlayerInfoAction action)
        throws InvocationTargetException {
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.PLAYER_INFO);

        // 1) Acción: como conjunto o como campo único, según la versión.
        if (!safeWrite(packet.getPlayerInfoActions(), 0, Set.of(action))) {
            // Fallback for layouts that hold a single action instead of a set.
            safeWrite(packet.getPlayerInfoAction(), 0, action);
        }

        PlayerInfoData data = new PlayerInfoData(npcId, 0, false,
            EnumWrappers.NativeGameMode.SPECTATOR,
            profile(), WrappedChatComponent.fromText(name));

        // 2) Los datos van en la segunda lista si hay dos, si no en la primera.
        StructureModifier<List<PlayerInfoData>> lists = packet.getPlayerInfoDataLists();
        if (lists.size() > 1) {
            lists.write(1, List.of(data));
        } else if (lists.size() > 0) {
            lists.write(0, List.of(data));
        } else {
            throw new IllegalStateException("PLAYER_INFO sin lista de datos (version no soportada)");
        }

        send(packet);
    }

    private void sendSpawn(Location where) throws InvocationTargetException {
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.SPAWN_ENTITY);
        // The || chain stops at the first missing field and throws, so a packet without the id,
        // the UUID or a coordinate is never sent and spawn reports failure.
        if (!safeWrite(packet.getIntegers(), 0, entityId)
            || !safeWrite(packet.getUUIDs(), 0, npcId)
            || !safeWrite(packet.getDoubles(), 0, where.getX())
            || !safeWrite(packet.getDoubles(), 1, where.getY())
            || !safeWrite(packet.getDoubles(), 2, where.getZ())) {
            throw new IllegalStateException("Estructura de SPAWN_ENTITY no soportada");
        }
        if (!safeWrite(packet.getEntityTypeModifier(), 0, EntityType.PLAYER)) {
            throw new IllegalStateException("SPAWN_ENTITY sin campo de tipo de entidad");
        }
        StructureModifier<Byte> bytes = packet.getBytes();
        if (bytes.size() >= 2) { // pitch, yaw y, si existe, headYaw
            bytes.write(0, angle(where.getPitch()));
            bytes.write(1, angle(where.getYaw()));
        }
        if (bytes.size() >= 3) {
            // Head yaw is set to the same value as body yaw.
            bytes.write(2, angle(where.getYaw()));
        }
        // Zero goes into the second integer field only when that field exists.
        safeWrite(packet.getIntegers(), 1, 0);
        send(packet);
    }

    private void sendTeleport(Location where) throws InvocationTargetException {
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.ENTITY_TELEPORT);
        // A missing field throws here, and tick turns that into the broken flag.
        if (!safeWrite(packet.getIntegers(), 0, entityId)
            || !safeWrite(packet.getDoubles(), 0, where.getX())
            || !safeWrite(packet.getDoubles(), 1, where.getY())
            || !safeWrite(packet.getDoubles(), 2, where.getZ())) {
            throw new IllegalStateException("Estructura de ENTITY_TELEPORT no soportada");
        }
        safeWrite(packet.getBytes(), 0, angle(where.getYaw()));
        safeWrite(packet.getBytes(), 1, angle(where.getPitch()));
        safeWrite(packet.getBooleans(), 0, true); // onGround
        send(packet);

        // Yaw in the teleport does not turn the head, so a separate head-rotation packet carries
        // the same yaw; it is skipped quietly when the packet has no integer field.
        PacketContainer head = new PacketContainer(PacketType.Play.Server.ENTITY_HEAD_ROTATION);
        if (safeWrite(head.getIntegers(), 0, entityId)) {
            safeWrite(head.getBytes(), 0, angle(where.getYaw()));
            send(head);
        }
    }

    /** 0 = swing (brazo principal), 1 = daño. */
    private void sendAnimation(int type) throws InvocationTargetException {
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.ANIMATION);
        if (!safeWrite(packet.getIntegers(), 0, entityId)) {
            throw new IllegalStateException("Estructura de ANIMATION no soportada");
        }
        // Some layouts hold the type as a second integer; otherwise it goes into the first byte
        // field.
        if (!safeWrite(packet.getIntegers(), 1, type)) {
            safeWrite(packet.getBytes(), 0, (byte) type); // tipo como byte
        }
        send(packet);
    }

    private void sendHurt() throws InvocationTargetException {
        try {
            // Any exception in this block, including one from send, falls back to animation type
            // 1, which throws in turn if ANIMATION cannot be built either.
            PacketContainer packet = new PacketContainer(PacketType.Play.Server.HURT_ANIMATION);
            packet.getIntegers().write(0, entityId);
            packet.getFloat().write(0, 0f); // dirección del golpe
            send(packet);
        } catch (Exception ignored) {
            // Versión sin el paquete: animación de daño clásica.
            sendAnimation(1);
        }
    }

    private void sendEquipment(TickSnapshot state) throws InvocationTargetException {
        String signature = equipmentSignature(state);
        // Equipment is sent only when a slot changes; the signature is stored before the packet is
        // built, so a failed send is not retried for the same set.
        if (signature.equals(lastEquipment)) {
            return;
        }
        lastEquipment = signature;

        // Lista de pares slot/ítem; si la estructura no encaja, el error desactiva el envío de equipo.
        List<Pair<EnumWrappers.ItemSlot, ItemStack>> slots = new ArrayList<>();
        addPair(slots, EnumWrappers.ItemSlot.MAINHAND, state.mainHand);
        addPair(slots, EnumWrappers.ItemSlot.OFFHAND, state.offHand);
        addPair(slots, EnumWrappers.ItemSlot.HEAD, state.helmet);
        addPair(slots, EnumWrappers.ItemSlot.CHEST, state.chestplate);
        addPair(slots, EnumWrappers.ItemSlot.LEGS, state.leggings);
        addPair(slots, EnumWrappers.ItemSlot.FEET, state.boots);
        // When every slot is null, no packet is sent, although the signature is already recorded.
        if (slots.isEmpty()) {
            return;
        }

        PacketContainer packet = new PacketContainer(PacketType.Play.Server.ENTITY_EQUIPMENT);
        // These writes skip safeWrite; a missing field throws, and the caller then turns equipment
        // off.
        packet.getIntegers().write(0, entityId);
        packet.getSlotStackPairLists().write(0, slots);
        send(packet);
    }

    private void addPair(List<Pair<EnumWrappers.ItemSlot, ItemStack>> slots,
                         EnumWrappers.ItemSlot slot, String material) {
        // Null slots are left out of the packet.
        if (material == null) {
            return;
        }
        slots.add(new Pair<>(slot, new ItemStack(TickSnapshot.parseMaterial(material))));
    }

    private static String equipmentSignature(TickSnapshot state) {
        // Null fields concatenate as "null", so holding only one item X in the main hand gives
        // "X|null|null|null|null|null".
        return state.mainHand + "|" + state.offHand + "|" + state.helmet + "|"
            + state.chestplate + "|" + state.leggings + "|" + state.boots;
    }

    private void sendDestroy() throws InvocationTargetException {
        PacketContainer packet = new PacketContainer(PacketType.Play.Server.ENTITY_DESTROY);
        // Destroy ids are an int list in some layouts and an int array in others.
        if (!safeWrite(packet.getIntLists(), 0, List.of(entityId))) {
            safeWrite(packet.getIntegerArrays(), 0, new int[]{entityId});
        }
        send(packet);
    }

}
