/*
 * Draws the live-casino board as a panel floating in the world, building every shape through
 * WorldPanelCanvas between one beginPanel and one endPanel call per frame. render checks the
 * config, the board registry and the camera distance, records the time it drew, then paints a
 * marquee header, the backboard, a three-card KPI strip, a left arena and a right column with top
 * winners and a scrollable feed. The left arena shows either a big-win stage or a game table whose
 * centre animation is chosen by the game's template; with no round to show, the table cycles a
 * preview through DEMO_GAMES. placeInFrontOfPlayer and toggleOrPlace write placement into
 * CasinoConfig and save it. scrollOffset and lastRenderedAtMs are static state shared by the
 * commands, scroll and render.
 */
package de.dormefen.biddingcasino;

import com.mojang.blaze3d.vertex.PoseStack;

import de.dormefen.bidding.render.WorldPanelCanvas;
import de.dormefen.bidding.util.ModLang;
import de.dormefen.bidding.util.Money;
import de.dormefen.bidding.util.NumberParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * 3D-Weltleinwand für das Live-Casino, gezeichnet über die {@link WorldPanelCanvas}-Abstraktion.
 */
public final class CasinoWorldRenderer {

    /* ── Panel dimensions ── */
    public static final int PANEL_WIDTH = 440;
    /**
     * Together with the width, this sets the panel's local coordinate space, and every layout
     * number below is in these units. Several positions further down are written as literals tied
     * to a width of 440: 220 as its half and 438 as its right inset. They do not follow a change
     * here.
     */
    public static final int PANEL_HEIGHT = 260;
    /**
     * Sets how many feed rows are drawn at once. It also fixes the scroll limit (entries minus
     * this) and the share of the track that the scrollbar knob takes.
     */
    public static final int VISIBLE_ROWS = 6;

    /* ── Palette ── */
    private static final int COLOR_BACKBOARD_DARK = 0xF2050B09;
    /**
     * All palette values are ARGB ints with alpha in the top byte. Several draw calls mask a
     * colour with 0x00FFFFFF and OR in a new top byte, which keeps the hue and swaps only the
     * alpha.
     */
    private static final int COLOR_BACKBOARD_EDGE = 0xFFD97706;
    private static final int COLOR_GOLD = 0xFFFFD700;
    private static final int COLOR_AMBER_EXCITE = 0xFFF59E0B;
    private static final int COLOR_TURQUOISE = 0xFF10B981;
    private static final int COLOR_NEON_GREEN = 0xFF33FF33;
    private static final int COLOR_CRIMSON = 0xFFF43F5E;
    private static final int COLOR_CYAN_INFO = 0xFF38BDF8;
    private static final int COLOR_MAGENTA_WARN = 0xFFE879F9;
    private static final int COLOR_PURE_WHITE = 0xFFFFFFFF;
    private static final int COLOR_SILVER_GREY = 0xFFCBD5E1;
    private static final int COLOR_DARK_MUTED = 0xFF94A3B8;

    // ASCII Sprite designs
    private static final String[] CROWN_SPRITE = {
            "#...#...#",
            "##..#..##",
            "###.#.###",
            "#########",
            ".#######."
    };
    /**
     * Each string is one sprite row. The coin code takes the sprite width from the first row's
     * length and the height from the row count, so all rows must keep the same length.
     */
    private static final String[] CREEPER_SPRITE = {
            "##...##",
            "##...##",
            "..###..",
            ".#####.",
            ".#####.",
            ".##.##."
    };
    /**
     * Poker looks up ranks here after clamping the rank code to 1..13. Index 0 and the final entry
     * are therefore never reached from that path.
     */
    private static final String[] CARD_RANKS = {
            "", "A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "B", "D", "K", "A"
    };

    /**
     * Sets the order of the idle preview. Each entry stays on screen for a 6-second slot, so these
     * ten entries repeat every 60 seconds.
     */
    private static final CasinoGame[] DEMO_GAMES = {
            CasinoGame.COINFLIP, CasinoGame.ROULETTE, CasinoGame.CRASH, CasinoGame.DROPPER, CasinoGame.SLOTS,
            CasinoGame.BLACKJACK, CasinoGame.DICE, CasinoGame.WHEEL, CasinoGame.HORSE_RACE, CasinoGame.MINES
    };

    /**
     * scroll only keeps this at zero or above. The upper bound is applied in the ticker renderer
     * once the number of feed entries for that frame is known.
     */
    private static int scrollOffset = 0;
    /**
     * Stamped by render only after the board passed every visibility check. Being volatile, a read
     * from another thread sees the latest stamp.
     */
    private static volatile long lastRenderedAtMs = 0;

    private CasinoWorldRenderer() {
    }

    /**
     * Reports a board that is actually on screen, not just enabled. For example, if render stamped
     * 10 000 ms, a query at 10 300 ms returns true and one at 10 400 ms returns false.
     */
    public static boolean isCurrentlyRendering() {
        CasinoConfig cfg = CasinoConfig.get();
        return cfg.worldBoardEnabled && (System.currentTimeMillis() - lastRenderedAtMs < 350);
    }

    /* ── Commands ── */
    public static boolean placeInFrontOfPlayer() {
        // Without a local player or a loaded level there is nothing to place against, so the
        // command reports failure and changes no config.
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc == null ? null : mc.player;
        if (player == null || mc.level == null) return false;
        CasinoConfig cfg = CasinoConfig.get();
        
        // The canvas helper chooses position and yaw from the player's view, the configured scale,
        // distance and smart-fit flag, and the panel size.
        WorldPanelCanvas.SmartPlacement p = WorldPanelCanvas.computeSmartPlacement(
                mc.level, player, cfg.worldBoardScale, PANEL_WIDTH, PANEL_HEIGHT, cfg.worldBoardSmartFit, cfg.worldBoardDistance
        );
        
        // Kollisionen mit anderen Boards verhindern
        p = WorldPanelCanvas.avoidOtherBoards("casino", p, PANEL_WIDTH);
        
        // A stored position of exactly 0,0,0 is what toggleOrPlace treats as never placed, so this
        // write is what lets later toggles reuse the spot.
        cfg.worldBoardX = p.x();
        cfg.worldBoardY = p.y();
        cfg.worldBoardZ = p.z();
        cfg.worldBoardYaw = p.yaw();
        cfg.worldBoardEnabled = true;
        // Placing resets the ticker to its first row, since the old offset refers to whatever feed
        // existed before.
        scrollOffset = 0;
        
        // Focus is set before saving, so the newly placed board takes focus at once; the command
        // then reports success.
        WorldPanelCanvas.setFocusedBoard("casino");
        CasinoConfig.save();
        return true;
    }

    /**
     * Returns the enabled state after the call. Turning on reuses the stored position, except that
     * an unset 0,0,0 position triggers a fresh placement in front of the player. Turning off only
     * clears the flag and saves.
     */
    public static boolean toggleOrPlace() {
        CasinoConfig cfg = CasinoConfig.get();
        if (!cfg.worldBoardEnabled) {
            WorldPanelCanvas.setFocusedBoard("casino");
            // When no position has been stored yet, enabling goes through placement so the board
            // does not appear at the world origin.
            if (cfg.worldBoardX == 0.0 && cfg.worldBoardY == 0.0 && cfg.worldBoardZ == 0.0) {
                return placeInFrontOfPlayer();
            }
            cfg.worldBoardEnabled = true;
            CasinoConfig.save();
            return true;
        }
        // Disabling leaves the stored position untouched, so the next toggle brings the board back
        // at the same spot.
        cfg.worldBoardEnabled = false;
        CasinoConfig.save();
        return false;
    }

    /**
     * Positive deltas move towards later feed entries. Only the lower bound is enforced here;
     * render clamps the offset against the current entry count on the next frame.
     */
    public static void scroll(int deltaRows) {
        scrollOffset = Math.max(0, scrollOffset + deltaRows);
    }

    /**
     * Runs once per frame from the level render hook. The whole body sits in a try that swallows
     * RuntimeException, so a failure in any drawing step ends that frame's board silently instead
     * of escaping into the level renderer.
     */
    public static void render(LevelRenderContext context) {
        try {
            CasinoConfig cfg = CasinoConfig.get();
            Minecraft mc = Minecraft.getInstance();
            // Any missing client object means there is no world or font to draw with, so the frame
            // is skipped.
            if (mc == null || mc.player == null || mc.level == null || mc.font == null) return;
            
            long nowMs = System.currentTimeMillis();
            CasinoManager casino = CasinoManager.get();
            // Counts as an event when rounds are running, players are queued, or a big win is
            // still on screen. The canvas uses this to decide board visibility.
            boolean activeEvent = !casino.activeRounds().isEmpty() || casino.waitingCount() > 0 || casino.activeBigWin(nowMs) != null;
            
            // The effective scale can differ from the configured one when smart fit shrinks the
            // panel to the space around the stored position.
            float effScale = WorldPanelCanvas.computeEffectiveScale(
                    mc.level, cfg.worldBoardX, cfg.worldBoardY, cfg.worldBoardZ, cfg.worldBoardYaw, cfg.worldBoardScale, PANEL_WIDTH, PANEL_HEIGHT, cfg.worldBoardSmartFit
            );
            // A safe Y is only worked out for an enabled board. Otherwise the stored Y is passed
            // on so the state update below still gets a position.
            double safeY = cfg.worldBoardEnabled ? WorldPanelCanvas.computeSafeCenterY(mc.level, cfg.worldBoardX, cfg.worldBoardY, cfg.worldBoardZ, cfg.worldBoardYaw, effScale, PANEL_WIDTH, PANEL_HEIGHT) : cfg.worldBoardY;
            
            // The board state is reported before the enabled check, so the shared canvas registry
            // learns about a disabled board on every frame too.
            WorldPanelCanvas.updateBoardState("casino", cfg.worldBoardEnabled, activeEvent, cfg.worldBoardX, safeY, cfg.worldBoardZ);
            
            if (!cfg.worldBoardEnabled) return;
            // The canvas registry may still veto drawing, for example in favour of another board,
            // even when this one is enabled.
            if (!WorldPanelCanvas.shouldRenderBoard("casino", activeEvent, cfg.worldBoardX, safeY, cfg.worldBoardZ)) return;

            Vec3 cameraPos = context.levelState().cameraRenderState.pos;
            double distSq = cameraPos.distanceToSqr(cfg.worldBoardX, safeY, cfg.worldBoardZ);
            // Boards more than 96 blocks from the camera are skipped. Comparing squared distances
            // (9216) avoids a square root.
            if (distSq > 96.0 * 96.0) return;

            // Stamped only after all visibility checks pass, so isCurrentlyRendering reflects a
            // board that is being drawn this frame.
            lastRenderedAtMs = nowMs;

            PoseStack matrices = context.poseStack();
            SubmitNodeCollector collector = context.submitNodeCollector();
            Font font = mc.font;

            // A new canvas is built each frame around the frame's pose stack and collector.
            // beginPanel moves it into the panel's place and endPanel at the end closes that
            // bracket.
            WorldPanelCanvas canvas = new WorldPanelCanvas(mc, matrices, collector, font);
            canvas.beginPanel(cameraPos, cfg.worldBoardX, safeY, cfg.worldBoardZ, cfg.worldBoardYaw, effScale, PANEL_WIDTH, PANEL_HEIGHT);

            boolean german = ModLang.isGermanUi();
            
            // --- LEUCHTENDE MARQUEE-ÜBERSCHRIFT ÜBER DEM PANEL ---
            boolean blinkState = (nowMs / 350) % 2 == 0;
            // The lights swap patterns every 350 ms by the parity of nowMs / 350. For example,
            // 1000 ms gives 2, which is even, so the first pattern shows.
            String lightsL = blinkState ? "✦ ° ✦ " : "° ✦ ° ";
            String lightsR = blinkState ? " ✦ ° ✦" : " ° ✦ °";
            
            String headerText;
            // During happy hour the header replaces the jackpot amount with a happy-hour notice.
            if (cfg.happyHour(nowMs)) {
                headerText = lightsL + (german ? "CASINO ROYALE • HAPPY HOUR AKTIV" : "CASINO ROYALE • HAPPY HOUR LIVE") + lightsR;
            } else {
                headerText = lightsL + "CASINO ROYALE • JACKPOT " + Money.format(casino.pot()) + lightsR;
            }
            
            float marH = 18;
            // The marquee is at least 250 wide; otherwise it is the text width scaled by 1.18, a
            // little above the 1.15 text scale, plus 32 of padding. For example, a text width of
            // 200 gives 236 + 32 = 268.
            float marW = Math.max(250, font.width(headerText) * 1.18f + 32);
            // Centred on the panel's width. The negative Y places the bar above the panel's top
            // edge.
            float marX = (PANEL_WIDTH - marW) * 0.5f;
            float marY = -23;
            
            canvas.drawGlassCard(marX, marY, marW, marH, 0xF0231604, 0xF00E0902, COLOR_GOLD, COLOR_GOLD);
            canvas.drawCornerBrackets(marX - 1, marY - 1, marW + 2, marH + 2, 5f, 1.2f, COLOR_TURQUOISE);
            // 220 is the panel's horizontal middle. The text's Y sits inside the marquee bar that
            // starts at -23.
            canvas.drawCenteredText(headerText, 220f, -18.5f, COLOR_GOLD, 1.15f, true);

            // --- HINTERGRUNDWAND ---
            canvas.fill(0, 0, PANEL_WIDTH, PANEL_HEIGHT, COLOR_BACKBOARD_DARK, canvas.nextLayer(), true);
            
            // A config flag switches between an animated border driven by nowMs and a plain
            // outline on its own layer.
            if (cfg.worldBoardChasingBorder) {
                canvas.drawChasingBorder(0, 0, PANEL_WIDTH, PANEL_HEIGHT, 1.2f, COLOR_BACKBOARD_EDGE, COLOR_GOLD, COLOR_TURQUOISE, nowMs);
            } else {
                canvas.outline(0, 0, PANEL_WIDTH, PANEL_HEIGHT, 1.2f, COLOR_BACKBOARD_EDGE, canvas.nextLayer());
            }
            
            // Obere Scheinwerfer-Linien
            canvas.fillGradientH(2, 1, 220, 3, COLOR_TURQUOISE, COLOR_GOLD, canvas.nextLayer());
            // Two gradient halves meet at x = 220 so the colours mirror around the centre.
            canvas.fillGradientH(220, 1, 438, 3, COLOR_GOLD, COLOR_TURQUOISE, canvas.nextLayer());
            canvas.drawCornerBrackets(2.5f, 2.5f, PANEL_WIDTH - 5, PANEL_HEIGHT - 5, 9f, 1.2f, COLOR_GOLD);

            // --- HOLOGRAPHISCHES PODEST ---
            if (cfg.worldBoardEffects) {
                // The pedestal is decoration only and follows the effects setting.
                canvas.drawHologramPedestal(PANEL_WIDTH, PANEL_HEIGHT, COLOR_GOLD, COLOR_TURQUOISE, nowMs);
            }

            // --- ANZEIGE-RUNDE FINDEN (AKTIVE RUNDE, KÜRZLICH BEENDETE RUNDE ODER VORSCHAU) ---
            CasinoRound currentRound = pickDisplayRound(casino, nowMs);
            
            // --- TOP KPI STRIP ---
            renderTopKpiStrip(canvas, casino, currentRound, cfg, german, nowMs);

            // --- LINKE ARENA: SPIEL-TISCH ODER BIG-WIN-BÜHNE ---
            CasinoManager.BigWin bigWin = casino.activeBigWin(nowMs);
            // The winner stage only replaces the table when no round is shown. A live or freshly
            // revealed round keeps the table even while a big win is active.
            if (bigWin != null && currentRound == null) {
                // Big Win ohne laufende Runde -> Gewinner-Bühne
                renderBigWinArena(canvas, bigWin, cfg, german, nowMs);
            } else {
                // Standard Spieltisch; nutzt Live-Runde oder animierte Vorschau
                renderGameTableArena(canvas, currentRound, casino, cfg, german, nowMs);
            }

            // --- RECHTER BEREICH: TOP HIGH-ROLLER & LIVE SPIEL-TICKER ---
            renderRightHighRollerAndTicker(canvas, casino, german);

            // Closes the panel opened by beginPanel. It is only reached when no drawing step above
            // threw.
            canvas.endPanel();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Picks the round for the left arena by priority: an active round that is playing or showing
     * its result, else the first active round, else a finished round revealed less than 4.2 s ago,
     * else null for the preview.
     */
    private static @Nullable CasinoRound pickDisplayRound(CasinoManager casino, long nowMs) {
        List<CasinoRound> active = casino.activeRounds();
        if (!active.isEmpty()) {
            // Bevorzuge spielende oder enthüllende Runden
            for (CasinoRound r : active) {
                // Active rounds are scanned in list order, and the first PLAYING or RESULT round
                // wins over any JOINING ones.
                if (r.phase() == CasinoRound.Phase.PLAYING || r.phase() == CasinoRound.Phase.RESULT) return r;
            }
            // Reached only when every active round is still joining.
            return active.getFirst();
        }
        // Zeige kurz die zuletzt fertiggestellte Runde, falls das Ergebnis noch frisch ist
        Iterator<CasinoRound> finished = casino.finishedRounds().iterator();
        // Only the first element returned by finishedRounds is considered. Later finished rounds
        // are never shown here.
        if (finished.hasNext()) {
            CasinoRound r = finished.next();
            // A zero revealedAtMs counts as not revealed. For example, revealed at 50 000 ms and
            // now 53 000 ms gives 3000 < 4200, so the round is shown; at 54 300 ms it no longer
            // is.
            if (r.revealedAtMs() > 0 && (nowMs - r.revealedAtMs() < 4200)) {
                return r;
            }
        }
        // null tells renderGameTableArena to play the preview cycle.
        return null; // Keine Runde aktiv -> Leerlauf-Preview im Arena-Bereich rendern
    }

    /**
     * Draws three equal cards across the top: pot, table status and session volume. The middle
     * card's text and colour depend on whether a round is shown.
     */
    private static void renderTopKpiStrip(WorldPanelCanvas canvas, CasinoManager casino, @Nullable CasinoRound currentRound, CasinoConfig cfg, boolean german, long nowMs) {
        float topY = 8.0f;
        float kpiH = 34.0f;
        float kpiGap = 6.0f;
        // (420 - 12) / 3 = 136, so three cards and two 6-unit gaps span 420 from x = 10 to 430,
        // leaving 10 on each side of the 440-wide panel.
        float kpiW = (420.0f - (kpiGap * 2)) / 3.0f;
        float startX = 10.0f;

        // KPI 1: JACKPOT POT
        canvas.drawGlassCard(startX, topY, kpiW, kpiH, 0xEA221705, 0xEA110B03, 0xCCFFD700, COLOR_GOLD);
        canvas.drawText(german ? "🏆 JACKPOT-POOL" : "🏆 JACKPOT POOL", startX + 6, topY + 4.5f, COLOR_AMBER_EXCITE, 0.8f, true);
        canvas.drawText(Money.format(casino.pot()), startX + 6, topY + 16.5f, COLOR_GOLD, 1.28f, true);

        // KPI 2: LIVE TABLE STATUS
        float card2X = startX + kpiW + kpiGap;
        String statusMainStr;
        String statusSubStr;
        int statusColor;
        // With a round, the card shows the game name and a phase line; without one, it shows
        // whether the casino is enabled, plus the game count and queue.
        if (currentRound != null) {
            statusMainStr = currentRound.game().displayName().getString().toUpperCase(Locale.ROOT);
            statusSubStr = switch (currentRound.phase()) {
                // Seat capacity is shown against a fixed 4 here.
                case JOINING -> (german ? "● Einstieg offen (" : "● Joining open (") + currentRound.seatCount() + "/4)";
                case PLAYING -> german ? "● Spielrunde läuft live!" : "● Round live in progress!";
                // RESULT shows a payout message only when some seat made a profit; the gold colour
                // below follows the same test.
                case RESULT -> currentRound.anyProfit() ? (german ? "★ GEWINN AUSGEZAHLT!" : "★ WINNINGS PAID OUT!") : (german ? "● Runde beendet" : "● Round finished");
            };
            statusColor = currentRound.phase() == CasinoRound.Phase.RESULT && currentRound.anyProfit() ? COLOR_GOLD : COLOR_TURQUOISE;
        } else {
            statusMainStr = cfg.enabled ? (german ? "LIVE-CASINO BEREIT" : "LIVE CASINO READY") : (german ? "CASINO PAUSIERT" : "CASINO PAUSED");
            // The count comes from every CasinoGame constant, not from the enabled games.
            statusSubStr = CasinoGame.values().length + (german ? " Spiele • Queue: " : " Games • Queue: ") + casino.waitingCount();
            statusColor = cfg.enabled ? COLOR_CYAN_INFO : COLOR_AMBER_EXCITE;
        }
        
        // The border keeps the status hue under a fixed alpha byte.
        canvas.drawGlassCard(card2X, topY, kpiW, kpiH, 0xEA081B24, 0xEA050E14, 0xCC000000 | (statusColor & 0x00FFFFFF), statusColor);
        // The width is 18 less than the card so the emoji prefix and padding still fit after
        // ellipsizing.
        canvas.drawText("🎰 " + canvas.ellipsize(statusMainStr, kpiW - 18, 0.8f), card2X + 6, topY + 4.5f, statusColor, 0.8f, true);
        canvas.drawText(canvas.ellipsize(statusSubStr, kpiW - 12, 0.86f), card2X + 6, topY + 18, COLOR_PURE_WHITE, 0.86f, true);

        // KPI 3: SESSION VOLUME
        float card3X = card2X + kpiW + kpiGap;
        CasinoManager.Stats stats = casino.stats();
        // Session stats come first. A value of zero for both bets and rounds falls through to the
        // round scan below.
        long shownVolume = stats.bets();
        int shownRounds = stats.rounds();
        
        // Wenn die Session-Stats leer sind, Volumen aus aktiven und beendeten Runden berechnen
        if (shownVolume == 0 && shownRounds == 0) {
            // In this fallback the figure in brackets counts seats across active and finished
            // rounds, and the volume sums each round's total bet.
            for (CasinoRound r : casino.activeRounds()) {
                shownRounds += r.seatCount();
                shownVolume += r.totalBet();
            }
            for (CasinoRound r : casino.finishedRounds()) {
                shownRounds += r.seatCount();
                shownVolume += r.totalBet();
            }
        }
        
        canvas.drawGlassCard(card3X, topY, kpiW, kpiH, 0xEA061D12, 0xEA040F09, 0xCC10B981, COLOR_TURQUOISE);
        String volLabel = german ? "SESSION-VOLUMEN (" + shownRounds + ")" : "SESSION VOLUME (" + shownRounds + ")";
        // Both lines are right-aligned to 6 units inside the card's right edge.
        canvas.drawRightText(volLabel, card3X + kpiW - 6.0f, topY + 4.5f, COLOR_SILVER_GREY, 0.78f, true);
        canvas.drawRightText(Money.format(shownVolume), card3X + kpiW - 6.0f, topY + 16.5f, COLOR_NEON_GREEN, 1.28f, true);
    }

    /**
     * The stage spans x 10..222 and y 48..250, leaving a 6-unit gap before the right column at
     * 228. Inside it sit, top to bottom: header, showcase with the game animation, seats or invite
     * bar, progress label and bar.
     */
    private static void renderGameTableArena(WorldPanelCanvas canvas, @Nullable CasinoRound round, CasinoManager casino, CasinoConfig cfg, boolean german, long nowMs) {
        float stageX = 10.0f;
        float stageY = 48.0f;
        float stageW = 212.0f;
        float stageH = 202.0f;
        float midX = stageX + (stageW * 0.5f);

        // With no round, the game, progress and reveal all come from the clock, so the preview
        // animates without server data.
        boolean isPreview = round == null;
        CasinoGame game;
        float progress;
        
        // Vorschau-Zyklus wechselt die Spiele alle 6 Sekunden, falls keine Runde läuft
        if (round != null) {
            game = round.game();
            progress = round.progress(nowMs);
        } else {
            // Each preview game holds a 6-second slot. For example, nowMs = 125 000 gives 20 % 10
            // = 0 (COINFLIP); pTime = 5000 gives progress clamp(5000 / 4200) = 1.
            int previewIndex = (int) ((nowMs / 6000) % DEMO_GAMES.length);
            game = DEMO_GAMES[previewIndex];
            long pTime = nowMs % 6000;
            // Progress reaches 1 after 4.2 s and stays there for the rest of the slot.
            progress = Mth.clamp((float) pTime / 4200f, 0f, 1f); // In 4.2 Sekunden animieren, dann enthüllen
        }
        
        int accentColor = CasinoRenderer.accent(game);
        // A preview counts as revealed in the last 1.8 s of each 6-second slot, matching the point
        // where progress has reached 1.
        boolean isRevealed = round != null ? round.revealed() : (isPreview && (nowMs % 6000 >= 4200));
        // A revealed preview always shows the winning look, so idle boards show payouts rather
        // than losses.
        boolean hasProfit = round != null ? (isRevealed && round.anyProfit()) : isRevealed; // Preview simuliert Gewinne

        // Gold marks a profitable result. Otherwise the game's accent colour is used with its
        // alpha replaced by 0xBB.
        int frameColor = hasProfit ? COLOR_GOLD : (0xBB << 24) | (accentColor & 0x00FFFFFF);
        canvas.drawGlassCard(stageX, stageY, stageW, stageH, 0xEA0A1511, 0xEA050A08, frameColor, hasProfit ? COLOR_GOLD : accentColor);

        // --- GAME HEADER ---
        String caseBadge = game.suffix() == null
                ? (german ? "Ganzer $" : "Whole $")
                : "Code " + game.suffix();
        String gameTitle = game.displayName().getString().toUpperCase(Locale.ROOT);
        // The badge is ellipsized to the stage width minus 76, leaving room for the bet or preview
        // label on the right.
        canvas.drawBadge(canvas.ellipsize("🎲 " + gameTitle + " (" + caseBadge + ")", stageW - 76, 0.78f), stageX + 6, stageY + 5, 0xEE111827, accentColor, COLOR_GOLD, 0.78f);
        
        // The local player's scoreboard name is used in the preview's join command, falling back
        // to a fixed word when there is no player.
        String hostPlayerName = Minecraft.getInstance().player != null ? Minecraft.getInstance().player.getScoreboardName() : "Host";
        // A real round shows its total stake on the right; the preview shows a label instead.
        if (round != null) {
            canvas.drawRightText(Money.format(round.totalBet()), stageX + stageW - 6.0f, stageY + 6.0f, COLOR_GOLD, 1.08f, true);
        } else {
            canvas.drawRightText(german ? "LIVE-VORSCHAU" : "LIVE PREVIEW", stageX + stageW - 6.0f, stageY + 7.5f, COLOR_CYAN_INFO, 0.8f, true);
        }

        // --- VITRINE ---
        float vitX = stageX + 6.0f;
        // The showcase runs from y 71 to 197 (height 202 - 76 = 126). Seats then fill 200..223,
        // the label sits at 225.5 and the bar at 236..245.
        float vitY = stageY + 23.0f;
        float vitW = stageW - 12.0f;
        float vitH = stageH - 76.0f; // Platz oben für Header, unten für Sitze und Fortschritt
        
        canvas.drawShimmerVitrine(vitX, vitY, vitW, vitH, nowMs, accentColor & 0x00FFFFFF, hasProfit ? COLOR_GOLD : accentColor, hasProfit ? COLOR_GOLD : accentColor);

        // --- SPIEL-ANIMATION ---
        renderLiveGameStage(canvas, game, round, vitX, vitY, vitW, vitH, progress, isRevealed, german, nowMs);

        // --- ERGEBNIS-OVERLAY ÜBER DER VITRINE ---
        if (round != null && round.revealed()) {
            // Confetti needs both a profit and the effects setting; the result strip below is
            // drawn either way.
            if (round.anyProfit() && cfg.worldBoardEffects) {
                canvas.drawConfetti(vitX + 2, vitY + 2, vitW - 4, vitH - 4, nowMs);
            }
            
            String outcomeMsg;
            int outColor;
            // The win message shows the round's total payout, not a single seat's.
            if (round.anyProfit()) {
                outcomeMsg = (german ? "🏆 GEWINN: +" : "🏆 WIN: +") + Money.format(round.totalPayout()) + "!";
                outColor = COLOR_NEON_GREEN;
            } else {
                outcomeMsg = german ? "✖ KEIN TREFFER IN DIESER RUNDE" : "✖ NO HIT THIS ROUND";
                outColor = COLOR_CRIMSON;
            }
            
            float boxW = vitW - 20.0f;
            float boxX = vitX + 10.0f;
            // The strip is 18 tall and placed 22 above the showcase bottom, leaving 4 units of
            // margin.
            float boxY = vitY + vitH - 22.0f;
            canvas.drawGlassCard(boxX, boxY, boxW, 18.0f, 0xEE090D16, 0xEE05070C, outColor, outColor);
            canvas.drawCenteredText(outcomeMsg, midX, boxY + 5.5f, outColor, 0.9f, true);
        }

        // --- SITZE / EINLADUNG ---
        float seatsY = vitY + vitH + 3.0f;
        float seatsH = 23.0f;
        // Seats sit 3 units below the showcase and share its x and width.
        renderSeatsOrInviteBar(canvas, game, round, hostPlayerName, german, vitX, seatsY, vitW, seatsH);

        // --- LIVE PROGRESS BAR ---
        float barY = stageY + stageH - 14.0f;
        float barH = 9.0f;
        String progressLabel;
        float displayFrac;
        
        if (round != null) {
            // The bar is measured against a fixed 3000 ms, so a longer join window keeps it full
            // until the last 3 s. For example, rem = 1500 gives 0.5 and the label "1.5s".
            if (round.phase() == CasinoRound.Phase.JOINING) {
                long rem = round.joinRemainingMs(nowMs);
                progressLabel = (german ? "⏳ Einstieg offen: " : "⏳ Joining open: ") + String.format(Locale.ROOT, "%.1fs", rem / 1000f);
                displayFrac = Mth.clamp((float) rem / 3000f, 0f, 1f);
            } else if (round.phase() == CasinoRound.Phase.PLAYING) {
                // Time left is start plus duration minus now, floored at 0, while the bar empties
                // as round progress rises.
                long rem = Math.max(0, round.startedAtMs() + round.durationMs() - nowMs);
                progressLabel = (german ? "🎬 Spiel läuft: " : "🎬 Playing live: ") + String.format(Locale.ROOT, "%.1fs", rem / 1000f);
                displayFrac = Mth.clamp(1 - progress, 0f, 1f);
            } else { // RESULT
                // A finished round shows a full bar and a fixed label.
                progressLabel = german ? "✔ Ergebnis aufgedeckt" : "✔ Result revealed";
                displayFrac = 1f;
            }
        } else {
            // The preview shows the join command for the current demo game. The German UI swaps
            // the amount placeholder text.
            String cmd = CasinoRenderer.command(game, hostPlayerName);
            if (german) cmd = cmd.replace("<amount>", "<Betrag>");
            progressLabel = (german ? "💡 Mitspielen: " : "💡 Play now: ") + cmd;
            // The preview bar drains with progress and stays empty for the last 1.8 s of the slot.
            displayFrac = 1f - progress; // Vorschau-Balken läuft leer
        }
        
        canvas.drawText(canvas.ellipsize(progressLabel, stageW - 12.0f, 0.78f), stageX + 6, barY - 10.5f, COLOR_GOLD, 0.78f, true);
        canvas.drawProgressBar(stageX + 6.0f, barY, stageW - 12.0f, barH, displayFrac, 0xF0040706, 0xFF334155, accentColor, COLOR_GOLD, nowMs);
    }

    /**
     * Shows either an invite bar with bet limits and top multiplier, when there is no round or it
     * has no seats, or one card per seat laid out side by side.
     */
    private static void renderSeatsOrInviteBar(WorldPanelCanvas canvas, CasinoGame game, @Nullable CasinoRound round, String hostPlayerName, boolean german, float x, float y, float w, float h) {
        // Returning early here also guarantees at least one seat below, so the width division
        // never divides by zero.
        if (round == null || round.seats().isEmpty()) {
            // Einladungsleiste mit Einsatzgrenzen und Maximal-Multiplikator
            CasinoConfig.GameSettings gs = CasinoConfig.get().game(game);
            canvas.drawGlassCard(x, y, w, h, 0xDD0B131E, 0xDD060A11, 0x88000000 | (COLOR_CYAN_INFO & 0x00FFFFFF), COLOR_CYAN_INFO);
            // Limits come from the game's config settings and the multiplier from CasinoManager's
            // effective value for the game.
            String betLimitStr = Money.compact(gs.minBet) + " – " + Money.compact(gs.maxBet);
            String multStr = CasinoManager.formatMultiplier(CasinoManager.effectiveMultiplier(game));
            String inviteMsg = german 
                    ? "Einsatz: " + betLimitStr + "  •  Bis zu " + multStr + " Gewinn!" 
                    : "Bet: " + betLimitStr + "  •  Up to " + multStr + " payout!";
            canvas.drawCenteredText(inviteMsg, x + w * 0.5f, y + 7.5f, COLOR_PURE_WHITE, 0.84f, true);
            return;
        }

        // Spieler-Sitze nebeneinander anordnen
        List<CasinoSeat> seats = round.seats();
        float seatGap = 3.0f;
        // Gaps are taken out first, then the rest is split evenly. For example, w = 200 with 4
        // seats gives 191 / 4 = 47.75 per card, with each card starting 50.75 after the last.
        float avail = w - (seatGap * (seats.size() - 1));
        float itemW = avail / seats.size();
        
        boolean seatRevealed = round.revealed();
        for (int i = 0; i < seats.size(); i++) {
            CasinoSeat seat = seats.get(i);
            float seatX = x + i * (itemW + seatGap);
            
            // The colour comes from the seat's position, so a seat keeps its colour for the round.
            int seatColor = CasinoRenderer.seatColor(i);
            // A green border needs both the reveal and a profit.
            boolean won = seatRevealed && seat.profit();
            int borderCol = won ? COLOR_NEON_GREEN : seatColor;
            
            canvas.drawGlassCard(seatX, y, itemW, h, won ? 0xEE062E1E : 0xDD0F172A, 0xDD070B14, borderCol, borderCol);
            
            canvas.drawPlayerHead2D(seat.player(), seatX + 3.0f, y + 4.0f, 15.0f);
            canvas.drawText(canvas.ellipsize(seat.player(), itemW - 22, 0.78f), seatX + 20.0f, y + 3.5f, COLOR_PURE_WHITE, 0.78f, true);
            
            String statsLine2;
            int line2Col;
            // Before the reveal a seat shows its stake. Afterwards it shows the payout if it won,
            // otherwise a zero line; the colour still follows the profit flag.
            if (!seatRevealed) {
                statsLine2 = Money.compact(seat.bet());
                line2Col = COLOR_GOLD;
            } else if (seat.won()) {
                statsLine2 = "+" + Money.compact(seat.payout());
                line2Col = seat.profit() ? COLOR_NEON_GREEN : COLOR_SILVER_GREY;
            } else {
                statsLine2 = "✖ 0$";
                line2Col = seat.profit() ? COLOR_NEON_GREEN : COLOR_CRIMSON;
            }
            canvas.drawText(statsLine2, seatX + 20.0f, y + 13.0f, line2Col, 0.8f, true);
        }
    }

    /* ── Animated Game Stage Visualizations ── */
    private static void renderLiveGameStage(WorldPanelCanvas canvas, CasinoGame game, @Nullable CasinoRound round, float x, float y, float w, float h, float p, boolean revealed, boolean german, long nowMs) {
        // The first seat drives the animation, and its visual array carries the outcome data each
        // stage decodes. In the preview both are null and every stage falls back to its own
        // defaults.
        CasinoSeat primarySeat = (round != null && !round.seats().isEmpty()) ? round.seats().getFirst() : null;
        int[] visual = primarySeat != null ? primarySeat.visual() : null;
        // Only the coin flip uses the joining flag, for its idle spin.
        boolean joining = round != null && round.phase() == CasinoRound.Phase.JOINING;

        // Stages are chosen by template, not by game, so several games can share one animation.
        // Templates without a case draw nothing in the showcase.
        switch (game.template()) {
            case COINFLIP -> drawStageCoinflip(canvas, x, y, w, h, p, joining, revealed, visual, german, nowMs);
            case ROULETTE -> drawStageRoulette(canvas, x, y, w, h, p, revealed, visual, german, nowMs);
            case CRASH -> drawStageCrash(canvas, game, x, y, w, h, p, revealed, visual, german, nowMs);
            case DROPPER -> drawStageDropper(canvas, game, x, y, w, h, p, revealed, visual, nowMs);
            case DICE -> drawStageDice(canvas, x, y, w, h, p, revealed, visual, german, nowMs);
            case SLOTS -> drawStageSlots(canvas, game, x, y, w, h, p, revealed, visual, german, nowMs);
            case WHEEL -> drawStageWheel(canvas, game, x, y, w, h, p, revealed, visual, german, nowMs);
            // Both templates share the card table. The flag tells it that CARDS outcome codes sit
            // one place lower.
            case BLACKJACK, CARDS -> drawStageBlackjack(canvas, x, y, w, h, p, revealed, primarySeat, game.template() == CasinoGame.Template.CARDS, german, nowMs);
            case POKER -> drawStagePoker(canvas, game, x, y, w, h, p, revealed, primarySeat, nowMs);
            case HORSE_RACE -> drawStageHorseRace(canvas, round, x, y, w, h, p, revealed, nowMs);
            case MINES -> drawStageMines(canvas, game, x, y, w, h, p, revealed, primarySeat, nowMs);
            case CRATE -> drawStageCrate(canvas, game, x, y, w, h, p, revealed, primarySeat, nowMs);
            case FISHING -> drawStageFishing(canvas, game, x, y, w, h, p, revealed, primarySeat, german, nowMs);
            case JACKPOT -> drawStageJackpot(canvas, x, y, w, h, p, revealed, visual, nowMs);
            case TARGET -> drawStageTarget(canvas, game, x, y, w, h, p, revealed, visual, nowMs);
            case SHELLS -> drawStageShells(canvas, x, y, w, h, p, revealed, visual, nowMs);
            case KENO, TREASURE -> drawStageKeno(canvas, x, y, w, h, p, revealed, visual, nowMs);
            case ARENA, TOURNAMENT -> drawStageTournament(canvas, x, y, w, h, p, revealed, primarySeat, german, nowMs);
            default -> {
            }
        }
    }

    /* 1. COINFLIP: rotierende Münze mit Kronen- und Creeper-Seite */
    private static void drawStageCoinflip(WorldPanelCanvas canvas, float x, float y, float w, float h, float p, boolean joining, boolean revealed, int @Nullable [] visual, boolean german, long nowMs) {
        // The coin sits a little above the middle of the showcase so the status banner fits below.
        float midX = x + w * 0.5f;
        float midY = y + h * 0.45f;

        // visual[0] picks the side (1 crown, 0 creeper) and visual[1] the number of full turns;
        // the preview uses crown and 6.
        int targetSide = visual != null && visual.length > 0 ? visual[0] : 1; // 1 = Crown, 0 = Creeper
        int rotations = visual != null && visual.length > 1 ? visual[1] : 6;
        
        float coinSquash = 1.0f;
        float coinBounceY = 0.0f;
        boolean isFrontSide = true;

        // While joining, the coin turns on a 3200 ms loop: squash swings between 0.64 and 1.0 and
        // the bounce between ±2.2.
        if (joining) {
            // Langsame Leerlauf-Rotation während der Einstiegsphase
            long idleTick = nowMs % 3200;
            float idleAngle = (float) idleTick / 3200.0f * (float) Math.TAU;
            coinSquash = 0.82f + 0.18f * Mth.cos(idleAngle);
            coinBounceY = Mth.sin(idleAngle) * 2.2f;
            isFrontSide = true;
        } else {
            // Ease-out-Kurve über die Halbdrehungen; die Zielseite zeigt am Ende nach vorn
            float progress = 1.0f - (float) Math.pow(1.0f - p, 3.0);
            // Whole turns give an even number of half-turns, which ends on the crown; the creeper
            // adds one. For example, 6 turns for the crown gives 12π and cos = 1 (front); for the
            // creeper, 13π gives cos = -1 (back).
            float halfTimes = rotations * 2.0f + (targetSide == 1 ? 0.0f : 1.0f);
            float rotationRad = progress * halfTimes * Mth.PI;
            
            float cosVal = Mth.cos(rotationRad);
            // The cosine sign picks the face and its size gives the squash. The 0.08 floor keeps
            // the coin from vanishing when seen edge-on.
            isFrontSide = cosVal >= 0.0f;
            coinSquash = Math.max(0.08f, Math.abs(cosVal));
            
            // Kleiner Hüpfer während des Wurfs
            if (!revealed) {
                // The bounce is a single arc peaking 6 units up at p = 0.5, and it stops once
                // revealed.
                coinBounceY = -Mth.sin(p * Mth.PI) * 6.0f;
            }
        }

        // Quoten-Karten links und rechts
        canvas.drawGlassCard(x + 6, midY - 16, 52, 32, 0xDD261C05, 0xDD120D02, (revealed && targetSide == 1) ? COLOR_GOLD : 0x66FFD700, COLOR_GOLD);
        canvas.drawCenteredText("👑 " + (german ? "KRONE" : "CROWN"), x + 32, midY - 10, COLOR_GOLD, 0.8f, true);
        canvas.drawCenteredText("×2.0", x + 32, midY + 2, COLOR_PURE_WHITE, 0.92f, true);

        canvas.drawGlassCard(x + w - 58, midY - 16, 52, 32, 0xDD062016, 0xDD03100B, (revealed && targetSide == 0) ? COLOR_CRIMSON : 0x6610B981, COLOR_TURQUOISE);
        canvas.drawCenteredText("💀 CREEPER", x + w - 32, midY - 10, COLOR_TURQUOISE, 0.76f, true);
        canvas.drawCenteredText("0×", x + w - 32, midY + 2, COLOR_DARK_MUTED, 0.92f, true);

        // The glow follows the face currently visible, not the final result.
        int accentColor = isFrontSide ? COLOR_GOLD : COLOR_TURQUOISE;
        float coinCenterY = midY + coinBounceY;
        
        canvas.drawSpotlight(midX, coinCenterY, 42, 40, 0x55000000 | (accentColor & 0x00FFFFFF));
        
        if (revealed && targetSide == 1) {
            canvas.drawRays(midX, coinCenterY, 46, 12, 0x55FFD700, nowMs);
        }

        // Schatten unter der Münze
        float shadowW = 20.0f * coinSquash;
        // The shadow narrows with the squash so it matches the coin's visible width.
        canvas.drawEllipse(midX, midY + 31, shadowW, 3.2f, 0x66000000, 0, 20);

        float coinR = 27.0f;
        float coinRx = coinR * coinSquash;

        // Münzkante
        float edgeOffset = isFrontSide ? 1.8f : -1.8f;
        // The edge ellipse is offset towards the visible face and drawn before the face, so the
        // face covers it and leaves a rim.
        canvas.drawEllipse(midX + edgeOffset, coinCenterY + 1.2f, coinRx, coinR, isFrontSide ? 0xFF92400E : 0xFF064E3B);
        
        // Münzoberfläche
        canvas.drawEllipse(midX, coinCenterY, coinRx, coinR, isFrontSide ? COLOR_AMBER_EXCITE : 0xFF059669);
        
        // Innenfläche und Prägering
        canvas.drawEllipse(midX, coinCenterY, coinRx * 0.86f, coinR * 0.86f, isFrontSide ? -1045 : 0xFF064E3B, isFrontSide ? -278748 : COLOR_TURQUOISE, 28);
        // A thin ring between 0.74 and 0.80 of the radius forms the stamped border.
        canvas.drawEllipseRing(midX, coinCenterY, coinRx * 0.74f, coinR * 0.74f, coinRx * 0.80f, coinR * 0.80f, isFrontSide ? 0xAAFEF08A : 0xAA6EE7B7, 24);

        // --- MOTIV AUF DER MÜNZE ---
        if (coinSquash > 0.30f) {
            // The motif is drawn only when the coin is more than 0.30 wide, so it disappears near
            // edge-on.
            if (isFrontSide) {
                canvas.drawCrown(midX, coinCenterY + 6.5f, 19.0f * coinSquash, 12.0f, 0xFFB45309);
            } else {
                // Creeper ASCII-Sprite
                float pixelSize = 2.4f * coinSquash;
                // Only the sprite width follows the squash; the height keeps the unscaled pixel
                // size. For example, with squash 0.5 the 7 columns give 8.4 wide and the 6 rows
                // give 14.4 tall.
                float spriteW = CREEPER_SPRITE[0].length() * pixelSize;
                float spriteH = CREEPER_SPRITE.length * 2.4f;
                canvas.drawSprite(CREEPER_SPRITE, midX - spriteW*0.5f, coinCenterY - spriteH*0.5f, pixelSize, 0xFFA7F3D0);
            }
        }

        // Status-Banner unter der Münze
        String stateBannerText;
        int stateBannerColor;

        // Joining takes precedence, then the revealed result, and otherwise the flipping text.
        if (joining) {
            stateBannerText = (german ? "⏳ EINSTIEG OFFEN — RUNDE STARTET GLEICH…" : "⏳ JOINING OPEN — STARTING SOON…");
            stateBannerColor = COLOR_CYAN_INFO;
        } else if (revealed) {
            if (targetSide == 1) {
                stateBannerText = (german ? "✦ KRONE GEWINNT (×2)! ✦" : "✦ CROWN WINS (×2)! ✦");
                stateBannerColor = COLOR_GOLD;
            } else {
                stateBannerText = (german ? "✖ CREEPER — LEIDER VERLOREN" : "✖ CREEPER — UNLUCKY");
                stateBannerColor = COLOR_CRIMSON;
            }
        } else {
            stateBannerText = german ? "MÜNZE WIRD GEWORFEN…" : "FLIPPING COIN…";
            stateBannerColor = COLOR_PURE_WHITE;
        }
        canvas.drawCenteredText(stateBannerText, midX, y + h - 19.0f, stateBannerColor, 0.88f, true);
    }

    /* 2. ROULETTE: drehender Kessel mit Kugel, rechts Tipp und Ergebnis */
    private static void drawStageRoulette(WorldPanelCanvas canvas, float x, float y, float w, float h, float p, boolean revealed, int @Nullable [] visual, boolean german, long nowMs) {
        // The wheel sits at a fixed 64 from the left, leaving the right part of the showcase for
        // the pick and result cards.
        float wheelCX = x + 64;
        float wheelCY = y + h * 0.48f;
        float wheelR = 44.0f;

        // visual[0] is the spun number and visual[1] the player's pick; the preview uses 17 for
        // both.
        int spinPocket = visual != null && visual.length > 0 ? visual[0] : 17;
        int betPocket = visual != null && visual.length > 1 ? visual[1] : 17;
        // The spun number is turned into a slice index, which sets where the ball comes to rest.
        int winPocketIdx = CasinoGame.pocketOf(spinPocket);
        
        float progress = 1.0f - (float) Math.pow(1.0f - p, 3.0);
        // The ease-out turns the wheel 4.5π in total, slowing towards the end.
        float currentRotation = progress * 4.5f * Mth.PI;

        int pockets = CasinoGame.ROULETTE_ORDER.length;
        // The slice angle divides a full turn by the number of entries in ROULETTE_ORDER.
        float sliceAngleRad = (float) (Math.TAU / pockets);

        // Kesselrand
        canvas.drawDisc(wheelCX, wheelCY, wheelR + 4.0f, 0xFF451A03);
        canvas.drawRing(wheelCX, wheelCY, wheelR + 1.5f, wheelR + 4.0f, COLOR_GOLD, 32);

        // Pocket-Segmente
        int sliceLayer = canvas.nextLayer();
        // All slices share one layer, taken once before the loop.
        for (int i = 0; i < pockets; i++) {
            int num = CasinoGame.ROULETTE_ORDER[i];
            int sliceColor;
            // Zero is green; other numbers are red or dark by CasinoGame.isRed.
            if (num == 0) sliceColor = 0xFF16A34A;
            else sliceColor = CasinoGame.isRed(num) ? 0xFFDC2626 : 0xFF18181B;

            float cur0 = currentRotation + i * sliceAngleRad;
            float cur1 = cur0 + sliceAngleRad;
            
            canvas.drawPieSlice(wheelCX, wheelCY, wheelR, cur0, cur1, sliceColor, sliceColor, sliceLayer);
        }

        // Mittelteil
        canvas.drawDisc(wheelCX, wheelCY, wheelR * 0.52f, 0xFF1C1917);
        canvas.drawRing(wheelCX, wheelCY, wheelR * 0.50f, wheelR * 0.55f, COLOR_GOLD, 24);
        // Speichen
        for (int s = 0; s < 4; s++) {
            // Four spokes 90° apart turn with the wheel.
            float spokeAngle = currentRotation + s * (Mth.PI * 0.5f);
            canvas.drawLine(wheelCX + 6.0f * Mth.cos(spokeAngle), wheelCY + 6.0f * Mth.sin(spokeAngle), wheelCX + wheelR * 0.48f * Mth.cos(spokeAngle), wheelCY + wheelR * 0.48f * Mth.sin(spokeAngle), 1.4f, COLOR_GOLD);
        }
        canvas.drawDisc(wheelCX, wheelCY, 6.0f, COLOR_GOLD);

        // Kugel kreist gegen die Drehrichtung und fällt zum Ende in die Gewinn-Pocket
        float landingAng = currentRotation + ((float) winPocketIdx + 0.5f) * sliceAngleRad;
        // The ball's own lag starts at 10π and shrinks to 0, while its radius moves from just
        // inside the rim to 0.72 of it. At p = 1 the ball rests at the middle of the winning
        // slice, which still turns with the wheel.
        float ballRotation = (1.0f - progress) * 10f * Mth.PI;
        float ballAng = landingAng - ballRotation;
        float ballR = Mth.lerp(progress, wheelR - 3f, wheelR * 0.72f);
        float ballCX = wheelCX + ballR * Mth.cos(ballAng);
        float ballCY = wheelCY + ballR * Mth.sin(ballAng);
        
        canvas.drawDisc(ballCX, ballCY, 3.2f, COLOR_PURE_WHITE);

        // --- RECHTE SEITE: TIPP UND ERGEBNIS ---
        float infoX = x + 118;
        // The info column starts 118 in and spans the rest of the showcase minus 6.
        float infoW = w - 124;
        
        canvas.drawGlassCard(infoX, y + 10, infoW, 44, 0xDD18181B, 0xDD09090B, COLOR_GOLD, COLOR_GOLD);
        canvas.drawCenteredText(german ? "TIPP-ZAHL" : "YOUR PICK", infoX + infoW * 0.5f, y + 15, COLOR_SILVER_GREY, 0.78f, true);
        // The pick uses the same colour rule as the wheel, with a brighter red.
        int numCol = betPocket == 0 ? 0xFF16A34A : (CasinoGame.isRed(betPocket) ? 0xFFEF4444 : COLOR_PURE_WHITE);
        canvas.drawCenteredText("#" + betPocket, infoX + infoW * 0.5f, y + 29, numCol, 1.35f, true);

        canvas.drawGlassCard(infoX, y + 60, infoW, 48, 0xDD18181B, 0xDD09090B, revealed ? COLOR_TURQUOISE : 0x88475569, revealed ? COLOR_TURQUOISE : COLOR_AMBER_EXCITE);
        canvas.drawCenteredText(revealed ? (german ? "KUGEL AUF" : "LANDED ON") : (german ? "KUGEL ROLLT" : "SPINNING"), infoX + infoW * 0.5f, y + 65, COLOR_GOLD, 0.78f, true);
        
        if (revealed) {
            int ballCol = spinPocket == 0 ? 0xFF22C55E : (CasinoGame.isRed(spinPocket) ? 0xFFEF4444 : COLOR_PURE_WHITE);
            canvas.drawCenteredText("#" + spinPocket, infoX + infoW * 0.5f, y + 80, ballCol, 1.45f, true);
        } else {
            // Zahlen durchlaufen lassen, solange der Kessel dreht
            int idxRoll = (int) ((nowMs / 90) % pockets);
            // Until the reveal the number cycles through the wheel order every 90 ms.
            int rollNum = CasinoGame.ROULETTE_ORDER[idxRoll];
            canvas.drawCenteredText("#" + rollNum, infoX + infoW * 0.5f, y + 80, COLOR_SILVER_GREY, 1.3f, true);
        }
    }

    /* 3. CRASH: Raketen-Kurve mit Live-Multiplikator */
    private static void drawStageCrash(WorldPanelCanvas canvas, CasinoGame game, float x, float y, float w, float h, float p, boolean revealed, int @Nullable [] visual, boolean german, long nowMs) {
        // visual[0] holds the multiplier times 100; the preview uses 245, shown as 2.45×.
        int rawWinning = visual != null && visual.length > 0 ? visual[0] : 245;
        int rawTarget = game.crashTarget();
        
        // A revealed run counts as a crash when the value is below the larger of 120 and the game
        // target divided by 100, and CasinoGame.isCrashReal does not report it as real. An empty
        // array is passed when there is no visual.
        boolean isCrashed = revealed && rawWinning < Math.max(120, rawTarget / 100) && !CasinoGame.isCrashReal(visual != null ? visual : new int[0]);
        // The readout climbs from 1.0 to the final factor with progress. For example, p = 0.5 with
        // 300 gives 2.0, shown as "2.00×".
        float displayFactor = Mth.lerp(p, 1.0f, rawWinning / 100.0f);
        
        float axisX0 = x + 24;
        float axisY0 = y + 12;
        float axisX1 = x + w - 12;
        float axisY1 = y + h - 22;
        float axisW = axisX1 - axisX0;
        // The axis box is inset 24 on the left for tick labels and 22 at the bottom.
        float axisH = axisY1 - axisY0;

        // Y-Achsen-Raster
        String[] yTicks = {"1.0×", "2.0×", "3.5×", "5.0×"};
        // Gridlines and axes share one layer. The tick labels are fixed text and do not follow the
        // actual multiplier.
        int gridLayer = canvas.nextLayer();
        for (int i = 0; i <= 3; i++) {
            // Tick i sits i/3 of the axis height above the bottom.
            float tickY = axisY1 - (axisH * i / 3.0f);
            canvas.fill(axisX0, tickY, axisX1, tickY + 0.7f, 0x3338BDF8, gridLayer, false);
            canvas.drawRightText(yTicks[i], axisX0 - 2.5f, tickY - 3.0f, COLOR_DARK_MUTED, 0.62f, false);
        }
        // Achsen
        canvas.fill(axisX0, axisY0, axisX0 + 1.0f, axisY1, 0x8894A3B8, gridLayer, false);
        canvas.fill(axisX0, axisY1, axisX1, axisY1 + 1.0f, 0x8894A3B8, gridLayer, false);

        // Exponentielle Aufstiegskurve
        int segments = 16;
        // At least 6% of the curve is drawn so the rocket never starts on the axis corner.
        float safeP = Math.max(0.06f, p); // Mindestens 6% der Kurve anzeigen
        float startDrawX = axisX0 + 8.0f;
        float startDrawY = axisY1 - 5.0f;
        
        float prevCX = startDrawX;
        float prevCY = startDrawY;

        int curveColor = isCrashed ? COLOR_CRIMSON : COLOR_GOLD;
        int areaTopColor = isCrashed ? 0x44F43F5E : 0x44FFD700;
        int areaLayer = canvas.nextLayer();
        int growLayer = canvas.nextLayer();

        // Sixteen segments sample the curve up to safeP: x grows in a straight line, y with
        // segP^1.65. For example, at segP = 0.5 the rise is about 0.32 of the 0.84-scaled height.
        for (int i = 1; i <= segments; i++) {
            float segP = (float) i / segments * safeP;
            float curX = startDrawX + segP * (axisW - 16) * 0.9f;
            float curY = startDrawY - ((float) Math.pow(segP, 1.65)) * (axisH - 12) * 0.84f;
            
            // Fläche unter dem Segment
            canvas.fillGradientV(prevCX, curY, curX, axisY1, areaTopColor, 0x05000000, areaLayer);
            
            // Area fills and curve lines use separate layers taken before the loop, so every fill
            // lies under every line.
            canvas.drawLine(prevCX, prevCY, curX, curY, 2.2f, curveColor, growLayer);
            
            prevCX = curX;
            prevCY = curY;
        }

        // --- RAKETE ODER EXPLOSION AN DER KURVENSPITZE ---
        float rocketCX = Mth.clamp(prevCX, axisX0 + 10, axisX1 - 10);
        // The tip is kept 10 units inside the axes, with 8 at the bottom, so the rocket or
        // explosion does not overlap the frame.
        float rocketCY = Mth.clamp(prevCY, axisY0 + 10, axisY1 - 8);

        if (isCrashed) {
            canvas.drawSpotlight(rocketCX, rocketCY, 16, 16, 0xAAEF4444);
            canvas.drawCenteredText("💥 BOOM!", rocketCX, rocketCY - 6, COLOR_CRIMSON, 1.0f, true);
        } else {
            // Rauchschweif hinter der Rakete
            canvas.drawSpotlight(rocketCX, rocketCY, 13, 13, 0x88FB923C);
            canvas.drawDisc(rocketCX - 4.5f, rocketCY + 3.5f, 2.8f, 0xEEFB923C);
            canvas.drawDisc(rocketCX - 7.5f, rocketCY + 5.5f, 1.8f, 0xAAFEF08A);
            
            // Rakete um 45° gedreht
            canvas.drawItemStack(new ItemStack(Items.FIREWORK_ROCKET), rocketCX, rocketCY, 18.0f, 45.0f);
        }

        // --- MULTIPLIKATOR-ANZEIGE ---
        String multText = String.format(Locale.ROOT, "%.2f×", displayFactor);
        // Crimson marks a crash, green a safe reveal and gold the climb.
        int multColor = isCrashed ? COLOR_CRIMSON : (revealed ? COLOR_NEON_GREEN : COLOR_GOLD);
        canvas.drawCenteredText(multText, x + w * 0.54f, y + 18, multColor, 1.80f, true);
        
        String subInfo;
        if (isCrashed) {
            subInfo = german ? "ABGESTÜRZT VOR ZIEL!" : "CRASHED BEFORE TARGET!";
        } else if (revealed) {
            subInfo = german ? "SICHER GELANDET!" : "CASHED OUT SAFELY!";
        } else {
            subInfo = german ? "RAKETE STEIGT…" : "ROCKET CLIMBING…";
        }
        canvas.drawCenteredText(subInfo, x + w * 0.54f, y + 39, COLOR_PURE_WHITE, 0.84f, true);
    }

    /* 4. DROPPER: Kugel fällt durch ein Pin-Dreieck in die Multiplikator-Fächer */
    private static void drawStageDropper(WorldPanelCanvas canvas, CasinoGame game, float x, float y, float w, float h, float p, boolean revealed, int @Nullable [] visual, long nowMs) {
        // Eight pin rows give nine bins, one for each possible count of right steps.
        int rows = 8;
        float boardTopY = y + 14;
        float bottomBinsY = y + h - 22;
        // Cell height splits the board into the eight rows; cell width is sized for nine bins plus
        // margin.
        float cellH = (bottomBinsY - boardTopY - 4) / rows;
        float cellW = (w - 24) / (rows + 1.5f);
        float midX = x + w * 0.5f;

        // Pins
        for (int r = 0; r < rows; r++) {
            float pegY = boardTopY + r * cellH;
            for (int c = 0; c <= r; c++) {
                // Row r has r + 1 pins centred on midX, spaced one cell width apart. For example,
                // row 2 has pins at -1, 0 and +1 cell.
                float pegCX = midX + (2 * c - r) * cellW * 0.5f;
                
                canvas.drawDisc(pegCX, pegY, 2.0f, 0xFFEF4444);
                canvas.drawDisc(pegCX, pegY, 1.0f, COLOR_PURE_WHITE);
            }
        }

        // Multiplikator-Fächer
        List<CasinoGame.Outcome> table = game.outcomes();
        // visual is read as one 0/1 step per row and needs at least eight entries; otherwise a
        // fixed demo path is used.
        int[] path = visual != null && visual.length >= rows ? visual : new int[]{1, 0, 1, 1, 0, 1, 0, 0};
        
        // Zielfach = Anzahl der Rechts-Schritte im Pfad
        int binWinner = 0;
        // The landing bin equals the number of right steps. The default path has four, so it lands
        // in the middle bin 4.
        for (int i = 0; i < Math.min(rows, path.length); i++) {
            binWinner += path[i];
        }

        for (int i = 0; i <= rows; i++) {
            // Bins use the pin formula with r = rows, so they sit under the gaps of the last pin
            // row.
            float curX = midX + (2 * i - rows) * cellW * 0.5f;
            float bWidth = cellW - 1.5f;
            float bHeight = 13;

            // Bins past the end of the outcome table use a fixed fallback multiplier.
            int multiplier = i < table.size() ? table.get(i).multiplier() : 10000;
            int bColor = CasinoRenderer.tierColor(multiplier);

            boolean isTargetWin = revealed && (i == binWinner);
            int badgeBg = isTargetWin ? COLOR_GOLD : 0xCC000000 | (bColor & 0x00FFFFFF);
            
            canvas.fill(curX - bWidth*0.5f, bottomBinsY, curX + bWidth*0.5f, bottomBinsY + bHeight, badgeBg, canvas.nextLayer(), false);
            canvas.outline(curX - bWidth*0.5f, bottomBinsY, bWidth, bHeight, 0.8f, isTargetWin ? COLOR_PURE_WHITE : bColor, canvas.nextLayer());
            
            // The × sign is stripped so the narrow bins only show the number.
            String binText = CasinoManager.formatMultiplier(multiplier).replace("×", "");
            canvas.drawCenteredText(binText, curX, bottomBinsY + 3, isTargetWin ? 0xFF000000 : COLOR_PURE_WHITE, 0.68f, !isTargetWin);
        }

        // --- KUGEL ANIMIEREN ---
        float fallRowProg = p * rows;
        // At p = 1 the row index reaches 8 with no sub-progress, so the ball sits in its bin.
        int curFallRow = Mth.clamp((int) fallRowProg, 0, rows);
        float rowSubProg = fallRowProg - curFallRow;
        
        // Horizontale Position aus den bisherigen Rechts-Schritten
        int rightUntilRow = 0;
        for (int i = 0; i < curFallRow && i < path.length; i++) {
            rightUntilRow += path[i];
        }
        
        // Nächste Position zum Interpolieren
        int rightUntilNext = rightUntilRow + (curFallRow < rows && curFallRow < path.length ? path[curFallRow] : 0);
        
        float currentPegCX = midX + (2 * rightUntilRow - curFallRow) * cellW * 0.5f;
        // The ball moves between the pin in the current row and the next one. For example, p = 0.3
        // gives row 2 with sub-progress 0.4; on the demo path the x moves from midX towards midX +
        // cellW/2, reaching midX + 0.2·cellW.
        float nextPegCX = midX + (2 * rightUntilNext - Math.min(rows, curFallRow + 1)) * cellW * 0.5f;
        
        float ballCX = Mth.lerp(rowSubProg, currentPegCX, nextPegCX);
        // Kleiner Sprung zwischen zwei Reihen
        float jumpHeight = Mth.sin(rowSubProg * Mth.PI) * 4f;
        // A sine hop of up to 4 units lifts the ball between rows.
        float ballCY = boardTopY + fallRowProg * cellH - jumpHeight;

        canvas.drawSpotlight(ballCX, ballCY, 10, 10, 0x88FFD700);
        canvas.drawDisc(ballCX, ballCY, 4.2f, COLOR_GOLD);
        // Glanzpunkt
        canvas.drawDisc(ballCX - 1.0f, ballCY - 1.0f, 1.5f, COLOR_PURE_WHITE);
    }

    /* 5. DICE: springender Würfel mit Quoten-Tafel */
    private static void drawStageDice(WorldPanelCanvas canvas, float x, float y, float w, float h, float p, boolean revealed, int @Nullable [] visual, boolean german, long nowMs) {
        // The die sits left of centre and the odds cards take the right third.
        float diceCX = x + w * 0.36f;
        float diceCY = y + h * 0.48f;
        
        // The face is clamped to 1..6; the preview uses 6.
        int targetFace = visual != null && visual.length > 0 ? Math.clamp(visual[0], 1, 6) : 6;
        // Before the reveal the shown face cycles 1..6 every 110 ms.
        int renderFace = revealed ? targetFace : (1 + (int)((nowMs / 110) % 6)); // Vor der Auflösung schnell wechselnde Augenzahl
        
        // Three bob cycles over the roll. The absolute value used when drawing keeps the die
        // moving upward only.
        float bob = revealed ? 0.0f : Mth.sin(p * Mth.PI * 6.0f) * 5.0f;
        
        // Faces 4 and up count as wins, matching the odds cards below.
        boolean winning = renderFace >= 4;
        int halo = winning && revealed ? 0x6610B981 : 0x44FFD700;
        canvas.drawSpotlight(diceCX, diceCY, 40, 40, halo);
        
        if (revealed && renderFace == 6) {
            canvas.drawRays(diceCX, diceCY, 44, 12, 0x55FFD700, nowMs);
        }

        canvas.drawDiceCube(diceCX, diceCY - Math.abs(bob), 46.0f, renderFace, revealed && winning ? COLOR_GOLD : 0xFF475569, revealed && winning);
        
        // Quoten-Block rechts
        float quotaX = x + w * 0.62f;
        float quotaW = w * 0.34f;
        
        // 6
        canvas.drawGlassCard(quotaX, y + 14, quotaW, 26, 0xDD1F1605, 0xDD0F0A02, (renderFace == 6 && revealed) ? COLOR_GOLD : 0x66FFD700, COLOR_GOLD);
        canvas.drawCenteredText("⚅ " + (german ? "WÜRFEL 6" : "ROLL 6"), quotaX + quotaW * 0.5f, y + 17.5f, COLOR_GOLD, 0.75f, true);
        canvas.drawCenteredText(german ? "×2.6 GEWINN" : "×2.6 WIN", quotaX + quotaW * 0.5f, y + 28, COLOR_PURE_WHITE, 0.8f, true);

        // 4-5
        canvas.drawGlassCard(quotaX, y + 46, quotaW, 26, 0xDD062216, 0xDD03110B, (((renderFace==4) || (renderFace==5)) && revealed) ? COLOR_TURQUOISE : 0x6610B981, COLOR_TURQUOISE);
        canvas.drawCenteredText("⚃ / ⚄ (4–5)", quotaX + quotaW * 0.5f, y + 49.5f, COLOR_TURQUOISE, 0.75f, true);
        canvas.drawCenteredText(german ? "×1.5 GEWINN" : "×1.5 WIN", quotaX + quotaW * 0.5f, y + 60, COLOR_PURE_WHITE, 0.8f, true);

        // 1-3
        canvas.drawGlassCard(quotaX, y + 78, quotaW, 24, 0xDD1F0910, 0xDD110408, 0x66F43F5E, COLOR_CRIMSON);
        canvas.drawCenteredText("⚀–⚂ (1–3): 0×", quotaX + quotaW * 0.5f, y + 86, COLOR_DARK_MUTED, 0.76f, true);
    }

    /* 6. SLOTS: drei Walzen, die nacheinander von links nach rechts stoppen */
    private static void drawStageSlots(WorldPanelCanvas canvas, CasinoGame game, float x, float y, float w, float h, float p, boolean revealed, int @Nullable [] visual, boolean german, long nowMs) {
        List<CasinoGame.Outcome> table = game.outcomes();
        // The reel symbols are the rows with an item; the seed holds a position among them. A table
        // without such rows still yields one symbol, so the modulo below never divides by zero.
        List<Integer> symbols = CasinoGame.symbolRows(table);
        int itemCount = Math.max(1, symbols.size());
        // Stored reel positions need at least three entries. The preview's {0, 0, 0} always shows
        // three matching symbols.
        int[] winningIndices = visual != null && visual.length >= 3 ? visual : new int[]{0, 0, 0};
        
        float tileW = 46.0f;
        float tileH = 68.0f;
        float tileGap = 8.0f;
        // Three 46-wide reels with two 8-wide gaps take 154 units and are centred in the showcase.
        float tiledStartX = x + (w - (tileW * 3 + tileGap * 2)) * 0.5f;
        float tiledStartY = y + 16;

        // Gewinnlinie hinter den Walzen
        canvas.fill(tiledStartX - 6, tiledStartY + tileH * 0.5f - 1, tiledStartX + tileW * 3 + tileGap * 2 + 6, tiledStartY + tileH * 0.5f + 1, COLOR_CRIMSON, canvas.nextLayer(), false);

        for (int i = 0; i < 3; i++) {
            float tX = tiledStartX + i * (tileW + tileGap);
            // The reels stop at 52%, 76% and 98% of progress, left to right; a reveal stops all
            // three.
            float targetP = (i == 0) ? 0.52f : (i == 1 ? 0.76f : 0.98f);
            boolean reelLocked = revealed || (p >= targetP);
            
            int symbolIndex = itemCount;
            if (reelLocked) {
                // The stored index is clamped into the cycled symbol range, so an out-of-range
                // visual value cannot leave the symbol list.
                symbolIndex = Math.clamp(winningIndices[i], 0, itemCount-1);
            }
            
            // Symbol wechselt, solange die Walze noch dreht
            if (!reelLocked) {
                // Spinning reels change symbol every 75, 90 and 105 ms, with an offset, so they
                // never move in step.
                symbolIndex = (int)((nowMs / (75 + i*15) + i*2) % itemCount);
            }
            
            canvas.drawGlassCard(tX, tiledStartY, tileW, tileH, 0xEE090D16, 0xEE13091C, reelLocked ? COLOR_GOLD : COLOR_MAGENTA_WARN, reelLocked ? COLOR_GOLD : COLOR_MAGENTA_WARN);
            
            // Symbol-Item; dreht sich, solange die Walze läuft
            String curItemID = symbolIndex < symbols.size() ? table.get(symbols.get(symbolIndex)).item() : "minecraft:diamond";
            // A missing item id falls back to a diamond.
            ItemStack iStack = CasinoItems.stack(curItemID != null ? curItemID : "minecraft:diamond");
            // A spinning reel's item turns once every 1.2 s and stops upright when locked.
            float flapRot = reelLocked ? 0 : ((float)(nowMs % 1200) / 1200.0f) * 360.0f;
            
            canvas.drawItemStack(iStack, tX + tileW * 0.5f, tiledStartY + tileH * 0.5f, 28.0f, flapRot);
        }

        // Ergebniszeile
        boolean won = winningIndices[0] == winningIndices[1] && winningIndices[1] == winningIndices[2];
        // The match test uses the raw stored indices, not the clamped ones drawn above.
        String bottomText = revealed ? (won ? (german ? "🎰 JACKPOT-DRILLING! 3 GLEICHE SYMBOLE! 🎰" : "🎰 TRIPLE JACKPOT! 3 MATCHING SYMBOLS! 🎰") : (german ? "Walzen gestoppt" : "Reels stopped")) : (german ? "🎰 WALZEN DREHEN SICH…" : "🎰 SPINNING REELS…");
        canvas.drawCenteredText(bottomText, x + w * 0.5f, tiledStartY + tileH + 10, revealed && won ? COLOR_GOLD : COLOR_PURE_WHITE, 0.88f, true);
    }

    /* 7. WHEEL: Glücksrad mit Zeiger oben */
    private static void drawStageWheel(WorldPanelCanvas canvas, CasinoGame game, float x, float y, float w, float h, float p, boolean revealed, int @Nullable [] visual, boolean german, long nowMs) {
        List<CasinoGame.Outcome> table = game.outcomes();
        // At least two slices are drawn, each one outcome row.
        int slices = Math.max(2, table.size());
        // The winning field is clamped to the slice range; the preview uses field 10.
        int winField = visual != null && visual.length > 0 ? Math.clamp(visual[0], 0, slices - 1) : 10;

        float wheelCX = x + 64;
        float wheelCY = y + h * 0.53f;
        float wheelR = 39.5f;

        // Five full turns ease out so the middle of the winning field ends under the pointer at
        // -π/2.
        float angleStep = (float) (Math.TAU / slices);
        
        // Ease-out-Rotation, die das Gewinnfeld genau unter dem Zeiger stoppt
        float progress = 1.0f - (float) Math.pow(1.0f - p, 3.0);
        float innerLand = -Mth.PI * 0.5f - (winField + 0.5f) * angleStep; // Gewinnfeld-Mitte oben bei -π/2
        // Fünf volle Umdrehungen bis zum Stillstand
        float currentRotation = innerLand - (1.0f - progress) * 5.0f * (float) Math.TAU;

        // Gehäuse
        canvas.drawDisc(wheelCX, wheelCY, wheelR + 3.2f, 0xFF78350F);
        // The gold ring sits on the wheel edge, over the brown rim drawn just before.
        canvas.drawRing(wheelCX, wheelCY, wheelR, wheelR + 3.0f, COLOR_GOLD, 32);

        // Sektionen
        int sectLayer = canvas.nextLayer();
        // Slices are coloured by the tier of their multiplier and turn with the wheel.
        for (int i = 0; i < slices; i++) {
            int multiplier = table.get(i).multiplier();
            int sliceColor = CasinoRenderer.tierColor(multiplier);

            float alpha0 = currentRotation + i * angleStep;
            float alpha1 = alpha0 + angleStep;
            canvas.drawPieSlice(wheelCX, wheelCY, wheelR, alpha0, alpha1, sliceColor, sliceColor, sectLayer);
        }

        // Trennlinien und Randpunkte
        int divLayer = canvas.nextLayer();
        // Dividers and rim dots start at each slice's leading edge.
        for (int i = 0; i < slices; i++) {
            float dividerAngle = currentRotation + i * angleStep;
            float cosV = Mth.cos(dividerAngle); float sinV = Mth.sin(dividerAngle);
            canvas.drawLine(wheelCX + cosV * 8, wheelCY + sinV * 8, wheelCX + cosV * wheelR, wheelCY + sinV * wheelR, 0.75f, 0xAA0F172A, divLayer);
            canvas.drawDisc(wheelCX + cosV*(wheelR+1.4f), wheelCY + sinV*(wheelR+1.4f), 1.1f, COLOR_PURE_WHITE);
        }

        // Nabe
        canvas.drawDisc(wheelCX, wheelCY, 9.0f, 0xFF1E1B4B);
        canvas.drawDisc(wheelCX, wheelCY, 5.8f, COLOR_GOLD);

        // Zeiger
        canvas.drawCenteredText("▼", wheelCX, wheelCY - wheelR - 11.5f, COLOR_GOLD, 1.25f, true);

        // Info-Karte rechts
        float winBoxX = x + 120;
        float winBoxW = w - 126;
        
        // While spinning, the field under the pointer comes from the angle offset divided by the
        // step. At p = 1 that offset is winField + 0.5, which truncates to winField.
        int currentSliceIndexUnderTop = revealed ? winField : Math.floorMod((int) ((-Math.PI * 0.5 - currentRotation) / angleStep), slices);
        // Clamped again so a rounding edge cannot index outside the table.
        int currentMult = table.get(Math.clamp(currentSliceIndexUnderTop, 0, slices-1)).multiplier();
        
        canvas.drawGlassCard(winBoxX, y + 18, winBoxW, 74, 0xDD170926, 0xDD0B0414, COLOR_GOLD, COLOR_GOLD);
        canvas.drawCenteredText(german ? "GLÜCKSRAD" : "WHEEL", winBoxX + winBoxW * 0.5f, y + 25, COLOR_MAGENTA_WARN, 0.82f, true);
        
        // A zero multiplier is shown in crimson as a miss.
        canvas.drawCenteredText(CasinoManager.formatMultiplier(currentMult), winBoxX + winBoxW * 0.5f, y + 46, currentMult > 0 ? COLOR_GOLD : COLOR_CRIMSON, 1.55f, true);
        canvas.drawCenteredText(currentMult > 0 ? (german ? "GEWINNFELD" : "WIN SECTOR") : (german ? "NIETE" : "MISS"), winBoxX + winBoxW * 0.5f, y + 72, currentMult > 0 ? COLOR_NEON_GREEN : COLOR_DARK_MUTED, 0.8f, true);
    }

    /* 8. BLACKJACK: Dealer- und Spielerhand passend zum Ergebnis */
    private static void drawStageBlackjack(WorldPanelCanvas canvas, float x, float y, float w, float h, float p, boolean revealed, @Nullable CasinoSeat winningSeat, boolean cards, boolean german, long nowMs) {
        // Outcome 0 = Blackjack, 1 = Spieler gewinnt; alles andere = Bank gewinnt.
        // CARDS rows (0 = Spieler, 1 = Unentschieden, 2 = Bank) liegen eine Stelle davor.
        int resCode = winningSeat != null ? winningSeat.outcome() + (cards ? 1 : 0) : 0;
        // The player wins on codes 0 and 1. For example, a CARDS outcome of 0 (player) becomes 1,
        // and the bank outcome 2 becomes 3, a dealer win.
        boolean isDealerBust = resCode == 1 || resCode == 0;

        // Dealer-Hand: zweite Karte wird ab 75% Fortschritt aufgedeckt
        canvas.drawText(german ? "🏦 BANK (DEALER)" : "🏦 DEALER HAND", x + 10, y + 8, COLOR_SILVER_GREY, 0.8f, true);
        
        float cardW = 26;
        float cardH = 36;
        float dealerY = y + 20;

        // The dealer's first card is always a face-up 10.
        canvas.drawPlayingCard(x + 12, dealerY, cardW, cardH, "10", 2, true, false);
        
        // The hole card flips at 75% progress or on reveal.
        boolean dealerReveal = revealed || (p > 0.75f);
        // The hole card makes the dealer total match the text: 10 + 8 = 18 when the player wins,
        // 10 + A = 21 otherwise.
        String holeRank = isDealerBust ? "8" : "A";
        canvas.drawPlayingCard(x + 42, dealerY, cardW, cardH, holeRank, 0, dealerReveal, false); 

        // Until the hole card flips, only the known 10 is shown.
        canvas.drawText(dealerReveal || p > 0.75f ? (isDealerBust ? (german ? "18 Punkte" : "18 Points") : (german ? "21 Punkte" : "21 Points")) : "10 + ?", x + 76, dealerY + 14, COLOR_PURE_WHITE, 0.92f, true);

        // Spieler-Hand
        float hand2Y = y + 74;
        canvas.drawText(german ? "👤 SPIELER-HAND" : "👤 PLAYER HAND", x + 10, y + 62, COLOR_GOLD, 0.8f, true);

        // The player's ace is highlighted only on a revealed player win.
        canvas.drawPlayingCard(x + 12, hand2Y, cardW, cardH, "A", 1, true, isDealerBust && revealed);
        
        // Zweite Spielerkarte ab 25% Fortschritt
        if (p > 0.25f || revealed) {
            String secondCardRank;
            // The second card sets the player total: K gives 21 (blackjack), 9 gives 20 (beats 18)
            // and 6 gives 17 (loses to 21).
            if (resCode == 0) secondCardRank = "K";
            else if (isDealerBust) secondCardRank = "9";
            else secondCardRank = "6";
            
            canvas.drawPlayingCard(x + 42, hand2Y, cardW, cardH, secondCardRank, 3, true, isDealerBust && revealed);
        }

        String hPointsText;
        if (resCode == 0) hPointsText = "21 BLACKJACK!";
        else if (isDealerBust) hPointsText = (german ? "20 Punkte" : "20 Points");
        else hPointsText = (german ? "17 Punkte" : "17 Points");
        // The player total is gold whenever the player wins, even before the reveal.
        canvas.drawText(hPointsText, x + 76, hand2Y + 14, isDealerBust ? COLOR_GOLD : COLOR_PURE_WHITE, 1.02f, true);
    }

    /* 9. POKER: fünf Karten, die nacheinander aufgedeckt werden */
    private static void drawStagePoker(WorldPanelCanvas canvas, CasinoGame game, float x, float y, float w, float h, float p, boolean revealed, @Nullable CasinoSeat winningSeat, long nowMs) {
        // The first seat's visual holds one card code per card.
        int[] visual = winningSeat != null ? winningSeat.visual() : null;
        
        float cardW = 30;
        float cardH = 44;
        float gap = 5;
        float startXHand = x + (w - (cardW * 5 + gap * 4)) * 0.5f;
        float startYHand = y + 24;

        for (int i = 0; i < 5; i++) {
            // Card i flips at (i + 1) × 16% progress, so the five flip between 16% and 80%.
            boolean revealedCard = revealed || (p >= (i + 1) * 0.16f);
            
            // Kartencode: Rang = code / 4, Farbe = code % 4
            int cardVal = visual != null && i < visual.length ? visual[i] : (i + 10) * 4 + (i % 4);
            // The rank is clamped to 1..13 and the suit taken with floorMod. With no visual, card
            // 0 is 40 (rank 10, suit 0) and card 4 is 56, whose rank 14 is clamped to 13 (K).
            int rankCode = Math.clamp(cardVal / 4, 1, 13);
            int suitCode = Math.floorMod(cardVal, 4);
            
            String rank = CARD_RANKS[rankCode];
            // A profitable revealed hand highlights all five cards at once.
            boolean isGoodHand = revealed && winningSeat != null && winningSeat.profit();

            canvas.drawPlayingCard(startXHand + i * (cardW + gap), startYHand, cardW, cardH, rank, suitCode, revealedCard, isGoodHand);
        }

        // Name der Hand mit Multiplikator
        int winHandCombo = winningSeat != null ? winningSeat.outcome() : 2;
        // The hand name comes from the outcome row; without a seat, row 2 is shown.
        String handName = game.rowName(winHandCombo).getString();
        // Rows past the table get multiplier 0, which greys the label.
        int pMult = winHandCombo < game.outcomes().size() ? game.outcomes().get(winHandCombo).multiplier() : 0;

        canvas.drawCenteredText("🃏 " + handName + " (" + CasinoManager.formatMultiplier(pMult) + ")", x + w * 0.5f, y + 80, pMult > 0 ? COLOR_GOLD : COLOR_SILVER_GREY, 0.95f, true);
    }

    /* 10. HORSE_RACE: vier Bahnen mit galoppierenden Pferden */
    private static final String[] HORSE_NAMES = {"Blitz", "Sturm", "Schatten", "Komet"};

    /**
     * Draws one lane per horse. The winner runs the full track while the others lag behind, and on
     * reveal the lanes show places and confetti.
     */
    private static void drawStageHorseRace(WorldPanelCanvas canvas, @Nullable CasinoRound round, float x, float y, float w, float h, float p, boolean revealed, long nowMs) {
        float innerXStart = x + 38;
        float innerXEnd = x + w - 16;
        float finishLineX = innerXEnd - 10;
        
        float laneH = 26;
        float startYRow = y + 8;

        // Without a round, or with a negative winner, lane 0 wins.
        int winner = round != null && round.raceWinner() >= 0 ? round.raceWinner() : 0;
        
        // The lane loop below indexes this array and HORSE_NAMES by lane, and both hold four
        // entries.
        int[] laneColors = { 0xFFEF4444, COLOR_CYAN_INFO, 0xFF22C55E, COLOR_AMBER_EXCITE };

        canvas.drawText("ASCOT DERBY — 4 VOLLBLÜTER IM SPRINT", x + 10, y - 3, COLOR_GOLD, 0.75f, true);

        // The lane count comes from CasinoGame.HORSES.
        for (int i = 0; i < CasinoGame.HORSES; i++) {
            float rowY = startYRow + i * laneH;
            boolean isWinningHorse = revealed && (i == winner);

            // Bahn-Hintergrund
            int grassColorT = (i % 2 == 0) ? 0xDD14532D : 0xDD0F3D20;
            int grassColorB = (i % 2 == 0) ? 0xEE0B381B : 0xEE072911;
            // Only the winning lane gets a gold border, and only after the reveal.
            canvas.drawGlassCard(x + 6, rowY, innerXEnd - (x + 6), laneH - 2, grassColorT, grassColorB, isWinningHorse ? COLOR_GOLD : 0x33FFFFFF, isWinningHorse ? COLOR_GOLD : 0x00000000);

            // Bahnbegrenzung
            canvas.fill(innerXStart - 4, rowY, innerXEnd, rowY+1, 0x33FFFFFF, canvas.nextLayer(), false);
            
            // Startbox mit Nummer und Name
            int fenceCol = laneColors[i];
            int stallBg = (fenceCol & 0x00FFFFFF) | 0xDD000000;
            canvas.drawGlassCard(x + 7, rowY + 1.5f, 28, laneH - 5, stallBg, stallBg, fenceCol, fenceCol);
            canvas.drawCenteredText("#" + (i + 1), x + 21, rowY + 3, COLOR_PURE_WHITE, 0.85f, true);
            canvas.drawCenteredText(HORSE_NAMES[i], x + 21, rowY + 12, fenceCol, 0.60f, true);

            // Karierte Ziellinie
            float squareSize = 3.0f;
            int checkerLayer = canvas.nextLayer();
            // Two 3-unit columns alternate white and dark down the lane, offset by one square so
            // they form a checker.
            for (float squareY = rowY; squareY < rowY + laneH - 2; squareY += squareSize) {
                boolean isWhite = (int)((squareY-rowY) / squareSize) % 2 == 0;
                canvas.fill(finishLineX, squareY, finishLineX + squareSize, squareY + squareSize, isWhite ? 0xFFFFFFFF : 0xFF0F172A, checkerLayer, false);
                canvas.fill(finishLineX + squareSize, squareY, finishLineX + squareSize * 2, squareY + squareSize, !isWhite ? 0xFFFFFFFF : 0xFF0F172A, checkerLayer, false);
            }
            
            // Distanzmarken bei 25%, 50%, 75%
            for (float dMark : new float[]{0.25f, 0.50f, 0.75f}) {
                // The quarter marks are placed between the start line and the finish line.
                float mX = Mth.lerp(dMark, innerXStart, finishLineX);
                canvas.fill(mX, rowY + laneH - 4, mX + 1.0f, rowY + laneH - 2, 0x44FFFFFF, checkerLayer, false);
            }

            // --- PFERD ANIMIEREN ---
            float horseRel = p * (i == winner ? 1.0f : 0.76f + (i * 0.05f)); // Die Verlierer bleiben zurück
            
            // Leichtes Schwanken während des Rennens
            if (!revealed && p > 0.05f && p < 0.95f) {
                // Between 5% and 95% a per-lane sine adds up to ±0.045 of track, so the field
                // jostles while the finish order stays fixed.
                float noise = Mth.sin(p * 14.0f + i * 2.1f) * 0.045f;
                horseRel += noise;
            }
            
            // Clamped to the track; the horse stops 22 units before the finish line so its body
            // does not cross it.
            horseRel = Mth.clamp(horseRel, 0f, 1f);
            float trackX = Mth.lerp(horseRel, innerXStart, finishLineX - 22);
            
            // Galopp-Frame; nach dem Zieleinlauf feste Pose
            int pose = revealed && (p >= 0.98f) ? (isWinningHorse ? 0 : 2) : (int)((nowMs / 70 + i) % 4);
            // Lanes cycle gallop frames every 70 ms, offset by lane. After a reveal at 98%
            // progress they hold a fixed pose.
            canvas.drawGallopingHorse(trackX, rowY + 5, 1.25f, pose, i, laneColors[i], isWinningHorse, nowMs);

            // --- PLATZIERUNGEN ---
            if (revealed) {
                // The winner gets a gold first-place badge.
                if (isWinningHorse) {
                    canvas.drawGlassCard(finishLineX + 8, rowY + 2, 26, laneH - 6, 0xEE451A03, 0xEE78350F, COLOR_GOLD, COLOR_GOLD);
                    canvas.drawCenteredText("1.★", finishLineX + 21, rowY + 6, COLOR_GOLD, 0.9f, true);
                } else {
                    // Losing lanes are ranked in lane order after the winner. For example, with
                    // winner 2, lanes 0, 1 and 3 show places 2, 3 and 4.
                    int actualRank = i < winner ? i + 2 : i + 1;
                    canvas.drawText(actualRank + ".", finishLineX + 9, rowY + 8, COLOR_DARK_MUTED, 0.78f, true);
                }
            }
        }

        // --- STATUSZEILE UNTER DEN BAHNEN ---
        if (revealed) {
            // Race confetti ignores the effects setting.
            canvas.drawConfetti(x + 10, startYRow, w - 20, laneH*CasinoGame.HORSES, nowMs);
            String dWin = "✦ SIEGER: #" + (winner + 1) + " " + HORSE_NAMES[winner] + " GEWINNT DAS DERBY! ✦";
            canvas.drawCenteredText(dWin, x + w * 0.5f, startYRow + CasinoGame.HORSES*laneH + 4, COLOR_GOLD, 0.88f, true);
        } else {
            // The running status switches text after 15% progress.
            String runStatus = p < 0.15f ? "START GESTARTET — PFERDE SPRINTEN LOS!" : "RENNEN LÄUFT — DER KOPF-AN-KOPF-ENDSPURT!";
            canvas.drawCenteredText(runStatus, x + w * 0.5f, startYRow + CasinoGame.HORSES*laneH + 4, COLOR_CYAN_INFO, 0.80f, true);
        }
    }

    /* 11. MINES: Raster, in dem sichere Felder nacheinander aufgedeckt werden */
    private static void drawStageMines(WorldPanelCanvas canvas, CasinoGame game, float x, float y, float w, float h, float p, boolean revealed, @Nullable CasinoSeat winningSeat, long nowMs) {
        // Outcome 0 means lava was hit; any other value is the number of safe steps. The preview
        // uses 4.
        int mOutcome = winningSeat != null ? winningSeat.outcome() : 4; // 0 = Lava getroffen; sonst Anzahl sicherer Schritte
        
        boolean isExploded = mOutcome == 0;
        // An explosion always shows two safe fields before the lava; otherwise the step count is
        // clamped to 1..6.
        int steps = isExploded ? 2 : Math.clamp(mOutcome, 1, 6);

        int cols = 5;
        int rows = 3;
        float gw = 26;
        float gh = 26;
        float gap = 4;
        
        float gStartX = x + (w - (cols * gw + (cols-1) * gap)) * 0.5f;
        float gStartY = y + 12;

        // An explosion adds one extra field to reveal. For example, exploded with p = 1 gives
        // round(3) = 3: fields 0 and 1 show ore and field 2 shows lava once revealed.
        int triggerProgress = Math.round(p * (steps + (isExploded ? 1 : 0)));
        
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Fields are counted row by row from the top left.
                int block = r * cols + c;
                float bX = gStartX + c * (gw + gap);
                float bY = gStartY + r * (gh + gap);

                // A field is uncovered once progress reaches it, up to the step count.
                boolean triggered = block < triggerProgress && block <= steps;
                // The lava field is checked first, so it replaces the ore on field steps once
                // revealed.
                boolean explodedCell = isExploded && block == steps && revealed;
                
                int boxBg = explodedCell ? 0xEE450A0A : (triggered ? 0xEE062E1E : 0xDD1E293B);
                int borderC = explodedCell ? COLOR_CRIMSON : (triggered ? COLOR_GOLD : 0xFF475569);
                
                canvas.drawGlassCard(bX, bY, gw, gh, boxBg, boxBg, borderC, 0x00000000);
                
                if (explodedCell) {
                    canvas.drawItemStack(new ItemStack(Items.LAVA_BUCKET), bX + gw*0.5f, bY + gh*0.5f, 16.0f, 0);
                } else if (triggered) {
                    canvas.drawItemStack(new ItemStack(Items.DIAMOND_ORE), bX + gw*0.5f, bY + gh*0.5f, 16.0f, 0);
                } else {
                    // Verdecktes Feld
                    canvas.drawCenteredText("?", bX + gw * 0.5f, bY + 8.5f, COLOR_DARK_MUTED, 0.85f, false);
                }
            }
        }
    }

    /* 12. CRATE: Item-Leiste, die auf dem Gewinn in der Mitte ausläuft */
    private static void drawStageCrate(WorldPanelCanvas canvas, CasinoGame game, float x, float y, float w, float h, float p, boolean revealed, @Nullable CasinoSeat winningSeat, long nowMs) {
        List<CasinoGame.Outcome> table = game.outcomes();
        // A table with no rows still gives one item, so the modulo below never divides by zero.
        int itemCount = Math.max(1, table.size());
        // The winning row is clamped to the table; the preview uses row 1.
        int targetOutcome = winningSeat != null ? Math.clamp(winningSeat.outcome(), 0, itemCount - 1) : 1;

        float cardW = 34;
        float cardH = 48;
        float gap = 4;
        
        float strY = y + 26;
        float midCenterX = x + w * 0.5f;

        // Die Leiste läuft mit Ease-out über 18 Schritte auf das Ergebnis in der Mitte aus
        float snap = 1.0f - (float) Math.pow(1.0f - p, 3.0);
        // The offset eases from 18 down to 0. For example, p = 0.5 gives snap 0.875 and
        // round(2.25) = 2.
        int playoutIndex = Math.round((1.0f - snap) * 18f);

        for (int s = -2; s <= 2; s++) {
            float sX = midCenterX + s * (cardW + gap) - cardW * 0.5f;
            // Each card shows the row at target + slot + offset, wrapped; at the end the middle
            // slot shows the winning row.
            int tableIndex = Math.floorMod(targetOutcome + s + playoutIndex, itemCount);
            CasinoGame.Outcome box = table.get(tableIndex);

            int boxBorder = CasinoRenderer.tierColor(box.multiplier());
            boolean isCentral = (s == 0);
            int finalBorderCol = isCentral ? COLOR_GOLD : boxBorder;

            canvas.drawGlassCard(sX, strY, cardW, cardH, 0xEE0F172A, 0xEE090D16, finalBorderCol, boxBorder);
            
            // A missing item id falls back to a chest.
            ItemStack targetItem = CasinoItems.stack(box.item() != null ? box.item() : "minecraft:chest");
            canvas.drawItemStack(targetItem, sX + cardW * 0.5f, strY + 20.0f, isCentral ? 22.0f : 17.0f, 0);
            
            canvas.drawCenteredText(CasinoManager.formatMultiplier(box.multiplier()), sX + cardW*0.5f, strY + 36.0f, COLOR_PURE_WHITE, 0.72f, true);
        }

        // Mittlere Stopplinie mit Zeiger
        canvas.fill(midCenterX - 1.0f, strY - 6.0f, midCenterX + 1.0f, strY + cardH + 6.0f, COLOR_GOLD, canvas.nextLayer(), false);
        canvas.drawCenteredText("▼", midCenterX, strY - 12.0f, COLOR_GOLD, 1.1f, true);
    }

    /* 13. FISHING: Angel im Wasser, danach der Fang */
    private static void drawStageFishing(WorldPanelCanvas canvas, CasinoGame game, float x, float y, float w, float h, float p, boolean revealed, @Nullable CasinoSeat winningSeat, boolean german, long nowMs) {
        float aquariumCX = x + w * 0.5f;
        float surfaceY = y + h * 0.52f;

        // Wasser
        canvas.fillGradientV(x + 4, surfaceY, x + w - 4, y + h - 4, 0xAA0284C7, 0xDD082F49, canvas.nextLayer());
        
        // The caught row is clamped to the table; the preview uses row 2.
        int oIdx = winningSeat != null ? Math.clamp(winningSeat.outcome(), 0, game.outcomes().size()-1) : 2;
        CasinoGame.Outcome catchBox = game.outcomes().get(oIdx);
        ItemStack caughtThing = CasinoItems.stack(catchBox.item() != null ? catchBox.item() : "minecraft:tropical_fish");

        // The bobber shows until 72% progress or the reveal, after which the catch is shown.
        if (!revealed && !(p > 0.72f)) {
            // Schwimmer wippt auf der Oberfläche
            float bobY = Mth.sin((nowMs % 1200) / 1200.0f * (float) Math.TAU) * 3.5f;
            // The line runs from a fixed rod tip to the bobbing float.
            canvas.drawLine(aquariumCX + 35, y + 8, aquariumCX, surfaceY + bobY, 1.2f, COLOR_PURE_WHITE);
            canvas.drawDisc(aquariumCX, surfaceY + bobY, 4.5f, COLOR_CRIMSON);
            
            String nibbling = german ? "🌊 Angel ausgeworfen… etwas beißt an!" : "🌊 Line cast… something is biting!";
            canvas.drawCenteredText(nibbling, aquariumCX, surfaceY + 20, COLOR_CYAN_INFO, 0.85f, true);
        } else {
            // Fang über dem Wasser
            canvas.drawSpotlight(aquariumCX, surfaceY - 14, 36, 32, 0x6638BDF8);
            // The catch turns once every 6 s.
            canvas.drawItemStack(caughtThing, aquariumCX, surfaceY - 16, 32.0f, (nowMs%6000)/6000.0f * 360);
            
            String catchTxt = "🎣 " + game.rowName(oIdx).getString() + " (" + CasinoManager.formatMultiplier(catchBox.multiplier()) + ")";
            canvas.drawCenteredText(catchTxt, aquariumCX, surfaceY + 18.0f, catchBox.multiplier() > 0 ? COLOR_GOLD : COLOR_SILVER_GREY, 0.88f, true);
        }
    }

    /* 14. JACKPOT: zweistellige Losnummer */
    private static void drawStageJackpot(WorldPanelCanvas canvas, float x, float y, float w, float h, float p, boolean revealed, int @Nullable [] visual, long nowMs) {
        float midX = x + w * 0.5f;
        // visual[0] holds the drawn number; the preview uses 7.
        int finalNum = visual != null && visual.length > 0 ? visual[0] : 7;
        
        // Before the reveal the number cycles 1..100 every 65 ms; %02d pads one digit and leaves
        // 100 as three.
        int runNum = revealed ? finalNum : (1 + (int)((nowMs / 65) % 100)); // Vor der Auflösung schnell wechselnde Zahl
        
        // The colour thresholds match the fixed legend: 1 is the jackpot and 2 to 31 are wins.
        boolean isJackpot = (runNum == 1);
        boolean isWin = (runNum <= 31);

        int col = isJackpot ? COLOR_GOLD : (isWin ? COLOR_NEON_GREEN : COLOR_CRIMSON);
        
        canvas.drawSpotlight(midX, y + 48.0f, 52, 40, 0x55000000 | (col & 0x00FFFFFF));
        canvas.drawGlassCard(midX - 48, y + 18, 96, 52, 0xEE181205, 0xEE090702, COLOR_GOLD, COLOR_GOLD);
        
        canvas.drawCenteredText(String.format(Locale.ROOT, "#%02d", runNum), midX, y + 32.0f, col, 2.0f, true);
        
        String scoreDesc = "1 = JACKPOT ×40  •  2–11 = ×2.5  •  12–31 = ×1.5";
        canvas.drawCenteredText(scoreDesc, midX, y + 82, COLOR_SILVER_GREY, 0.75f, true);
    }

    /* 15. TARGET: Zielscheibe mit Pfeil-Einschlag */
    private static void drawStageTarget(WorldPanelCanvas canvas, CasinoGame game, float x, float y, float w, float h, float p, boolean revealed, int @Nullable [] visual, long nowMs) {
        float targetCX = x + 64;
        float targetCY = y + h * 0.48f;
        
        // Ringe
        canvas.drawDisc(targetCX, targetCY, 42.0f, COLOR_PURE_WHITE);
        canvas.drawDisc(targetCX, targetCY, 33.0f, 0xFF18181B);
        canvas.drawDisc(targetCX, targetCY, 24.0f, 0xFF2563EB);
        canvas.drawDisc(targetCX, targetCY, 15.0f, 0xFFDC2626);
        canvas.drawDisc(targetCX, targetCY, 7.0f, COLOR_GOLD);

        // The ring index is clamped to 0..4; the preview hits the bullseye.
        int oIdx = visual != null && visual.length > 0 ? Math.clamp(visual[0], 0, 4) : 0;
        // Each ring step moves the hit 8.5 out, placed up and to the right. For example, index 2
        // gives radius 17, an offset of +11.9 and -8.5.
        float hitRadius = oIdx * 8.5f;
        float hitX = targetCX + hitRadius * 0.7f;
        float hitY = targetCY - hitRadius * 0.5f;

        // Einschlag ab der Hälfte der Animation
        if (revealed || p > 0.5f) {
            // The hit shows from 50% progress or on reveal.
            canvas.drawDisc(hitX, hitY, 3.0f, COLOR_NEON_GREEN);
            canvas.drawItemStack(new ItemStack(Items.ARROW), hitX + 8, hitY - 8, 20.0f, 0);
        }

        String boxName = game.rowName(oIdx).getString();
        // Rows past the table get multiplier 0.
        int targetMult = oIdx < game.outcomes().size() ? game.outcomes().get(oIdx).multiplier() : 0;
        
        canvas.drawCenteredText(boxName, x + 148, y + 34, COLOR_GOLD, 0.92f, true);
        canvas.drawCenteredText(CasinoManager.formatMultiplier(targetMult), x + 148, y + 54, COLOR_PURE_WHITE, 1.45f, true);
    }

    /* 16. SHELLS: drei Becher, unter einem liegt der Gewinn */
    private static void drawStageShells(WorldPanelCanvas canvas, float x, float y, float w, float h, float p, boolean revealed, int @Nullable [] visual, long nowMs) {
        float midX = x + w * 0.5f;
        float baseIY = y + h * 0.48f;
        
        // The cup the ball ended under (visual[1]) is clamped to 0..2, and the preview uses the middle cup.
        int winCup = visual != null && visual.length > 1 ? Math.clamp(visual[1], 0, 2) : 1;
        
        for (int i = 0; i < 3; i++) {
            // At rest the cups sit 52 apart, left, middle and right.
            float offX = (i - 1) * 52.0f;
            if (!revealed && p > 0.15f && p < 0.85f) {
                // Becher werden gemischt
                // While shuffling (15 %..85 %), each cup swings by up to the 52-unit cup spacing.
                // The phases are about a third of a cycle apart, so the cups cross each other.
                offX = Mth.sin(p * 16.0f + i * 2.09f) * 52.0f;
            }

            float cX = midX + offX;
            // On reveal the winning cup is lifted 16 units.
            float bLift = (revealed && i == winCup) ? -16.0f : 0.0f; // Gewinnbecher anheben

            // The prize is drawn before the cup so the lifted cup stays on top of it.
            if (revealed && i == winCup) {
                canvas.drawSpotlight(cX, baseIY + 6, 22, 18, 0x88FFD700);
                canvas.drawItemStack(new ItemStack(Items.GOLD_BLOCK), cX, baseIY + 8.0f, 20.0f, 0);
            }

            // Kessel als Becher
            canvas.drawItemStack(new ItemStack(Items.CAULDRON), cX, baseIY + bLift, 28.0f, 0);
        }
    }

    /* 17. KENO: nummeriertes 5x4-Raster mit getippten und gezogenen Zahlen */
    private static void drawStageKeno(WorldPanelCanvas canvas, float x, float y, float w, float h, float p, boolean revealed, int @Nullable [] visual, long nowMs) {
        float cellW = 28;
        float cellH = 20;
        float gap = 3.5f;
        int cols = 5;
        int rows = 4;
        
        float bX = x + (w - (cols * cellW + (cols-1) * gap)) * 0.5f;
        float bY = y + 10;

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                // Numbers run 1..20, row by row.
                int num = r * cols + c + 1;
                float bx = bX + c * (cellW + gap);
                float by = bY + r * (cellH + gap);

                // Feste Muster für getippte und gezogene Zahlen
                boolean match = (num % 4 == 1);
                // Drawn numbers are those with num % 3 == 1, appearing once progress passes num /
                // 25. For example, 13 appears after 52%.
                boolean bDrawn = (revealed || p > num/25f) && (num % 3 == 1);
                boolean bMatch = match && bDrawn;
                
                // A match needs a drawn number that is also a pick (num % 4 == 1), which holds for
                // 1 and 13.
                int chipBg = bMatch ? 0xEE064E3B : (bDrawn ? 0xDD1E3A8A : 0xCC0F172A);
                int chipB = bMatch ? COLOR_GOLD : (match ? COLOR_AMBER_EXCITE : 0xFF334155);
                
                canvas.drawGlassCard(bx, by, cellW, cellH, chipBg, chipBg, chipB, 0x00000000);
                canvas.drawCenteredText(String.valueOf(num), bx + cellW*0.5f, by + 6, bMatch ? COLOR_GOLD : COLOR_PURE_WHITE, 0.82f, true);
            }
        }
    }

    /* 18. TOURNAMENT: Mob-Arena mit drehendem Schwert */
    private static void drawStageTournament(WorldPanelCanvas canvas, float x, float y, float w, float h, float p, boolean revealed, @Nullable CasinoSeat winningSeat, boolean german, long nowMs) {
        float midX = x + w * 0.5f;
        float midY = y + h * 0.45f;

        canvas.drawSpotlight(midX, midY, 48, 38, 0x55F97316);
        
        canvas.drawItemStack(new ItemStack(Items.ZOMBIE_HEAD), midX - 44, midY, 26.0f, 0);
        
        // The sword spins once every 2 s.
        canvas.drawItemStack(new ItemStack(Items.NETHERITE_SWORD), midX, midY, 28.0f, (nowMs % 2000)/2000.0f *360);
        
        canvas.drawItemStack(new ItemStack(Items.SKELETON_SKULL), midX + 44, midY, 26.0f, 0);

        // Only the reveal flag changes; the arena itself is the same for every result.
        String tourBtm = revealed ? (german ? "⚔ TURNIER-SIEGER FESTGESTELLT! ⚔" : "⚔ TOURNAMENT CHAMPION CROWNED! ⚔") : (german ? "⚔ MOB-ARENA KAMPF LÄUFT… ⚔" : "⚔ MOB ARENA BATTLE IN PROGRESS… ⚔");
        canvas.drawCenteredText(tourBtm, x + w * 0.5f, y + h - 22.0f, COLOR_GOLD, 0.88f, true);
    }

    /* ── BIG WIN EVENT RENDERER ── */
    private static void renderBigWinArena(WorldPanelCanvas canvas, CasinoManager.BigWin bigWin, CasinoConfig cfg, boolean german, long nowMs) {
        float stageX = 10.0f;
        float stageY = 48.0f;
        float stageW = 212.0f;
        float stageH = 202.0f;
        float midX = stageX + stageW * 0.5f;

        // Uses the whole stage area, since this replaces the table.
        canvas.drawShimmerVitrine(stageX, stageY, stageW, stageH, nowMs, 0xD97706, 0xFFD700, COLOR_GOLD);
        if (cfg.worldBoardEffects) {
            canvas.drawSpotlight(midX, stageY + 72, 64, 54, 0x66FFD700);
            canvas.drawRays(midX, stageY + 72, 58, 14, 0x50FFD700, nowMs);
            canvas.drawConfetti(stageX + 3, stageY + 3, stageW - 6, stageH - 6, nowMs);
        }

        // The jackpot flag picks a fixed headline; other wins use the language-specific one.
        String headline = bigWin.jackpot() ? "🎰 MEGA JACKPOT! 🎰" : (german ? "🏆 BIG WIN GEWINNER! 🏆" : "🏆 BIG WIN CHAMPION! 🏆");
        canvas.drawCenteredText(headline, midX, stageY + 14.0f, COLOR_GOLD, 1.25f, true);

        float headSize = 42.0f;
        float headX = midX - headSize*0.5f;
        float headY = stageY + 44.0f;

        // Rahmen um den Spielerkopf
        canvas.fill(headX-3, headY-3, headX+headSize+3, headY+headSize+3, 0xEE181205, canvas.nextLayer(), false);
        // Frame and outline get their own layers so the head drawn next lies on top.
        canvas.outline(headX-3, headY-3, headSize+6, headSize+6, 1.4f, COLOR_GOLD, canvas.nextLayer());

        canvas.drawPlayerHead2D(bigWin.player(), headX, headY, headSize);
        
        // Krone über dem Kopf
        canvas.drawCrown(midX, headY - 4.0f, 24.0f, 9.5f, COLOR_GOLD);

        // Spielername
        canvas.drawCenteredText(canvas.ellipsize(bigWin.player(), stageW - 16, 1.2f), midX, headY + headSize + 10.0f, COLOR_PURE_WHITE, 1.2f, true);
        
        // Gewinnbetrag
        canvas.drawCenteredText("+" + Money.format(bigWin.amount()), midX, headY + headSize + 32.0f, COLOR_NEON_GREEN, 1.6f, true);

        // --- RESTZEIT DER AUSZAHLUNG ---
        int rem = Math.max(0, (int) ((bigWin.endMs() - nowMs + 999) / 1000L));
        // Seconds are rounded up, so the countdown shows 1 until the payout ends. For example,
        // 1500 ms left gives 2499 / 1000 = 2.
        String trail = (german ? "Auszahlung läuft • " : "Payout in progress • ") + NumberParser.formatClock(rem);
        canvas.drawCenteredText(trail, midX, stageY + 178.0f, COLOR_GOLD, 0.88f, true);
    }


    /* ── RECHTE SEITE: HIGH ROLLERS UND LIVE GAME FEED TICKER ── */
    private static void renderRightHighRollerAndTicker(WorldPanelCanvas canvas, CasinoManager casino, boolean german) {
        // The right column spans x 228..430.
        float rightX = 228.0f;
        float rightW = 202.0f;
        
        // 1. Top High-Roller
        float rollersY = 48.0f;
        float rollersH = 72.0f;
        canvas.drawGlassCard(rightX, rollersY, rightW, rollersH, 0xEA1D1405, 0xEA0E0902, 0xAAF59E0B, COLOR_GOLD);
        canvas.drawText(german ? "👑 TOP HIGH-ROLLER GEWINNE" : "👑 TOP HIGH-ROLLER WINS", rightX + 6, rollersY + 5, COLOR_GOLD, 0.84f, true);

        // Session top wins come first; only if there are none are winners gathered from the
        // visible rounds.
        List<CasinoSeat> topWinnersList = collectTopWinsWithFallback(casino);
        if (topWinnersList.isEmpty()) {
            String empty = german ? "Noch keine High-Roller-Gewinne" : "No high-roller wins yet";
            canvas.drawCenteredText(empty, rightX + rightW * 0.5f, rollersY + 38, COLOR_SILVER_GREY, 0.86f, true);
        } else {
            // Podium: 1. Gold, 2. Silber, 3. Bronze
            int displayedWinners = Math.min(3, topWinnersList.size());
            // At most three podium rows are shown, even if the session list is longer.
            for (int i = 0; i < displayedWinners; i++) {
                CasinoSeat seat = topWinnersList.get(i);
                // Rows are 16.5 apart, starting 19 below the card top.
                float rowY = rollersY + 19.0f + i * 16.5f;
                
                // First place gold, second silver and the rest bronze.
                int rankColor = switch (i) {
                    case 0 -> COLOR_GOLD; // Gold
                    case 1 -> 0xFFE2E8F0; // Silver
                    default -> 0xFFFB923C; // Bronze
                };
                
                String rank = (i + 1) + ".";
                canvas.drawText(rank, rightX + 6, rowY + 1.5f, rankColor, 0.88f, true);

                float headSize = 12.0f;
                canvas.drawPlayerHead2D(seat.player(), rightX + 20, rowY + 0.5f, headSize);
                
                String winStr = "+" + Money.format(seat.payout());
                canvas.drawRightText(winStr, rightX + rightW - 6.0f, rowY + 1.5f, COLOR_GOLD, 0.86f, true);

                // Spielernamen kürzen, damit er nicht in den Betrag läuft
                int amountWidth = (int) (Minecraft.getInstance().font.width(winStr) * 0.86f);
                // The name gets the card width minus 42 for rank, head and padding, minus the
                // amount width, and never less than 40. For example, an amount width of 60 leaves
                // 100.
                int nameMaxWidth = Math.max(40, (int)(rightW - 42 - amountWidth));
                String shownName = canvas.ellipsize(seat.player(), nameMaxWidth, 0.86f);
                canvas.drawText(shownName, rightX + 35, rowY + 1.5f, COLOR_PURE_WHITE, 0.86f, true);
            }
        }

        // 2. Live Game Feed Ticker
        float tickerY = 126.0f;
        float tickerH = 124.0f;
        // The ticker card fills the column from 126 down to 250.
        canvas.drawGlassCard(rightX, tickerY, rightW, tickerH, 0xEA060D0A, 0xEA030705, 0xAA1E293B, COLOR_TURQUOISE);

        List<FeedEntry> entries = collectFeedEntries(casino);
        // The six visible ticker rows match the row height of 16.8 within the card.
        // The scroll limit is zero when everything fits, so the clamp below pins the offset to 0.
        int maxScroll = Math.max(0, entries.size() - VISIBLE_ROWS);
        // For example, 10 entries give maxScroll 4, so a stored offset of 7 becomes 4; the clamped
        // value is written back to the shared field.
        scrollOffset = Mth.clamp(scrollOffset, 0, maxScroll);

        String tickerTitle = german ? "📜 LIVE SPIEL-TICKER" : "📜 LIVE GAME TICKER";
        canvas.drawText(tickerTitle, rightX + 6, tickerY + 5, COLOR_TURQUOISE, 0.84f, true);

        // Anzahl der Einträge rechts
        String countText = entries.size() == 1 ? (german ? "1 Eintrag" : "1 Entry") : entries.size() + (german ? " Einträge" : " Entries");
        // Singular and plural forms are picked by count.
        canvas.drawRightText(countText, rightX + rightW - 6.0f, tickerY + 5.5f, COLOR_SILVER_GREY, 0.78f, true);
        
        // Scrollbalken-Spur
        float trackX = rightX + rightW - 5.0f;
        float trackY = tickerY + 19;
        float trackW = 2.8f;
        // The track is 101 tall, starting 19 below the card top.
        float trackH = tickerH - 23;
        
        canvas.fill(trackX, trackY, trackX + trackW, trackY + trackH, 0xAA111827, canvas.nextLayer(), false);
        
        // Scrollbalken-Griff
        int entryCount = entries.size();
        // The knob shows the visible share of the list, at least 14 tall. For example, 12 entries
        // give 101 × 6/12 = 50.5; 60 entries give 10.1, raised to 14.
        float knobH = entryCount <= VISIBLE_ROWS ? trackH : Math.max(14f, trackH * ((float)VISIBLE_ROWS / entryCount));
        // The knob moves in proportion to the offset. For example, offset 3 of 6 with a 50.5 knob
        // sits 25.25 down.
        float knobOffset = maxScroll <= 0 ? 0 : (trackH - knobH) * ((float)scrollOffset / maxScroll);
        
        // The knob's layer is taken after the track's, so it lies on top of it.
        canvas.fill(trackX, trackY + knobOffset, trackX + trackW, trackY + knobOffset + knobH, COLOR_GOLD, canvas.nextLayer(), false);

        if (entries.isEmpty()) {
            // The empty message is centred in the row area, left of the scrollbar.
            canvas.drawCenteredText(german ? "Warte auf ersten Einsatz…" : "Waiting for first bet…", rightX + 98.0f, tickerY + 66.0f, COLOR_SILVER_GREY, 0.88f, true);
        } else {
            float rowY = tickerY + 19.0f;
            float rowH = 16.8f;
            
            // Hintergründe vor dem Inhalt zeichnen
            int lFeedBg = canvas.nextLayer();
            // Visible rows run from the offset to at most six later, stopping at the list end.
            int maxRows = Math.min(entries.size(), scrollOffset + VISIBLE_ROWS);
            
            // Three passes over the same rows draw backgrounds, then heads, then text, so each
            // kind stacks on the one before. All backgrounds share one layer.
            for (int i = scrollOffset; i < maxRows; i++) {
                int visibleRow = i - scrollOffset;
                float curRY = rowY + visibleRow * rowH;
                
                FeedEntry entry = entries.get(i);
                int rowBgColor;
                // Profitable rows get a green tint; others alternate between two dark tints by
                // visible row.
                if (entry.profit()) rowBgColor = 0x55063A24;
                else if (visibleRow % 2 == 1) rowBgColor = 0x38131B26;
                else rowBgColor = 0x220A0F16;
                
                canvas.fill(rightX + 3, curRY - 0.5f, rightX + rightW - 7.0f, curRY + 14f, rowBgColor, lFeedBg, false);
                
                // Farbmarker links
                int accentM = entry.profit() ? COLOR_NEON_GREEN : COLOR_CRIMSON;
                canvas.fill(rightX + 3, curRY - 0.5f, rightX + 5.0f, curRY + 14f, accentM, lFeedBg, false);
            }

            // Spielerköpfe
            for (int i = scrollOffset; i < maxRows; i++) {
                // Heads sit after the colour marker on the left.
                int visibleRow = i - scrollOffset;
                float curRY = rowY + visibleRow * rowH;
                FeedEntry entry = entries.get(i);

                float headSize = 11.5f;
                canvas.drawPlayerHead2D(entry.player(), rightX + 8, curRY + 1.0f, headSize);
            }

            // Texte
            for (int i = scrollOffset; i < maxRows; i++) {
                // Text is drawn last, so it sits over the backgrounds and heads.
                int visibleRow = i - scrollOffset;
                float curRY = rowY + visibleRow * rowH;
                FeedEntry entry = entries.get(i);

                // Betrag rechtsbündig
                String vAmount = entry.profit() ? ("+" + Money.format(entry.payout())) : (Money.format(entry.bet()));
                
                // Profitable rows show the payout with a plus, others the stake.
                int amountColor = entry.profit() ? COLOR_NEON_GREEN : COLOR_PURE_WHITE;
                canvas.drawRightText(vAmount, rightX + rightW - 9.5f, curRY + 2.5f, amountColor, 0.86f, true);

                // Name und Spiel kürzen, damit sie nicht in den Betrag laufen
                int amountWidth = (int) Math.ceil(Minecraft.getInstance().font.width(vAmount) * 0.86f);
                // Text width leaves room for the head, the amount and padding, never below 40.
                int textMaxWidth = (int) (rightW - 31.5f - amountWidth - 4.0f);
                // Player and game share one ellipsized string.
                String entryText = entry.player() + " · " + entry.gameTitle();
                String shownText = canvas.ellipsize(entryText, Math.max(40, textMaxWidth), 0.84f);
                
                int textColor = entry.profit() ? COLOR_GOLD : COLOR_PURE_WHITE;
                canvas.drawText(shownText, rightX + 22.0f, curRY + 2.5f, textColor, 0.84f, true);
            }
        }
    }

    /** Liefert die Top-Gewinne der Session oder ersatzweise die drei höchsten Gewinne aus den aktuellen Runden. */
    private static List<CasinoSeat> collectTopWinsWithFallback(CasinoManager casino) {
        // A non-empty session list is returned as is; the caller shows at most three from it.
        List<CasinoSeat> sessionWins = casino.topWins();
        if (!sessionWins.isEmpty()) return sessionWins;

        // Gewinner aus aufgedeckten aktiven und beendeten Runden sammeln
        List<CasinoSeat> scanned = new ArrayList<>();
        // Active rounds count only once revealed; finished rounds count as they are.
        for (CasinoRound rd : casino.activeRounds()) {
            if (rd.revealed()) {
                for (CasinoSeat s : rd.seats()) {
                    if (s.profit()) scanned.add(s);
                }
            }
        }
        for (CasinoRound rd : casino.finishedRounds()) {
            for (CasinoSeat s : rd.seats()) {
                if (s.profit()) scanned.add(s);
            }
        }
        
        // Absteigend nach Auszahlung sortieren
        scanned.sort((a, b) -> Long.compare(b.payout(), a.payout()));
        // The list is cut to the three highest payouts.
        return scanned.size() > 3 ? scanned.subList(0, 3) : scanned;
    }

    /**
     * One ticker row: player, stake, payout, whether it shows as a win, and the game title.
     */
    private record FeedEntry(String player, long bet, long payout, boolean profit, String gameTitle) {}

    /**
     * Seats of active rounds come first, then those of finished rounds in the order finishedRounds
     * returns.
     */
    private static List<FeedEntry> collectFeedEntries(CasinoManager casino) {
        List<FeedEntry> list = new ArrayList<>();
        
        // Teilnehmer laufender Runden
        for (CasinoRound r : casino.activeRounds()) {
            String gName = r.game().displayName().getString();
            for (CasinoSeat s : r.seats()) {
                // A seat in an active round shows as a win only once its round is revealed.
                boolean hit = r.revealed() && s.profit();
                list.add(new FeedEntry(s.player(), s.bet(), s.payout(), hit, gName));
            }
        }
        
        // Beendete Runden, insgesamt höchstens 60 Einträge
        for (CasinoRound r : casino.finishedRounds()) {
            String gName = r.game().displayName().getString();
            for (CasinoSeat s : r.seats()) {
                list.add(new FeedEntry(s.player(), s.bet(), s.payout(), s.profit(), gName));
                // The 60-entry limit is checked only in this loop, and the second break stops the
                // outer loop as well.
                if (list.size() >= 60) break;
            }
            if (list.size() >= 60) break;
        }
        
        return list;
    }
}
