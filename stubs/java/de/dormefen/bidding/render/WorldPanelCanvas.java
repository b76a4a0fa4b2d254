// Stand-in for the bidding core's world-space panel canvas: placement, board arbitration and text
// measuring compute for real; texts drawn on the panel are kept in texts() (cleared by beginPanel);
// shapes draw nothing.
package de.dormefen.bidding.render;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public final class WorldPanelCanvas {
    /** Blocks per panel pixel at scale 1 (a 440 px board is about 3.4 blocks wide). */
    private static final double BLOCKS_PER_PX = 1.0 / 128.0;
    /** Half the horizontal field of view that a smart-fit board must stay within. */
    private static final double HALF_FOV = Math.toRadians(35);
    private static final double NEAR_BOARDS = 6.0;
    private static final List<String> TEXTS = new ArrayList<>();
    private static final Map<String, BoardState> BOARDS = new ConcurrentHashMap<>();
    private static volatile @Nullable String focusedBoard;
    /** The last camera position seen by beginPanel; the stand-in player has no position of its own. */
    private static volatile Vec3 viewer = new Vec3(0, 0, 0);

    private final Font font;
    private int layer;

    public WorldPanelCanvas(Minecraft mc, PoseStack poseStack, SubmitNodeCollector collector, Font font) {
        this.font = font;
    }

    public record SmartPlacement(double x, double y, double z, float yaw) {}

    private record BoardState(boolean enabled, boolean activeEvent, double x, double y, double z) {}

    /** Texts drawn on the panels since the last beginPanel, in order. */
    public static List<String> texts() {
        synchronized (TEXTS) {
            return List.copyOf(TEXTS);
        }
    }

    // --- placement ---

    /** distance blocks in front of the viewer (yaw 0 looks to +z) at eye height, turned to face it. */
    public static SmartPlacement computeSmartPlacement(@Nullable ClientLevel level, LocalPlayer player, float scale,
            int panelW, int panelH, boolean smartFit, float distance) {
        float viewYaw = 0f;
        double rad = Math.toRadians(viewYaw);
        Vec3 eye = viewer;
        return new SmartPlacement(eye.x - Math.sin(rad) * distance, eye.y, eye.z + Math.cos(rad) * distance,
                wrapDegrees(viewYaw + 180f));
    }

    /** Moves the placement sideways (along the board's width) until it is clear of every other enabled board. */
    public static SmartPlacement avoidOtherBoards(String boardId, SmartPlacement p, int panelW) {
        double width = panelW * BLOCKS_PER_PX;
        double rad = Math.toRadians(p.yaw());
        double rightX = Math.cos(rad), rightZ = Math.sin(rad);
        SmartPlacement out = p;
        for (int tries = 0; tries < 8 && collides(boardId, out, width); tries++) {
            out = new SmartPlacement(out.x() + rightX * width * 1.1, out.y(), out.z() + rightZ * width * 1.1, out.yaw());
        }
        return out;
    }

    private static boolean collides(String boardId, SmartPlacement p, double width) {
        for (Map.Entry<String, BoardState> e : BOARDS.entrySet()) {
            BoardState b = e.getValue();
            if (!e.getKey().equals(boardId) && b.enabled()) {
                double dx = b.x() - p.x(), dz = b.z() - p.z();
                if (Math.abs(b.y() - p.y()) < 2.5 && dx * dx + dz * dz < width * width) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void setFocusedBoard(String boardId) {
        focusedBoard = boardId;
    }

    /** With smart fit, shrinks the scale so the board fits 90 % of the view width from the viewer (at least 0.25). */
    public static float computeEffectiveScale(@Nullable ClientLevel level, double x, double y, double z, float yaw,
            float scale, int w, int h, boolean smartFit) {
        if (!smartFit) {
            return scale;
        }
        double distance = Math.sqrt(viewer.distanceToSqr(x, y, z));
        double fits = 2 * distance * Math.tan(HALF_FOV) * 0.9;
        double width = w * BLOCKS_PER_PX * scale;
        return width <= fits ? scale : (float) Math.max(0.25, scale * fits / width);
    }

    /** Centre height that lifts the board clear of the ground; the stand-in level has no blocks, so y stays. */
    public static double computeSafeCenterY(@Nullable ClientLevel level, double x, double y, double z, float yaw,
            float scale, int w, int h) {
        return y;
    }

    public static void updateBoardState(String id, boolean enabled, boolean activeEvent, double x, double y, double z) {
        BOARDS.put(id, new BoardState(enabled, activeEvent, x, y, z));
    }

    /** A board yields to a nearby enabled board that is focused, or that has an event while it has none. */
    public static boolean shouldRenderBoard(String id, boolean activeEvent, double x, double y, double z) {
        if (id.equals(focusedBoard)) {
            return true;
        }
        for (Map.Entry<String, BoardState> e : BOARDS.entrySet()) {
            BoardState b = e.getValue();
            if (e.getKey().equals(id) || !b.enabled()) {
                continue;
            }
            double dx = b.x() - x, dy = b.y() - y, dz = b.z() - z;
            boolean near = dx * dx + dy * dy + dz * dz < NEAR_BOARDS * NEAR_BOARDS;
            if (near && (e.getKey().equals(focusedBoard) || b.activeEvent() && !activeEvent)) {
                return false;
            }
        }
        return true;
    }

    private static float wrapDegrees(float deg) {
        float d = deg % 360f;
        return d >= 180f ? d - 360f : d < -180f ? d + 360f : d;
    }

    // --- panel lifecycle ---

    public void beginPanel(Vec3 camPos, double x, double y, double z, float yaw, float scale, int w, int h) {
        viewer = camPos;
        layer = 0;
        synchronized (TEXTS) {
            TEXTS.clear();
        }
    }

    public void endPanel() {
    }

    public int nextLayer() {
        return ++layer;
    }

    // --- text ---

    public void drawText(String text, float x, float y, int color, float scale, boolean shadow) {
        synchronized (TEXTS) {
            TEXTS.add(text);
        }
    }

    public void drawCenteredText(String text, float x, float y, int color, float scale, boolean shadow) {
        drawText(text, x - font.width(text) * scale / 2f, y, color, scale, shadow);
    }

    public void drawRightText(String text, float x, float y, int color, float scale, boolean shadow) {
        drawText(text, x - font.width(text) * scale, y, color, scale, shadow);
    }

    /** Cuts text with "…" so that it is at most maxW wide at the given scale. */
    public String ellipsize(String text, float maxW, float scale) {
        if (font.width(text) * scale <= maxW) {
            return text;
        }
        int end = text.length();
        while (end > 0 && font.width(text.substring(0, end) + "…") * scale > maxW) {
            end = text.offsetByCodePoints(end, -1);
        }
        return text.substring(0, end) + "…";
    }

    public void drawBadge(String text, float x, float y, int bg, int border, int color, float scale) {
        drawText(text, x + 4 * scale, y + 2 * scale, color, scale, false);
    }

    // --- shapes (nothing is drawn in the stand-in) ---

    public void fill(float x0, float y0, float x1, float y1, int color, int layer, boolean flag) {
    }

    public void outline(float x, float y, float w, float h, float thickness, int color, int layer) {
    }

    public void fillGradientH(float x0, float y0, float x1, float y1, int left, int right, int layer) {
    }

    public void fillGradientV(float x0, float y0, float x1, float y1, int top, int bottom, int layer) {
    }

    public void drawGlassCard(float x, float y, float w, float h, int bgTop, int bgBottom, int border1, int border2) {
    }

    public void drawCornerBrackets(float x, float y, float w, float h, float len, float thick, int color) {
    }

    public void drawChasingBorder(int x, int y, int w, int h, float thick, int base, int c1, int c2, long now) {
    }

    public void drawHologramPedestal(int w, int h, int c1, int c2, long now) {
    }

    public void drawDisc(float cx, float cy, float r, int color) {
    }

    public void drawRing(float cx, float cy, float r0, float r1, int color, int segments) {
    }

    public void drawEllipse(float cx, float cy, float rx, float ry, int color) {
    }

    public void drawEllipse(float cx, float cy, float rx, float ry, int color, int edgeColor, int segments) {
    }

    public void drawEllipseRing(float cx, float cy, float rx0, float ry0, float rx1, float ry1, int color, int segments) {
    }

    public void drawPieSlice(float cx, float cy, float r, float a0, float a1, int c0, int c1, int layer) {
    }

    public void drawLine(float x0, float y0, float x1, float y1, float width, int color) {
    }

    public void drawLine(float x0, float y0, float x1, float y1, float width, int color, int layer) {
    }

    public void drawSpotlight(float cx, float cy, int rx, int ry, int color) {
    }

    public void drawRays(float cx, float cy, int r, int count, int color, long now) {
    }

    public void drawCrown(float cx, float cy, float w, float h, int color) {
    }

    public void drawSprite(String[] rows, float x, float y, float pixel, int color) {
    }

    public void drawItemStack(ItemStack stack, float x, float y, float size, float rotation) {
    }

    public void drawPlayerHead2D(String player, float x, float y, float size) {
    }

    public void drawPlayingCard(float x, float y, float w, float h, String rank, int suit, boolean faceUp,
            boolean highlight) {
    }

    public void drawDiceCube(float cx, float cy, float size, int face, int color, boolean glow) {
    }

    public void drawGallopingHorse(float x, float y, float scale, int pose, int index, int color, boolean winner,
            long now) {
    }

    public void drawProgressBar(float x, float y, float w, float h, float frac, int bg, int border, int c1, int c2,
            long now) {
    }

    public void drawShimmerVitrine(float x, float y, float w, float h, long now, int c0, int c1, int c2) {
    }

    public void drawConfetti(float x, float y, float w, float h, long now) {
    }
}
