// Stand-in for Paper's org.bukkit.entity.Display, with the members that the plug-in calls.
package org.bukkit.entity;

import org.bukkit.Location;

public class Display extends Entity {

    private Billboard billboard = Billboard.FIXED;

    public Display(EntityType type, Location location) {
        super(type, location);
    }

    public void setBillboard(Billboard billboard) {
        this.billboard = billboard;
    }

    public enum Billboard {
        FIXED,
        CENTER
    }
}
