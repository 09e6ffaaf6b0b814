// Stand-in for Paper's org.bukkit.Sound, with the constants that the plug-in and the stand-in use.
package org.bukkit;

public enum Sound {
    ENTITY_PLAYER_HURT, ENTITY_PLAYER_DEATH, ENTITY_GENERIC_EXPLODE
}
