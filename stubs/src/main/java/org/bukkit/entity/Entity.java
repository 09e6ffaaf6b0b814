// Stand-in for Paper's org.bukkit.entity.Entity: an entity of a stand-in world, with the members
// that the plug-in calls. The effects played on it are kept for whoever watches.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.text.Component;

import org.bukkit.EntityEffect;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

/**
 * A class anyone can construct here; in Paper, Entity is an interface whose objects come from the
 * server.
 */
public class Entity {

    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int entityId = NEXT_ID.getAndIncrement();
    private final UUID uniqueId;
    private final EntityType type;
    private Location location;
    private boolean removed;
    private Component customName;
    private boolean customNameVisible;
    private boolean gravity = true;
    private boolean silent;
    private boolean invulnerable;
    private Vector velocity = new Vector(0, 0, 0);
    private Pose pose = Pose.STANDING;
    private final List<String> effects = new ArrayList<>();

    public Entity(EntityType type, Location location) {
        this(type, location, UUID.randomUUID());
    }

    protected Entity(EntityType type, Location location, UUID uniqueId) {
        this.type = type;
        this.location = location.clone();
        this.uniqueId = uniqueId;
    }

    public int getEntityId() {
        return entityId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public EntityType getType() {
        return type;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location to) {
        if (removed) {
            return false;
        }
        if (to.getWorld() != location.getWorld()) {
            location.getWorld().removeEntity(this);
            to.getWorld().addEntity(this);
        }
        location = to.clone();
        return true;
    }

    public boolean isValid() {
        return !removed;
    }

    public void remove() {
        if (!removed) {
            removed = true;
            location.getWorld().removeEntity(this);
        }
    }

    public void playEffect(EntityEffect effect) {
        effects.add(effect.name());
    }

    /** Stand-in record of the effects and animations shown on this entity, oldest first. */
    public List<String> getPlayedEffects() {
        return effects;
    }

    /**
     * The fixed flag is ignored, whereas Paper uses it to keep the server from changing the pose
     * afterwards.
     */
    public void setPose(Pose pose, boolean fixed) {
        this.pose = pose;
    }

    public Pose getPose() {
        return pose;
    }

    public void customName(Component name) {
        this.customName = name;
    }

    public Component customName() {
        return customName;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /**
     * Only stored: the entity is never moved by it, while in Paper it sets the entity moving.
     */
    public void setVelocity(Vector velocity) {
        this.velocity = velocity;
    }
}
