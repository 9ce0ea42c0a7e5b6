/*
 * Thin wrappers for adding, removing and checking attribute modifiers by id on a living entity.
 * Every method checks its arguments and catches all throwables; the mutating methods log failures,
 * and hasModifier returns false. applyModifier removes any modifier with the same id through the
 * AttributeInstance overload before adding, so the newest amount and operation replace the earlier
 * one.
 */
package com.example.losermaster.bond;

import com.example.losermaster.LoserMaster;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * 属性修饰符小助手。
 *
 * 设计：
 * - 所有方法内部 try-catch，失败只记日志。
 * - 用 transient 修饰符挂载（不随实体存盘）。
 */
public final class BonusHelper {

    /**
     * The private constructor leaves only static use.
     */
    private BonusHelper() {}

    /**
     * 为 {@code entity} 的指定属性挂载（或更新）一个修饰符。
     *
     * 传入 operation 决定修饰符语义。
     * 如果同 ID 的修饰符已存在则先移除旧的，再添加新的，安全幂等。
     */
    public static void applyModifier(LivingEntity entity, Holder<Attribute> attr,
                                     ResourceLocation modifierId, double amount,
                                     AttributeModifier.Operation operation) {
        try {
            if (entity == null || attr == null || modifierId == null) return;
            AttributeInstance instance = entity.getAttribute(attr);
            if (instance == null) return;
            // 先移除同ID的旧modifier（幂等）
            removeModifier(instance, modifierId);
            // Transient modifiers are not saved with the entity, so callers have to apply them
            // again after it reloads.
            instance.addTransientModifier(new AttributeModifier(modifierId, amount, operation));
        } catch (Throwable t) {
            LoserMaster.logError("挂属性修饰符失败（已忽略）", t);
        }
    }

    /** 移除实体指定属性上的修饰符。 */
    public static void removeModifier(LivingEntity entity, Holder<Attribute> attr,
                                      ResourceLocation modifierId) {
        try {
            if (entity == null || attr == null || modifierId == null) return;
            AttributeInstance instance = entity.getAttribute(attr);
            // instance is null when the entity lacks the attribute, and the overload then returns
            // without doing anything.
            removeModifier(instance, modifierId);
        } catch (Throwable t) {
            LoserMaster.logError("移除属性修饰符失败（已忽略）", t);
        }
    }

    /** 直接移除一个 {@link AttributeInstance} 上的修饰符。 */
    public static void removeModifier(AttributeInstance instance,
                                      ResourceLocation modifierId) {
        try {
            if (instance == null || modifierId == null) return;
            instance.removeModifier(modifierId);
        } catch (Throwable t) {
            LoserMaster.logError("移除属性修饰符失败（已忽略）", t);
        }
    }

    /** 查询实体是否挂载了指定 ID 的修饰符。 */
    public static boolean hasModifier(LivingEntity entity, Holder<Attribute> attr,
                                      ResourceLocation modifierId) {
        try {
            if (entity == null || attr == null || modifierId == null) return false;
            AttributeInstance instance = entity.getAttribute(attr);
            // A missing attribute counts as having no such modifier.
            return instance != null && instance.hasModifier(modifierId);
        } catch (Throwable t) {
            return false;
        }
    }
}
