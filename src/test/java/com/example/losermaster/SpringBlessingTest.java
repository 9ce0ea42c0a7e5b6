/*
 * Tests the spring blessing worn in a maid's first bauble slot: a lethal hit is cancelled once,
 * the maid is healed, cleansed, buffed and moved, and the item then cools down. Damage that
 * bypasses invulnerability still kills. The item's tooltip needs the client level to show its
 * state, so tests point Minecraft's level at the server level while reading it and clear it
 * afterwards.
 */
package com.example.losermaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Blocks;

class SpringBlessingTest {

    private static final ServerLevel LEVEL = TestHost.LEVEL;

    /** A maid wearing a fresh blessing, 2 blocks from her owner on a stone floor. */
    private static EntityMaid blessedMaid(ServerPlayer owner) {
        // A 25 by 25 stone floor at y 63 around the owner gives the blessing a floor block to move
        // the maid onto.
        for (int dx = -12; dx <= 12; dx++) {
            for (int dz = -12; dz <= 12; dz++) {
                LEVEL.setBlock(new BlockPos((int) owner.getX() + dx, 63, dz), Blocks.STONE.defaultBlockState(), 3);
            }
        }
        EntityMaid maid = TestHost.maid(owner, 2);
        maid.getMaidBauble().set(0, new ItemStack(ModItems.SPRING_BLESSING.get()));
        return maid;
    }

    private static DamageSource damage(Set<net.minecraft.tags.TagKey<DamageType>> tags) {
        // A damage type made here with only the given tags and no attacking entity, so the
        // blessing's handling depends on the tags alone.
        return new DamageSource(Holder.direct(new DamageType("test", tags)), null);
    }

    private static List<String> tooltip(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        // Uses an empty tooltip context and the normal flag, and reduces each line to a plain
        // string.
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, lines, TooltipFlag.NORMAL);
        return lines.stream().map(Component::getString).toList();
    }

    @Test
    void blessingSavesADyingMaidThenLetsHerDieWhileCoolingDown() {
        ServerPlayer p = TestHost.player(TestHost.spot());
        EntityMaid maid = blessedMaid(p);
        maid.addEffect(new MobEffectInstance(MobEffects.POISON, 200, 0));
        maid.hurt(damage(Set.of()), 1000);

        // She is still the same entity in the level, at half health, with poison removed and four
        // effects added.
        assertSame(maid, LEVEL.getEntity(maid.getUUID()));
        assertEquals(maid.getMaxHealth() / 2, maid.getHealth());
        assertNull(maid.getEffect(MobEffects.POISON));
        for (var effect : List.of(MobEffects.DAMAGE_RESISTANCE, MobEffects.REGENERATION, MobEffects.DAMAGE_BOOST,
                MobEffects.ABSORPTION)) {
            assertNotNull(maid.getEffect(effect));
        }
        // The owner is sent the vanilla totem sound.
        assertTrue(p.connection.sentPackets().stream().anyMatch(pk -> pk instanceof ClientboundSoundPacket s
                && s.getSound().value().getLocation().getPath().equals("item.totem.use")));
        // moved from (x + 2, 64, 0) onto a free floor block toward her owner
        assertEquals(64.0, maid.getY());
        // Z 0.5 is the centre of the floor block at z 0.
        assertEquals(0.5, maid.getZ());
        assertTrue(maid.getX() < p.getX() - 2);

        ItemStack blessing = maid.getMaidBauble().get(0);
        // Right after use the tooltip shows cooldownMinutes times 60 seconds left; the level is
        // cleared in finally so other tests see no client level.
        Minecraft.getInstance().level = LEVEL;
        try {
            assertTrue(tooltip(blessing).contains("冷却中：还需 " + LoserMasterConfig.cooldownMinutes * 60 + " 秒"));
        } finally {
            Minecraft.getInstance().level = null;
        }
        TestHost.tick(1);
        // One tick later the blessing is still cooling down, so the same hit kills her.
        maid.hurt(damage(Set.of()), 1000);
        assertTrue(maid.isRemoved());
        assertNull(LEVEL.getEntity(maid.getUUID()));
    }

    @Test
    void damageBypassingInvulnerabilityKillsAndLeavesTheBlessingReady() {
        EntityMaid maid = blessedMaid(TestHost.player(TestHost.spot()));
        // Damage tagged as bypassing invulnerability kills through the blessing.
        maid.hurt(damage(Set.of(DamageTypeTags.BYPASSES_INVULNERABILITY)), 1000);
        assertNull(LEVEL.getEntity(maid.getUUID()));

        ItemStack blessing = maid.getMaidBauble().get(0);
        // Without a client level the tooltip shows neither the cooldown line nor the ready line.
        assertFalse(tooltip(blessing).stream().anyMatch(l -> l.startsWith("冷却中") || l.equals("春风已就绪")));
        Minecraft.getInstance().level = LEVEL;
        try {
            // With the level set it reads ready, so the blessing was not spent on a death it could
            // not stop.
            assertTrue(tooltip(blessing).contains("春风已就绪"));
        } finally {
            Minecraft.getInstance().level = null;
        }
    }
}
