// Stand-in for Paper's org.bukkit.event.player.PlayerTeleportEvent: only its causes, which
// Citizens' NPC.teleport takes.
package org.bukkit.event.player;

public final class PlayerTeleportEvent {

    private PlayerTeleportEvent() {
    }

    public enum TeleportCause {
        PLUGIN
    }
}
