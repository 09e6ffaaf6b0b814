// Stand-in for Paper's org.bukkit.entity.ArmorStand, with the members that the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

public class ArmorStand extends LivingEntity {

    private boolean marker;
    private boolean visible = true;
    private boolean basePlate = true;
    private boolean arms;

    public ArmorStand(EntityType type, Location location) {
        super(type, location);
    }

    /**
     * Only stored here; in Paper a marker stand loses its normal hitbox.
     */
    public void setMarker(boolean marker) {
        this.marker = marker;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setBasePlate(boolean basePlate) {
        this.basePlate = basePlate;
    }

    public void setArms(boolean arms) {
        this.arms = arms;
    }
}
