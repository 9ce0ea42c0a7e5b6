// Stand-in for NeoForge (mod loader): something that carries data attachments.
package net.neoforged.neoforge.attachment;

public interface IAttachmentHolder {

    /** The attached value, created from the type's default on first access. */
    <T> T getData(AttachmentType<T> type);

    boolean hasData(AttachmentType<?> type);
}
