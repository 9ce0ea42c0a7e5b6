// Stand-in for Minecraft (host game): the type of an entity, known by its registry id.
package net.minecraft.world.entity;

public final class EntityType<T extends Entity> {

    /**
     * Minecraft's constants carry their own entity class, such as EntityType<Player>, while here
     * each is EntityType<Entity>.
     */
    public static final EntityType<Entity> PLAYER = new EntityType<>(0.6f, 1.8f);
    public static final EntityType<Entity> ITEM = new EntityType<>(0.25f, 0.25f);
    public static final EntityType<Entity> ZOMBIE = new EntityType<>(0.6f, 1.95f);
    public static final EntityType<Entity> COW = new EntityType<>(0.9f, 1.4f);
    public static final EntityType<Entity> ARROW = new EntityType<>(0.5f, 0.5f);

    private final float width;
    private final float height;

    public EntityType(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
