// Stand-in for Paper's org.bukkit.event.block.BlockPlaceEvent: fired once the block stands in the
// world; cancelling puts the replaced block back.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class BlockPlaceEvent extends Event implements Cancellable {

    private final Block placed;
    private final BlockState replaced;
    private final Player player;
    private boolean cancelled;

    public BlockPlaceEvent(Block placed, BlockState replaced, Player player) {
        this.placed = placed;
        this.replaced = replaced;
        this.player = player;
    }

    public Block getBlockPlaced() {
        return placed;
    }

    public BlockState getBlockReplacedState() {
        return replaced;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public boolean isCancelled() { return cancelled; }

    @Override
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
