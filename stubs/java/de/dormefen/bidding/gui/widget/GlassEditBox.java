// Stand-in for the bidding core's glass-styled text field (an EditBox with fluent hint/validator).
package de.dormefen.bidding.gui.widget;

import java.util.function.Predicate;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

public class GlassEditBox extends EditBox {
    public GlassEditBox(Font font, int x, int y, int w, int h, Component message) {
        super(font, x, y, w, h, message);
    }

    public GlassEditBox hint(Component hint) {
        setHint(hint);
        return this;
    }

    /** Input filter: a new value that fails it is refused. */
    public GlassEditBox validator(Predicate<String> valid) {
        setFilter(valid);
        return this;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), isFocused() ? 0x60FFFFFF : 0x40FFFFFF);
        super.extractWidgetRenderState(g, mouseX, mouseY, delta);
    }
}
