// Stand-in for Minecraft (host game): a living entity with health, effects, attributes, sleep and the hurt/death flow.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

public abstract class LivingEntity extends Entity {

    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Brain<LivingEntity> brain = new Brain<>();
    private float health;
    private int lastHurtByMobTimestamp;
    private int lastHurtMobTimestamp;
    private LivingEntity lastHurtByMob;
    private BlockPos sleepingPos;
    private boolean dead;

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance(a.value()));
    }

    public float getMaxHealth() {
        return (float) getAttribute(Attributes.MAX_HEALTH).getValue();
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0f, Math.min(getMaxHealth(), health));
    }

    public void heal(float amount) {
        if (health > 0) setHealth(health + amount);
    }

    /** Adds the effect, or replaces one of the same kind that is weaker or shorter; false when nothing changed. */
    public boolean addEffect(MobEffectInstance instance) {
        MobEffectInstance old = effects.get(instance.getEffect());
        if (old != null && (old.getAmplifier() > instance.getAmplifier()
                || (old.getAmplifier() == instance.getAmplifier() && old.getDuration() >= instance.getDuration()))) {
            return false;
        }
        // The old effect is dropped here, while Minecraft keeps a weaker but longer one hidden to
        // resume later and also posts effect events.
        effects.put(instance.getEffect(), instance);
        return true;
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return effects.get(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return effects.remove(effect) != null;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return effects.values();
    }

    public Brain<?> getBrain() {
        return brain;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public void setLastHurtMob(Entity target) {
        // The target is ignored and only the time is stored, while Minecraft also remembers the
        // entity hit.
        lastHurtMobTimestamp = tickCount;
    }

    public void setLastHurtByMob(LivingEntity attacker) {
        lastHurtByMob = attacker;
        lastHurtByMobTimestamp = tickCount;
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    public Optional<BlockPos> getSleepingPos() {
        return Optional.ofNullable(sleepingPos);
    }

    public void setSleepingPos(BlockPos pos) {
        sleepingPos = pos;
    }

    public void clearSleepingPos() {
        sleepingPos = null;
    }

    /** Lies down on the bed at this position and marks it occupied. */
    public void startSleeping(BlockPos bed) {
        setBedOccupied(bed, true);
        setPos(bed.getX() + 0.5, bed.getY() + 0.6875, bed.getZ() + 0.5);
        setSleepingPos(bed);
        setPose(Pose.SLEEPING);
    }

    /** Gets up, and the bed slept in is free again. */
    public void stopSleeping() {
        getSleepingPos().ifPresent(bed -> setBedOccupied(bed, false));
        clearSleepingPos();
        setPose(Pose.STANDING);
    }

    /** Both halves of a bed share the occupied flag. */
    private void setBedOccupied(BlockPos bed, boolean occupied) {
        BlockState state = level().getBlockState(bed);
        if (!(state.getBlock() instanceof BedBlock)) return;
        level().setBlock(bed, state.setValue(BedBlock.OCCUPIED, occupied), 3);
        BlockPos other = bed.relative(BedBlock.getConnectedDirection(state));
        BlockState otherState = level().getBlockState(other);
        if (otherState.getBlock() instanceof BedBlock) level().setBlock(other, otherState.setValue(BedBlock.OCCUPIED, occupied), 3);
    }

    @Override
    public void tick() {
        super.tick();
        // Effects only count down here, so regeneration, poison and the rest do nothing each tick,
        // unlike Minecraft.
        effects.values().removeIf(e -> !e.tick());
    }

    /** The hurt flow: the damage event may change the amount; the hit is remembered; no health left means death. */
    public boolean hurt(DamageSource source, float amount) {
        if (dead || isRemoved()) return false;
        // Only the Pre damage event fires, and armor, resistance, absorption and the hurt cooldown
        // are not applied, unlike Minecraft.
        float damage = NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, source, amount)).getNewDamage();
        if (source.getEntity() instanceof LivingEntity attacker) {
            setLastHurtByMob(attacker);
            attacker.setLastHurtMob(this);
        }
        if (damage <= 0) return false;
        setHealth(health - damage);
        if (health <= 0) die(source);
        return true;
    }

    /** Posts the death event; unless it is cancelled, drops the loot (through the drops event) and leaves the level. */
    public void die(DamageSource source) {
        if (dead || NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        if (level() instanceof ServerLevel serverLevel) {
            List<ItemEntity> drops = new ArrayList<>();
            for (ItemStack stack : LootTable.entityLoot(this, new LootContext(serverLevel, serverLevel.getRandom()))) {
                drops.add(new ItemEntity(serverLevel, getX(), getY(), getZ(), stack));
            }
            if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops)).isCanceled()) {
                drops.forEach(serverLevel::addFreshEntity);
            }
        }
        // Leaves the level at once, while Minecraft keeps a dead entity for about twenty ticks of
        // death animation before removing it.
        discard();
    }
}
