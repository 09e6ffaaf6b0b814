package dev.zendetor.recording;

/**
 * Bloque roto o colocado por un jugador. before y after son block data en el formato que lee
 * {@code Bukkit.createBlockData}.
 */
public class BlockChange {
    /** Tick de RecordingManager en que ocurrió el cambio. */
    public long tick;
    public int x, y, z;
    public String before;
    public String after;
}
