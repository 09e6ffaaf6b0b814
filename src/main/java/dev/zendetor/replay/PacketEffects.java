package dev.zendetor.replay;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.reflect.StructureModifier;

import dev.zendetor.ZendeTorPlugin;

import org.bukkit.entity.Player;

/**
 * Helpers para enviar paquetes de efectos vía ProtocolLib.
 * Hoy solo expone ENTITY_STATUS.
 */
public final class PacketEffects {

    /** code 3 = muerte de una LivingEntity. */
    public static final byte STATUS_DEAD = 3;
    /** code 29 = bloqueo con escudo. */
    public static final byte STATUS_SHIELD_BLOCK = 29;

    private PacketEffects() {
    }

    /**
     * Envía ENTITY_STATUS(entityId, status) solo a {@code viewer}. Devuelve true si se envió.
     * Sin ProtocolLib, o si el paquete no tiene los campos esperados, devuelve false;
     * si el envío falla, loguea un aviso y devuelve false.
     */
    public static boolean sendEntityStatus(ZendeTorPlugin plugin, Player viewer, int entityId, byte status) {
        // Negative entity ids are rejected before the packet is built.
        if (plugin == null || viewer == null || !viewer.isOnline() || entityId < 0) {
            return false;
        }
        if (!plugin.protocolLibAvailable()) {
            return false;
        }
        try {
            PacketContainer packet = new PacketContainer(PacketType.Play.Server.ENTITY_STATUS);
            // A packet without the expected field returns false instead of throwing.
            if (!safeWrite(packet.getIntegers(), 0, entityId)) {
                return false;
            }
            if (!safeWrite(packet.getBytes(), 0, status)) {
                return false;
            }
            ProtocolLibrary.getProtocolManager().sendServerPacket(viewer, packet);
            return true;
        } catch (Throwable t) {
            plugin.getLogger().warning("No se pudo enviar ENTITY_STATUS (id=" + entityId
                    + ", status=" + status + "): " + t.getMessage());
            return false;
        }
    }

    /**
     * Writes only if the packet has a field of this type at the index. size() counts only the
     * fields of type T.
     */
    private static <T> boolean safeWrite(StructureModifier<T> modifier, int index, T value) {
        if (modifier.size() > index) {
            modifier.write(index, value);
            return true;
        }
        return false;
    }
}
