package dev.zendetor.recording;

/**
 * Entidad cercana a un jugador en un tick: proyectil, entidad viva u otro jugador. Equipment fields
 * hold a Material name, or null for an empty slot.
 */
public class NearbyEntity {
    public String uuid;
    /** Nombre de su EntityType. */
    public String type;
    public boolean projectile;
    public double x, y, z;
    public float yaw, pitch;
    /** Solo para jugadores: nombre y skin (propiedad "textures"), null si no la hay. */
    public boolean isPlayer;
    public String name;
    public String skinTexture;
    public String skinSignature;
    public String mainHand;
    public String helmet;
    public String chestplate;
    public String leggings;
    public String boots;
}
