/*
 * Covers what happens when a player sneak-clicks a maid with the echo of love or a gift, how gift
 * boxes open, how points split between favorability and bond, and how gift rolls map to types.
 * Tests spawn players and maids through TestHost and click with TestHost.sneakClick. Results are
 * read from the maid, the stack in hand, chat lines and the packets sent to each player. Repeat
 * clicks by one player are spaced with tick(2) because a second click in the same tick is skipped.
 */
package com.example.losermaster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import com.example.losermaster.bond.BondAttachment;
import com.example.losermaster.bond.BondSourceGift;
import com.example.losermaster.item.GiftItem;
import com.example.losermaster.item.GiftType;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import org.junit.jupiter.api.Test;

import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

class InteractionTest {

    private static final ServerLevel LEVEL = TestHost.LEVEL;

    /**
     * Counts the packets of one class among those sent to this player's connection, so effects can
     * be checked per player.
     */
    private static long count(ServerPlayer p, Class<?> packet) {
        return p.connection.sentPackets().stream().filter(packet::isInstance).count();
    }

    private static int gifts(ServerPlayer p) {
        // Sums the counts of every gift item from ModItems.allGifts in the player's inventory.
        return ModItems.allGifts().stream().mapToInt(g -> p.getInventory().countItem(g)).sum();
    }

    private static ItemStack gift(GiftType type) {
        return new ItemStack(ModItems.giftOf(type));
    }

    // A gift type other than the maid's favourite of today.
    private static GiftType notFavorite(EntityMaid maid) {
        GiftType fav = BondSourceGift.favoriteOf(maid);
        // Picks SWEET, or CAKE when SWEET is today's favourite, so the result never matches it.
        return fav == GiftType.SWEET ? GiftType.CAKE : GiftType.SWEET;
    }

    private static void sit(EntityMaid maid) {
        // All three sitting markers are set, matching the three that standing checks, so a maid
        // counts as standing only if each one is cleared.
        maid.setOrderedToSit(true);
        maid.setInSittingPose(true);
        maid.setPose(Pose.SITTING);
    }

    private static boolean standing(EntityMaid maid) {
        return !maid.isOrderedToSit() && !maid.isInSittingPose() && maid.getPose() == Pose.STANDING;
    }

    @Test
    void echoFillsFavorabilityOnceForThatPlayerAndIsRefusedAtMax() {
        double x = TestHost.spot();
        ServerPlayer p = TestHost.player(x);
        ServerPlayer bystander = TestHost.player(x);
        EntityMaid maid = TestHost.maid(p, 2);
        EntityMaid second = TestHost.maid(p, 3);
        ItemStack echoes = new ItemStack(ModItems.ECHO_OF_LOVE.get(), 2);

        // The maid starts at 0 favorability; one echo fills it to 384 and one of the two is used
        // up.
        TestHost.sneakClick(p, maid, echoes);
        assertEquals(384, maid.getFavorability());
        assertEquals(1, echoes.getCount());
        // Effects reach only the clicking player: one particle packet per configured particle and
        // one sound, none to the bystander at the same spot.
        assertEquals(LoserMasterConfig.particleCount, count(p, ClientboundLevelParticlesPacket.class));
        assertEquals(1, count(p, ClientboundSoundPacket.class));
        assertEquals(0, count(bystander, ClientboundLevelParticlesPacket.class)
                + count(bystander, ClientboundSoundPacket.class));

        // A second click by the same player in the same tick is skipped.
        TestHost.sneakClick(p, second, echoes);
        assertEquals(0, second.getFavorability());

        TestHost.tick(2);
        // The maid is already at 384, so this click is refused and the stack keeps its last echo.
        TestHost.sneakClick(p, maid, echoes);
        assertEquals(1, echoes.getCount());

        TestHost.tick(2);
        // In creative mode the echo still fills favorability but is not consumed.
        p.getAbilities().instabuild = true;
        TestHost.sneakClick(p, second, echoes);
        assertEquals(384, second.getFavorability());
        assertEquals(1, echoes.getCount());

        List<String> lines = TestHost.lines(p);
        // Three lines: the fill message, one of two refusal messages, and the fill message again
        // for the second maid.
        assertEquals(3, lines.size());
        assertEquals("再次见面时，心跳比我先认出你", lines.get(0));
        assertTrue(List.of("无需证明，你们的情谊早已不必言明，永生永世，沧海桑田", "不必多言——你早就是我旅途的一部分了")
                .contains(lines.get(1)), lines.get(1));
        assertEquals(lines.get(0), lines.get(2));
    }

    @Test
    void ownersGiftFillsFavorabilityThenBondOncePerDay() {
        double x = TestHost.spot();
        ServerPlayer p = TestHost.player(x);
        ServerPlayer stranger = TestHost.player(x);
        EntityMaid maid = TestHost.maid(p, 2);
        EntityMaid other = TestHost.maid(p, 3);
        String name = LoserMasterConfig.maidNameCustom;
        LoserMasterConfig.maidNameCustom = "Kiri";
        try {
            // A non-favourite gift is worth 15: from 374, 10 fill favorability to 384 and the
            // other 5 go to the bond.
            maid.setFavorability(374);
            ItemStack stack = new ItemStack(ModItems.giftOf(notFavorite(maid)), 2);
            TestHost.sneakClick(p, maid, stack);
            assertEquals(384, maid.getFavorability());
            assertEquals(5, BondAttachment.getPointsSafe(maid));
            assertEquals(1, stack.getCount());
            assertEquals(1, TestHost.lines(p).size());

            // The default cap of one gift a day refuses the next one and keeps it.
            TestHost.tick(2);
            TestHost.sneakClick(p, maid, stack);
            assertEquals(5, BondAttachment.getPointsSafe(maid));
            assertEquals(1, stack.getCount());
            assertEquals(2, TestHost.lines(p).size());
            // The refusal line names the maid by the configured custom name, set to Kiri above and
            // restored in finally.
            assertTrue(TestHost.lines(p).get(1).contains("Kiri"), TestHost.lines(p).get(1));

            ItemStack strangers = gift(GiftType.FLOWER);
            // A player who does not own the maid gets nothing: no points, no item used, no
            // message.
            TestHost.sneakClick(stranger, other, strangers);
            assertEquals(0, other.getFavorability());
            assertEquals(0, BondAttachment.getPointsSafe(other));
            assertEquals(1, strangers.getCount());
            assertTrue(TestHost.lines(stranger).isEmpty());
        } finally {
            LoserMasterConfig.maidNameCustom = name;
        }
    }

    @Test
    void sneakClickWithEchoOrGiftKeepsTheMaidStandingForTheWindow() {
        double x = TestHost.spot();
        ServerPlayer p = TestHost.player(x);
        ServerPlayer q = TestHost.player(x);
        EntityMaid echoed = TestHost.maid(p, 2);
        EntityMaid gifted = TestHost.maid(q, 3);
        List<EntityMaid> maids = List.of(echoed, gifted);

        TestHost.sneakClick(p, echoed, new ItemStack(ModItems.ECHO_OF_LOVE.get()));
        TestHost.sneakClick(q, gifted, gift(GiftType.CAKE));
        // The owner's click would otherwise toggle her sitting.
        maids.forEach(m -> assertTrue(standing(m)));

        // Sitting them one tick later is undone, as the window is still open.
        maids.forEach(InteractionTest::sit);
        TestHost.tick(1);
        maids.forEach(m -> assertTrue(standing(m)));

        TestHost.tick(19);
        // Twenty ticks after that check the maids may sit again, so the window ends within 21
        // ticks of the click.
        maids.forEach(InteractionTest::sit);
        TestHost.tick(1);
        maids.forEach(m -> assertFalse(standing(m)));
    }

    @Test
    void giftBoxGivesOneGiftAndUsesUpOneBox() {
        ServerPlayer p = TestHost.player(TestHost.spot());
        ItemStack box = new ItemStack(ModItems.GIFT_BOX.get(), 2);
        p.setItemInHand(InteractionHand.MAIN_HAND, box);

        // Using a box takes one from the stack in hand and gives one gift.
        box.getItem().use(LEVEL, p, InteractionHand.MAIN_HAND);
        assertEquals(1, box.getCount());
        assertEquals(1, gifts(p));

        p.getAbilities().instabuild = true;
        // Creative mode opens a box without consuming it.
        box.getItem().use(LEVEL, p, InteractionHand.MAIN_HAND);
        assertEquals(1, box.getCount());
        assertEquals(2, gifts(p));

        // With every other slot full the gift lands at the player's feet.
        p.getAbilities().instabuild = false;
        // Every slot but the selected one, which holds the box, is filled, so the inventory has no
        // room for the gift.
        for (int i = 0; i < p.getInventory().items.size(); i++) {
            if (i != p.getInventory().selected) p.getInventory().items.set(i, new ItemStack(Items.PINK_PETALS, 64));
        }
        box.getItem().use(LEVEL, p, InteractionHand.MAIN_HAND);
        assertEquals(0, box.getCount());
        // Searching one block around the player must find exactly one dropped stack holding one
        // gift.
        List<ItemEntity> dropped = LEVEL.getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(1));
        assertEquals(1, dropped.size());
        assertInstanceOf(GiftItem.class, dropped.get(0).getItem().getItem());
        assertEquals(1, dropped.get(0).getItem().getCount());
    }

    @Test
    void addBondOrFavorFillsFavorabilityUpTo384ThenBond() {
        EntityMaid maid = TestHost.maid(TestHost.player(TestHost.spot()), 2);
        // addBondOrFavor returns true when it changed something; 10 added to 0 favorability stays
        // there.
        assertTrue(BondAttachment.addBondOrFavor(maid, 10));
        assertEquals(10, maid.getFavorability());
        assertEquals(0, BondAttachment.getPointsSafe(maid));

        maid.setFavorability(380);
        // From 380, 4 reach the 384 cap and the other 6 spill into the bond.
        assertTrue(BondAttachment.addBondOrFavor(maid, 10));
        assertEquals(384, maid.getFavorability());
        assertEquals(6, BondAttachment.getPointsSafe(maid));

        assertTrue(BondAttachment.addBondOrFavor(maid, 10));
        assertEquals(16, BondAttachment.getPointsSafe(maid));

        // Zero and negative amounts return false and change neither value.
        assertFalse(BondAttachment.addBondOrFavor(maid, 0));
        assertFalse(BondAttachment.addBondOrFavor(maid, -5));
        assertEquals(384, maid.getFavorability());
        assertEquals(16, BondAttachment.getPointsSafe(maid));
    }

    @Test
    void favoriteGiftGivesTwentyAndNoCapOrNoOwnerLetsGiftsThrough() {
        double x = TestHost.spot();
        ServerPlayer p = TestHost.player(x);
        EntityMaid maid = TestHost.maid(p, 2);
        EntityMaid stray = new EntityMaid(LEVEL);
        stray.setPos(x + 3, 64, 0);
        LEVEL.addFreshEntity(stray);
        maid.setFavorability(384);
        stray.setFavorability(384);
        int cap = LoserMasterConfig.bondGiftDailyCap;
        // A cap of 0 removes the daily limit, so two gifts from the same owner on one day both
        // count; the old cap is restored in finally.
        LoserMasterConfig.bondGiftDailyCap = 0;
        try {
            // Today's favourite gives 20 bond points and a non-favourite 15, so the total after
            // both is 35.
            TestHost.sneakClick(p, maid, gift(BondSourceGift.favoriteOf(maid)));
            assertEquals(20, BondAttachment.getPointsSafe(maid));
            TestHost.tick(2);
            TestHost.sneakClick(p, maid, gift(notFavorite(maid)));
            assertEquals(35, BondAttachment.getPointsSafe(maid));
        } finally {
            LoserMasterConfig.bondGiftDailyCap = cap;
        }
        TestHost.tick(2);
        // The stray maid has no owner, so this player's gift is accepted and counted under the
        // default cap.
        TestHost.sneakClick(p, stray, gift(notFavorite(stray)));
        assertEquals(15, BondAttachment.getPointsSafe(stray));
    }

    @Test
    void byRollMapsRollsToWeightedBuckets() {
        // Rolls 0 and 18 give SWEET, 19 FLOWER, 75 STORYBOOK, 76 and 99 CAKE. Rolls outside 0..99
        // are expected as if wrapped into that range, so -7 acts as 93, 100 as 0 and 119 as 19.
        int[] rolls = {0, 18, 19, 75, 76, 99, -7, 100, 119};
        GiftType[] expected = {GiftType.SWEET, GiftType.SWEET, GiftType.FLOWER, GiftType.STORYBOOK, GiftType.CAKE,
                GiftType.CAKE, GiftType.CAKE, GiftType.SWEET, GiftType.FLOWER};
        assertEquals(Arrays.asList(expected), Arrays.stream(rolls).mapToObj(GiftType::byRoll).toList());
    }
}
