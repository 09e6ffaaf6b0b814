// Stand-in for Paper's org.bukkit.generator.WorldInfo, which a World is.
package org.bukkit.generator;

public interface WorldInfo {

    String getName();
}
