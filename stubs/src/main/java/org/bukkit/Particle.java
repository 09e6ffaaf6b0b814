// Stand-in for Paper's org.bukkit.Particle, with the constants that the plug-in and the stand-in use.
package org.bukkit;

public enum Particle {
    EXPLOSION_EMITTER, CRIT
}
