package dev.zendetor.replay;

import dev.zendetor.recording.TickSnapshot;

import org.bukkit.Location;
import org.bukkit.entity.Entity;

/**
 * NPC de la reproducción: el jugador muerto animado en la arena.
 */
public interface ReplayNpc {

    /** Hace visible al NPC en {@code origin}; devuelve si se logró. */
    boolean spawn(Location origin, TickSnapshot first);

    /** Lleva al NPC al punto del tick actual y reproduce sus animaciones. */
    void tick(Location target, TickSnapshot state);

    /**
     * ProtocolNpc also calls this after a failed spawn, so it must cope with an NPC that was never
     * fully shown.
     */
    void remove();

    /** true si la implementación falló en vivo. */
    default boolean isBroken() {
        return false;
    }

    /** Entidad real detrás del NPC, si la hay. */
    default Entity getEntity() {
        // Null when the NPC exists only as packets sent to the viewer.
        return null;
    }
}
