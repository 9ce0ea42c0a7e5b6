// Stand-in for Minecraft (host game): a condition in loot data.
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;

import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemCondition extends Predicate<LootContext> {

    LootItemConditionType getType();
}
