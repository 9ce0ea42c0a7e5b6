// Stand-in for NeoForge (mod loader): copies attachments from an old entity to its replacement.
package net.neoforged.neoforge.attachment;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class AttachmentUtils {

    private AttachmentUtils() {}

    /**
     * For each serializable attachment the old entity holds (on a death, only those marked copyOnDeath),
     * saves it to a tag and loads that tag into a fresh default on the new entity.
     */
    @SuppressWarnings("unchecked")
    public static void copyEntityAttachments(Entity from, Entity to, HolderLookup.Provider provider, boolean isDeath) {
        for (AttachmentType<?> type : NeoForgeRegistries.ATTACHMENT_TYPES) {
            if (!from.hasData(type) || !type.isSerializable() || (isDeath && !type.copiesOnDeath())) continue;
            INBTSerializable<CompoundTag> old = (INBTSerializable<CompoundTag>) from.getData(type);
            ((INBTSerializable<CompoundTag>) to.getData(type)).deserializeNBT(provider, old.serializeNBT(provider));
        }
    }
}
