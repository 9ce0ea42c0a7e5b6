// Stand-in for Minecraft (host game): a player with inventory, abilities, sneaking and sleep timer.
package net.minecraft.world.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Only the main hand holds items in this stub: the off hand always reads as empty and setting it
 * is ignored, unlike Minecraft. drop returns an entity even for an empty stack, where Minecraft
 * returns null. interactOn returns nothing and skips the held item's own entity interaction, both
 * of which Minecraft's version has.
 */
public abstract class Player extends LivingEntity {

    private final String name;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private int sleepCounter;

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? inventory.getSelected() : ItemStack.EMPTY;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.items.set(inventory.selected, stack);
    }

    public boolean addItem(ItemStack stack) {
        return inventory.add(stack);
    }

    /** Throws the stack into the world at the player's feet. */
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        ItemEntity entity = new ItemEntity(level(), getX(), getY(), getZ(), stack.copy());
        if (level() instanceof ServerLevel serverLevel) serverLevel.addFreshEntity(entity);
        stack.setCount(0);
        return entity;
    }

    /** A right click on an entity: the interact event first; unless it is cancelled, the entity's own handling. */
    public void interactOn(Entity target, InteractionHand hand) {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(this, hand, target)).isCanceled()) return;
        target.interact(this, hand);
    }

    @Override
    public void startSleeping(BlockPos bed) {
        super.startSleeping(bed);
        sleepCounter = 0;
    }

    @Override
    public void stopSleeping() {
        super.stopSleeping();
        sleepCounter = 0;
    }

    public int getSleepTimer() {
        return sleepCounter;
    }

    public boolean isSleepingLongEnough() {
        return isSleeping() && sleepCounter >= 100;
    }

    @Override
    public void tick() {
        super.tick();
        if (isSleeping() && sleepCounter < 100) sleepCounter++;
    }
}
