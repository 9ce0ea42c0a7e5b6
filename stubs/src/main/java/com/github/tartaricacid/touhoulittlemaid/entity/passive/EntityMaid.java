// Stand-in for the maid mod (host mod): a maid with owner, favorability, baubles, home mode and a day/night schedule.
package com.github.tartaricacid.touhoulittlemaid.entity.passive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.github.tartaricacid.touhoulittlemaid.TouhouLittleMaid;
import com.github.tartaricacid.touhoulittlemaid.api.bauble.IMaidBauble;
import com.github.tartaricacid.touhoulittlemaid.api.event.InteractMaidEvent;
import com.github.tartaricacid.touhoulittlemaid.api.event.MaidTickEvent;
import com.github.tartaricacid.touhoulittlemaid.entity.favorability.FavorabilityManager;
import com.github.tartaricacid.touhoulittlemaid.item.bauble.BaubleManager;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;

public class EntityMaid extends TamableAnimal {

    private final FavorabilityManager favorabilityManager = new FavorabilityManager(this);
    private final List<ItemStack> baubles = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
    private int favorability;
    private boolean homeModeEnable;

    public EntityMaid(Level level) {
        super(TouhouLittleMaid.MAID, level);
    }

    public FavorabilityManager getFavorabilityManager() {
        return favorabilityManager;
    }

    public int getFavorability() {
        return favorability;
    }

    public void setFavorability(int favorability) {
        this.favorability = favorability;
    }

    /** The bauble slots. */
    public List<ItemStack> getMaidBauble() {
        return baubles;
    }

    public boolean isHomeModeEnable() {
        return homeModeEnable;
    }

    public void setHomeModeEnable(boolean homeModeEnable) {
        this.homeModeEnable = homeModeEnable;
    }

    public boolean isMaidInSittingPose() {
        return isInSittingPose();
    }

    /** Works by day, rests by night. */
    public Activity getScheduleDetail() {
        // This stub gives every maid the same day schedule: WORK while the level's day time is
        // below 12000 and REST from then on. The maid mod instead lets each maid be set to a day,
        // night or all-day schedule and chooses the activity from that setting.
        return level().getDayTime() >= 12000 ? Activity.REST : Activity.WORK;
    }

    @Override
    public void tick() {
        super.tick();
        favorabilityManager.tick();
        NeoForge.EVENT_BUS.post(new MaidTickEvent(this));
    }

    /** Unless the interact event is cancelled, the owner's click makes her sit down or stand up. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (NeoForge.EVENT_BUS.post(new InteractMaidEvent(this, player, player.getItemInHand(hand))).isCanceled()) {
            return InteractionResult.SUCCESS;
        }
        if (!player.getUUID().equals(getOwnerUUID())) return InteractionResult.PASS;
        setOrderedToSit(!isOrderedToSit());
        setInSittingPose(isOrderedToSit());
        setPose(isOrderedToSit() ? Pose.SITTING : Pose.STANDING);
        return InteractionResult.SUCCESS;
    }

    /** A worn bauble may prevent the death. */
    @Override
    public void die(DamageSource source) {
        for (ItemStack stack : baubles) {
            IMaidBauble bauble = BaubleManager.getBauble(stack);
            if (bauble != null && bauble.onDeath(this, stack, source)) return;
        }
        super.die(source);
    }
}
