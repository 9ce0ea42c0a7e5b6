// Stand-in for Minecraft (host game): a chat text.
package net.minecraft.network.chat;

public interface Component {

    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** No language files are loaded here, so a translatable text reads as its key. */
    static MutableComponent translatable(String key) {
        return new MutableComponent(key);
    }
}
