package dev.zendetor.death;

import dev.zendetor.recording.BlockChange;
import dev.zendetor.recording.TickSnapshot;

import java.util.List;

/**
 * Registro completo de una muerte: metadatos, skins, ticks grabados de ambos
 * actores, cambios de bloque y loot. Se guarda como {@code death.json}; el
 * esquemático del terreno vive junto a él.
 */
public class DeathRecord {

    /**
     * Gson serializes these public fields under their own names, so renaming one stops existing
     * death.json files from filling it.
     */
    public String victimUuid;
    public String victimName;
    /**
     * Epoch milliseconds at the lethal hit. This value is also the record's folder name.
     */
    public long timestamp;
    public String cause;

    /**
     * Both fields are null when no player killed the victim.
     */
    public String killerName;
    public String killerUuid;

    /** Textura y firma de la skin del muerto (propiedad "textures" de su perfil). */
    public String skinTexture;
    public String skinSignature;

    /** Textura y firma de la skin del asesino (propiedad "textures" de su perfil); null si no hubo. */
    public String killerSkinTexture;
    public String killerSkinSignature;

    public String worldName;
    /**
     * Block coordinates of the victim at the lethal hit.
     */
    public int centerX;
    public int centerY;
    public int centerZ;

    public List<TickSnapshot> victimTicks;
    /**
     * Null when there was no killer.
     */
    public List<TickSnapshot> attackerTicks;

    public List<BlockChange> blockChanges;

    /** Items que soltó la víctima al morir, serializados en Base64; null si no soltó nada. */
    public String drops;

    /** Nombre del fichero del esquemático junto a {@code death.json}. */
    public String schematic = "terrain.schem";
}
