// Stand-in for Minecraft's GUI draw recorder: draws nothing, but keeps every text with its
// position (transformed by pose()), so the host can list what a frame shows.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * text() ignores its font and shadow arguments and keeps the rounded, pose-transformed position;
 * fill, blit, item, scissor and tooltip calls are dropped, whereas Minecraft's class renders each
 * of them.
 */
public class GuiGraphicsExtractor {
    public record Text(String text, int x, int y, int color) {}

    private final int guiWidth, guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(64);
    private final List<Text> texts = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() { return guiWidth; }

    public int guiHeight() { return guiHeight; }

    public Matrix3x2fStack pose() { return pose; }

    public List<Text> texts() { return texts; }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        Vector2f p = pose.transformPosition(x, y, new Vector2f());
        texts.add(new Text(text, Math.round(p.x), Math.round(p.y), color));
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        text(font, text.getString(), x, y, color, shadow);
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
    }

    public void disableScissor() {
    }

    public void nextStratum() {
    }

    public void item(ItemStack stack, int x, int y) {
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
            int uWidth, int vHeight, int texWidth, int texHeight) {
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h,
            int uWidth, int vHeight, int texWidth, int texHeight, int color) {
    }
}
