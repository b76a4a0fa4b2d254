// Stand-in for the bidding core's themed base screen: centred panel, open animation, toasts, plaque.
package de.dormefen.bidding.gui;

import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.render.Anim;
import de.dormefen.bidding.render.UiDraw;
import de.dormefen.bidding.util.Branding;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public abstract class BiddingScreen extends Screen {
    private static final long OPEN_MS = 150L;
    private static final long TOAST_MS = 2500L;
    private static final float PLAQUE_SCALE = 0.55F;

    protected final @Nullable Screen parent;
    protected int px, py, pw, ph;
    private long openedAtMs;
    private @Nullable Component toast;
    private int toastColor;
    private long toastAtMs;

    protected BiddingScreen(Component title, @Nullable Screen parent) {
        super(title);
        this.parent = parent;
    }

    /** Draws the screen's content; widgets are drawn by renderWidgets from inside it. */
    protected abstract void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta);

    /** How far (px) the content starts below its place while opening. */
    protected float openOffsetY() {
        return 10f;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        if (openedAtMs == 0) {
            openedAtMs = System.currentTimeMillis();
        }
        extractBackground(g, mouseX, mouseY, delta);
        g.pose().pushMatrix();
        g.pose().translate(0f, offsetY());
        renderContent(g, (int) Math.floor(transformMouseX(mouseX)), (int) Math.floor(transformMouseY(mouseY)), delta);
        g.pose().popMatrix();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        g.fill(0, 0, width, height, 0x88000000);
    }

    /** Centres a w x h panel, clamped to the screen with a 4 px margin. */
    protected void layoutPanel(int w, int h) {
        pw = Math.max(0, Math.min(w, width - 8));
        ph = Math.max(0, Math.min(h, height - 8));
        px = (width - pw) / 2;
        py = (height - ph) / 2;
    }

    protected void renderWidgets(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        for (Renderable r : renderables()) {
            r.extractRenderState(g, mouseX, mouseY, delta);
        }
    }

    /** 0..1 over the first 150 ms after the first frame; 1 when animations are off. */
    public float rawOpenProgress() {
        if (!Anim.enabled()) {
            return 1f;
        }
        return openedAtMs == 0 ? 0f : Anim.clamp01((System.currentTimeMillis() - openedAtMs) / (float) OPEN_MS);
    }

    private float offsetY() {
        return openOffsetY() * (1f - Anim.easeOutCubic(rawOpenProgress()));
    }

    protected double transformMouseX(double x) {
        return x;
    }

    protected double transformMouseY(double y) {
        return y - offsetY();
    }

    private MouseButtonEvent transform(MouseButtonEvent e) {
        return new MouseButtonEvent(transformMouseX(e.x()), transformMouseY(e.y()), e.button());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return super.mouseClicked(transform(event), doubleClick);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return super.mouseReleased(transform(event));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return super.mouseDragged(transform(event), dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        return super.mouseScrolled(transformMouseX(x), transformMouseY(y), scrollX, scrollY);
    }

    @Override
    public void onClose() {
        (minecraft != null ? minecraft : Minecraft.getInstance()).gui.setScreen(parent);
    }

    // --- toasts ---

    public void toast(Component text, int color) {
        toast = text;
        toastColor = color;
        toastAtMs = System.currentTimeMillis();
    }

    public void toastError(Component text) {
        toast(text, ModConfig.get().danger());
    }

    public void toastSuccess(Component text) {
        toast(text, ModConfig.get().success());
    }

    /** The last toast shown (kept after it fades), or null. */
    public @Nullable Component lastToast() {
        return toast;
    }

    protected void drawToast(GuiGraphicsExtractor g, int centerX, int y) {
        if (toast == null || System.currentTimeMillis() - toastAtMs > TOAST_MS) {
            return;
        }
        int w = font.width(toast) + 16;
        g.fill(centerX - w / 2, y - 4, centerX + w / 2, y + 13, UiDraw.surface(ModConfig.get().card()));
        g.text(font, toast, centerX - font.width(toast) / 2, y, toastColor, false);
    }

    // --- labels and plaque ---

    protected void sectionLabel(GuiGraphicsExtractor g, Component label, int x, int y, int color) {
        g.text(font, label, x, y, color, false);
    }

    protected void drawPlaque(GuiGraphicsExtractor g, int rightX, int y) {
        Component plaque = Branding.plaque(ModConfig.get().gold());
        UiDraw.scaled(g, font, plaque, rightX - plaqueWidth(), y, PLAQUE_SCALE, ModConfig.get().gold(), false);
    }

    protected int plaqueWidth() {
        return (int) Math.ceil(font.width(Branding.plaque(0)) * PLAQUE_SCALE);
    }
}
