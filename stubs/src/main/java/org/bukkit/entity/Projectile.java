// Stand-in for Paper's org.bukkit.entity.Projectile (an interface there): any flying projectile.
// The stand-in's clients shoot none.
package org.bukkit.entity;

import org.bukkit.Location;

public class Projectile extends Entity {

    public Projectile(EntityType type, Location location) {
        super(type, location);
    }
}
