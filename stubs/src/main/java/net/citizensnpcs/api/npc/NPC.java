// Stand-in for Citizens' net.citizensnpcs.api.npc.NPC: once spawned, a player entity (not an
// online player) in a stand-in world, set up by its traits. A protected NPC is invulnerable.
package net.citizensnpcs.api.npc;

import com.destroystokyo.paper.profile.PlayerProfile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.citizensnpcs.api.trait.Trait;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

public class NPC {

    private final String name;
    private final Map<Class<? extends Trait>, Trait> traits = new LinkedHashMap<>();
    private boolean isProtected = true;
    private Player entity;

    public NPC(String name) {
        this.name = name;
    }

    /**
     * Protection reaches the body only as invulnerability set in spawn, so a change while spawned
     * does nothing here, unlike Citizens, which checks protection on each damage.
     */
    public void setProtected(boolean isProtected) {
        this.isProtected = isProtected;
    }

    public <T extends Trait> T getOrAddTrait(Class<T> clazz) {
        return clazz.cast(traits.computeIfAbsent(clazz, key -> {
            try {
                Trait trait = key.getDeclaredConstructor().newInstance();
                trait.linkToNPC(this);
                return trait;
            } catch (ReflectiveOperationException ex) {
                throw new IllegalArgumentException(ex);
            }
        }));
    }

    public boolean spawn(Location location) {
        if (isSpawned()) {
            return false;
        }
        entity = new Player(new PlayerProfile(UUID.randomUUID(), name), location, false);
        entity.setInvulnerable(isProtected);
        location.getWorld().addEntity(entity);
        traits.values().forEach(Trait::onSpawn);
        return true;
    }

    public boolean isSpawned() {
        return entity != null && entity.isValid();
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        return isSpawned() && entity.teleport(location);
    }

    public void destroy() {
        if (entity != null) {
            entity.remove();
            entity = null;
        }
    }
}
