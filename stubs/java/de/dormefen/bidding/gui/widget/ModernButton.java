// Stand-in for the bidding core's themed button: variant colour, press handler, optional confirm click.
package de.dormefen.bidding.gui.widget;

import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.render.UiDraw;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public class ModernButton extends AbstractWidget {
    private static final long CONFIRM_MS = 3000L;

    private Variant variant;
    private final Consumer<ModernButton> onPress;
    private @Nullable Component confirmPrompt;
    private long armedAtMs;

    public ModernButton(int x, int y, int w, int h, Component label, Variant variant, Consumer<ModernButton> onPress) {
        super(x, y, w, h, label);
        this.variant = variant;
        this.onPress = onPress;
    }

    public ModernButton tooltip(Component text) {
        setTooltip(Tooltip.create(text));
        return this;
    }

    public ModernButton enabled(boolean enabled) {
        active = enabled;
        return this;
    }

    /** The first click only arms the button and shows prompt; a second click within 3 s presses it. */
    public ModernButton confirm(Component prompt) {
        confirmPrompt = prompt;
        return this;
    }

    public void setVariant(Variant variant) {
        this.variant = variant;
    }

    public Variant variant() {
        return variant;
    }

    public boolean armed() {
        return confirmPrompt != null && armedAtMs != 0 && System.currentTimeMillis() - armedAtMs < CONFIRM_MS;
    }

    @Override
    protected void onClick(MouseButtonEvent event, boolean doubleClick) {
        if (confirmPrompt != null && !armed()) {
            armedAtMs = System.currentTimeMillis();
            return;
        }
        armedAtMs = 0;
        onPress.accept(this);
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        boolean hover = active && isMouseOver(mouseX, mouseY);
        int color = armed() ? Variant.DANGER.color : variant.color;
        g.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(),
                UiDraw.withAlpha(color, !active ? 0x60 : hover ? 0xFF : 0xD0));
        Font font = Minecraft.getInstance().font;
        Component label = armed() ? confirmPrompt : getMessage();
        g.text(font, label, getX() + (getWidth() - font.width(label)) / 2, getY() + (getHeight() - 8) / 2,
                active ? ModConfig.get().text() : ModConfig.get().muted(), true);
    }

    public enum Variant {
        NEUTRAL(0xFF2E2A3B),
        PRIMARY(0xFF6D4AE0),
        SUCCESS(0xFF1F9D55),
        DANGER(0xFFC53030),
        WARNING(0xFFD97706),
        SELECTED(0xFFF5B83D);

        final int color;

        Variant(int color) {
            this.color = color;
        }
    }
}
