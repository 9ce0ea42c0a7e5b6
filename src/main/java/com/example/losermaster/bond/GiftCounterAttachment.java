/*
 * Stores how many gifts each maid has accepted on the current in-game day, as a NeoForge
 * attachment registered as loser_master:gift_counter. acceptedToday and markAccepted work out the
 * day as gameTime / 24000 and restart the count when the stored day differs. The attachment is
 * serializable and marked copyOnDeath, so the count is kept through saves and the holder's death.
 * TYPES must be registered on the mod event bus for GIFT_COUNTER to resolve.
 */
package com.example.losermaster.bond;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * 女仆每天已接受礼物次数的附件，死亡后保留。
 */
@SuppressWarnings({"null", "nullness"})
public final class GiftCounterAttachment {

    private GiftCounterAttachment() {}

    private static final String TAG_DAY = "Day";
    private static final String TAG_ACCEPTED = "Accepted";

    public static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "loser_master");

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Counter>> GIFT_COUNTER =
            TYPES.register("gift_counter", () -> AttachmentType
                    .serializable(Counter::new)
                    .copyOnDeath()
                    .build());

    /** 天序号 + 当天已接受次数。 */
    public static final class Counter implements INBTSerializable<CompoundTag> {

        /**
         * No day computed as gameTime / 24000 can equal Long.MIN_VALUE, so the first query on a
         * fresh counter always restarts the count.
         */
        private long day = Long.MIN_VALUE;   // 尚未记录任何一天
        private int accepted;

        public long getDay() {
            return day;
        }

        public void setDay(long day) {
            this.day = day;
        }

        public int getAccepted() {
            return accepted;
        }

        public void setAccepted(int accepted) {
            // Negative counts are clamped to 0.
            this.accepted = Math.max(0, accepted);
        }

        @Override
        public CompoundTag serializeNBT(HolderLookup.Provider registries) {
            CompoundTag tag = new CompoundTag();
            tag.putLong(TAG_DAY, day);
            tag.putInt(TAG_ACCEPTED, accepted);
            return tag;
        }

        @Override
        public void deserializeNBT(HolderLookup.Provider registries, CompoundTag tag) {
            // A null tag leaves the current values untouched.
            if (tag == null) {
                return;
            }
            try {
                this.day = tag.getLong(TAG_DAY);
            } catch (Throwable ignored) {
                this.day = Long.MIN_VALUE;
            }
            try {
                this.accepted = Math.max(0, tag.getInt(TAG_ACCEPTED));
            } catch (Throwable ignored) {
                this.accepted = 0;
            }
        }
    }

    public static Counter get(Entity entity) {
        try {
            // Returns null for anything that is not a maid, or when the lookup throws. getData
            // creates a default Counter when none is attached yet.
            if (!(entity instanceof EntityMaid)) return null;
            return ((IAttachmentHolder) entity).getData(GIFT_COUNTER.get());
        } catch (Throwable ignored) { return null; }
    }

    /** 当天已接受次数；跨天时先重置。 */
    public static int acceptedToday(Entity entity, long gameTime) {
        try {
            Counter counter = get(entity);
            if (counter == null) return 0;
            long day = gameTime / 24000L;
            // Reading has a side effect: a stale day is rewritten and its count set to zero.
            // Example: stored day 2 with 3 accepted and gameTime 72000 gives day 3, so the method
            // returns 0.
            if (counter.getDay() != day) {
                // 新的一天，重置计数
                counter.setDay(day);
                counter.setAccepted(0);
            }
            return counter.getAccepted();
        } catch (Throwable ignored) { return 0; }
    }

    /** 记一次接受，返回当天累计次数。 */
    public static int markAccepted(Entity entity, long gameTime) {
        try {
            Counter counter = get(entity);
            if (counter == null) return 0;
            long day = gameTime / 24000L;
            // Example: stored day 3 with 1 accepted and gameTime 73000 gives day 3, so n becomes
            // 2. On a new day n starts from 0 and becomes 1. Returns 0 when the entity is not a
            // maid.
            int n = counter.getDay() == day ? counter.getAccepted() : 0;
            n++;
            counter.setDay(day);
            counter.setAccepted(n);
            return n;
        } catch (Throwable ignored) { return 0; }
    }
}
