package de.dormefen.biddingcasino;

import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.gui.BiddingScreen;
import de.dormefen.bidding.hud.AuctionHudRenderer;
import de.dormefen.bidding.render.UiDraw;
import de.dormefen.bidding.util.Branding;
import de.dormefen.bidding.util.ModLang;
import de.dormefen.bidding.util.Money;
import de.dormefen.bidding.util.NumberParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * HUD element for the casino: status plate, table cards or stage, info board, payout badge and
 * big-win card.
 */
public final class CasinoHud implements HudElement {
	/**
	 * Unscaled stack-card size; column and footer positions in drawStack are derived from it.
	 */
	public static final int WIDTH = 240;
	public static final int HEIGHT = 130;
	/** Compact card height used when several tables stack. */
	public static final int STACK_HEIGHT = 96;
	private static final int GAP = 4;
	private static boolean errorLogged;
	/** Region of real (non-idle) tables drawn this frame; the info board yields to it. */
	private static int[] stackRect;
	/** Region of the table stack or stage drawn this frame. */
	private static int[] tableRect;
	/** Region of the mini status plate drawn this frame. */
	private static int[] miniRect;

	/**
	 * Profiling accumulators; only touched while CasinoRenderer.PROFILE is on.
	 */
	private static long hudNanos;
	private static long hudFrames;

	/** Layer bitmask of {@link #lastFrame}: which layers the casino HUD drew this frame. */
	public static final int FRAME_MINI = 1;
	public static final int FRAME_TABLES = 2;
	public static final int FRAME_BOARD = 4;
	public static final int FRAME_BADGE = 8;
	public static final int FRAME_WIN_CARD = 16;

	/** Layers actually drawn in the last HUD frame. */
	private static volatile int lastFrame;
	/** Table cards drawn this frame. */
	private static int tablesDrawn;

	/** Whether casino tables may draw at {@code now}: enabled and no auction needs the HUD. */
	public static boolean active(long now) {
		CasinoConfig casinoCfg = CasinoConfig.get();
		if (!casinoCfg.enabled) {
			return false;
		}
		return !AuctionHudRenderer.auctionNeedsHud(now);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {
		Minecraft mc = Minecraft.getInstance();
		CasinoConfig casinoCfg = CasinoConfig.get();
		// Reset before the early returns, so a frame that draws nothing reports no layers rather
		// than the previous frame's mask.
		lastFrame = 0;
		if (mc.player == null || mc.gui == null) {
			return;
		}
		// Suppress casino overlays while a BiddingScreen is open.
		Screen screen = mc.gui.screen();
		if (screen instanceof BiddingScreen) {
			return;
		}
		if (!casinoCfg.enabled) {
			return;
		}
		// The HUD yields while the world board is on screen, when the config asks for it.
		if (casinoCfg.worldBoardHideHud && CasinoWorldRenderer.isCurrentlyRendering()) {
			return;
		}
		long now = System.currentTimeMillis();
		// All three rects are cleared before any layer draws, and the layers run in a fixed order:
		// mini plate, tables, board, badge, win card. Each later layer reads the rects the earlier
		// ones published this frame. Reordering these calls makes a layer avoid stale regions or
		// none.
		stackRect = null;
		tableRect = null;
		miniRect = null;
		long t0 = CasinoRenderer.PROFILE ? System.nanoTime() : 0L;
		try {
			CasinoManager casino = CasinoManager.get();
			boolean busy = !casino.activeRounds().isEmpty() || casino.waitingCount() > 0;
			boolean shown = casinoCfg.displayVisible(busy);
			int mask = 0;
			tablesDrawn = 0;
			if (shown) {
				drawMiniLiveHud(g, mc, now);
				mask |= FRAME_MINI;
			}
			// Tables draw after the mini plate because stage and stack placement read miniRect.
			if (shown && active(now)) {
				draw(g, mc, casino.activeRounds(), now, "LIVE".equalsIgnoreCase(casinoCfg.miniLiveHudMode));
				if (tablesDrawn > 0) {
					mask |= FRAME_TABLES;
				}
			}
			// The board draws after the tables so it can see stackRect and yield to a real table
			// block.
			if (casinoCfg.infoBoard && !casinoCfg.displayOff() && !AuctionHudRenderer.auctionNeedsHud(now)) {
				if (drawInfoBoard(g, mc, now, false)) {
					mask |= FRAME_BOARD;
				}
			}
			// The corner plate yields once the mini HUD is up (it already reports open payouts).
			if (casinoCfg.hudOpenPayouts && !casinoCfg.displayOff() && miniRect == null && drawPayoutBadge(g, mc, now)) {
				mask |= FRAME_BADGE;
			}
			if (casinoCfg.bigWinCard && !casinoCfg.displayOff() && !AuctionHudRenderer.auctionNeedsHud(now)) {
				CasinoManager.BigWin win = CasinoManager.get().activeBigWin(now);
				if (win != null) {
					// The card starts under the mini plate when one is up. For example, plate y 4
					// at scale 1 gives rect y 0, height 24, so topY 28; otherwise it starts 6 from
					// the top.
					int topY = miniRect != null ? miniRect[1] + miniRect[3] + 4 : 6;
					CasinoWinCard.draw(g, mc.font, win, topY, tableRect, now);
					mask |= FRAME_WIN_CARD;
				}
			}
			// Published only when every layer finished. After an exception the mask stays 0 from
			// the reset above.
			lastFrame = mask;
		} catch (RuntimeException e) {
			// One bad frame of HUD drawing must not spam the log every frame; a single ERROR with
			// trace is enough.
			if (!errorLogged) {
				// The flag is never cleared, so only the first failure of the session is logged;
				// later failures are swallowed silently.
				errorLogged = true;
				CasinoAddon.LOGGER.error("[Casino] HUD konnte nicht gezeichnet werden.", e);
			}
		}
		// Profiling also counts frames that threw, so the average includes partial draws.
		if (CasinoRenderer.PROFILE) {
			hudNanos += System.nanoTime() - t0;
			hudFrames++;
		}
	}

	/** Bitmask of the layers the casino HUD drew in the most recent frame ({@code FRAME_*} flags). */
	public static int lastFrame() {
		return lastFrame;
	}

	/** Average casino-HUD frame cost since the last {@link #profileReset()}, in microseconds. */
	public static long profileMicros() {
		if (hudFrames == 0) {
			return 0;
		}
		// Integer math truncates at each step. For example, 5,500,000 ns over 1000 frames gives 5
		// µs.
		return hudNanos / 1000L / hudFrames;
	}

	/** Resets the HUD profile and every sub-stage counter (renderer, Gfx and screen). */
	public static void profileReset() {
		hudNanos = 0;
		hudFrames = 0;
		CasinoRenderer.profileReset();
		CasinoGfx.profileReset();
		CasinoScreen.profileReset();
	}

	/** GPU textures created since the last reset; growing without bound = VRAM leak. */
	public static int profileTexturesCreated() {
		return CasinoGfx.profileCreated();
	}

	/** One-line breakdown of texture creation by source. */
	public static String profileTexturesReport() {
		return CasinoGfx.profileCreatedReport();
	}

	/**
	 * Top-centered plate showing the number and total of open payouts. Hidden while an auction
	 * needs the HUD.
	 */
	private static boolean drawPayoutBadge(GuiGraphicsExtractor g, Minecraft mc, long now) {
		CasinoManager casino = CasinoManager.get();
		int open = casino.openPayoutCount();
		if (open <= 0 || AuctionHudRenderer.auctionNeedsHud(now)) {
			return false;
		}
		ModConfig c = ModConfig.get();
		Font font = mc.font;
		Component text = Component.translatable("bidding.casino.hud.open_payouts", open,
				Money.compact(casino.openPayoutTotal())).withStyle(ChatFormatting.BOLD);
		// The HUD scale is clamped to 0.75–1.0 before snapping, so the plate never grows past its
		// native size.
		float scale = UiDraw.crispScale(Math.max(0.75F, Math.min(1.0F, c.hudScale)));
		int w = font.width(text) + 18;
		int h = 14;
		int scaledW = Math.round(w * scale);
		int x = (g.guiWidth() - scaledW) / 2;
		int y = Math.max(3, Math.round(4 * scale));
		// Move below the auction HUD's next-up rect and below the table block if they overlap.
		int[] up = AuctionHudRenderer.nextUpRect();
		// Only the top edge needs checking against the auction rect, since the plate starts near
		// the screen top.
		if (up != null && x < up[0] + up[2] && up[0] < x + scaledW && y < up[1] + up[3]) {
			y = up[1] + up[3] + 4;
		}
		if (tableRect != null && x < tableRect[0] + tableRect[2] && tableRect[0] < x + scaledW && y < tableRect[1] + tableRect[3] && tableRect[1] < y + Math.round(h * scale)) {
			y = tableRect[1] + tableRect[3] + 4;
		}
		float pulse = UiDraw.pulse(1600L);
		int gold = c.gold();
		g.pose().pushMatrix();
		g.pose().translate(x, y);
		g.pose().scale(scale, scale);
		try {
			// Glow and panel are cached as one texture per size and colour; outline, dot and text
			// are drawn per frame.
			CasinoGfx.layer(g, "payoutbadge|" + w + "|" + h + "|" + Integer.toHexString(gold), -3, -3, w + 6, h + 6, cv -> {
				cv.glow(3, 3, w, h, gold, 40);
				cv.roundRect(3, 3, w, h, 0xEE0A0914);
				cv.fill(6, 3, w, 4, 0x33FFFFFF);
			});
			// For pulse values between 0 and 1, the outline alpha runs from 112 to 240.
			UiDraw.roundOutline(g, 0, 0, w, h, UiDraw.withAlpha(gold, Math.round(112.0F + 128.0F * pulse)));
			// breathing live dot so "open" reads differently from a static hint
			UiDraw.circle(g, 8, h / 2, 3, UiDraw.withAlpha(gold, Math.round(160.0F + 95.0F * pulse)));
			g.text(font, text, 14, (h - 8) / 2, UiDraw.lerpColor(gold, 0xFFFFFFFF, 0.55F), true);
		} finally {
			g.pose().popMatrix();
		}
		return true;
	}

	/**
	 * Top-centered status plate: casino state with a pulsing dot, waiting bets, pot, open payouts
	 * and the payout mode.
	 */
	public static void drawMiniLiveHud(GuiGraphicsExtractor g, Minecraft mc, long now) {
		ModConfig c = ModConfig.get();
		CasinoConfig casinoCfg = CasinoConfig.get();
		Font font = mc.font;
		CasinoManager casino = CasinoManager.get();
		boolean autoStopped = casino.autoPaused();
		CasinoManager.Status status = casino.status(now);
		// -1 means no last call; a countdown is only asked for while the casino is ACTIVE.
		long lastCall = status == CasinoManager.Status.ACTIVE ? casino.lastCallRemainingMs(now) : -1L;
		long happy = casinoCfg.happyHourRemainingMs(now);
		boolean auctionPaused = status == CasinoManager.Status.PAUSED_AUCTION
				|| status == CasinoManager.Status.PAUSED_RESTORE
				|| AuctionHudRenderer.auctionNeedsHud(now);
		int activeCount = casino.activeRounds().size();
		int waiting = casino.waitingCount();
		long pot = casino.pot();

		// Pulse runs 0.1 to 1.0 with a period of about 1.13 s (2π·180 ms). dotAlpha is floored at
		// 80, so the dot never fully fades (255·0.1 ≈ 26 becomes 80).
		float pulse = (float) (0.55 + 0.45 * Math.sin(now / 180.0));
		int dotAlpha = Math.max(80, Math.min(255, Math.round(255.0F * pulse)));
		int dotColor;
		int borderColor;
		int glowColor;
		Component statusText;
		int statusColor;
		// Status priority: auto-stop, then last call, then auction pause, then running tables,
		// then ready.
		if (autoStopped) {
			dotColor = UiDraw.withAlpha(0xEF4444, dotAlpha);
			borderColor = 0x88EF4444;
			glowColor = 0xEF4444;
			statusText = Component.translatable("bidding.casino.mini_hud.auto_stopped");
			statusColor = 0xFFEF4444;
		} else if (lastCall >= 0) {
			dotColor = UiDraw.withAlpha(0xFF9F43, dotAlpha);
			borderColor = 0x99FF9F43;
			glowColor = 0xFF9F43;
			// Milliseconds are rounded up to whole seconds: 1001 ms shows 2 s, 1000 ms shows 1 s,
			// 0 ms shows 0.
			statusText = Component.translatable("bidding.casino.last_call", NumberParser.formatClock((int) ((lastCall + 999L) / 1000L)));
			statusColor = 0xFFFFB86B;
		} else if (auctionPaused) {
			dotColor = UiDraw.withAlpha(0xF59E0B, dotAlpha);
			borderColor = 0x66F59E0B;
			glowColor = 0xF59E0B;
			statusText = Component.translatable("bidding.casino.mini_hud.paused_auction");
			statusColor = 0xFFF59E0B;
		} else if (activeCount > 0) {
			dotColor = UiDraw.withAlpha(0x10B981, dotAlpha);
			borderColor = 0x6610B981;
			glowColor = 0x10B981;
			statusText = activeCount == 1 ? Component.translatable("bidding.casino.mini_hud.tables_single")
					: Component.translatable("bidding.casino.mini_hud.tables", activeCount);
			statusColor = 0xFF34D399;
		} else {
			dotColor = UiDraw.withAlpha(0x10B981, dotAlpha);
			borderColor = 0x55F59E0B;
			glowColor = 0xF59E0B;
			statusText = Component.translatable("bidding.casino.mini_hud.ready");
			statusColor = 0xFFE2E8F0;
		}
		// Happy hour replaces the text and the plate colours, but not the dot colour. It never
		// overrides auto-stop or last call.
		if (happy > 0 && !autoStopped && lastCall < 0) {
			statusText = Component.translatable("bidding.casino.happy.badge", NumberParser.formatClock((int) ((happy + 999L) / 1000L)))
					.append(activeCount > 0 ? Component.literal(" · " + activeCount) : Component.empty());
			statusColor = 0xFFFFE57F;
			borderColor = 0xCCF5B83D;
			glowColor = 0xF5B83D;
		}

		Component brandIcon = Component.literal("♣").withStyle(ChatFormatting.BOLD);
		Component brandText = Component.literal("CASINO LIVE").withStyle(ChatFormatting.BOLD);
		Component dot = Component.literal("●");
		Component sep = Component.literal("│");
		// Matched case-sensitively; any value other than AUTO or SEMI shows the manual badge.
		Component modeBadge = switch (casinoCfg.payoutMode) {
			case "AUTO" -> Component.translatable("bidding.casino.mini_hud.payout_auto");
			case "SEMI" -> Component.translatable("bidding.casino.mini_hud.payout_semi");
			default -> Component.translatable("bidding.casino.mini_hud.payout_manual");
		};
		Component potText = null;
		// The pot is shown only when a pot share is configured and something has accumulated.
		if (casinoCfg.potPercent > 0) {
			if (pot > 0) {
				potText = Component.translatable("bidding.casino.mini_hud.pot", Money.compact(pot));
			}
		}
		// Open winning payouts left to send.
		int openCount = casinoCfg.hudOpenPayouts && !AuctionHudRenderer.auctionNeedsHud(now)
				? casino.openPayoutCount() : 0;
		Component openText = openCount > 0 ? Component.translatable("bidding.casino.hud.open_payouts",
				openCount, Money.compact(casino.openPayoutTotal())).withStyle(ChatFormatting.BOLD) : null;
		Component waitText = waiting > 0 ? Component.translatable("bidding.casino.mini_hud.waiting", waiting) : null;

		float scale = UiDraw.crispScale(Math.max(0.75F, Math.min(1.0F, c.hudScale)));
		int h = 16;
		int padX = 7;
		int gap = 5;
		// This width sum must mirror the draw sequence below element by element, gaps and chip
		// padding included. If one side changes without the other, the plate is mis-centred and
		// the cached panel no longer matches the drawn content.
		int contentW = padX;
		contentW += font.width(brandIcon) + 3;
		contentW += font.width(brandText) + gap;
		contentW += font.width(sep) + gap;
		contentW += font.width(dot) + 3;
		contentW += font.width(statusText);
		if (waitText != null) {
			contentW += gap + font.width(waitText) + 4;
		}
		if (potText != null) {
			contentW += gap + font.width(sep) + gap + font.width(potText);
		}
		if (openText != null) {
			contentW += gap + font.width(sep) + gap + font.width(openText) + 3;
		}
		contentW += gap + font.width(sep) + gap;
		int modeW = font.width(modeBadge) + 6;
		contentW += modeW + padX;
		int totalW = contentW;
		int scaledTotalW = Math.round(totalW * scale);
		int x = (g.guiWidth() - scaledTotalW) / 2;
		int y = Math.max(3, Math.round(4 * scale));
		// Stay below the auction HUD's next-up rect.
		int[] up = AuctionHudRenderer.nextUpRect();
		if (up != null && x < up[0] + up[2] && up[0] < x + scaledTotalW && y < up[1] + up[3]) {
			y = up[1] + up[3] + 4;
		}
		// Published so the other casino layers can move out of the plate's way.
		miniRect = new int[] {x - 4, y - 4, scaledTotalW + 8, Math.round(h * scale) + 8};
		g.pose().pushMatrix();
		g.pose().translate(x, y);
		g.pose().scale(scale, scale);
		try {
			// Glow + panel + border stroke cached; the LED pulse, dot, texts and chips stay
			// per-frame (cheap, and they track the live counters/timers).
			int glowCol = glowColor;
			int border = borderColor;
			// The key includes the unscaled width and both colours, so each change in status text
			// width or state colour uses a separate cached entry.
			CasinoGfx.layer(g, "mini|" + totalW + "|" + h + "|" + Integer.toHexString(glowCol) + "|" + Integer.toHexString(border),
					-4, -4, totalW + 8, h + 8, cv -> {
						cv.glow(3, 3, totalW + 2, h + 2, glowCol, 30);
						cv.roundRect(4, 4, totalW, h, 0xEE0A0914);
						cv.fill(7, 4, totalW + 1, 5, 0x33FFFFFF);
						cv.roundOutline(4, 4, totalW, h, border);
					});
			int cx = padX;
			int textY = (h - 8) / 2;
			g.text(font, brandIcon, cx, textY, c.gold(), true);
			cx += font.width(brandIcon) + 3;
			g.text(font, brandText, cx, textY, 0xFFFFFFFF, true);
			cx += font.width(brandText) + gap;
			g.text(font, sep, cx, textY, 0x33FFFFFF, false);
			cx += font.width(sep) + gap;
			g.text(font, dot, cx, textY, dotColor, false);
			cx += font.width(dot) + 3;
			g.text(font, statusText, cx, textY, statusColor, true);
			cx += font.width(statusText);
			if (waitText != null) {
				cx += gap;
				CasinoGfx.chip(g, cx - 2, textY - 1, font.width(waitText) + 4, 10, 0x44F59E0B, 0);
				g.text(font, waitText, cx, textY, 0xFFFCD34D, true);
				cx += font.width(waitText) + 4;
			}
			if (potText != null) {
				cx += gap;
				g.text(font, sep, cx, textY, 0x33FFFFFF, false);
				cx += font.width(sep) + gap;
				g.text(font, potText, cx, textY, c.gold(), true);
				cx += font.width(potText);
			}
			if (openText != null) {
				cx += gap;
				g.text(font, sep, cx, textY, 0x33FFFFFF, false);
				cx += font.width(sep) + gap;
				// gold chip with a breathing outline
				float openPulse = UiDraw.pulse(1600L);
				CasinoGfx.chip(g, cx - 3, textY - 1, font.width(openText) + 6, 10, 0x44F5B83D,
						UiDraw.withAlpha(c.gold(), Math.round(112.0F + 128.0F * openPulse)));
				g.text(font, openText, cx, textY, UiDraw.lerpColor(c.gold(), 0xFFFFFFFF, 0.55F), true);
				cx += font.width(openText) + 3;
			}
			cx += gap;
			g.text(font, sep, cx, textY, 0x33FFFFFF, false);
			cx += font.width(sep) + gap;
			// Only exact AUTO gets the coloured chip, and it turns red while auto-stopped.
			int modeBg = "AUTO".equals(casinoCfg.payoutMode) ? (autoStopped ? 0x44EF4444 : 0x3306B6D4) : 0x22FFFFFF;
			int modeColor = "AUTO".equals(casinoCfg.payoutMode) ? (autoStopped ? 0xFFEF4444 : 0xFF38BDF8) : 0xFF94A3B8;
			CasinoGfx.chip(g, cx, textY - 1, modeW, 10, modeBg, UiDraw.withAlpha(modeColor, 0x77));
			UiDraw.centered(g, font, modeBadge, cx + modeW / 2, textY, modeColor);
		} finally {
			g.pose().popMatrix();
		}
	}

	private static void draw(GuiGraphicsExtractor g, Minecraft mc, List<CasinoRound> rounds, long now, boolean showIdle) {
		ModConfig c = ModConfig.get();
		CasinoConfig casinoCfg = CasinoConfig.get();
		Font font = mc.font;
		// "Streamer" is used in the pay hint when no player is present.
		String host = mc.player != null ? mc.player.getName().getString() : "Streamer";
		CasinoManager casino = CasinoManager.get();
		// The global surface opacity is switched to the HUD value and restored in finally, so
		// later drawing is unaffected even if a table throws.
		float previousOpacity = UiDraw.surfaceOpacity();
		UiDraw.setSurfaceOpacity(c.hudOpacity);
		try {
			boolean individualMode = "INDIVIDUAL".equalsIgnoreCase(casinoCfg.hudMode);
			// Stage mode takes precedence over the configured hudMode.
			if (casinoCfg.stage()) {
				drawStage(g, font, c, casinoCfg, casino, host, now, showIdle);
			} else if (individualMode) {
				// Individual mode places every table at its own position and publishes no
				// tableRect or stackRect. The badge, board and win card therefore do not move out
				// of its way.
				for (CasinoGame cg : CasinoGame.values()) {
					CasinoConfig.GameSettings settings = casinoCfg.game(cg);
					if (!settings.enabled || !settings.hudEnabled) {
						continue;
					}
					CasinoTable table = casino.table(cg);
					CasinoRound round = table != null ? table.round() : null;
					List<CasinoManager.PendingBet> waiting = table != null ? table.waiting() : List.of();
					if (!showIdle && round == null && waiting.isEmpty()) {
						continue;
					}
					float scale = UiDraw.crispScale(settings.hudScale);
					int cardW = settings.hudWidth;
					int cardH = settings.hudHeight;
					int totalW = Math.round(cardW * scale);
					int totalH = Math.round(cardH * scale);
					// Position is a fraction of the free space. For example, guiW 480, totalW 240,
					// hudX 1.0 gives x 240, flush right. Max(0, …) pins a card wider than the
					// screen to x 0.
					int x = Math.round(Math.max(0, g.guiWidth() - totalW) * settings.hudX);
					int y = Math.round(Math.max(0, g.guiHeight() - totalH) * settings.hudY);
					g.pose().pushMatrix();
					g.pose().translate(x, y);
					g.pose().scale(scale, scale);
					try {
						tablesDrawn++;
						CasinoRenderer.drawTable(g, font, cg, round, waiting, host, 0, 0, cardW, cardH, now);
					} finally {
						g.pose().popMatrix();
					}
				}
			} else {
				// Custom-positioned tables are drawn at their own spots first; only the remaining
				// tables enter the shared stack below.
				for (CasinoGame cg : CasinoGame.values()) {
					CasinoConfig.GameSettings settings = casinoCfg.game(cg);
					if (!settings.enabled || !settings.hudEnabled || !settings.customPos) {
						continue;
					}
					CasinoTable table = casino.table(cg);
					CasinoRound round = table != null ? table.round() : null;
					List<CasinoManager.PendingBet> waiting = table != null ? table.waiting() : List.of();
					if (!showIdle && round == null && waiting.isEmpty()) {
						continue;
					}
					float scale = UiDraw.crispScale(settings.hudScale);
					int cardW = settings.hudWidth;
					int cardH = settings.hudHeight;
					int totalW = Math.round(cardW * scale);
					int totalH = Math.round(cardH * scale);
					int x = Math.round(Math.max(0, g.guiWidth() - totalW) * settings.hudX);
					int y = Math.round(Math.max(0, g.guiHeight() - totalH) * settings.hudY);
					g.pose().pushMatrix();
					g.pose().translate(x, y);
					g.pose().scale(scale, scale);
					try {
						tablesDrawn++;
						CasinoRenderer.drawTable(g, font, cg, round, waiting, host, 0, 0, cardW, cardH, now);
					} finally {
						g.pose().popMatrix();
					}
				}
				List<CasinoTable> active = new ArrayList<>();
				List<CasinoTable> idle = new ArrayList<>();
				for (CasinoGame cg : CasinoGame.values()) {
					CasinoConfig.GameSettings settings = casinoCfg.game(cg);
					if (!settings.enabled || !settings.hudEnabled || settings.customPos) {
						continue;
					}
					CasinoTable table = casino.table(cg);
					if (table.round() != null || table.waitingCount() > 0) {
						active.add(table);
					} else if (showIdle) {
						idle.add(table);
					}
				}
				// Tables with a round first (JOINING ones after the others, then by age); tables with
				// only waiting bets last, by game code.
				active.sort((a, b) -> {
					CasinoRound ra = a.round();
					CasinoRound rb = b.round();
					if ((ra != null) != (rb != null)) {
						return ra != null ? -1 : 1;
					}
					if (ra == null) {
						return Integer.compare(a.game().code(), b.game().code());
					}
					boolean ja = ra.phase() == CasinoRound.Phase.JOINING;
					boolean jb = rb.phase() == CasinoRound.Phase.JOINING;
					if (ja != jb) {
						return ja ? 1 : -1;
					}
					return Long.compare(ra.createdAtMs(), rb.createdAtMs());
				});
				// With nothing to stack, no rect is published and tablesDrawn stays as the
				// custom-positioned loop left it.
				if (active.isEmpty() && idle.isEmpty()) {
					return;
				}
				drawStack(g, font, c, active, idle, host, now);
			}
		} finally {
			UiDraw.setSurfaceOpacity(previousOpacity);
		}
	}

	// ── Stage mode: featured table + up-next strip ───────────────────────────────────────

	/** Enabled, HUD-enabled, listed games in showcase rotation order (enum order). */
	static List<CasinoGame> showcaseGames() {
		CasinoConfig cfg = CasinoConfig.get();
		List<CasinoGame> list = new ArrayList<>();
		for (CasinoGame game : CasinoGame.values()) {
			CasinoConfig.GameSettings s = cfg.game(game);
			if (s.enabled && s.hudEnabled && s.listed) {
				list.add(game);
			}
		}
		return list;
	}

	/** Which showcase game is featured at {@code now}; {@code 0} when the list is empty. */
	static int showcaseIndex(int size, long now) {
		// Rotates every 6000 ms. For example, now 20000 with 3 games gives 20000/6000 = 3, and 3 %
		// 3 = 0.
		return size <= 0 ? 0 : (int) ((now / SHOWCASE_MS) % size);
	}

	/** Height of an up-next or overflow tile. */
	private static final int TILE_H = 26;
	/** How long each showcase game stays featured. */
	static final long SHOWCASE_MS = 6000L;
	/** Extra stage height taken by the up-next caption and tile strip. */
	private static final int UP_NEXT_H = 36;

	/** Block size of a stage hero with {@code upNext} tiles; {@code w, h, tiles} in stage units. */
	static int[] stageSize(CasinoConfig cfg, int upNext) {
		// Tile count is capped by how many 84-wide tiles fit. For example, stageWidth 300 allows
		// 3, so 5 up-next gives 3 tiles; 0 up-next gives 0 tiles and no strip height. Height is
		// stageHeight + 36 + 10 when tiles exist, else stageHeight + 10.
		int tiles = Math.min(upNext, Math.max(1, cfg.stageWidth / 84));
		return new int[] { cfg.stageWidth, cfg.stageHeight + (tiles > 0 ? UP_NEXT_H : 0) + 10, tiles };
	}

	// Picks the featured game and up-next tiles, places the stage and publishes its rects.
	private static void drawStage(GuiGraphicsExtractor g, Font font, ModConfig c, CasinoConfig cfg,
			CasinoManager casino, String host, long now, boolean showIdle) {
		List<CasinoRound> active = casino.activeRounds();
		// The first active round is featured and its table's queue is shown with it.
		CasinoRound current = active.isEmpty() ? null : active.getFirst();
		CasinoGame game;
		CasinoRound round = null;
		List<CasinoManager.PendingBet> queue = List.of();
		List<CasinoTable> next = new ArrayList<>();
		if (current != null) {
			game = current.game();
			round = current;
			queue = casino.table(game).waiting();
			next.addAll(casino.upNext(current));
		} else {
			List<CasinoTable> pending = casino.upNext(null);
			if (!pending.isEmpty()) {
				game = pending.getFirst().game();
				queue = pending.getFirst().waiting();
				// With no round, the first table with waiting bets is featured and the rest become
				// up-next.
				next.addAll(pending.subList(1, pending.size()));
			} else if (showIdle) {
				List<CasinoGame> showcase = showcaseGames();
				if (showcase.isEmpty()) {
					return;
				}
				int index = showcaseIndex(showcase.size(), now);
				game = showcase.get(index);
				// The showcase up-next strip takes at most 5 following games, wrapping around the
				// list from the featured index.
				for (int i = 1; i < showcase.size() && next.size() < 5; i++) {
					next.add(casino.table(showcase.get((index + i) % showcase.size())));
				}
			} else {
				return;
			}
		}
		int[] bounds = stageBounds(g.guiWidth(), g.guiHeight(), next.size());
		int x = bounds[0];
		int y = bounds[1];
		int scaledW = bounds[2];
		int scaledH = bounds[3];
		// Stay below the top HUD panels when the stage is anchored near the top edge.
		int[] up = AuctionHudRenderer.nextUpRect();
		if (up != null && x < up[0] + up[2] && up[0] < x + scaledW && y < up[1] + up[3]) {
			// Pushed below the auction rect but clamped to the screen bottom, so with too little
			// room the stage can still overlap.
			y = Math.min(Math.max(0, g.guiHeight() - scaledH), up[1] + up[3] + 3);
		}
		if (miniRect != null && x < miniRect[0] + miniRect[2] && miniRect[0] < x + scaledW
				&& y < miniRect[1] + miniRect[3]) {
			y = Math.min(Math.max(0, g.guiHeight() - scaledH), miniRect[1] + miniRect[3]);
		}
		// The info board owns its corner; an idle stage yields instead of drawing on top of it.
		boolean showcase = current == null && queue.isEmpty();
		// Only the idle showcase yields to the board; a stage showing a real round or queue always
		// draws.
		if (showcase && cfg.infoBoard) {
			BoardLayout board = boardLayout(g.guiWidth(), g.guiHeight());
			if (board != null && x < board.x() + board.totalW() && board.x() < x + scaledW
					&& y < board.y() + board.totalH() && board.y() < y + scaledH) {
				return;
			}
		}
		// tableRect is set for both showcase and real stage, so the payout badge and win card
		// avoid either.
		tableRect = new int[] { x, y, scaledW, scaledH };
		if (!showcase) {
			// Only real tables claim the stack rect; the idle showcase must not suppress the board.
			stackRect = tableRect;
		}
		tablesDrawn++;
		paintStage(g, font, c, cfg, game, round, queue, next, host, now, x, y, g.guiWidth(), g.guiHeight());
	}

	/**
	 * Configured stage scale, shrunk to fit 94% of the screen and never below 0.30. On very small
	 * screens the 0.30 floor can exceed the fit.
	 */
	static float stageScale(CasinoConfig cfg, int guiW, int guiH, int[] size) {
		float wanted = UiDraw.crispScale(cfg.stageScale);
		float fit = Math.min(guiW * 0.94F / size[0], guiH * 0.94F / size[1]);
		return Math.max(0.30F, Math.min(wanted, fit));
	}

	/** Scaled stage rect (x, y, w, h) for {@code upNext} tiles. */
	static int[] stageBounds(int guiW, int guiH, int upNext) {
		CasinoConfig cfg = CasinoConfig.get();
		int[] size = stageSize(cfg, upNext);
		float scale = stageScale(cfg, guiW, guiH, size);
		int scaledW = Math.round(size[0] * scale);
		int scaledH = Math.round(size[1] * scale);
		return new int[] { Math.round(Math.max(0, guiW - scaledW) * cfg.stageX),
				Math.round(Math.max(0, guiH - scaledH) * cfg.stageY), scaledW, scaledH };
	}

	// Paint only — the layout pass (drawStage) suppresses the whole stage behind the info board.
	static void paintStage(GuiGraphicsExtractor g, Font font, ModConfig c, CasinoConfig cfg, CasinoGame game,
			@Nullable CasinoRound round, List<CasinoManager.PendingBet> queue, List<CasinoTable> next, String host,
			long now, int x, int y, int guiW, int guiH) {
		// Recomputes the size from next.size(); drawStage passes the same list to stageBounds, so
		// both agree on scale and height.
		int[] size = stageSize(cfg, next.size());
		int w = size[0];
		int h = cfg.stageHeight;
		int blockH = size[1];
		int tiles = size[2];
		float scale = stageScale(cfg, guiW, guiH, size);
		g.pose().pushMatrix();
		g.pose().translate(x, y);
		g.pose().scale(scale, scale);
		try {
			CasinoRenderer.drawTable(g, font, game, round, queue, host, 0, 0, w, h, now);
			if (tiles > 0) {
				int ty = h + 2;
				boolean showcase = round == null && queue.isEmpty();
				// The "+N" count covers up-next tables beyond the visible tiles; the showcase
				// never shows it.
				int more = showcase ? 0 : next.size() - tiles;
				Component caption = Component.translatable(showcase
						? "bidding.casino.stage.showcase" : "bidding.casino.stage.up_next").withStyle(ChatFormatting.BOLD);
				UiDraw.scaled(g, font, caption, 3, ty, 0.60F, c.gold(), true);
				if (more > 0) {
					Component rest = Component.translatable("bidding.casino.stage.more", more);
					UiDraw.scaled(g, font, rest, w - 3 - font.width(rest) * 0.60F, ty, 0.60F, c.muted(), false);
				}
				int gap = 3;
				// Equal tiles with 3-unit gaps. For example, w 300 and 3 tiles give (300 − 6) / 3
				// = 98 each.
				int tw = (w - gap * (tiles - 1)) / tiles;
				for (int i = 0; i < tiles; i++) {
					CasinoTable table = next.get(i);
					CasinoRenderer.drawTile(g, font, table, cfg.game(table.game()).enabled, false, false, i * (tw + gap), ty + 8, tw, TILE_H, now);
				}
			}
			Component brand = Branding.plaque(c.gold());
			UiDraw.scaled(g, font, brand, w - 4 - font.width(brand) * 0.55F, blockH - 8, 0.55F, 0xFFFFFFFF, true);
		} finally {
			g.pose().popMatrix();
		}
	}

	// ── stack mode ───────────────────────────────────────────────────────────────────────

	private static void drawStack(GuiGraphicsExtractor g, Font font, ModConfig c, List<CasinoTable> active,
			List<CasinoTable> idle, String host, long now) {
		float scale = UiDraw.crispScale(c.hudScale);
		int footer = 10;
		// Respect the shared auction HUD reservation in top-anchored mode.
		int reserved = 0;
		// The auction and mini-plate reservation applies only to top-anchored stacks (hudY below
		// 0.5).
		if (c.hudY < 0.5F) {
			int[] up = AuctionHudRenderer.nextUpRect();
			if (up != null) {
				reserved = Math.max(reserved, up[1] + up[3] + 3);
			}
			if (miniRect != null) {
				reserved = Math.max(reserved, miniRect[1] + miniRect[3]);
			}
		}
		// Available height in unscaled units, never below 96. For example, guiH 270, reserved 28,
		// scale 1: 242 − 8 = 234.
		int screenH = Math.max(96, Math.round((g.guiHeight() - reserved) / scale) - 8);
		int screenW = Math.max(WIDTH, Math.round(g.guiWidth() / scale) - 8);
		int total = active.size() + idle.size();
		// A lone table gets the full height; stacks stay compact so several fit.
		int cardH = total == 1 ? HEIGHT : STACK_HEIGHT;
		// Rows per column. For example, screenH 234, footer 10, cardH 96: (234 − 10 + 4) / 100 =
		// 2.
		int perCol = Math.max(1, (screenH - footer + GAP) / (cardH + GAP));
		// At most two columns, and only when two 240-wide cards plus a gap fit.
		int maxCols = Math.max(1, Math.min(2, (screenW + GAP) / (WIDTH + GAP)));

		// Overflowing active tables degrade to mini tiles before anything is hidden.
		List<CasinoTable> cards = new ArrayList<>();
		List<CasinoTable> tiles = new ArrayList<>();
		int hidden = 0;
		// In this branch everything fits one column. Idle tables fill free rows only, and extra
		// idle tables are counted as hidden.
		if (active.size() <= perCol) {
			// All active tables fit as full cards; idle tables only fill spare slots.
			cards.addAll(active);
			for (CasinoTable table : idle) {
				if (cards.size() < perCol) {
					cards.add(table);
				} else {
					hidden++;
				}
			}
		} else {
			int tileCols = 2;
			// Tile rows per slot. For example, cardH 96 gives 100 / 28 = 3, so capacity is 2 × 3 =
			// 6 tiles.
			int tileRows = Math.max(1, (cardH + GAP) / (TILE_H + 2));
			int slots = perCol * maxCols;
			if (active.size() <= slots) {
				cards.addAll(active);
			} else {
				// Overflow: the last slot becomes a tile grid for the remaining tables.
				cards.addAll(active.subList(0, slots - 1));
				int capacity = tileCols * tileRows;
				List<CasinoTable> rest = active.subList(slots - 1, active.size());
				tiles.addAll(rest.subList(0, Math.min(capacity, rest.size())));
				hidden = rest.size() - tiles.size();
			}
			// Once active tables overflow one column, every idle table is hidden.
			hidden += idle.size();
		}
		int slotsUsed = cards.size() + (tiles.isEmpty() ? 0 : 1);
		if (slotsUsed == 0) {
			return;
		}
		// Ceiling division: 3 slots with 2 per column gives 2 columns. The overflow branch keeps
		// slotsUsed at or below perCol × maxCols.
		int cols = Math.max(1, (slotsUsed + perCol - 1) / perCol);
		int rowsUsed = Math.min(perCol, slotsUsed);
		int blockW = cols * WIDTH + (cols - 1) * GAP;
		int blockH = rowsUsed * cardH + (rowsUsed - 1) * GAP + footer;
		int x = Math.round(Math.max(0.0F, g.guiWidth() - blockW * scale) * c.hudX);
		int y = Math.round(Math.max(0.0F, g.guiHeight() - blockH * scale) * c.hudY);
		int[] up = AuctionHudRenderer.nextUpRect();
		if (up != null && x < up[0] + up[2] && up[0] < x + Math.round(blockW * scale) && y < up[1] + up[3]) {
			y = Math.min(Math.max(0, g.guiHeight() - Math.round(blockH * scale)), up[1] + up[3] + 3);
		}
		if (miniRect != null && x < miniRect[0] + miniRect[2] && miniRect[0] < x + Math.round(blockW * scale)
				&& y < miniRect[1] + miniRect[3]) {
			y = Math.min(Math.max(0, g.guiHeight() - Math.round(blockH * scale)), miniRect[1] + miniRect[3]);
		}
		// Right-anchored stacks fill their columns from the right edge; left of center they
		// reflow left-anchored.
		boolean rightAnchored = c.hudX > 0.5F;
		// tableRect always covers the block; stackRect only when real tables are in it, so an
		// idle-only stack does not push the board away.
		tableRect = new int[] { x, y, Math.round(blockW * scale), Math.round(blockH * scale) };
		if (!active.isEmpty()) {
			// Only a stack with active tables claims the stack rect the info board yields to.
			stackRect = tableRect;
		}
		g.pose().pushMatrix();
		g.pose().translate(x, y);
		g.pose().scale(scale, scale);
		try {
			for (int i = 0; i < slotsUsed; i++) {
				int column = i / perCol;
				int row = i % perCol;
				// Right-anchored stacks mirror the columns, so the first column sits at the right
				// edge.
				int cx = (rightAnchored ? cols - 1 - column : column) * (WIDTH + GAP);
				int cy = row * (cardH + GAP);
				if (i < cards.size()) {
					CasinoTable table = cards.get(i);
					tablesDrawn++;
					CasinoRenderer.drawTable(g, font, table.game(), table.round(), table.waiting(), host, cx, cy, WIDTH, cardH, now);
				} else {
					// Two tiles per row: (240 − 2) / 2 = 119 wide each.
					int tw = (WIDTH - 2) / 2;
					for (int t = 0; t < tiles.size(); t++) {
						CasinoTable table = tiles.get(t);
						int tx = cx + (t % 2) * (tw + 2);
						int ty = cy + (t / 2) * (TILE_H + 2);
						CasinoRenderer.drawTile(g, font, table, true, false, false, tx, ty, tw, TILE_H, now);
					}
				}
			}
			// Footer baseline just under the last row. For example, 2 rows of 96: 200 − 4 + 2 =
			// 198, inside the 10-unit footer of blockH 206.
			int fy = rowsUsed * (cardH + GAP) - GAP + 2;
			// The footer goes under the last-filled column: leftmost when right-anchored,
			// rightmost otherwise.
			int fx = rightAnchored ? 0 : (cols - 1) * (WIDTH + GAP);
			if (hidden > 0) {
				UiDraw.scaled(g, font, Component.translatable("bidding.casino.more_tables", hidden), fx + 4, fy, 0.6F, c.gold(), true);
			}
			Component brand = Branding.plaque(c.gold());
			UiDraw.scaled(g, font, brand, fx + WIDTH - 4 - font.width(brand) * 0.55F, fy, 0.55F, 0xFFFFFFFF, true);
		} finally {
			g.pose().popMatrix();
		}
	}

	// ── info board ───────────────────────────────────────────────────────────────────────

	/** Enabled, listed casino games in enum order. */
	static List<CasinoGame> listedGames() {
		CasinoConfig cfg = CasinoConfig.get();
		List<CasinoGame> games = new ArrayList<>();
		for (CasinoGame game : CasinoGame.values()) {
			CasinoConfig.GameSettings s = cfg.game(game);
			if (s.enabled && s.listed) {
				games.add(game);
			}
		}
		return games;
	}

	/** Board geometry: shown games, cut count, row height, unscaled size, scale and screen position. */
	record BoardLayout(List<CasinoGame> games, int cut, int rowH, int w, int h, float scale, int x, int y) {
		int totalW() {
			return Math.round(w * scale);
		}

		int totalH() {
			return Math.round(h * scale);
		}
	}

	/** The board layout, or {@code null} when no game is listed. Built from the live config every call. */
	static BoardLayout boardLayout(int guiW, int guiH) {
		CasinoConfig cfg = CasinoConfig.get();
		List<CasinoGame> games = listedGames();
		if (games.isEmpty()) {
			return null;
		}
		// Lists longer than the screen allows are cut with a "+N more" footer.
		int maxRows = Math.max(4, Math.round(((guiH / Math.max(0.30F, cfg.infoBoardScale)) - 50.0F) / 10.0F));
		int cut = Math.max(0, games.size() - maxRows);
		if (cut > 0) {
			games = new ArrayList<>(games.subList(0, maxRows));
		}
		// Lists longer than twelve get shorter rows.
		int rowH = games.size() > 12 ? 10 : 13;
		int w = cfg.infoBoardWidth;
		// header (18) + subheader (13) + rows + footer (11) + bottom padding (4)
		int h = BOARD_HEADER + BOARD_SUBHEADER + games.size() * rowH + BOARD_FOOTER + 4;
		float wanted = UiDraw.crispScale(cfg.infoBoardScale);
		// Cap to 40% of the screen width and 92% of its height.
		float fit = Math.min(guiW * 0.40F / w, guiH * 0.92F / h);
		float scale = Math.max(0.30F, Math.min(wanted, fit));
		int totalW = Math.round(w * scale);
		int totalH = Math.round(h * scale);
		int x = Math.round(Math.max(0, guiW - totalW) * cfg.infoBoardX);
		int y = Math.round(Math.max(0, guiH - totalH) * cfg.infoBoardY);
		return new BoardLayout(games, cut, rowH, w, h, scale, x, y);
	}

	private static final int BOARD_HEADER = 18;
	private static final int BOARD_SUBHEADER = 13;
	private static final int BOARD_FOOTER = 11;

	/** Draws the info board: pay command, example and one row per listed game with limits and quote. */
	public static void drawInfoBoard(GuiGraphicsExtractor g, Minecraft mc, long now) {
		drawInfoBoard(g, mc, now, false);
	}

	/**
	 * @param preview  HUD-editor mode: skip the mini-plate reposition and the stack yield so the
	 *                 board stays exactly at the configured x/y.
	 */
	static boolean drawInfoBoard(GuiGraphicsExtractor g, Minecraft mc, long now, boolean preview) {
		ModConfig c = ModConfig.get();
		CasinoConfig casinoCfg = CasinoConfig.get();
		Font font = mc.font;
		CasinoManager casino = CasinoManager.get();
		String host = mc.player != null ? mc.player.getName().getString() : "Streamer";

		BoardLayout layout = boardLayout(g.guiWidth(), g.guiHeight());
		if (layout == null) {
			return false;
		}
		List<CasinoGame> games = layout.games();
		int cut = layout.cut();
		int rowH = layout.rowH();
		int w = layout.w();
		int h = layout.h();
		float scale = layout.scale();
		int x = layout.x();
		int y = layout.y();
		int totalW = layout.totalW();
		int totalH = layout.totalH();
		// Move below the mini plate when overlapping it.
		if (!preview && miniRect != null && x < miniRect[0] + miniRect[2] && miniRect[0] < x + totalW && y < miniRect[1] + miniRect[3]) {
			y = Math.min(Math.max(0, g.guiHeight() - totalH), miniRect[1] + miniRect[3] + 2);
		}
		if (!preview && stackRect != null && x < stackRect[0] + stackRect[2] && stackRect[0] < x + totalW
				&& y < stackRect[1] + stackRect[3] && stackRect[1] < y + totalH) {
			// The table stack owns the corner; skip drawing instead of moving.
			return false;
		}

		// Columns: chip + game name, bet limits, payout quote.
		int limitsX = Math.round(w * 0.39F);
		int quoteX = Math.round(w * 0.655F);
		int nameRoom = limitsX - 6;
		g.pose().pushMatrix();
		g.pose().translate(x, y);
		g.pose().scale(scale, scale);
		try {
			int gold = c.gold();
			// Chip widths and colours depend only on the shown games, so they join the cached
			// layer's key.
			int lineY = BOARD_HEADER + BOARD_SUBHEADER - 2;
			int rows = games.size();
			int[] chipWs = new int[rows];
			int[] chipCols = new int[rows];
			for (int i = 0; i < rows; i++) {
				CasinoGame game = games.get(i);
				String suffix = game.suffix() == null ? Component.translatable("bidding.casino.code_whole_short").getString() : game.suffix();
				chipWs[i] = Math.max(16, font.width(suffix) + 4);
				// Chips take the game's accent colour.
				chipCols[i] = UiDraw.withAlpha(CasinoRenderer.accent(game), 0xDD);
			}
			// Panel, header strip, rule and code chips are cached as one layer; texts and the
			// per-row live state are drawn per frame.
			int firstRow = BOARD_HEADER + BOARD_SUBHEADER;
			// The cached layer is reused for an equal key, so every input the lambda paints from
			// must appear here.
			String key = "board|" + w + "|" + h + "|" + Integer.toHexString(gold) + "|" + rowH + "|" + rows
					+ "|" + Arrays.hashCode(chipWs) + "|" + Arrays.hashCode(chipCols);
			CasinoGfx.layer(g, key, -3, -3, w + 6, h + 6, cv -> {
				cv.glow(3, 3, w, h, gold, 26);
				cv.roundRect(3, 3, w, h, 0xDD0B1220);
				cv.fillGradient(4, 4, w + 2, 18, 0x22FFFFFF, 0x05FFFFFF);
				cv.roundOutline(3, 3, w, h, 0x66F59E0B);
				cv.fillGradient(4, 4, w + 2, 3 + BOARD_HEADER, 0x45F59E0B, 0x0D0B1220);
				cv.fill(7, 3 + lineY, w - 1, 4 + lineY, 0x1FFFFFFF);
				for (int i = 0; i < rows; i++) {
					// Chips are centred vertically in their row: rowH 13 gives an offset of (13 −
					// 9) / 2 = 2.
					cv.roundRect(9, 3 + firstRow + i * rowH + (rowH - 9) / 2,
							chipWs[i], 9, chipCols[i]);
				}
			});
			g.text(font, Component.translatable("bidding.casino.info.title"), 6, 5, c.gold(), true);
			float pulse = (float) (0.55 + 0.45 * Math.sin(now / 180.0));
			int dotCol = UiDraw.withAlpha(0x10B981, Math.round(255.0F * pulse));
			g.text(font, "●", w - 38, 5, dotCol, false);
			g.text(font, "LIVE", w - 30, 5, 0xFF34D399, true);

			// Subheader: the pay command and a worked example.
			int subY = BOARD_HEADER;
			String payHint = "/pay " + host + " " + Component.translatable("bidding.casino.amount_code").getString();
			UiDraw.scaled(g, font, Component.literal(payHint), 6.0F, subY + 1.5F, 0.7F, 0xFF94A3B8, false);
			// The example uses the second listed game when there is one, with the amount for a
			// base of 100.
			CasinoGame example = games.size() > 1 ? games.get(1) : games.getFirst();
			Component exampleText = Component.translatable("bidding.casino.info.example", Money.input(example.amountFor(100L)), example.shortName());
			float exW = font.width(exampleText) * 0.65F;
			UiDraw.scaled(g, font, exampleText, w - 6 - exW, subY + 1.5F, 0.65F, 0xFFFCD34D, false);

			// Catalog rows with live per-game state (playing pulse / queued count) and quotes.
			int cy = BOARD_HEADER + BOARD_SUBHEADER;
			for (int rowIndex = 0; rowIndex < games.size(); rowIndex++) {
				CasinoGame game = games.get(rowIndex);
				CasinoConfig.GameSettings s = casinoCfg.game(game);
				CasinoTable table = casino.table(game);
				boolean isPlaying = table != null && table.round() != null;
				boolean isWaiting = table != null && !table.waiting().isEmpty();
				if (isPlaying) {
					g.fill(2, cy - 1, w - 2, cy + rowH - 1, 0x2A10B981);
				} else if (isWaiting) {
					g.fill(2, cy - 1, w - 2, cy + rowH - 1, 0x22F59E0B);
				}
				String suffix = game.suffix() == null ? Component.translatable("bidding.casino.code_whole_short").getString() : game.suffix();
				int chipW = chipWs[rowIndex];
				UiDraw.scaledCentered(g, font, Component.literal(suffix).withStyle(ChatFormatting.BOLD), 6.0F + chipW / 2.0F, cy + (rowH - 9) / 2.0F + 1.5F, 0.8F, 0xFFFFFFFF);
				// smaller names on shorter rows
				float nameScale = rowH >= 13 ? 0.75F : 0.68F;
				// The width limit is divided by the scale because the name is drawn scaled. For
				// example, nameRoom 72, chipW 16, scale 0.75: (72 − 22) / 0.75 ≈ 67.
				Component gameName = UiDraw.ellipsize(font, game.displayName(), Math.round((nameRoom - chipW - 6) / nameScale));
				UiDraw.scaled(g, font, gameName, 6 + chipW + 4, cy + (rowH - 8.0F * nameScale) / 2.0F, nameScale, 0xFFF8FAFC, true);
				String minStr = Money.compact(s.minBet);
				String maxStr = Money.compact(s.maxBet);
				String limits = minStr + "–" + maxStr;
				UiDraw.scaled(g, font, Component.literal(limits), limitsX, cy + 2.0F, 0.65F, 0xFF94A3B8, false);
				// Right column: the config-derived maximum multiplier with its RTP.
				String quoteText = formatPayoutInfo(game, s, casinoCfg.effectiveEdge(now));
				// Games with a custom multiplier show their quote in blue.
				int quoteColor = s.customMultiplier > 0 ? 0xFF38BDF8 : 0xFFFCD34D;
				UiDraw.scaled(g, font, Component.literal(quoteText).withStyle(ChatFormatting.BOLD), quoteX, cy + 1.5F, 0.7F, quoteColor, false);
				if (isPlaying) {
					CasinoGfx.disc(g, w - 9, cy + 5, 2, dotCol);
				} else if (isWaiting) {
					UiDraw.scaled(g, font, Component.literal("⏳" + table.waiting().size()), w - 16, cy + 1.5F, 0.65F, 0xFFF59E0B, false);
				} else {
					CasinoGfx.disc(g, w - 9, cy + 5, 1, 0x40FFFFFF);
				}
				cy += rowH;
			}

			int fy = cy + 2;
			Component foot = cut > 0 ? Component.translatable("bidding.casino.info.more", cut)
					: thousandHint(games, font, Math.round((w - 12) / 0.60F));
			UiDraw.scaled(g, font, foot, 6.0F, fy, 0.60F, 0x70FFFFFF, false);
		} finally {
			g.pose().popMatrix();
		}
		return true;
	}

	/** Footer quick-reference for thousand codes. */
	static Component thousandHint(List<CasinoGame> games, Font font, int maxWidth) {
		Component hint = thousandText(games, ModLang.isGermanUi());
		// Fall back to the generic footer when there is no hint or it is too wide.
		return hint != null && font.width(hint) <= maxWidth ? hint : Component.translatable("bidding.casino.info.footer");
	}

	/**
	 * Footer text for thousand codes, using a single-digit game (preferring code 7) and, when
	 * listed, a game with code 11 or higher (preferring 12); {@code null} when {@code thousandCodes}
	 * is off or no single-digit game is listed.
	 */
	static @Nullable Component thousandText(List<CasinoGame> games, boolean german) {
		if (!CasinoConfig.get().thousandCodes) {
			return null;
		}
		CasinoGame one = null;
		CasinoGame two = null;
		for (CasinoGame game : games) {
			// The first single-digit game is kept unless a code 7 appears later, which replaces
			// it.
			if (game.code() >= 1 && game.code() <= 9 && (one == null || game.code() == 7)) {
				one = game;
			}
			// Likewise for codes 11 and up, with 12 preferred.
			if (game.code() >= 11 && (two == null || game.code() == 12)) {
				two = game;
			}
		}
		if (one == null) {
			return null;
		}
		return two == null
				? Component.translatable("bidding.casino.info.thousand1", one.thousandLabel(1L, german), one.suffix())
				: Component.translatable("bidding.casino.info.thousand2",
						one.thousandLabel(1L, german), one.suffix(), two.thousandLabel(1L, german), two.suffix());
	}

	private static String formatPayoutInfo(CasinoGame game, CasinoConfig.GameSettings s, int houseEdge) {
		int max = game.maxMultiplier(houseEdge);
		// Horse races count as fixed-odds, so no "up to" prefix is shown.
		int min = game.template() == CasinoGame.Template.HORSE_RACE ? max : game.minWinMultiplier();
		String mult = CasinoManager.formatMultiplier(max);
		String prefix = min < max ? Component.translatable("bidding.casino.info.up_to").getString() + " " : "";
		String pot = game == CasinoGame.JACKPOT && CasinoConfig.get().potPercent > 0
				? " + " + Component.translatable("bidding.casino.info.pot").getString() : "";
		// The factor from rtp is shown as a rounded percent: 0.965 shows 97%.
		return prefix + mult + pot + " (" + Math.round(game.rtp(houseEdge) * 100.0d) + "%)";
	}
}
