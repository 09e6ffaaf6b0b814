// Stand-in for Paper's org.bukkit.EntityEffect, with the constants that the plug-in and the stand-in use.
package org.bukkit;

public enum EntityEffect {
    HURT, DEATH, ENTITY_DEATH
}
