// Stand-in for Minecraft's MutableComponent: contents plus appended siblings; styles keep the text.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();

    public MutableComponent(ComponentContents contents) { this.contents = contents; }

    @Override
    public ComponentContents getContents() { return contents; }

    @Override
    public List<Component> getSiblings() { return siblings; }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(contents.text());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(contents);
        copy.siblings.addAll(siblings);
        return copy;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    /**
     * Ignores the format and keeps no style in this stub, unlike Minecraft, which applies it to
     * this component's style.
     */
    public MutableComponent withStyle(ChatFormatting format) { return this; }

    /**
     * Ignores the colour in this stub, unlike Minecraft, which sets it on the style.
     */
    public MutableComponent withColor(int rgb) { return this; }

    @Override
    public String toString() { return getString(); }
}
