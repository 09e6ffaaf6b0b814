// Stand-in for Paper's org.bukkit.Chunk: what World.getChunkAt hands back once the chunk is loaded.
package org.bukkit;

public class Chunk {
}
