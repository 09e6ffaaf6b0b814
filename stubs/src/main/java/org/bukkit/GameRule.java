// Stand-in for Paper's org.bukkit.GameRule, with the rule that the plug-in sets.
package org.bukkit;

public final class GameRule<T> {

    public static final GameRule<Boolean> DO_ENTITY_DROPS = new GameRule<>();

    private GameRule() {
    }
}
