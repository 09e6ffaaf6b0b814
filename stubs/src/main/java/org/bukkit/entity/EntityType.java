// Stand-in for Paper's org.bukkit.entity.EntityType: the kinds of entity that the stand-in world
// holds, each with the stand-in class that it is made of.
package org.bukkit.entity;

public enum EntityType {
    PLAYER(Player.class, false),
    ARMOR_STAND(ArmorStand.class, true),
    ZOMBIE(LivingEntity.class, true),
    ITEM(Item.class, false),
    TEXT_DISPLAY(TextDisplay.class, true);

    private final Class<? extends Entity> entityClass;
    private final boolean spawnable;

    EntityType(Class<? extends Entity> entityClass, boolean spawnable) {
        this.entityClass = entityClass;
        this.spawnable = spawnable;
    }

    public Class<? extends Entity> getEntityClass() {
        return entityClass;
    }

    public boolean isSpawnable() {
        return spawnable;
    }

    /** Stand-in lookup: the type made of exactly this class, or null. */
    public static EntityType of(Class<?> clazz) {
        for (EntityType type : values()) {
            if (type.entityClass == clazz) {
                return type;
            }
        }
        return null;
    }
}
