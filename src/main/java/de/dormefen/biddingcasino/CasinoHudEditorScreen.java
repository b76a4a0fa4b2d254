/*
 * Lets the player position, scale and size one of three casino HUD elements: the selected game's
 * table, the stage, or the info board, each drawn as a live preview. init builds the game tabs at
 * the top and a bottom bar whose buttons change CasinoConfig, save it and call rebuildWidgets;
 * because rebuildWidgets runs init again, every label and variant always reflects the current
 * config. Mouse handling is staged: mouseClicked records the dragging flag and a grab offset,
 * mouseDragged passes positions to moveTo, and mouseReleased saves. moveTo stores positions as
 * fractions of the free screen space, which calculateBounds and the renderer turn back into
 * pixels. barBottom is set in init and read while rendering, so init must run before the first
 * frame.
 */
package de.dormefen.biddingcasino;

import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.gui.BiddingScreen;
import de.dormefen.bidding.gui.widget.ModernButton;
import de.dormefen.bidding.render.UiDraw;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.random.RandomGenerator;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/**
 * Drag editor for the casino view: drag the table, stage or info board with
 * the mouse, mouse wheel or +/- to scale, arrow keys to nudge, cycle size
 * presets, switch the displayed game via the tabs, reset. Esc/"Done" saves.
 *
 * <p>In individual mode the other enabled tables are shown as ghost outlines;
 * clicking one of them makes it the edited table.
 */
public final class CasinoHudEditorScreen extends BiddingScreen {
    /** Snap distance in pixels to the screen edges and center. */
    private static final int SNAP = 5;

    /** Cycled per table with the "Size" button. */
    private static final int[][] SIZE_PRESETS = {
            {240, 130}, {200, 105}, {160, 85}, {300, 140}, {380, 115}
    };

    /** Cycled for the stage HUD with the "Size" button. */
    private static final int[][] STAGE_PRESETS = {
            {300, 170}, {360, 200}, {440, 245}, {520, 290}
    };

    /** Cycled for the info board with the "Size" button (width). */
    private static final int[] BOARD_WIDTHS = {230, 265, 300, 340};

    /**
     * The three things the editor can move and size; element() decides which one is current.
     */
    private enum Element { TABLE, STAGE, BOARD }

    /**
     * Game whose table or stage is previewed and edited; the tabs and clicks on ghost outlines
     * change it, and each change also restarts the preview round.
     */
    private CasinoGame selectedGame = CasinoGame.DROPPER;
    /** Whether the info board is edited instead of a table or the stage. */
    private boolean editBoard;
    /**
     * True only between a left click on the current element (or on the board card) and the
     * release; it also turns on snapping in moveTo and the gold frame colour.
     */
    private boolean dragging;
    /**
     * Cursor offset from the element's top-left corner at the moment of the grab, subtracted in
     * mouseDragged so the element keeps its place under the cursor instead of jumping to it.
     */
    private double grabX;
    private double grabY;
    /**
     * Bottom edge of the tab bar, set in init from the number of chip rows and used each frame for
     * the bar plate, the mini HUD offset and the highest spot the info box may take.
     */
    private int barBottom;
    /**
     * Dummy round shown in the preview; refreshPreviewRound creates it, and renderContent replaces
     * it once it has run past its animation.
     */
    private @Nullable CasinoRound previewRound;
    private long previewStartedMs;

    /**
     * The parent is handed to BiddingScreen, which owns the title and returning to the previous
     * screen.
     */
    public CasinoHudEditorScreen(@Nullable Screen parent) {
        super(Component.translatable("bidding.casino.hud_editor.title"), parent);
    }

    /** No vertical offset on open. */
    @Override
    protected float openOffsetY() {
        return 0;
    }

    /** What currently gets dragged and sized: the info board, the stage, or the table. */
    private Element element() {
        // editBoard wins over the HUD mode, so the List tab edits the board even while stage mode
        // is active.
        if (editBoard) return Element.BOARD;
        return CasinoConfig.get().stage() ? Element.STAGE : Element.TABLE;
    }

    @Override
    protected void init() {
        // Runs on every rebuildWidgets as well, so any button press in the bar restarts the
        // preview animation.
        refreshPreviewRound();
        CasinoConfig c = CasinoConfig.get();

        // game tabs - one per game plus a "List" tab that toggles the board
        // card - wrapped into as many rows as needed, so they stay on screen
        final int chipH = 14;
        final int chipGap = 3;
        int chipY = 6;
        CasinoGame[] games = CasinoGame.values();
        int chips = games.length + 1;
        int usable = this.width - 24;
        // Chips are at least 26 px wide with 3 px gaps. With width 320, usable is 296, so up to
        // (296+3)/29 = 10 chips fit per row; with six chips in total perRow is 6 and chipW is
        // min(60, (296-15)/6) = 46. The outer max keeps perRow at 1 or more on very narrow
        // screens.
        int perRow = Math.max(1, Math.min(chips, (usable + chipGap) / (26 + chipGap)));
        int chipW = Math.max(26, Math.min(60, (usable - (perRow - 1) * chipGap) / perRow));
        // Ceiling division: rows needed for all chips.
        int rows = (chips + perRow - 1) / perRow;
        // With one row this is 25, which is chipY 6 plus chip height 14 plus a 5 px margin; each
        // extra row adds 17 (chip height plus gap).
        this.barBottom = 25 + (rows - 1) * (chipH + chipGap);
        for (int i = 0; i < chips; i++) {
            int row = i / perRow;
            int col = i % perRow;
            // The last row may hold fewer chips, so each row is centred on its own width.
            int inRow = Math.min(perRow, chips - row * perRow);
            int rowWidth = inRow * chipW + (inRow - 1) * chipGap;
            int tx = (this.width - rowWidth) / 2 + col * (chipW + chipGap);
            int ty = chipY + row * (chipH + chipGap);
            // The slot after the last game is the List tab, which toggles board editing instead of
            // selecting a game.
            if (i == games.length) {
                this.addRenderableWidget(new ModernButton(
                        tx, ty, chipW, chipH,
                        Component.translatable("bidding.casino.hud_editor.chip.list"),
                        this.editBoard ? ModernButton.Variant.SELECTED : ModernButton.Variant.WARNING, b -> {
                            this.editBoard = !this.editBoard;
                            this.rebuildWidgets();
                        }).tooltip(Component.translatable("bidding.casino.hud_editor.chip.list.tooltip")));
            } else {
                CasinoGame game = games[i];
                // Games without a suffix get a shared translated short tag, the same one the ghost
                // outlines use.
                String suffix = game.suffix() != null ? game.suffix()
                        : Component.translatable("bidding.casino.code_whole_short").getString();
                Component chipMessage = Component.literal(suffix).withStyle(ChatFormatting.BOLD);
                this.addRenderableWidget(new ModernButton(tx, ty, chipW, chipH, chipMessage,
                        (!this.editBoard && this.selectedGame == game)
                                ? ModernButton.Variant.SELECTED
                                : ModernButton.Variant.NEUTRAL,
                        b -> {
                            // Choosing a game always leaves board editing and starts a fresh
                            // preview for that game.
                            this.selectedGame = game;
                            this.editBoard = false;
                            this.refreshPreviewRound();
                            this.rebuildWidgets();
                        }).tooltip(game.displayName()));
            }
        }

        // Bar buttons are collected first and positioned afterwards, because their widths depend
        // on their label text.
        List<ModernButton> bar = new ArrayList<>();

        // Captured by the lambdas below; stale captures do no harm, since every action ends in
        // rebuildWidgets, which builds new buttons with new captures.
        CasinoConfig.GameSettings s = c.game(this.selectedGame);
        Element el = element();

        // HUD mode toggle
        bar.add(this.button(
                Component.translatable("bidding.casino.hud_editor.mode."
                        + c.hudMode.toLowerCase(Locale.ROOT)),
                c.stage() ? ModernButton.Variant.WARNING
                        : ("INDIVIDUAL".equals(c.hudMode) ? ModernButton.Variant.SELECTED
                        : ModernButton.Variant.PRIMARY), b -> {
                    c.cycleHudMode();
                    CasinoConfig.save();
                    this.rebuildWidgets();
                }, "bidding.casino.hud_editor.mode.tooltip"));
        // mini live HUD mode
        bar.add(this.button(
                Component.translatable("bidding.casino.hud_editor.mini_hud_"
                        + c.miniLiveHudMode.toLowerCase(Locale.ROOT)),
                "LIVE".equals(c.miniLiveHudMode) ? ModernButton.Variant.WARNING
                        : ("ON".equals(c.miniLiveHudMode) ? ModernButton.Variant.SUCCESS
                        : ModernButton.Variant.NEUTRAL), b -> {
                    c.cycleMiniLiveHudMode();
                    CasinoConfig.save();
                    this.rebuildWidgets();
                }, "bidding.casino.hud_editor.mini_hud.tooltip"));

        // While the board is edited, its on/off switch replaces the table's HUD and listing
        // toggles.
        if (el == Element.BOARD) {
            // the info board only has an on/off toggle here
            bar.add(this.button(
                    Component.translatable(c.infoBoard
                            ? "bidding.casino.hud_editor.board_on"
                            : "bidding.casino.hud_editor.board_off"),
                    c.infoBoard ? ModernButton.Variant.SUCCESS : ModernButton.Variant.NEUTRAL, b -> {
                        c.infoBoard = !c.infoBoard;
                        CasinoConfig.save();
                        this.rebuildWidgets();
                    }, "bidding.casino.hud_editor.board.tooltip"));
        } else {
            // Toggles the selected game's hudEnabled flag. The tooltip key differs in stage mode.
            bar.add(this.button(
                    Component.translatable(s.hudEnabled
                            ? "bidding.casino.hud_editor.hud_on"
                            : "bidding.casino.hud_editor.hud_off"),
                    s.hudEnabled ? ModernButton.Variant.SUCCESS : ModernButton.Variant.NEUTRAL, b -> {
                        s.hudEnabled = !s.hudEnabled;
                        CasinoConfig.save();
                        this.rebuildWidgets();
                    }, c.stage() ? "bidding.casino.hud_editor.hud.tooltip.stage"
                                 : "bidding.casino.hud_editor.hud.tooltip"));
            bar.add(this.button(
                    Component.translatable(s.listed
                            ? "bidding.casino.hud_editor.listed_yes"
                            : "bidding.casino.hud_editor.listed_no"),
                    s.listed ? ModernButton.Variant.SUCCESS : ModernButton.Variant.NEUTRAL, b -> {
                        s.listed = !s.listed;
                        CasinoConfig.save();
                        this.rebuildWidgets();
                    }, "bidding.casino.hud_editor.listed.tooltip"));
        }

        // Scale steps go through changeScale, which saves on its own and needs no rebuild, because
        // the scale is shown only in the info box drawn each frame.
        bar.add(this.button(
                Component.literal("\u2212 ").append(Component.translatable("bidding.hud_editor.smaller")),
                ModernButton.Variant.NEUTRAL, b -> this.changeScale(-1), null));
        bar.add(this.button(
                Component.literal("+ ").append(Component.translatable("bidding.hud_editor.bigger")),
                ModernButton.Variant.NEUTRAL, b -> this.changeScale(1), null));
        // el is fixed when the bar is built; this is safe because any change of element rebuilds
        // the bar.
        bar.add(this.button(Component.literal(this.sizeLabel(el, s)),
                ModernButton.Variant.NEUTRAL, b -> {
                    this.cycleSize(el, s);
                    CasinoConfig.save();
                    this.rebuildWidgets();
                }, "bidding.casino.hud_editor.size.tooltip"));
        // Offered only for tables. It forces INDIVIDUAL mode before calling autoArrangeGrid.
        if (el == Element.TABLE) {
            bar.add(this.button(Component.translatable("bidding.casino.hud_editor.grid"),
                    ModernButton.Variant.PRIMARY, b -> {
                        c.hudMode = "INDIVIDUAL";
                        c.autoArrangeGrid();
                        CasinoConfig.save();
                        this.rebuildWidgets();
                    }, "bidding.casino.hud_editor.grid.tooltip"));
        }
        // Resets only the current element; see resetElement for which fields change.
        bar.add(this.button(Component.translatable("bidding.hud_editor.reset"),
                ModernButton.Variant.WARNING, b -> {
                    this.resetElement(el, s);
                    CasinoConfig.save();
                    this.rebuildWidgets();
                }, null));
        // Closing goes through onClose, which flushes the config save.
        bar.add(this.button(Component.translatable("bidding.button.done"), ModernButton.Variant.SUCCESS,
                b -> this.onClose(), null));

        // layoutButtons is also where the bar buttons get added to the screen; until then they
        // have no position or width.
        this.layoutButtons(bar);
    }

    /** A bottom-bar button: optional hover tooltip, auto-sized in
     *  {@link #layoutButtons}. */
    private ModernButton button(Component label, ModernButton.Variant variant, Consumer<ModernButton> action,
                                @Nullable String tooltipKey) {
        // Position and width start at 0 and are filled in by layoutButtons; only the height of 16
        // is final here.
        ModernButton b = new ModernButton(0, 0, 0, 16, label, variant, action);
        if (tooltipKey != null) b.tooltip(Component.translatable(tooltipKey));
        return b;
    }

    /** Greedy-wraps the bar into centered rows at the bottom of the screen. */
    private void layoutButtons(List<ModernButton> buttons) {
        // Each button is at least 46 px wide, or its text width plus 14. Rows are filled greedily
        // up to width minus 16.
        int gap = 4;
        int rowH = 20;
        int maxRow = this.width - 16;
        int n = buttons.size();
        int[] widths = new int[n];
        for (int i = 0; i < n; i++) {
            ModernButton btn = buttons.get(i);
            widths[i] = Math.max(46, this.font.width(btn.getMessage()) + 14);
        }

        List<int[]> rows = new ArrayList<>();
        int start = 0;
        int rowW = 0;
        for (int i = 0; i < n; i++) {
            int add = widths[i] + (i > start ? gap : 0);
            // The first button of a row is always placed, even when it alone is wider than maxRow.
            // Example with maxRow 304 and widths 100, 100, 100: the row grows to 100 and then 204;
            // adding 104 more would give 308, so the third button opens a new row.
            if (i > start && rowW + add > maxRow) {
                rows.add(new int[]{start, i, rowW});
                start = i;
                rowW = widths[i];
            } else {
                rowW += add;
            }
        }
        // Each row record holds the start index, the end index (exclusive) and the total width.
        // The final row is always added; an empty list yields a single row that places nothing.
        rows.add(new int[]{start, n, rowW});

        // The last row sits at height minus 26, and earlier rows stack upward 20 px apart. With
        // height 240 and two rows, the rows are at 194 and 214.
        int yStart = this.height - 26 - (rows.size() - 1) * rowH;
        for (int r = 0; r < rows.size(); r++) {
            int[] row = rows.get(r);
            int x = (this.width - row[2]) / 2;
            for (int i = row[0]; i < row[1]; i++) {
                ModernButton btn = buttons.get(i);
                btn.setX(x);
                btn.setY(yStart + r * rowH);
                btn.setWidth(widths[i]);
                this.addRenderableWidget(btn);
                x += widths[i] + gap;
            }
        }
    }

    /** Current size of the element being edited, for the "Size" button. */
    private String sizeLabel(Element el, CasinoConfig.GameSettings s) {
        CasinoConfig c = CasinoConfig.get();
        // Tables and the stage show width × height; the board shows only its width, through a
        // translated format.
        return switch (el) {
            case TABLE -> s.hudWidth + "\u00d7" + s.hudHeight;
            case STAGE -> c.stageWidth + "\u00d7" + c.stageHeight;
            case BOARD -> Component.translatable(
                    "bidding.casino.hud_editor.board_width", c.infoBoardWidth).getString();
        };
    }

    /** Cycles the size of the element being edited through its presets. */
    private void cycleSize(Element el, CasinoConfig.GameSettings s) {
        CasinoConfig c = CasinoConfig.get();
        switch (el) {
            case TABLE -> this.cycleSizePreset(s);
            // Finds the preset that equals the current stage size and moves to the next one,
            // wrapping around. A size that matches no preset falls back to the first: 360×200
            // becomes 440×245, 520×290 wraps to 300×170, and a custom 350×200 also becomes
            // 300×170.
            case STAGE -> {
                int idx = 0;
                for (int i = 0; i < STAGE_PRESETS.length; i++) {
                    if (STAGE_PRESETS[i][0] == c.stageWidth && STAGE_PRESETS[i][1] == c.stageHeight) {
                        idx = (i + 1) % STAGE_PRESETS.length;
                    }
                }
                c.stageWidth = STAGE_PRESETS[idx][0];
                c.stageHeight = STAGE_PRESETS[idx][1];
            }
            case BOARD -> {
                // Same matching for the board width: 265 becomes 300, 340 wraps to 230, and any
                // other width becomes 230.
                int idx = 0;
                for (int i = 0; i < BOARD_WIDTHS.length; i++) {
                    if (BOARD_WIDTHS[i] == c.infoBoardWidth) idx = (i + 1) % BOARD_WIDTHS.length;
                }
                c.infoBoardWidth = BOARD_WIDTHS[idx];
            }
        }
    }

    /** Resets position, scale and size of the element being edited. */
    private void resetElement(Element el, CasinoConfig.GameSettings s) {
        CasinoConfig c = CasinoConfig.get();
        // A new CasinoConfig serves only as the source of default values for the stage and board
        // fields; the live config keeps all other settings.
        CasinoConfig fresh = new CasinoConfig();
        switch (el) {
            case TABLE -> {
                // Tables take their defaults from the per-game factory. Clearing customPos undoes
                // the flag that moveTo and changeScale set.
                CasinoConfig.GameSettings def = CasinoConfig.GameSettings.createDefault(this.selectedGame);
                s.hudX = def.hudX;
                s.hudY = def.hudY;
                s.hudScale = def.hudScale;
                s.hudWidth = def.hudWidth;
                s.hudHeight = def.hudHeight;
                s.customPos = false;
            }
            case STAGE -> {
                c.stageX = fresh.stageX;
                c.stageY = fresh.stageY;
                c.stageScale = fresh.stageScale;
                c.stageWidth = fresh.stageWidth;
                c.stageHeight = fresh.stageHeight;
            }
            case BOARD -> {
                c.infoBoardX = fresh.infoBoardX;
                c.infoBoardY = fresh.infoBoardY;
                c.infoBoardScale = fresh.infoBoardScale;
                c.infoBoardWidth = fresh.infoBoardWidth;
            }
        }
    }

    /** Next size preset after the table's current one. */
    private void cycleSizePreset(CasinoConfig.GameSettings s) {
        // Same lookup as the stage presets: 160×85 (index 2) becomes 300×140, 380×115 wraps to
        // 240×130, and a non-preset size becomes 240×130.
        int next = 0;
        for (int i = 0; i < SIZE_PRESETS.length; i++) {
            if (SIZE_PRESETS[i][0] == s.hudWidth && SIZE_PRESETS[i][1] == s.hudHeight) {
                next = (i + 1) % SIZE_PRESETS.length;
            }
        }
        s.hudWidth = SIZE_PRESETS[next][0];
        s.hudHeight = SIZE_PRESETS[next][1];
    }

    private void refreshPreviewRound() {
        // This timestamp is also what renderContent compares against to decide when to restart the
        // preview.
        this.previewStartedMs = System.currentTimeMillis();
        RandomGenerator rng = RandomGenerator.getDefault();
        this.previewRound = new CasinoRound(42, this.selectedGame, this.previewStartedMs, 0, rng);
        // A live dummy result so the big preview animates like a real round.
        int idx = this.selectedGame.roll(rng, 10);
        int mult = this.selectedGame.outcomes().get(idx).multiplier();
        CasinoSeat preview = new CasinoSeat(1, this.selectedGame, "Spieler", 100_000L,
                idx, mult, mult * 10L, 0, this.selectedGame.visual(idx, rng), this.previewStartedMs, true);
        this.previewRound.seat(preview, 0);
        this.previewRound.start(this.previewStartedMs, this.selectedGame.animationMs(), rng);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Replaces the default background with a translucent fill over the whole screen, so the
        // game stays visible behind the editor.
        g.fill(0, 0, this.width, this.height, 0x65000000);
    }

    /** The tables of up to three games following the selected one, for the
     *  stage preview. */
    private List<CasinoTable> previewNext() {
        // Takes up to three games after the selected one, wrapping past the end of the list. The n
        // < length check keeps the selected game out: with three games and the last one selected,
        // only indices 0 and 1 are returned.
        CasinoGame[] games = CasinoGame.values();
        List<CasinoTable> next = new ArrayList<>();
        int i = Arrays.asList(games).indexOf(this.selectedGame);
        for (int n = 1; n <= 3 && n < games.length; n++) {
            next.add(CasinoManager.get().table(games[(i + n) % games.length]));
        }
        return next;
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int mx, int my, float pt) {
        // Drawing order matters: the tab plate and mini HUD come first, then the centre cross, the
        // board, the ghost outlines, the edited preview and its frame, the info box, and last the
        // widgets, so buttons stay on top.
        ModConfig c = ModConfig.get();
        CasinoConfig casinoCfg = CasinoConfig.get();
        long now = System.currentTimeMillis();
        Element el = element();

        // dark plate behind the tab bar
        final int barTop = 3;
        final int barHeight = this.barBottom - barTop;
        UiDraw.roundRect(g, 4, barTop, this.width - 8, barHeight, 0xCC090812);
        g.fill(6, barTop, this.width - 6, barTop + 1, 0x20FFFFFF);
        UiDraw.roundOutline(g, 4, barTop, this.width - 8, barHeight, 0x2AFFFFFF);
        // The mini live HUD is drawn shifted down to just below the tab bar. The push and pop keep
        // the translation from affecting later drawing.
        if (!casinoCfg.displayOff() && this.minecraft != null) {
            g.pose().pushMatrix();
            g.pose().translate(0, this.barBottom - 1);
            CasinoHud.drawMiniLiveHud(g, this.minecraft, now);
            g.pose().popMatrix();
        }

        // static screen center cross - reference while moving a table
        g.fill(this.width / 2, 0, this.width / 2 + 1, this.height, 0x14FFFFFF);
        g.fill(0, this.height / 2, this.width, this.height / 2 + 1, 0x14FFFFFF);

        // The dummy round is short; relaunch a fresh one seamlessly so the
        // preview keeps running.
        if (this.previewRound == null
                || now - this.previewStartedMs > this.selectedGame.animationMs() + 2500) {
            this.refreshPreviewRound();
        }

        // draw the info board unless it overlaps the element being edited
        int[] board = this.boardBounds();
        int[] current = this.elementBounds(el);
        boolean boardInTheWay = el != Element.BOARD && board != null
                && board[0] < current[0] + current[2]
                && current[0] < board[0] + board[2]
                && board[1] < current[1] + current[3]
                && current[1] < board[1] + board[3];
        if (casinoCfg.infoBoard && board != null && this.minecraft != null && !boardInTheWay) {
            CasinoHud.drawInfoBoard(g, this.minecraft, now, true);
        }

        // individual mode: sibling tables as ghost outlines, so the table
        // being moved lines up with them
        boolean individual = "INDIVIDUAL".equalsIgnoreCase(casinoCfg.hudMode);
        // Ghosts use the same calculateBounds as mouseClicked, so each outline matches the area
        // that takes the click. The selected table and disabled tables are skipped.
        if (individual && el == Element.TABLE) {
            for (CasinoGame game : CasinoGame.values()) {
                if (game == this.selectedGame) continue;
                CasinoConfig.GameSettings gs = casinoCfg.game(game);
                if (!gs.hudEnabled) continue;
                int[] rect = this.calculateBounds(gs);
                dashedRect(g, rect[0], rect[1], rect[2], rect[3], 0x30FFFFFF);
                // Label for the ghost outline; games without a suffix get the same tag as their chip.
                String tag = game.suffix() != null ? game.suffix()
                        : Component.translatable("bidding.casino.code_whole_short").getString();
                UiDraw.scaled(g, this.font, Component.literal(tag),
                        rect[0] + 3, rect[1] + 3, 0.6f, 0x60FFFFFF, false);
            }
        }

        // preview of the element being edited, plus its dashed frame
        CasinoConfig.GameSettings s = casinoCfg.game(this.selectedGame);
        int[] t = this.elementBounds(el);
        // Board frames use the theme's gold; tables and the stage use the game's accent colour.
        int color = el == Element.BOARD ? c.gold() : CasinoRenderer.accent(this.selectedGame);
        switch (el) {
            case TABLE -> {
                // The table is drawn at its unscaled size under a scaled pose, so its on-screen
                // size matches the rounded width and height from calculateBounds. The finally
                // block pops the matrix even if drawing throws, which keeps the pose stack
                // balanced.
                g.pose().pushMatrix();
                g.pose().translate(t[0], t[1]);
                float scale = UiDraw.crispScale(s.hudScale);
                g.pose().scale(scale, scale);
                try {
                    CasinoRenderer.drawTable(g, this.font, this.selectedGame, this.previewRound,
                            List.of(), "Streamer", 0, 0, s.hudWidth, s.hudHeight, now);
                } finally {
                    g.pose().popMatrix();
                }
            }
            // The stage is painted at the bounds' origin. The next-game list passed here is the
            // same one stageBounds was sized with.
            case STAGE -> CasinoHud.paintStage(g, this.font, c, casinoCfg, this.selectedGame,
                    this.previewRound, List.of(), this.previewNext(),
                    "Streamer", now, t[0], t[1], this.width, this.height);
            case BOARD -> {
                // An enabled board that exists was already drawn above, since it is never "in the
                // way" of itself; this branch only adds hint text when there is no board layout or
                // the board is switched off.
                if (board == null) {
                    UiDraw.centered(g, this.font,
                            Component.translatable("bidding.casino.hud_editor.board_empty"),
                            this.width / 2, this.height / 2, c.muted());
                } else if (!casinoCfg.infoBoard) {
                    UiDraw.centered(g, this.font,
                            Component.translatable("bidding.casino.hud_editor.board_off_hint"),
                            t[0] + t[2] / 2, t[1] + t[3] / 2, c.muted());
                }
            }
        }

        // selection frame: glow on hover/drag, dashed outline and corner brackets
        boolean hot = UiDraw.inside(mx, my, t[0], t[1], t[2], t[3]);
        int focus = dragging ? c.gold() : hot ? color : UiDraw.withAlpha(color, 187);
        if (hot || dragging) UiDraw.glow(g, t[0] - 2, t[1] - 2, t[2] + 4, t[3] + 4, focus, 56);
        dashedRect(g, t[0] - 2, t[1] - 2, t[2] + 4, t[3] + 4, focus);
        // The frame lies 2 px outside the element. Each corner bracket is two fills, 5 px long and
        // 1 px thick.
        final int cornerLen = 5;
        int rx = t[0] - 2;
        int ry = t[1] - 2;
        int rw = t[2] + 4;
        int rh = t[3] + 4;
        g.fill(rx, ry, rx + cornerLen, ry + 1, focus);
        g.fill(rx, ry, rx + 1, ry + cornerLen, focus);
        g.fill(rx + rw - cornerLen, ry, rx + rw, ry + 1, focus);
        g.fill(rx + rw - 1, ry, rx + rw, ry + cornerLen, focus);
        g.fill(rx, ry + rh - 1, rx + cornerLen, ry + rh, focus);
        g.fill(rx, ry + rh - cornerLen, rx + 1, ry + rh, focus);
        g.fill(rx + rw - cornerLen, ry + rh - 1, rx + rw, ry + rh, focus);
        g.fill(rx + rw - 1, ry + rh - cornerLen, rx + rw, ry + rh, focus);

        // info box below the element; above it, or above the buttons, when
        // there is no room
        int lowestButton = this.lowestButtonTop();
        int infoY = t[1] + t[3] + 8;
        if (infoY + 28 > lowestButton - 4) infoY = Math.max(this.barBottom + 14, t[1] - 28);
        if (infoY + 28 > lowestButton - 4) infoY = Math.max(this.barBottom + 14, lowestButton - 32);
        // Picks the stored fractional position and raw scale of whichever element is being edited.
        float fx = el == Element.BOARD ? casinoCfg.infoBoardX
                : el == Element.STAGE ? casinoCfg.stageX : s.hudX;
        float fy = el == Element.BOARD ? casinoCfg.infoBoardY
                : el == Element.STAGE ? casinoCfg.stageY : s.hudY;
        float sc = el == Element.BOARD ? casinoCfg.infoBoardScale
                : el == Element.STAGE ? casinoCfg.stageScale : s.hudScale;
        Component title = switch (el) {
            case TABLE -> this.selectedGame.displayName();
            case STAGE -> Component.translatable("bidding.casino.hud_editor.stage_title",
                    this.selectedGame.displayName());
            case BOARD -> Component.translatable("bidding.casino.hud_editor.board_title");
        };
        int w = el == Element.BOARD ? casinoCfg.infoBoardWidth
                : el == Element.STAGE ? casinoCfg.stageWidth : s.hudWidth;
        // The position is shown as a percentage of free space (a fraction of 0.5 shows as 50%).
        // The scale is shown after crispScale, so it matches what is drawn. The board shows width
        // only, because its height comes from its layout.
        String dim = "X: " + Math.round(fx * 100) + "%  Y: " + Math.round(fy * 100) + "%  \u00b7  "
                + (el == Element.BOARD ? String.valueOf(w)
                : w + "\u00d7" + (el == Element.STAGE ? casinoCfg.stageHeight : s.hudHeight))
                + "  \u00b7  " + Math.round(UiDraw.crispScale(sc) * 100) + "%";
        // The box is at least 220 px wide and centred horizontally. The title is shortened with an
        // ellipsis to fit inside the padding.
        int infoW = Math.max(220, this.font.width(dim) + 24);
        int infoX = this.width / 2 - infoW / 2;
        UiDraw.glow(g, infoX, infoY - 2, infoW, 24, color, 48);
        UiDraw.roundRect(g, infoX, infoY - 2, infoW, 24, 0xEE0A0914);
        g.fill(infoX + 2, infoY - 2, this.width / 2 + infoW / 2 - 2, infoY - 1, 0x30FFFFFF);
        UiDraw.roundOutline(g, infoX, infoY - 2, infoW, 24, UiDraw.withAlpha(color, 144));
        UiDraw.centered(g, this.font, UiDraw.ellipsize(this.font,
                        title.copy().withStyle(ChatFormatting.BOLD), infoW - 12),
                this.width / 2, infoY + 2, color);
        UiDraw.centered(g, this.font, Component.literal(dim), this.width / 2, infoY + 12, c.text());

        // Widgets are drawn here, after all editor graphics, rather than by the superclass before
        // them.
        this.renderWidgets(g, mx, my, pt);
    }

    /**
     * Returns the top edge of the highest button in the lower half of the screen, which is the
     * first bar row. The tab chips at the top are excluded by the half-height test. The default,
     * height - 26, is where layoutButtons puts the last row.
     */
    private int lowestButtonTop() {
        int lowest = this.height - 26;
        for (GuiEventListener child : this.children()) {
            if (child instanceof ModernButton b && b.getY() > this.height / 2) {
                lowest = Math.min(lowest, b.getY());
            }
        }
        return lowest;
    }

    /** Pixel bounds [x, y, w, h] of the board card on this screen
     *  ({@link CasinoHud#boardLayout}), or {@code null} when there is no
     *  board layout. */
    private int @Nullable [] boardBounds() {
        // Uses the same layout the HUD draws with, so clicks and overlap tests match the board as
        // it is actually drawn.
        CasinoHud.BoardLayout l = CasinoHud.boardLayout(this.width, this.height);
        return l == null ? null : new int[] { l.x(), l.y(), l.totalW(), l.totalH() };
    }

    /** Pixel bounds [x, y, w, h] of the element being edited. */
    private int[] elementBounds(Element el) {
        CasinoConfig c = CasinoConfig.get();
        return switch (el) {
            case TABLE -> this.calculateBounds(c.game(this.selectedGame));
            // The stage size depends on how many next-game tables it shows, so the count from
            // previewNext is passed along.
            case STAGE -> CasinoHud.stageBounds(this.width, this.height, this.previewNext().size());
            case BOARD -> {
                int[] board = this.boardBounds();
                // Without a board layout, a centred 120×40 box stands in, so the board still has a
                // frame to draw, hover and drag.
                yield board != null ? board : new int[]{this.width / 2 - 60, this.height / 2 - 20, 120, 40};
            }
        };
    }

    /** Pixel bounds [x, y, w, h] of a table on this screen. */
    private int[] calculateBounds(CasinoConfig.GameSettings s) {
        // Size is the base size times the crisp scale, rounded; the position is a fraction of the
        // space left over. Example: width 480, hudWidth 240 and scale 1 give avX 240, so hudX 0.5
        // puts the table at x 120. A table larger than the screen gets avX 0 and sits at x 0.
        float scale = UiDraw.crispScale(s.hudScale);
        int sw = Math.round(s.hudWidth * scale);
        int sh = Math.round(s.hudHeight * scale);
        int avX = Math.max(0, this.width - sw);
        int avY = Math.max(0, this.height - sh);
        return new int[]{
                Math.round(avX * s.hudX), Math.round(avY * s.hudY), sw, sh
        };
    }

    private static void dashedRect(GuiGraphicsExtractor g, int x, int y, int w, int h, int color) {
        // 3 px dashes with 3 px gaps on all four sides. The min clips the last dash at the edge:
        // with w = 10, dashes cover 0 to 3 and 6 to 9.
        for (int i = 0; i < w; i += 6) {
            g.fill(x + i, y, x + Math.min(w, i + 3), y + 1, color);
            g.fill(x + i, y + h - 1, x + Math.min(w, i + 3), y + h, color);
        }
        for (int i = 0; i < h; i += 6) {
            g.fill(x, y + i, x + 1, y + Math.min(h, i + 3), color);
            g.fill(x + w - 1, y + i, x + w, y + Math.min(h, i + 3), color);
        }
    }

    /** Steps a scale by one unit in the given direction, rounded to three
     *  decimals and clamped to 0.4-2.5. */
    private static float nextScale(float current, float direction, float step) {
        // The current value is normalized first, so steps start from what is actually drawn. Only
        // the sign of direction matters. Rounding to three decimals keeps repeated steps from
        // drifting: 1.0 stepped up by 0.05 gives 1.05, while 2.5 stepped up stays at 2.5.
        float normalized = UiDraw.crispScale(current);
        float next = Math.round((normalized + Math.signum(direction) * step) * 1000f) / 1000f;
        return Math.max(0.4f, Math.min(2.5f, next));
    }

    /** Scales the element being edited by one step; with crisp text the step
     *  is one GUI pixel. */
    private void changeScale(float direction) {
        CasinoConfig c = CasinoConfig.get();
        // With crispText each step is one GUI pixel's worth of scale (a third at GUI scale 3);
        // otherwise the step is 5%. Scaling a table marks it as custom-positioned, as moving it
        // does, and every step is saved at once.
        float unit = ModConfig.get().crispText ? 1f / UiDraw.guiScale() : 0.05f;
        switch (this.element()) {
            case TABLE -> {
                CasinoConfig.GameSettings s = c.game(this.selectedGame);
                s.hudScale = nextScale(s.hudScale, direction, unit);
                s.customPos = true;
            }
            case STAGE -> c.stageScale = nextScale(c.stageScale, direction, unit);
            case BOARD -> c.infoBoardScale = nextScale(c.infoBoardScale, direction, unit);
        }
        CasinoConfig.save();
    }

    /** Places the element's top-left corner at the absolute target position,
     *  clamped to the screen and, while dragging, snapped to the screen center
     *  and edges, then stores it as a fraction of the free space. */
    private void moveTo(double targetX, double targetY) {
        CasinoConfig c = CasinoConfig.get();
        Element el = this.element();
        int[] t = this.elementBounds(el);
        // Free space is screen size minus element size, clamped at 0. The target is clamped into
        // it before any snapping.
        int avX = Math.max(0, this.width - t[2]);
        int avY = Math.max(0, this.height - t[3]);

        double nx = Math.max(0, Math.min(avX, targetX));
        double ny = Math.max(0, Math.min(avY, targetY));
        // Only a drag snaps; an arrow-key step of 2 px would be snapped straight back.
        if (this.dragging) {
            // Order matters when the space is tiny and several zones overlap. With avX 8, a target
            // of 4 first snaps to the centre at 4, then the left-edge check moves it to 0, so
            // later checks win. Example with avX 240: a drag to x 117 is within 5 of 120 and snaps
            // to the centre.
            if (Math.abs(nx - avX / 2.0) <= SNAP) nx = avX / 2.0;
            if (nx <= SNAP) nx = 0;
            if (Math.abs(nx - avX) <= SNAP) nx = avX;
            if (Math.abs(ny - avY / 2.0) <= SNAP) ny = avY / 2.0;
            if (ny <= SNAP) ny = 0;
            if (Math.abs(ny - avY) <= SNAP) ny = avY;
        }

        // A zero free span would divide by zero, so a fixed fraction is stored instead.
        // calculateBounds multiplies it by zero anyway, so it matters only once the element fits
        // again.
        float fx = avX == 0 ? 0.5f : (float) (nx / avX);
        float fy = avY == 0 ? 0 : (float) (ny / avY);
        switch (el) {
            case TABLE -> {
                CasinoConfig.GameSettings s = c.game(this.selectedGame);
                s.hudX = fx;
                s.hudY = fy;
                s.customPos = true;
            }
            case STAGE -> {
                c.stageX = fx;
                c.stageY = fy;
            }
            case BOARD -> {
                c.infoBoardX = fx;
                c.infoBoardY = fy;
            }
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Buttons get the click first, so clicking a bar button over the element never starts a
        // drag. After that the order is: the current element, then the board card, then other
        // tables.
        if (super.mouseClicked(event, doubleClick)) return true;
        CasinoConfig c = CasinoConfig.get();
        Element el = this.element();
        int[] t = this.elementBounds(el);
        if (event.button() == 0 && UiDraw.inside(event.x(), event.y(), t[0], t[1], t[2], t[3])) {
            this.dragging = true;
            this.grabX = event.x() - t[0];
            this.grabY = event.y() - t[1];
            return true;
        }
        // a click on the board card switches to editing it and starts
        // dragging right away, without selecting the "List" tab first
        int[] board = this.boardBounds();
        if (event.button() == 0 && el != Element.BOARD && c.infoBoard && board != null
                && UiDraw.inside(event.x(), event.y(), board[0], board[1], board[2], board[3])) {
            // The widgets are rebuilt for board mode before the drag starts; the grab offset is
            // taken from the board's bounds, which elementBounds will return from now on.
            this.editBoard = true;
            this.rebuildWidgets();
            this.dragging = true;
            this.grabX = event.x() - board[0];
            this.grabY = event.y() - board[1];
            return true;
        }
        // in individual mode a click on another table's outline makes it current
        if ("INDIVIDUAL".equalsIgnoreCase(c.hudMode)) {
            for (CasinoGame game : CasinoGame.values()) {
                // While the board is edited, the selected game's table can also be clicked to
                // switch back to it; otherwise its click was already handled above as the current
                // element.
                if (game == this.selectedGame && !this.editBoard) continue;
                CasinoConfig.GameSettings gs = c.game(game);
                // Disabled tables are not drawn, so they take no clicks either.
                if (!gs.hudEnabled) continue;
                int[] rect = this.calculateBounds(gs);
                if (UiDraw.inside(event.x(), event.y(), rect[0], rect[1], rect[2], rect[3])) {
                    this.selectedGame = game;
                    this.editBoard = false;
                    this.refreshPreviewRound();
                    this.rebuildWidgets();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (this.dragging) {
            // The cursor minus the grab offset gives the new top-left corner, which moveTo clamps,
            // snaps and stores. Saving waits until the release.
            this.moveTo(event.x() - this.grabX, event.y() - this.grabY);
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (this.dragging) {
            // The config is saved once per drag, not on every mouse move.
            this.dragging = false;
            CasinoConfig.save();
            return true;
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double scrollX, double scrollY) {
        // Any vertical scroll counts as exactly one step up or down, whatever its size;
        // horizontal-only scrolling goes to the superclass.
        if (scrollY != 0) {
            this.changeScale(scrollY > 0 ? 1 : -1);
            return true;
        }
        return super.mouseScrolled(mx, my, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Arrow keys move from the current pixel position: 2 px, or 10 px with Shift, through the
        // same clamping as dragging, without the snapping.
        int[] t = this.elementBounds(this.element());
        // Example: with the table at x 120, Shift+Left targets x 110. Bounds are read once before
        // the switch, so each key press moves exactly one step from the drawn position.
        int step = event.hasShiftDown() ? 10 : 2;
        switch (event.key()) {
            case org.lwjgl.glfw.GLFW.GLFW_KEY_MINUS -> this.changeScale(-1);
            // EQUAL is the key that carries "+" on common layouts; the numpad plus key works too.
            case org.lwjgl.glfw.GLFW.GLFW_KEY_EQUAL, org.lwjgl.glfw.GLFW.GLFW_KEY_KP_ADD -> this.changeScale(1);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT -> this.moveTo(t[0] - step, t[1]);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT -> this.moveTo(t[0] + step, t[1]);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_UP -> this.moveTo(t[0], t[1] - step);
            case org.lwjgl.glfw.GLFW.GLFW_KEY_DOWN -> this.moveTo(t[0], t[1] + step);
            // Unhandled keys go to the superclass and skip the save below.
            default -> { return super.keyPressed(event); }
        }
        CasinoConfig.save();
        return true;
    }

    @Override
    public void onClose() {
        // Pending config changes are flushed before the superclass closes the screen.
        CasinoConfig.flushSave();
        super.onClose();
    }

}
