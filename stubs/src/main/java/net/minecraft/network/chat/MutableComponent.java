// Stand-in for Minecraft (host game): a chat text that takes styles.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {

    private final String text;
    private final List<ChatFormatting> styles = new ArrayList<>();

    public MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent withStyle(ChatFormatting style) {
        styles.add(style);
        return this;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        // Gives only the text, while Minecraft's toString also shows the component's structure and
        // style.
        return text;
    }
}
