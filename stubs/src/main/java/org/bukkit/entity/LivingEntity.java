// Stand-in for Paper's org.bukkit.entity.LivingEntity: health, killer and equipment. It dies when
// its health reaches zero.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.inventory.EntityEquipment;

public class LivingEntity extends Entity {

    private double health = 20;
    private Player killer;
    private boolean ai = true;
    private boolean removeWhenFarAway = true;
    private final EntityEquipment equipment = new EntityEquipment();

    public LivingEntity(EntityType type, Location location) {
        super(type, location);
    }

    protected LivingEntity(EntityType type, Location location, UUID uniqueId) {
        super(type, location, uniqueId);
    }

    public double getHealth() {
        return health;
    }

    /**
     * Accepts any value, even negative or above the maximum, which Paper rejects with
     * IllegalArgumentException.
     */
    public void setHealth(double health) {
        this.health = health;
    }

    public boolean isDead() {
        return health <= 0;
    }

    @Override
    public boolean isValid() {
        return super.isValid() && !isDead();
    }

    public Player getKiller() {
        return killer;
    }

    public void setKiller(Player killer) {
        this.killer = killer;
    }

    public EntityEquipment getEquipment() {
        return equipment;
    }

    public void setAI(boolean ai) {
        this.ai = ai;
    }

    public void setRemoveWhenFarAway(boolean remove) {
        this.removeWhenFarAway = remove;
    }
}
