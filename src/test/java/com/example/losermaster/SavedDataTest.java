/*
 * Checks that a maid's bond and daily gift counter survive being copied to a new maid, as happens
 * on death, and that bad stored values are clamped to 0 when read.
 */
package com.example.losermaster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.losermaster.bond.BondAttachment;
import com.example.losermaster.bond.GiftCounterAttachment;
import com.github.tartaricacid.touhoulittlemaid.entity.passive.EntityMaid;

import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.attachment.AttachmentUtils;

class SavedDataTest {

    private static final ServerLevel LEVEL = TestHost.LEVEL;

    @Test
    void bondAndGiftCounterSaveLoadAndAreCopiedOnDeath() {
        EntityMaid maid = new EntityMaid(LEVEL);
        BondAttachment.Bond bond = BondAttachment.get(maid);
        bond.setPoints(250);
        bond.setAbsorb(7);
        bond.setAbsorbCooldownEnd(1234L);
        // One accepted gift at game time 50000, which falls in day 2 since 50000 / 24000 rounds
        // down to 2.
        GiftCounterAttachment.markAccepted(maid, 50_000L);

        EntityMaid revived = new EntityMaid(LEVEL);
        AttachmentUtils.copyEntityAttachments(maid, revived, null, true);
        assertEquals(bond.serializeNBT(null), BondAttachment.get(revived).serializeNBT(null));
        assertEquals(250, BondAttachment.getPointsSafe(revived));
        assertEquals(1, GiftCounterAttachment.acceptedToday(revived, 50_000L));
        // The copied counter belongs to day 2, so a new day starts again from zero.
        assertEquals(0, GiftCounterAttachment.acceptedToday(revived, 72_000L));

        CompoundTag broken = new CompoundTag();
        // Negative points and a negative cooldown end must both read back as 0.
        broken.putInt("Points", -5);
        broken.putLong("AbsorbCooldownEnd", -1L);
        BondAttachment.Bond loaded = new BondAttachment.Bond();
        loaded.deserializeNBT(null, broken);
        assertEquals(0, loaded.getPoints());
        assertEquals(0L, loaded.getAbsorbCooldownEnd());
    }
}
