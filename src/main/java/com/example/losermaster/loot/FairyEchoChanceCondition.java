/*
 * Rolls a per-mille drop chance read from global config at each test, so config changes apply at
 * once. It is a stateless singleton whose unit codec serializes no fields.
 */
package com.example.losermaster.loot;

import com.example.losermaster.LoserMaster;
import com.example.losermaster.LoserMasterConfig;
import com.mojang.serialization.MapCodec;

import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;

public class FairyEchoChanceCondition implements LootItemCondition {

    public static final FairyEchoChanceCondition INSTANCE = new FairyEchoChanceCondition();
    public static final MapCodec<FairyEchoChanceCondition> CODEC = MapCodec.unit(INSTANCE);
    public static final LootItemConditionType TYPE = new LootItemConditionType(CODEC);

    @Override
    public LootItemConditionType getType() {
        return TYPE;
    }

    @Override
    public boolean test(LootContext ctx) {
        try {
            if (!LoserMasterConfig.fairyEchoEnabled) return false;
            int p = LoserMasterConfig.fairyEchoPermille;
            // Zero or less never passes and 1000 or more always does, both skipping the random
            // draw.
            if (p <= 0) return false;
            if (p >= 1000) return true;
            // Example: 250 gives 0.25, passing about one roll in four.
            return ctx.getRandom().nextDouble() < (p / 1000.0);
        } catch (Throwable t) {
            LoserMaster.logError("掉落条件判定出错（按不掉落处理）", t);
            return false;
        }
    }
}
