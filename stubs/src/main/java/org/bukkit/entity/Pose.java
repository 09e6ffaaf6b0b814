// Stand-in for Paper's org.bukkit.entity.Pose, with the poses that the plug-in and the stand-in use.
package org.bukkit.entity;

public enum Pose {
    STANDING,
    DYING
}
