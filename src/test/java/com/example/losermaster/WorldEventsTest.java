/*
 * Checks two world-event rewards: a maid's gift box appearing near a player, and a fairy killed by
 * a player. The add helper places an entity at height 64 on z 0 at the given x and adds it to the
 * shared level. The itemsAt helper lists the kinds of dropped items in a narrow box around an x.
 * Each test changes static LoserMasterConfig fields, which all tests share, and puts the saved
 * values back in finally.
 */
package com.example.losermaster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;

import com.github.tartaricacid.touhoulittlemaid.TouhouLittleMaid;
import com.github.tartaricacid.touhoulittlemaid.entity.item.EntityBox;
import com.github.tartaricacid.touhoulittlemaid.entity.monster.EntityFairy;

import org.junit.jupiter.api.Test;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;

class WorldEventsTest {

    private static final ServerLevel LEVEL = TestHost.LEVEL;
    private static final String BOX_LINE = "终于...找到这个有你在的世界了";
    private static final String FAIRY_LINE = "终于...找到你了......请不要悲伤，我永远在你身边";

    private static <T extends Entity> T add(T entity, double x) {
        entity.setPos(x, 64, 0);
        LEVEL.addFreshEntity(entity);
        return entity;
    }

    /**
     * The box spans x ± 1, y 60 to 70 and z ± 1, so drops at offsets three blocks apart never
     * overlap.
     */
    private static List<Item> itemsAt(double x) {
        return LEVEL.getEntitiesOfClass(ItemEntity.class, new AABB(x - 1, 60, -1, x + 1, 70, 1)).stream()
                .map(e -> e.getItem().getItem()).toList();
    }

    /**
     * The player starts with no echo and no messages, so every count below is a total for this
     * test alone.
     */
    @Test
    void boxJoiningNearAPlayerGivesHimOneEchoOnce() {
        double x = TestHost.spot();
        ServerPlayer p = TestHost.player(x);
        Item echo = ModItems.ECHO_OF_LOVE.get();
        int chance = LoserMasterConfig.summonChance;
        try {
            // At 100 the test expects the reward every time, which keeps the first box's result
            // fixed.
            LoserMasterConfig.summonChance = 100;
            EntityBox box = add(new EntityBox(LEVEL), x + 3);
            assertEquals(1, p.getInventory().countItem(echo));
            assertEquals(List.of(BOX_LINE), TestHost.lines(p));

            // Adding the same box again must not pay out a second time.
            LEVEL.addFreshEntity(box);
            // This box is five blocks beyond rewardRadius, so it gives nothing even at chance 100.
            add(new EntityBox(LEVEL), x + LoserMasterConfig.rewardRadius + 5);
            LoserMasterConfig.summonChance = 0;
            // At chance 0 even a near box gives nothing, so the echo count and the message count
            // both stay at 1.
            add(new EntityBox(LEVEL), x + 3);
            assertEquals(1, p.getInventory().countItem(echo));
            assertEquals(1, TestHost.lines(p).size());
        } finally {
            LoserMasterConfig.summonChance = chance;
        }
    }

    @Test
    void fairyKilledByAPlayerDropsTheEchoAndTheCharmOnlyWhenEnabled() {
        double x = TestHost.spot();
        ServerPlayer p = TestHost.player(x);
        // A direct holder of a new damage type, with the player as the attacker, lets the handler
        // see a player kill without any registry lookup.
        DamageSource byPlayer = new DamageSource(Holder.direct(new DamageType("player", Set.of())), p);
        Item echo = ModItems.ECHO_OF_LOVE.get();
        int permille = LoserMasterConfig.fairyEchoPermille;
        boolean enabled = LoserMasterConfig.fairyEchoEnabled, charm = LoserMasterConfig.fairyDropExtraCharm;
        try {
            // At 1000 per mille the echo drops on every kill.
            LoserMasterConfig.fairyEchoPermille = 1000;
            LoserMasterConfig.fairyEchoEnabled = true;
            LoserMasterConfig.fairyDropExtraCharm = false;
            // Damage of 1000 kills the fairy in one hit.
            add(new EntityFairy(LEVEL), x + 3).hurt(byPlayer, 1000);
            assertEquals(List.of(echo), itemsAt(x + 3));
            assertEquals(List.of(FAIRY_LINE), TestHost.lines(p));

            // With the echo off, the charm setting alone makes no drop and no message, so the
            // charm depends on the echo being enabled.
            LoserMasterConfig.fairyEchoEnabled = false;
            LoserMasterConfig.fairyDropExtraCharm = true;
            add(new EntityFairy(LEVEL), x + 6).hurt(byPlayer, 1000);
            assertEquals(List.of(), itemsAt(x + 6));
            assertEquals(1, TestHost.lines(p).size());

            LoserMasterConfig.fairyEchoEnabled = true;
            add(new EntityFairy(LEVEL), x + 9).hurt(byPlayer, 1000);
            // Set.copyOf ignores the order of the drops, so only which items dropped is compared.
            assertEquals(Set.of(echo, TouhouLittleMaid.SMART_SLAB_INIT), Set.copyOf(itemsAt(x + 9)));
            assertEquals(2, TestHost.lines(p).size());
        } finally {
            LoserMasterConfig.fairyEchoPermille = permille;
            LoserMasterConfig.fairyEchoEnabled = enabled;
            LoserMasterConfig.fairyDropExtraCharm = charm;
        }
    }
}
