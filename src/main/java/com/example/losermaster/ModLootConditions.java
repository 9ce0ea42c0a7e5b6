/*
 * Creates the loot-condition-type register for the loser_master namespace and adds one entry,
 * fairy_echo_chance. Its supplier hands back the TYPE constant already held by
 * FairyEchoChanceCondition instead of building a new type.
 */
package com.example.losermaster;

import com.example.losermaster.loot.FairyEchoChanceCondition;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 战利品条件类型注册：把 FairyEchoChanceCondition 登记到
 * {@link net.minecraft.core.registries.Registries#LOOT_CONDITION_TYPE} 注册表，
 * 这样战利品表的 {@code "condition": "loser_master:fairy_echo_chance"} 才能解析。
 */
public final class ModLootConditions {

    public static final DeferredRegister<LootItemConditionType> LOOT_CONDITIONS =
            DeferredRegister.create(Registries.LOOT_CONDITION_TYPE, "loser_master");

    /** 自定义战利品条件 fairy_echo_chance。 */
    public static final DeferredHolder<LootItemConditionType, LootItemConditionType> FAIRY_ECHO_CHANCE =
            LOOT_CONDITIONS.register("fairy_echo_chance", () -> FairyEchoChanceCondition.TYPE);

    private ModLootConditions() {}
}
