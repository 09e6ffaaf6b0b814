// Stand-in for Paper's org.bukkit.GameMode, with the constants that the plug-in and the stand-in use.
package org.bukkit;

public enum GameMode {
    SURVIVAL, ADVENTURE
}
