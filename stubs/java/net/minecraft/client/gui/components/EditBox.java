// Stand-in for Minecraft's EditBox: a text field with value, max length, filter, responder,
// hint and typing at the end (BACKSPACE deletes the last character).
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Only appending a code point and deleting the last one edit the text; Minecraft's EditBox keeps a
 * cursor and a selection.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private Predicate<String> filter = s -> true;
    private @Nullable Consumer<String> responder;
    private @Nullable Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    /** Sets the value (cut to the max length) unless the filter refuses it; the responder hears changes. */
    public void setValue(String next) {
        if (next.length() > maxLength) next = next.substring(0, maxLength);
        // The value is cut before the filter runs, and unchanged text skips the responder;
        // Minecraft filters the uncut text and calls the responder on every accepted value.
        if (!filter.test(next) || next.equals(value)) return;
        value = next;
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setResponder(@Nullable Consumer<String> responder) { this.responder = responder; }

    public void setFilter(Predicate<String> filter) { this.filter = filter; }

    public void setHint(@Nullable Component hint) { this.hint = hint; }

    public @Nullable Component getHint() { return hint; }

    public void setEditable(boolean editable) { this.editable = editable; }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!isFocused() || !editable || !active) return false;
        String typed = Character.toString(event.codepoint());
        if (value.length() + typed.length() <= maxLength) setValue(value + typed);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!isFocused() || !editable || !active || event.key() != 259) return false;
        if (!value.isEmpty()) setValue(value.substring(0, value.offsetByCodePoints(value.length(), -1)));
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        int ty = getY() + (getHeight() - 8) / 2;
        if (!value.isEmpty()) g.text(font, value, getX() + 4, ty, 0xFFE0E0E0, true);
        else if (hint != null) g.text(font, hint, getX() + 4, ty, 0xFF808080, false);
    }
}
