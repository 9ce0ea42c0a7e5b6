/*
 * Stores each maid's bond data as a NeoForge entity attachment registered through a deferred
 * register. The data is three non-negative values, written to NBT under fixed keys and set to copy
 * on death. Static helpers read and write the points, always going through get, which returns null
 * for anything that is not a maid. addBondOrFavor is the combined entry point: it fills the maid's
 * favorability up to 384 and puts any overflow into bond points.
 */
package com.example.losermaster.bond;

import com.example.losermaster.LoserMaster;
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
 * 女仆的羁绊值存放在 AttachmentType 上。
 *
 * <p>好感度走女仆自带的羁绊系统（EntityMaid.getFavorabilityManager()），
 * 超出好感度上限的部分累加到这里的羁绊值上。
 *
 * <p><b>数据结构：</b>
 * <ul>
 *   <li>Points — 羁绊累计总值</li>
 *   <li>Absorb — 吸收值</li>
 *   <li>AbsorbCooldownEnd — 吸收冷却结束时间</li>
 * </ul>
 */
public final class BondAttachment {

    /** 好感度上限，与 {@link EntityMaid#getFavorability()} 对齐。 */
    public static final int FAVORABILITY_MAX = 384;

    /**
     * serializeNBT and deserializeNBT use the same three keys, so renaming one makes saved data
     * read back as 0.
     */
    private static final String TAG_POINTS = "Points";

    

    /** AttachmentType 注册表。 */
    public static final DeferredRegister<AttachmentType<?>> TYPES = DeferredRegister.create(
            NeoForgeRegistries.Keys.ATTACHMENT_TYPES,
            "loser_master"
    );

    /** 羁绊数据：走 NBT 序列化（INBTSerializable + supplier），并设置 copyOnDeath。 */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Bond>> BOND =
            TYPES.register("bond", () -> AttachmentType
                    .serializable(Bond::new)
                    .copyOnDeath()
                    .build());

    private BondAttachment() {}

    /**
     * 一只女仆的羁绊数据。
     * 各值默认 0，写入时不会小于 0。
     */
    public static final class Bond implements INBTSerializable<CompoundTag> {
        private int points;
        private int absorb;
        private long absorbCooldownEnd;
        public int getPoints() { return points; }
        /**
         * Negative input is clamped, so setPoints(-5) stores 0; the other setters clamp the same
         * way.
         */
        public void setPoints(int p) { this.points = Math.max(0, p); }
        public int getAbsorb() { return absorb; }
        public void setAbsorb(int a) { this.absorb = Math.max(0, a); }
        public long getAbsorbCooldownEnd() { return absorbCooldownEnd; }
        public void setAbsorbCooldownEnd(long v) { this.absorbCooldownEnd = Math.max(0L, v); }

        @Override
        public CompoundTag serializeNBT(HolderLookup.Provider provider) {
            CompoundTag tag = new CompoundTag();
            tag.putInt(TAG_POINTS, points);
            tag.putInt(TAG_ABSORB, absorb);
            tag.putLong(TAG_ABSORB_COOLDOWN, absorbCooldownEnd);
            return tag;
        }

        @Override
        public void deserializeNBT(HolderLookup.Provider provider, CompoundTag tag) {
            // Missing keys read as 0 through the CompoundTag getters, and negative stored values
            // are clamped to 0 on load.
            if (tag == null) return;
            this.points = Math.max(0, tag.getInt(TAG_POINTS));
            this.absorb = Math.max(0, tag.getInt(TAG_ABSORB));
            this.absorbCooldownEnd = Math.max(0L, tag.getLong(TAG_ABSORB_COOLDOWN));
        }
    }
    private static final String TAG_ABSORB = "Absorb";
    private static final String TAG_ABSORB_COOLDOWN = "AbsorbCooldownEnd";

    /** 获取实体的 Bond attachment；非女仆返回 null。 */
    public static Bond get(Entity e) {
        try {
            if (!(e instanceof EntityMaid)) return null;
            // getData returns the existing Bond, or attaches a new default one if the maid has
            // none.
            return ((IAttachmentHolder) e).getData(BOND.get());
        } catch (Throwable t) {
            LoserMaster.logError("读取羁绊 attachment 失败（已忽略）", t);
            return null;
        }
    }

    /** 读羁绊累计值；失败返回 0。 */
    public static int getPointsSafe(Entity e) {
        Bond b = get(e);
        if (b == null) return 0;
        try { return Math.max(0, b.getPoints()); } catch (Throwable t) { return 0; }
    }

    /** 写羁绊值；失败仅打日志。 */
    public static void setPointsSafe(Entity e, int value) {
        Bond b = get(e);
        if (b == null) return;
        try { b.setPoints(Math.max(0, value)); }
        catch (Throwable t) { LoserMaster.logError("写入羁绊值失败（已忽略）", t); }
    }

    /**
     * 直接给羁绊值加上 delta，结果限制在 0 到 Integer.MAX_VALUE 之间。
     *
     * @return 加完后的 Points；非女仆或失败返回 -1
     */
    public static int addPoints(Entity e, int delta) {
        Bond b = get(e);
        // -1 lets callers tell a non-maid or a failure apart from a real total of 0.
        if (b == null) return -1;
        try {
            // The sum is done in long so it cannot overflow: MAX_VALUE-10 plus 100 clamps to
            // MAX_VALUE, and 5 plus -20 clamps to 0.
            long next = (long) b.getPoints() + delta;
            int clamped = next <= 0 ? 0 : (next >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) next);
            b.setPoints(clamped);
            return clamped;
        } catch (Throwable t) {
            LoserMaster.logError("累加羁绊值失败（已忽略）", t);
            return -1;
        }
    }

    /**
     * 统一加值入口：先补满好感度，再把剩余的加到羁绊值上。
     * @return 补了好感度时返回好感度是否上升；好感度已满或补好感度失败时直接加羁绊值并返回 true
     */
    public static boolean addBondOrFavor(Entity e, int points) {
        // Zero or negative amounts change nothing and return false.
        if (e == null || points <= 0) return false;
        try {
            if (e instanceof EntityMaid maid) {
                try {
                    int before = maid.getFavorability();
                    if (before < FAVORABILITY_MAX) {
                        // For example, with favorability at 380 and points 10, allow is 4; if
                        // favorability reaches 384, gained is 4 and the remaining 6 go to bond
                        // points.
                        int allow = Math.min(FAVORABILITY_MAX - before, points);
                        maid.getFavorabilityManager().add(allow);
                        int after = maid.getFavorability();
                        // The overflow is based on the measured change rather than on allow, so
                        // whatever the favorability manager did not add still reaches bond points.
                        int gained = Math.max(0, after - before);
                        int rest = points - gained;
                        if (rest > 0) addPoints(e, rest);
                        return after > before;
                    }
                } catch (Throwable t) {
                    LoserMaster.logError("羁绊：先补好感度失败，退化为直接加羁绊值", t);
                }
            }
            // This is reached when favorability is already 384 or more, when e is not a maid, or
            // when the favorability step threw; the whole amount then goes to bond points.
            addPoints(e, points);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
