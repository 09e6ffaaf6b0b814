// Stand-in for Paper's org.bukkit.potion.PotionEffectType, with the effect that the plug-in uses.
package org.bukkit.potion;

public enum PotionEffectType {
    INVISIBILITY
}
