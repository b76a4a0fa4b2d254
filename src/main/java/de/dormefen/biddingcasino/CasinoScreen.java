/*
 * Shows the casino control screen: a grid of game tiles and a live table stage on the left, a
 * tabbed panel on the right (payouts, queue, game editor, limits, top lists, log) and a row of
 * footer toggles. init() computes the layout fields and builds only the real widgets (tab buttons,
 * footer buttons and the edit boxes of the GAME and LIMITS tabs). Everything else is painted each
 * frame in renderContent, which also records clickable rectangles in hits for mouseClicked. Any
 * state change that alters widgets calls rebuildWidgets, which runs init again. Settings are
 * edited in place on CasinoConfig objects, and each edit calls CasinoConfig.save.
 */
package de.dormefen.biddingcasino;

import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.gui.BiddingScreen;
import de.dormefen.bidding.gui.widget.GlassEditBox;
import de.dormefen.bidding.gui.widget.ModernButton;
import de.dormefen.bidding.render.SkinHeads;
import de.dormefen.bidding.render.UiDraw;
import de.dormefen.bidding.util.Money;
import de.dormefen.bidding.util.NumberParser;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

import org.jspecify.annotations.Nullable;

/**
 * The layout fields set in init are read by every draw method, so any draw or click code that runs
 * must follow at least one init.
 */
public final class CasinoScreen extends BiddingScreen {
    /**
     * A clickable rectangle in screen coordinates with its action. Entries are added while drawing
     * and tested in mouseClicked in the order they were added, so the first matching entry wins
     * where areas overlap.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {
    }

    /**
     * The order of these constants sets the order of the tab buttons, indexes TAB_ICONS, and
     * places the badges: PAYOUTS must stay first and QUEUE second, because init reads widths[0]
     * and widths[1] for the badge anchors.
     */
    private enum Tab {PAYOUTS, QUEUE, GAME, LIMITS, TOP, LOG}

    /**
     * Indexed by Tab ordinal, so it needs exactly one entry per tab. An icon replaces a tab label
     * that does not fit its button, and the full label moves into the tooltip.
     */
    private static final String[] TAB_ICONS = {"$", "⌛", "⚙", "±", "★", "☰"};

    /**
     * Cleared at the start of every renderContent and refilled while drawing, so a click always
     * acts on what the previous frame showed.
     */
    private final List<Hit> hits = new ArrayList<>();

    /**
     * Game the user pinned by clicking its tile. Outside the GAME tab focus() prefers it over
     * automatic choices, and null means focus follows the live tables.
     */
    private CasinoGame pinned;

    /**
     * Game edited on the GAME tab. focus() returns it while that tab is open and replaces it with
     * DROPPER if its id disappears.
     */
    private CasinoGame selectedGame = CasinoGame.DROPPER;

    /**
     * When true, the GAME tab shows one table row per game instead of the single-game editor.
     */
    private boolean allGamesView = false;

    /**
     * Picks lifetime totals over session figures on the TOP tab. The scope chips change it
     * directly, and no rebuild is needed because that tab is fully painted each frame.
     */
    private boolean topTotal;

    /**
     * Time in epoch milliseconds until which a second click on the lifetime reset chip really
     * resets. The first click arms it for 4000 ms, and 0 means disarmed.
     */
    private long totalResetArmedUntil;
    private Tab tab = Tab.PAYOUTS;
    /**
     * Row offsets of the painted lists. mouseScrolled only keeps them at 0 or above, and each draw
     * method clamps the upper end against the current list length.
     */
    private int payoutScroll, queueScroll, logScroll;
    /**
     * Id of the queued bet whose remove chip is showing the confirm label, or -1 for none. It only
     * counts while the current time is before confirmRemoveUntil, which a click sets 3000 ms
     * ahead.
     */
    private long confirmRemoveId = -1;
    private long confirmRemoveUntil;

    /**
     * Snapshots taken in init. tick() compares them with the live config and rebuilds when they
     * change, even if the change happened outside this screen.
     */
    private boolean lastEnabled;
    private String lastMode;

    /**
     * Vertical extent of the body between the header and the footer row.
     */
    private int bodyY, bodyH;
    /**
     * Left column (tile grid and stage) and right column (tab panel) x and width.
     */
    private int lx, lw, rx, rw;
    private int tileW, tileH, gridY, stageY, stageH, contentY;
    /**
     * Right edges used to place the count badges on the PAYOUTS and QUEUE tab buttons.
     */
    private int payoutTabW, queueTabRight;

    /**
     * tileScroll counts tile rows, not tiles. allGamesScroll and limitScroll count table rows and
     * are clamped when the widgets are rebuilt.
     */
    private int tileCols, tileRows, tileScroll, allGamesScroll, limitScroll;

    public CasinoScreen(@Nullable Screen parent) {
        super(Component.translatable("bidding.casino.title"), parent);
    }

    @Override
    protected void init() {
        // Every coordinate below is measured from px, py, pw and ph.
        layoutPanel(740, 410);
        // Cleared because a rebuild discards the old widgets. Only the LIMITS happy-hour row
        // assigns it again, and renderContent refreshes its label only when it is set.
        happyButton = null;
        // Remembers which game the widgets were built around, so tick() can rebuild when automatic
        // focus moves to another game.
        builtFor = focus();
        ModConfig config = ModConfig.get();
        lastEnabled = CasinoConfig.get().enabled;
        lastMode = CasinoConfig.get().payoutMode;
        // The body starts 50 px below the panel top (header area) and ends 30 px above its bottom
        // (footer row), so bodyH equals ph minus 80.
        bodyY = py + 50;
        bodyH = py + ph - 30 - bodyY;
        int inner = pw - 20;
        // The left column takes 57% of the inner width, clamped to 210..430. With pw 740, inner is
        // 720, so lw = round(410.4) = 410 and rw = 720 - 410 - 8 = 302.
        lw = Math.max(210, Math.min(430, Math.round(inner * 0.57f)));
        rw = inner - lw - 8;
        lx = px + 10;
        rx = lx + lw + 8;
        // One extra slot for the "+" tile that opens the game editor.
        int tiles = CasinoGame.values().length + 1;
        // Column count grows with the number of tiles: up to 10 tiles use 5 columns, up to 21 use
        // 7, more use 8.
        tileCols = tiles <= 10 ? 5 : tiles <= 21 ? 7 : 8;
        // Tiles share lw with 4 px gaps; with lw 410 and 5 columns, tileW = (410 - 16) / 5 = 78.
        tileW = (lw - 4 * (tileCols - 1)) / tileCols;
        // The grid may use at most 42% of the body. Tile height is fitted to show every row within
        // that cap but kept between 20 and 40 px. With bodyH 330 and 10 tiles, maxGridH is 139,
        // wantRows is 2, tileH = min(40, 67) = 40 and tileRows = min(2, 143 / 44) = 2.
        int maxGridH = Math.round(bodyH * 0.42f);
        int wantRows = (tiles + tileCols - 1) / tileCols;
        tileH = Math.max(20, Math.min(40, (maxGridH - 4 * (wantRows - 1)) / wantRows));
        tileRows = Math.max(1, Math.min(wantRows, (maxGridH + 4) / (tileH + 4)));
        // The visible row count may have shrunk since the last layout, so the saved scroll is
        // pulled back into range.
        tileScroll = Math.max(0, Math.min(tileScroll, wantRows - tileRows));
        gridY = bodyY;
        // The stage takes whatever height the grid leaves, 6 px below the last visible tile row;
        // in the example above stageY is bodyY + 94.
        stageY = gridY + tileRows * (tileH + 4) + 6;
        stageH = bodyY + bodyH - stageY;
        // Content of the right panel begins below the 16 px tab button row at bodyY + 2.
        contentY = bodyY + 22;

        Tab[] tabs = Tab.values();
        int gap = 3;
        // Space for the tab buttons after the 4 px margins and the 3 px gaps between them.
        int avail = rw - 8 - gap * (tabs.length - 1);
        int[] widths = new int[tabs.length];
        int total = 0;
        // First pass: natural width of each translated label plus 12 px padding, and their sum.
        for (int i = 0; i < tabs.length; i++) {
            widths[i] = font.width(Component.translatable("bidding.casino.tab." + tabs[i].name().toLowerCase(Locale.ROOT))) + 12;
            total += widths[i];
        }
        int used = 0;
        for (int i = 0; i < tabs.length; i++) {
            // Second pass scales each width by avail / total, and the last tab takes whatever is
            // left, so rounding can never leave a gap or overflow at the right edge.
            widths[i] = i == tabs.length - 1 ? avail - used : Math.round((float) widths[i] * avail / total);
            used += widths[i];
        }
        // Badges are centred on the right edge of the PAYOUTS and QUEUE buttons; both values
        // repeat the x arithmetic of the button loop below.
        payoutTabW = widths[0];
        queueTabRight = rx + 4 + widths[0] + gap + widths[1];
        int tabX = rx + 4;
        for (int i = 0; i < tabs.length; i++) {
            Tab target = tabs[i];
            Component full = Component.translatable("bidding.casino.tab." + target.name().toLowerCase(Locale.ROOT));
            // The label counts as fitting only with 6 px to spare. Otherwise the button shows the
            // tab's icon, and the tooltip set below shows the full name.
            boolean fits = font.width(full) + 6 <= widths[i];
            ModernButton button = addRenderableWidget(new ModernButton(tabX, bodyY + 2, widths[i], 16,
                    fits ? full : Component.literal(TAB_ICONS[i]),
                    tab == target ? ModernButton.Variant.SELECTED : ModernButton.Variant.NEUTRAL,
                    b -> {
                        tab = target;
                        rebuildWidgets();
                    }));
            if (!fits) button.tooltip(full);
            tabX += widths[i] + gap;
        }

        // Only these two tabs own widgets; the other tabs are painted in renderContent.
        switch (tab) {
            case GAME -> buildGameEditor(config);
            case LIMITS -> buildLimits(config);
            default -> {
            }
        }

        int fy = py + ph - 26;

        List<ModernButton> buttons = new ArrayList<>();
        // Footer buttons are created at x 0 and width 0 and placed once the final count is known
        // in the loop below.
        buttons.add(new ModernButton(0, fy, 0, 18,
                Component.translatable(CasinoConfig.get().enabled ? "bidding.casino.on" : "bidding.casino.off"),
                CasinoConfig.get().enabled ? ModernButton.Variant.SUCCESS : ModernButton.Variant.NEUTRAL,
                b -> {
                    // The rebuild swaps the label and variant at once. tick() would also notice
                    // the change through lastEnabled.
                    CasinoConfig.get().enabled = !CasinoConfig.get().enabled;
                    CasinoConfig.save();
                    rebuildWidgets();
                }).tooltip(Component.translatable("bidding.casino.on.tooltip")));

        buttons.add(new ModernButton(0, fy, 0, 18,
                Component.translatable("bidding.casino.mode." + CasinoConfig.get().payoutMode.toLowerCase(Locale.ROOT)),
                "AUTO".equals(CasinoConfig.get().payoutMode) ? ModernButton.Variant.WARNING : ModernButton.Variant.PRIMARY,
                b -> {
                    // When this cycle lands on AUTO, any stop set earlier is lifted and the
                    // manager is ticked immediately with the current time. Label and tooltip keys
                    // are built from the lower-cased mode, so every mode needs both translation
                    // keys.
                    CasinoConfig.get().cyclePayoutMode();
                    if ("AUTO".equals(CasinoConfig.get().payoutMode)) {
                        CasinoManager.get().setAutoPaused(false);
                        CasinoManager.get().tick(System.currentTimeMillis());
                    }
                    CasinoConfig.save();
                    rebuildWidgets();
                }).tooltip(Component.translatable("bidding.casino.mode." + CasinoConfig.get().payoutMode.toLowerCase(Locale.ROOT) + ".tooltip")));

        buttons.add(new ModernButton(0, fy, 0, 18,
                Component.translatable(CasinoConfig.get().chatNotifications ? "bidding.casino.chat_on" : "bidding.casino.chat_off"),
                CasinoConfig.get().chatNotifications ? ModernButton.Variant.SUCCESS : ModernButton.Variant.NEUTRAL,
                b -> {
                    CasinoConfig.get().cycleChatNotifications();
                    CasinoConfig.save();
                    rebuildWidgets();
                }).tooltip(Component.translatable("bidding.casino.chat.tooltip")));

        var casino = CasinoManager.get();
        buttons.add(new ModernButton(0, fy, 0, 18,
                Component.translatable(casino.autoPaused() ? "bidding.casino.resume" : "bidding.casino.stop"),
                casino.autoPaused() ? ModernButton.Variant.SUCCESS : ModernButton.Variant.DANGER,
                b -> {
                    // Only useful in AUTO mode: the button is disabled below when another payout
                    // mode is active.
                    casino.setAutoPaused(!casino.autoPaused());
                    rebuildWidgets();
                }).tooltip(Component.translatable("bidding.casino.stop.tooltip"))
                .enabled("AUTO".equals(CasinoConfig.get().payoutMode)));

        buttons.add(new ModernButton(0, fy, 0, 18, Component.translatable("bidding.casino.advertise"),
                ModernButton.Variant.PRIMARY, b -> {
            // Maps every advertise result to its own toast; only SENT counts as success.
            switch (casino.advertise(System.currentTimeMillis())) {
                case SENT -> toastSuccess(Component.translatable("bidding.advertise.sent"));
                case COOLDOWN -> toastError(Component.translatable("bidding.advertise.cooldown"));
                case GHOST_MODE -> toastError(Component.translatable("bidding.advertise.ghost"));
                case NOT_CONNECTED -> toastError(Component.translatable("bidding.advertise.not_connected"));
                case OFF -> toastError(Component.translatable("bidding.casino.advertise.off"));
            }
        }).tooltip(Component.translatable("bidding.casino.advertise.tooltip")));

        buttons.add(new ModernButton(0, fy, 0, 18, Component.translatable("bidding.casino.editor.button"),
                ModernButton.Variant.PRIMARY, b -> {
            // The editor screens receive this screen so they can return to it.
            if (minecraft != null && minecraft.gui != null)
                minecraft.gui.setScreen(new CasinoGameEditorScreen(this));
        }).tooltip(Component.translatable("bidding.casino.editor.button.tooltip")));
        buttons.add(new ModernButton(0, fy, 0, 18, Component.translatable("bidding.casino.hud_editor.button"),
                ModernButton.Variant.PRIMARY, b -> {
            if (minecraft != null && minecraft.gui != null)
                minecraft.gui.setScreen(new CasinoHudEditorScreen(this));
        }).tooltip(Component.translatable("bidding.casino.hud_editor.title")));
        buttons.add(new ModernButton(0, fy, 0, 18, Component.translatable("bidding.live.close"),
                ModernButton.Variant.NEUTRAL, b -> onClose()));
        int fgap = 5;
        // Buttons split the inner width evenly, capped at 130 px, and the group is centred. With 8
        // buttons and pw 740: bw = min(130, (720 - 35) / 8) = 85, and x starts at px + (740 - 680
        // - 35) / 2 = px + 12.
        int bw = Math.min(130, (pw - 20 - fgap * (buttons.size() - 1)) / buttons.size());
        int x = px + (pw - bw * buttons.size() - fgap * (buttons.size() - 1)) / 2;
        for (ModernButton button : buttons) {
            button.setX(x);
            button.setWidth(bw);
            // Width must be set before shorten, which compares the label with the final width.
            shorten(button, bw);
            addRenderableWidget(button);
            x += bw + fgap;
        }
    }

    /**
     * Swaps a too-wide translated label for the first of its ".short" or ".icon" variants that
     * fits. If neither fits, the last one that exists is used anyway. Labels that are not
     * translatable, or that have no variant, stay unchanged.
     */
    private void shorten(ModernButton button, int width) {
        Component full = button.getMessage();
        // Same 6 px padding rule as the tab buttons.
        if (font.width(full) + 6 <= width) return;
        Language language = Language.getInstance();
        if (!(full.getContents() instanceof TranslatableContents tr)) return;
        Component shorter = null;
        for (String suffix : new String[]{".short", ".icon"}) {
            if (language.has(tr.getKey() + suffix)) {
                shorter = Component.translatable(tr.getKey() + suffix);
                if (font.width(shorter) + 6 <= width) break;
            }
        }
        // The tooltip is replaced with the full label in bold, followed by the key's ".tooltip"
        // text when that key exists, so nothing is lost by the shorter label.
        if (shorter != null) {
            button.setMessage(shorter);
            MutableComponent tip = full.copy().withStyle(ChatFormatting.BOLD);
            if (language.has(tr.getKey() + ".tooltip"))
                tip = Component.empty().append(tip).append("\n")
                        .append(Component.translatable(tr.getKey() + ".tooltip"));
            button.tooltip(tip);
        }
    }

    /**
     * Decides which game the stage, tile highlight and rebuild check refer to. Order: the selected
     * game on the GAME tab, then the pin, then the last started game while its table is busy, then
     * the first active round, then the last started game, then DROPPER.
     */
    private CasinoGame focus() {
        // Games can be deleted in the editor. A selection with an unknown id falls back to
        // DROPPER, and an unknown pin is dropped.
        if (selectedGame != null && CasinoGame.byId(selectedGame.id()) == null) selectedGame = CasinoGame.DROPPER;
        if (pinned != null && CasinoGame.byId(pinned.id()) == null) pinned = null;
        // byId may return a different instance for the same id after an edit; the references are
        // swapped for the current instance so the == comparisons used for highlighting and pin
        // dots keep matching.
        if (selectedGame != null && CasinoGame.byId(selectedGame.id()) != selectedGame)
            selectedGame = CasinoGame.byId(selectedGame.id());
        if (pinned != null && CasinoGame.byId(pinned.id()) != pinned) pinned = CasinoGame.byId(pinned.id());
        if (tab == Tab.GAME) return selectedGame;
        if (pinned != null) return pinned;
        var casino = CasinoManager.get();
        List<CasinoRound> active = casino.activeRounds();

        CasinoGame last = casino.lastStartedGame();
        // A table that is still busy with the last started game keeps the stage, even when another
        // round started later.
        if (last != null && casino.table(last).busy()) return last;

        if (!active.isEmpty()) return active.getFirst().game();
        return last != null ? last : CasinoGame.DROPPER;
    }

    /**
     * Builds the GAME tab: an overview toggle, then either the all-games table or the single-game
     * editor with prev/next arrows, test and enable buttons, min/max/multiplier boxes, optional
     * presets and crash mode buttons, and an apply-to-all button.
     */
    private void buildGameEditor(ModConfig config) {
        // Records the game the editor was built for.
        builtFor = selectedGame;
        int topY = contentY + 2;
        addRenderableWidget(new ModernButton(rx + 4, topY, rw - 8, 16,
                Component.translatable(allGamesView ? "bidding.casino.overview_single" : "bidding.casino.overview_all"),
                allGamesView ? ModernButton.Variant.PRIMARY : ModernButton.Variant.NEUTRAL,
                b -> {
                    allGamesView = !allGamesView;
                    rebuildWidgets();
                }));
        if (allGamesView) {
            buildAllGamesTable(config, topY + 20);
            return;
        }
        CasinoGame[] allGames = CasinoGame.values();
        int selY1 = topY + 19;
        int selY2 = selY1 + 17;
        // indexOf gives -1 if the selection is not in the current array; clamping to 0 makes the
        // arrows start from the first game.
        int current = Math.max(0, Arrays.asList(allGames).indexOf(selectedGame));
        addRenderableWidget(new ModernButton(rx + 4, selY1, 18, 15, Component.literal("◀"),
                ModernButton.Variant.NEUTRAL,
                b -> {
                    // Steps back with wrap-around; with 9 games, index 0 goes to (0 - 1 + 9) % 9 =
                    // 8.
                    selectedGame = allGames[(current - 1 + allGames.length) % allGames.length];
                    // The arrows also pin the game, so the stage keeps showing it after the user
                    // leaves the tab.
                    pinned = selectedGame;
                    rebuildWidgets();
                }));
        addRenderableWidget(new ModernButton(rx + rw - 22, selY1, 18, 15, Component.literal("▶"),
                ModernButton.Variant.NEUTRAL,
                b -> {
                    selectedGame = allGames[(current + 1) % allGames.length];
                    pinned = selectedGame;
                    rebuildWidgets();
                }));
        addRenderableWidget(new ModernButton(rx + 4, selY2, rw - 8, 15,
                Component.translatable(selectedGame.builtin() ? "bidding.casino.editor.copy_builtin" : "bidding.casino.editor.edit_game"),
                ModernButton.Variant.PRIMARY, b -> {
            if (minecraft != null && minecraft.gui != null)
                minecraft.gui.setScreen(new CasinoGameEditorScreen(this, selectedGame));
        }).tooltip(Component.translatable(selectedGame.builtin() ? "bidding.casino.editor.copy_builtin.tooltip" : "bidding.casino.editor.edit_game.tooltip")));

        // The widgets below change this settings object directly and then save the config.
        var settings = CasinoConfig.get().game(selectedGame);
        int cardStartY = selY2 + 20;
        int topBtnW = topButtonWidth();
        // Two header buttons are aligned to the right edge: the test button sits one button width
        // plus 4 px to the left of the on/off toggle.
        addRenderableWidget(new ModernButton(rx + rw - 6 - 2 * topBtnW - 4, cardStartY + 1, topBtnW, 16,
                Component.translatable("bidding.casino.test"),
                ModernButton.Variant.PRIMARY, b -> {
            // triggerTestBet takes dollars: a 10$ test bet.
            if (CasinoManager.get().triggerTestBet(selectedGame, 10)) {
                toastSuccess(Component.translatable("bidding.casino.test.started", selectedGame.displayName()));
                playSound(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.2f);
            } else toastError(Component.translatable("bidding.casino.demo.paused"));
        }).tooltip(Component.translatable("bidding.casino.test.tooltip", selectedGame.displayName())));
        addRenderableWidget(new ModernButton(rx + rw - 6 - topBtnW, cardStartY + 1, topBtnW, 16,
                Component.translatable(settings.enabled ? "bidding.settings.state.on" : "bidding.settings.state.off"),
                settings.enabled ? ModernButton.Variant.SUCCESS : ModernButton.Variant.DANGER,
                b -> {
                    settings.enabled = !settings.enabled;
                    CasinoConfig.save();
                    rebuildWidgets();
                }));

        // Row positions come from gameRows, which drawGame also uses, so boxes and their labels
        // line up.
        GameRows rows = gameRows(selectedGame);
        int boxW = rows.boxW;
        // Five preset buttons with 2 px gaps across rw - 12.
        int qBtnW = (rw - 12 - 8) / 5;

        // The validator accepts any amount that parses to zero or more, but the responder stores
        // only positive values, so typing 0 or clearing the box keeps the previous limit.
        GlassEditBox minBox = new GlassEditBox(font, rx + 6, rows.minBoxY, boxW, 16, Component.empty()).validator(CasinoScreen::validAmount);
        minBox.setMaxLength(16);
        // setValue runs before setResponder, so filling in the current value does not trigger a
        // save.
        minBox.setValue(Money.input(settings.minBet));
        minBox.setResponder(value -> {
            long parsed = NumberParser.parseAmount(value);
            if (parsed > 0) {
                settings.minBet = parsed;
                CasinoConfig.save();
            }
        });
        addRenderableWidget(minBox);
        if (rows.presets) {
            // Preset amounts are in cents, as their labels show: 100 is "1$" and 50000 is "500$".
            long[] minPresets = {100, 1000, 5000, 10000, 50000};
            String[] minLabels = {"1$", "10$", "50$", "100$", "500$"};
            for (int i = 0; i < 5; i++) {
                final long pVal = minPresets[i];
                addRenderableWidget(new ModernButton(rx + 6 + i * (qBtnW + 2), rows.minBoxY + 18, qBtnW, 14,
                        Component.literal(minLabels[i]), ModernButton.Variant.NEUTRAL,
                        b -> {
                            // Presets update the stored value and the box text but do not rebuild,
                            // so the other widgets keep their state.
                            settings.minBet = pVal;
                            minBox.setValue(Money.input(pVal));
                            CasinoConfig.save();
                            playSound(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f);
                        }));
            }
        }

        GlassEditBox maxBox = new GlassEditBox(font, rx + 6, rows.maxBoxY, boxW, 16, Component.empty()).validator(CasinoScreen::validAmount);
        maxBox.setMaxLength(16);
        maxBox.setValue(Money.input(settings.maxBet));
        maxBox.setResponder(value -> {
            long parsed = NumberParser.parseAmount(value);
            if (parsed > 0) {
                settings.maxBet = parsed;
                CasinoConfig.save();
            }
        });
        addRenderableWidget(maxBox);
        if (rows.presets) {
            // Also in cents: 100000 is "1k$" and 10000000 is "100k$".
            long[] maxPresets = {100000, 500000, 1000000, 5000000, 10000000};
            String[] maxLabels = {"1k$", "5k$", "10k$", "50k$", "100k$"};
            for (int i = 0; i < 5; i++) {
                final long pVal = maxPresets[i];
                addRenderableWidget(new ModernButton(rx + 6 + i * (qBtnW + 2), rows.maxBoxY + 18, qBtnW, 14,
                        Component.literal(maxLabels[i]), ModernButton.Variant.NEUTRAL,
                        b -> {
                            settings.maxBet = pVal;
                            maxBox.setValue(Money.input(pVal));
                            CasinoConfig.save();
                            playSound(SoundEvents.UI_BUTTON_CLICK.value(), 1.0f);
                        }));
            }
        }

        // Custom multipliers are stored scaled by 10000 (15000 is "1.5×", see the presets below),
        // and 0 means the game's standard quote.
        GlassEditBox multBox = new GlassEditBox(font, rx + 6, rows.multBoxY, boxW, 16, Component.empty()).validator(CasinoScreen::validMultiplier);
        multBox.setMaxLength(10);
        // Without a custom value the box starts empty.
        multBox.setValue(settings.customMultiplier > 0 ? CasinoManager.formatMultiplier(settings.customMultiplier) : "");

        boolean crashReal = selectedGame.crashReal();

        // In real crash mode the multiplier is not used, so the box is emptied and locked. This
        // happens before the responder is attached, so the stored customMultiplier is left
        // unchanged.
        if (crashReal) {
            multBox.setValue("");
            multBox.setEditable(false);
        }
        multBox.setResponder(value -> {
            // Every keystroke stores whatever parseMultiplier makes of the text, including the
            // value it returns for blank, "std" or "reset".
            settings.customMultiplier = CasinoManager.parseMultiplier(value);
            CasinoConfig.save();
        });
        addRenderableWidget(multBox);
        // modeY is -1 except for built-in crash games, which get the fixed/real mode pair in an
        // extra 20 px row.
        if (rows.modeY >= 0) {
            int half = (rw - 12 - 2) / 2;
            addRenderableWidget(new ModernButton(rx + 6, rows.modeY, half, 16,
                    Component.translatable("bidding.casino.crash.mode.fixed"),
                    crashReal ? ModernButton.Variant.NEUTRAL : ModernButton.Variant.SELECTED,
                    b -> setCrashMode(settings, false))
                    .tooltip(Component.translatable("bidding.casino.crash.mode.fixed.tooltip")));
            addRenderableWidget(new ModernButton(rx + 8 + half, rows.modeY, rw - 14 - half, 16,
                    Component.translatable("bidding.casino.crash.mode.real"),
                    crashReal ? ModernButton.Variant.SELECTED : ModernButton.Variant.NEUTRAL,
                    b -> setCrashMode(settings, true))
                    .tooltip(Component.translatable("bidding.casino.crash.mode.real.tooltip")));
        }

        // Presets are hidden when the multiplier box is locked.
        if (rows.presets && !crashReal) {
            // The last preset, 0, clears the custom value ("Std"). A preset is drawn as selected
            // when it equals the stored value, or for Std when nothing custom is set.
            int[] multPresets = {15000, 18000, 20000, 25000, 30000, 0};
            String[] multLabels = {"1.5×", "1.8×", "2.0×", "2.5×", "3.0×", "Std"};
            // Six buttons with 2 px gaps: (rw - 12 - 10) / 6.
            int qMultW = (rw - 12 - 10) / 6;
            for (int i = 0; i < 6; i++) {
                final int mVal = multPresets[i];
                addRenderableWidget(new ModernButton(rx + 6 + i * (qMultW + 2), rows.multBoxY + 18, qMultW, 14,
                        Component.literal(multLabels[i]),
                        (mVal == 0 && settings.customMultiplier == 0) || (mVal > 0 && settings.customMultiplier == mVal) ? ModernButton.Variant.SELECTED : ModernButton.Variant.NEUTRAL,
                        b -> {
                            settings.customMultiplier = mVal;
                            multBox.setValue(mVal > 0 ? CasinoManager.formatMultiplier(mVal) : "");
                            CasinoConfig.save();
                            playSound(SoundEvents.UI_BUTTON_CLICK.value(), mVal > 0 ? 1.1f : 0.9f);
                            // Unlike the amount presets, this rebuilds so the selected highlight
                            // moves to the clicked preset.
                            rebuildWidgets();
                        }));
            }
        }

        // Only shown when gameRows found 17 px of room above the body's bottom margin.
        if (rows.apply) {
            addRenderableWidget(new ModernButton(rx + 6, rows.applyY, rw - 12, 17, Component.translatable("bidding.casino.apply_all"),
                    ModernButton.Variant.WARNING, b -> applyCurrentLimitsToAll())
                    .tooltip(Component.translatable("bidding.casino.apply_all.tooltip")));
        }
    }

    /**
     * Vertical layout of the single-game editor shared by buildGameEditor (boxes and buttons) and
     * drawGame (labels, command and stats). cmdY is where the command line goes, and modeY is -1
     * when there are no crash mode buttons.
     */
    private record GameRows(int minBoxY, int maxBoxY, int multBoxY, int boxW, boolean presets, int applyY,
                            boolean apply, int cmdY, int modeY) {
    }

    private GameRows gameRows(CasinoGame game) {
        // Only built-in crash games get the extra mode row.
        boolean crash = game.template() == CasinoGame.Template.CRASH && game.builtin();
        int extra = crash ? 20 : 0;
        int cardStartY = contentY + 2 + 54;
        int bottom = bodyY + bodyH;

        // First box row sits 29 px into the card, below the icon/title line and the odds line.
        int first = cardStartY + 29;
        // Boxes take half the panel width minus 10, kept within 56..100 px; labels go to their
        // right.
        int boxW = Math.max(56, Math.min(100, rw / 2 - 10));
        // Preset rows are shown only if three 36 px rows, the apply button area and any crash row
        // all fit. Example: with bodyH 330 the first row is at bodyY + 107, and 107 + 139 = 246 is
        // within 330, so presets are shown.
        boolean presets = first + 108 + 21 + 10 + extra <= bottom;
        // With presets each row needs 36 px (16 box, 2 gap, 14 presets, 4 spacing); without them
        // 21 px.
        int step = presets ? 36 : 21;
        int modeY = crash ? first + 3 * step : -1;
        // Apply goes below the three rows and the optional crash row; in the example above applyY
        // is bodyY + 215.
        int applyY = first + 3 * step + extra;
        // The apply button needs 17 px plus a 3 px margin above the body bottom.
        boolean apply = applyY + 17 <= bottom - 3;
        // The command/stats text starts 22 px below the apply button, or directly at applyY if
        // there is no button.
        return new GameRows(first, first + step, first + 2 * step, boxW, presets,
                applyY, apply, applyY + (apply ? 22 : 0), modeY);
    }

    /**
     * Saves the crash mode and rebuilds so the multiplier box, presets and the two mode buttons
     * reflect it.
     */
    private void setCrashMode(CasinoConfig.GameSettings settings, boolean real) {
        settings.crashReal = real;
        CasinoConfig.save();
        playSound(SoundEvents.UI_BUTTON_CLICK.value(), real ? 1.2f : 0.9f);
        rebuildWidgets();
    }

    /**
     * A third of the space left after a 40 px title allowance, kept within 30..62; with rw 302
     * this gives min(62, 87) = 62.
     */
    private int topButtonWidth() {
        return Math.max(30, Math.min(62, (rw - 40) / 3));
    }

    /**
     * Builds one row per visible game: a name button, min and max boxes, a multiplier box and an
     * enable toggle, followed by reset and demo buttons. Column x offsets (73, 128, 183, 234)
     * match the headers that drawGame paints.
     */
    private void buildAllGamesTable(ModConfig config, int startY) {
        CasinoGame[] allGames = CasinoGame.values();
        int rowH = 19;

        // Rows are 21 px apart. 14 px are kept for the header line and 20 px for the bottom
        // buttons, and at least one row is shown.
        int visible = Math.max(1, (bodyY + bodyH - startY - 14 - 20) / (rowH + 2));
        // mouseScrolled only floors allGamesScroll at 0, so the upper clamp happens here on every
        // rebuild.
        allGamesScroll = Math.max(0, Math.min(allGamesScroll, Math.max(0, allGames.length - visible)));
        for (int i = allGamesScroll; i < Math.min(allGames.length, allGamesScroll + visible); i++) {
            final CasinoGame g = allGames[i];
            CasinoConfig.GameSettings s = CasinoConfig.get().game(g);
            int y = startY + 14 + (i - allGamesScroll) * (rowH + 2);

            // Clicking a name opens the single editor for that game and pins it.
            addRenderableWidget(new ModernButton(rx + 4, y, 66, 17, Component.literal(g.suffix() == null ? "" : g.suffix() + " ").append(g.shortName()),
                    g == selectedGame ? ModernButton.Variant.SELECTED : ModernButton.Variant.NEUTRAL,
                    b -> {
                        selectedGame = g;
                        pinned = g;
                        allGamesView = false;
                        rebuildWidgets();
                    }).tooltip(Component.translatable("bidding.casino.click_to_single")));

            GlassEditBox minB = new GlassEditBox(font, rx + 73, y, 52, 17, Component.empty()).validator(CasinoScreen::validAmount);
            minB.setMaxLength(14);
            minB.setValue(Money.input(s.minBet));
            // Same rule as the single editor: only positive amounts are stored.
            minB.setResponder(val -> {
                long p = NumberParser.parseAmount(val);
                if (p > 0) {
                    s.minBet = p;
                    CasinoConfig.save();
                }
            });
            addRenderableWidget(minB);

            GlassEditBox maxB = new GlassEditBox(font, rx + 128, y, 52, 17, Component.empty()).validator(CasinoScreen::validAmount);
            maxB.setMaxLength(14);
            maxB.setValue(Money.input(s.maxBet));
            maxB.setResponder(val -> {
                long p = NumberParser.parseAmount(val);
                if (p > 0) {
                    s.maxBet = p;
                    CasinoConfig.save();
                }
            });
            addRenderableWidget(maxB);

            GlassEditBox multB = new GlassEditBox(font, rx + 183, y, 48, 17, Component.empty()).validator(CasinoScreen::validMultiplier);
            multB.setMaxLength(8);
            // Without a custom value the box shows the game's maximum multiplier at the current
            // effective edge instead of staying empty. Because this is set before the responder,
            // it is not saved until the user edits it.
            String initialMult = s.customMultiplier > 0
                    ? CasinoManager.formatMultiplier(s.customMultiplier)
                    : CasinoManager.formatMultiplier(g.maxMultiplier(CasinoConfig.get().effectiveEdge(System.currentTimeMillis())));
            multB.setValue(initialMult);
            multB.setResponder(val -> {
                s.customMultiplier = CasinoManager.parseMultiplier(val);
                CasinoConfig.save();
            });
            addRenderableWidget(multB);

            int statusX = rx + 234;
            // The status button fills the rest of the row and is never narrower than 22 px.
            int statusW = Math.max(22, rw - 240);
            addRenderableWidget(new ModernButton(statusX, y, statusW, 17,
                    Component.literal(s.enabled ? "✔" : "✖"),
                    s.enabled ? ModernButton.Variant.SUCCESS : ModernButton.Variant.DANGER,
                    b -> {
                        // Updates its own label and variant in place instead of rebuilding, so
                        // text being typed in the other boxes keeps focus.
                        s.enabled = !s.enabled;
                        b.setMessage(Component.literal(s.enabled ? "✔" : "✖"));
                        b.setVariant(s.enabled ? ModernButton.Variant.SUCCESS : ModernButton.Variant.DANGER);
                        CasinoConfig.save();
                    }));
        }

        // The button row sits 2 px below the last visible game row.
        int resetY = startY + 14 + Math.min(allGames.length, visible) * (rowH + 2) + 2;
        int half = (rw - 8 - 4) / 2;
        ModernButton reset = addRenderableWidget(new ModernButton(rx + 4, resetY, half, 16,
                Component.translatable("bidding.casino.reset_defaults"),
                ModernButton.Variant.NEUTRAL, b -> resetAllLimitsToDefault())
                .tooltip(Component.translatable("bidding.casino.reset_defaults.tooltip")));
        // The reset label is shortened to the half width when its translation offers a shorter
        // variant.
        shorten(reset, half);
        addRenderableWidget(new ModernButton(rx + 8 + half, resetY, rw - 12 - half, 16,
                Component.translatable("bidding.casino.demo.button_long"),
                ModernButton.Variant.PRIMARY, b -> startDemo())
                .tooltip(Component.translatable("bidding.casino.demo.tooltip")));
    }

    /**
     * Copies the selected game's min, max and custom multiplier to every game, itself included,
     * and leaves each game's enabled flag alone. Max is raised to at least min, so min 5000 with
     * max 1000 is copied as 5000/5000.
     */
    private void applyCurrentLimitsToAll() {
        CasinoConfig.GameSettings current = CasinoConfig.get().game(selectedGame);
        for (CasinoGame g : CasinoGame.values()) {
            CasinoConfig.GameSettings s = CasinoConfig.get().game(g);
            s.minBet = current.minBet;
            s.maxBet = Math.max(current.minBet, current.maxBet);
            s.customMultiplier = current.customMultiplier;
        }
        CasinoConfig.save();
        toastSuccess(Component.translatable("bidding.casino.limits_applied_all"));
        playSound(SoundEvents.NOTE_BLOCK_PLING.value(), 1.2f);
        rebuildWidgets();
    }

    /**
     * Sets every game to 1000 cents minimum, 1_000_000 cents maximum, the standard multiplier and
     * enabled.
     */
    private void resetAllLimitsToDefault() {
        for (CasinoGame g : CasinoGame.values()) {
            CasinoConfig.GameSettings s = CasinoConfig.get().game(g);
            s.minBet = 1000L;
            s.maxBet = 1_000_000L;
            s.customMultiplier = 0;
            s.enabled = true;
        }
        CasinoConfig.save();
        toastSuccess(Component.translatable("bidding.casino.reset_defaults_done"));
        playSound(SoundEvents.NOTE_BLOCK_PLING.value(), 1.2f);
        rebuildWidgets();
    }

    /**
     * Respects the global sound switch. Any exception from the sound system is swallowed so a
     * click handler never fails because of audio.
     */
    private void playSound(SoundEvent sound, float pitch) {
        if (!ModConfig.get().sounds || sound == null) return;
        try {
            if (minecraft != null && minecraft.getSoundManager() != null)
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, 1f));
        } catch (Exception ignored) {
        }
    }

    /**
     * One key per LIMITS row. The index is the case number in buildLimits and forms the label and
     * hint translation keys in drawLimits, and the array length drives scrolling. Adding a row
     * needs a new case and new keys in the same position.
     */
    private static final String[] LIMIT_KEYS = {"auto_max", "loss_limit", "pause", "interval", "rate", "pot", "edge",
            "happy", "happy_edge", "happy_minutes", "last_call", "thousand", "sounds", "open_payouts", "payout_ping", "big_win_card", "hud_display", "hud_mode"};

    /**
     * Kept so renderContent can refresh the happy-hour countdown label every frame without
     * rebuilding.
     */
    private ModernButton happyButton;
    /**
     * Compared with focus() in tick to detect a focus change that needs new widgets.
     */
    private CasinoGame builtFor;

    /**
     * Builds the right-aligned control of each visible LIMITS row; drawLimits paints the labels
     * with the same start y, step and scroll.
     */
    private void buildLimits(ModConfig config) {
        int boxW = limitBoxWidth();
        int x = rx + rw - 6 - boxW;
        int y = contentY + 2;
        int step = limitStep();
        int visible = limitRows();
        // visible is never larger than the key count, so the upper bound is never negative.
        limitScroll = Math.max(0, Math.min(limitScroll, LIMIT_KEYS.length - visible));
        CasinoConfig cfg = CasinoConfig.get();
        for (int row = 0; row < visible; row++) {
            int ry = y + row * step;
            switch (row + limitScroll) {
                // Amounts are cents and use the shared amount box, which also accepts 0.
                case 0 -> amountBox(x, ry, boxW, cfg.autoPayoutMax, value -> CasinoConfig.get().autoPayoutMax = value);
                case 1 -> amountBox(x, ry, boxW, cfg.lossLimit, value -> CasinoConfig.get().lossLimit = value);
                case 2 ->
                        numberBox(x, ry, boxW, cfg.pauseAfterAuctionSeconds, 0, 600, v -> CasinoConfig.get().pauseAfterAuctionSeconds = v);
                // Shown and edited in tenths of a second: the stored milliseconds are divided by
                // 100 and multiplied back, so 2500 ms shows as 25 and the range 10..300 covers 1 s
                // to 30 s.
                case 3 ->
                        numberBox(x, ry, boxW, cfg.payoutIntervalMs / 100, 10, 300, v -> CasinoConfig.get().payoutIntervalMs = v * 100);
                case 4 -> numberBox(x, ry, boxW, cfg.maxBetsPerMinute, 1, 120, v -> CasinoConfig.get().maxBetsPerMinute = v);
                case 5 -> numberBox(x, ry, boxW, cfg.potPercent, 0, 10, v -> CasinoConfig.get().potPercent = v);
                case 6 -> numberBox(x, ry, boxW, cfg.houseEdge, 0, 40, v -> CasinoConfig.get().houseEdge = v);
                // Row 7 is a button that starts or stops happy hour, not a setting box.
                case 7 -> happyButton(x, ry, boxW);
                case 8 ->
                        numberBox(x, ry, boxW, cfg.happyHourEdge, 1, 40, v -> CasinoConfig.get().happyHourEdge = v);
                case 9 ->
                        numberBox(x, ry, boxW, cfg.happyHourMinutes, 1, 240, v -> CasinoConfig.get().happyHourMinutes = v);
                case 10 ->
                        numberBox(x, ry, boxW, cfg.lastCallSeconds, 0, 120, v -> CasinoConfig.get().lastCallSeconds = v);
                case 11 ->
                        toggleBox(x, ry, boxW, cfg.thousandCodes, ModernButton.Variant.SUCCESS, "bidding.casino.limit.thousand.hint", () -> CasinoConfig.get().thousandCodes = !CasinoConfig.get().thousandCodes);
                case 12 ->
                        toggleBox(x, ry, boxW, cfg.gameSounds, ModernButton.Variant.SUCCESS, "bidding.casino.limit.sounds.hint", () -> CasinoConfig.get().gameSounds = !CasinoConfig.get().gameSounds);
                case 13 ->
                        toggleBox(x, ry, boxW, cfg.hudOpenPayouts, ModernButton.Variant.SUCCESS, "bidding.casino.limit.open_payouts.hint", () -> CasinoConfig.get().hudOpenPayouts = !CasinoConfig.get().hudOpenPayouts);
                case 14 ->
                        toggleBox(x, ry, boxW, cfg.payoutPing, ModernButton.Variant.SUCCESS, "bidding.casino.limit.payout_ping.hint", () -> CasinoConfig.get().payoutPing = !CasinoConfig.get().payoutPing);
                case 15 ->
                        toggleBox(x, ry, boxW, cfg.bigWinCard, ModernButton.Variant.SUCCESS, "bidding.casino.limit.big_win_card.hint", () -> CasinoConfig.get().bigWinCard = !CasinoConfig.get().bigWinCard);
                case 16 ->
                        cycleBox(x, ry, boxW,
                                Component.translatable("bidding.casino.display." + cfg.miniLiveHudMode.toLowerCase(Locale.ROOT)),
                                "LIVE".equals(cfg.miniLiveHudMode) ? ModernButton.Variant.WARNING : "ON".equals(cfg.miniLiveHudMode) ? ModernButton.Variant.SUCCESS : ModernButton.Variant.NEUTRAL,
                                "bidding.casino.limit.hud_display.hint", () -> CasinoConfig.get().cycleMiniLiveHudMode());
                // The default case handles the last key, hud_mode; its variant depends on
                // cfg.stage().
                default -> cycleBox(x, ry, boxW,
                        Component.translatable("bidding.casino.hud_mode." + cfg.hudMode.toLowerCase(Locale.ROOT)),
                        cfg.stage() ? ModernButton.Variant.WARNING : ModernButton.Variant.PRIMARY,
                        "bidding.casino.limit.hud_mode.hint", () -> CasinoConfig.get().cycleHudMode());
            }
        }
    }


    /**
     * While happy hour runs, a click stops it. Otherwise it tries to start one with the configured
     * minutes and edge; any result other than STARTED shows the no_better toast with the base
     * house edge.
     */
    private void happyButton(int x, int y, int w) {
        happyButton = addRenderableWidget(new ModernButton(x, y, w, 16, happyLabel(),
                CasinoConfig.get().happyHour(System.currentTimeMillis()) ? ModernButton.Variant.WARNING : ModernButton.Variant.SUCCESS,
                b -> {
                    long now = System.currentTimeMillis();
                    CasinoConfig cfg = CasinoConfig.get();
                    var casino = CasinoManager.get();
                    if (cfg.happyHour(now)) {
                        casino.stopHappyHour(now);
                        toastSuccess(Component.translatable("bidding.casino.happy.stopped"));
                    } else if (casino.startHappyHour(cfg.happyHourMinutes, cfg.happyHourEdge, now)
                            == CasinoManager.HappyHourResult.STARTED) {
                        toastSuccess(Component.translatable("bidding.casino.happy.started",
                                cfg.happyHourMinutes, cfg.happyHourEdge, 100 - cfg.happyHourEdge));
                        playSound(SoundEvents.PLAYER_LEVELUP, 1.4f);
                    } else {
                        toastError(Component.translatable("bidding.casino.happy.no_better", cfg.houseEdge));
                    }
                    rebuildWidgets();
                }).tooltip(Component.translatable("bidding.casino.limit.happy.hint")));
    }

    /**
     * Shows a countdown while happy hour runs and a start label otherwise. Remaining ms are
     * rounded up to whole seconds, so 1500 ms shows as 2 s and any last fraction still shows 1 s.
     */
    private static Component happyLabel() {
        long left = CasinoConfig.get().happyHourRemainingMs(System.currentTimeMillis());
        return left > 0
                ? Component.literal("■ " + NumberParser.formatClock((int) ((left + 999) / 1000)))
                : Component.literal("▶ ").append(Component.translatable("bidding.casino.happy.start"));
    }

    /**
     * Runs the cycle, saves, and rebuilds so the new label and variant appear.
     */
    private void cycleBox(int x, int y, int w, Component label, ModernButton.Variant variant, String hint, Runnable cycle) {
        addRenderableWidget(new ModernButton(x, y, w, 16, label, variant,
                b -> {
                    cycle.run();
                    CasinoConfig.save();
                    rebuildWidgets();
                }).tooltip(Component.translatable(hint)));
    }

    /**
     * Same flow as cycleBox. onVariant is used when the value is on, neutral when off.
     */
    private void toggleBox(int x, int y, int w, boolean on, ModernButton.Variant onVariant, String hint, Runnable toggle) {
        addRenderableWidget(new ModernButton(x, y, w, 16,
                Component.translatable(on ? "bidding.settings.state.on" : "bidding.settings.state.off"),
                on ? onVariant : ModernButton.Variant.NEUTRAL,
                b -> {
                    toggle.run();
                    CasinoConfig.save();
                    rebuildWidgets();
                }).tooltip(Component.translatable(hint)));
    }

    /**
     * Leaves 110 px for labels and keeps the box between 46 and 90 px; with rw 302 that is min(90,
     * 180) = 90.
     */
    private int limitBoxWidth() {
        return Math.max(46, Math.min(90, rw - 12 - 110));
    }

    /**
     * Spreads all rows over the available height, clamped to 16..30 px. With bodyH 330 the height
     * is 304, and 304 / 18 rows = 16.
     */
    private int limitStep() {
        return Math.max(16, Math.min(30, (bodyY + bodyH - contentY - 4) / LIMIT_KEYS.length));
    }

    /**
     * Returns every row when they all fit at the current step. Otherwise 8 px is kept for the
     * scroll indicator line: with 250 px and a step of 16, (250 - 8) / 16 = 15 rows.
     */
    private int limitRows() {
        int avail = bodyY + bodyH - contentY - 4;
        int step = limitStep();
        if (avail / step >= LIMIT_KEYS.length) return LIMIT_KEYS.length;
        return Math.max(1, (avail - 8) / step);
    }

    /**
     * Any text whose parsed amount is zero or more is allowed to stay in the box.
     */
    private static boolean validAmount(String value) {
        return NumberParser.parseAmount(value) >= 0;
    }

    /**
     * Allows a positive multiplier, or blank, "std" or "reset" in any letter case.
     */
    private static boolean validMultiplier(String value) {
        return CasinoManager.parseMultiplier(value) > 0 || value.isBlank() || value.equalsIgnoreCase("std") || value.equalsIgnoreCase("reset");
    }

    /**
     * Stores any parsed amount of zero or more, then saves. The current value is filled in before
     * the responder is set, so building the box never saves.
     */
    private void amountBox(int x, int y, int w, long cents, LongConsumer setter) {
        GlassEditBox box = new GlassEditBox(font, x, y, w, 16, Component.empty()).validator(CasinoScreen::validAmount);
        box.setMaxLength(16);
        box.setValue(Money.input(cents));
        box.setResponder(value -> {
            long parsed = NumberParser.parseAmount(value);
            if (parsed >= 0) {
                setter.accept(parsed);
                CasinoConfig.save();
            }
        });
        addRenderableWidget(box);
    }

    /**
     * Integer box limited to [min, max]. The validator rejects text outside the range, and the
     * responder checks again before storing.
     */
    private void numberBox(int x, int y, int w, int value, int min, int max, IntConsumer setter) {
        GlassEditBox box = new GlassEditBox(font, x, y, w, 16, Component.empty()).validator(text -> {
            try {
                int parsed = Integer.parseInt(text.trim());
                return parsed >= min && parsed <= max;
            } catch (NumberFormatException e) {
                return false;
            }
        });
        // Four characters are enough for the largest maximum used here, 600.
        box.setMaxLength(4);
        box.setValue(String.valueOf(value));
        box.setResponder(text -> {
            int parsed;
            try {
                parsed = Integer.parseInt(text.trim());
            } catch (NumberFormatException e) {
                // -1 marks unparseable text; it is below every min passed in this file, so it is
                // never stored.
                parsed = -1;
            }
            boolean ok = parsed >= min && parsed <= max;
            if (ok) {
                setter.accept(parsed);
                CasinoConfig.save();
            }
        });
        addRenderableWidget(box);
    }

    @Override
    public void tick() {
        ModConfig.get();
        // Focus changes matter only outside the GAME tab, where the stage follows live rounds; on
        // the GAME tab the focus is the selected game and only changes through handlers that
        // already rebuild.
        boolean focusChanged = tab != Tab.GAME && builtFor != focus();
        if (CasinoConfig.get().enabled != lastEnabled || !CasinoConfig.get().payoutMode.equals(lastMode) || focusChanged) {
            rebuildWidgets();
        }
    }

    /**
     * Nanosecond totals for five sections of renderContent, accumulated across frames and across
     * screen instances until profileReset.
     */
    private static final long[] PROF_NANOS = new long[5];
    private static long profFrames;

    /**
     * Reports the average microseconds per frame of each section; for example 3,000,000 ns over
     * 100 frames gives 30µs. Returns an empty string before the first profiled frame.
     */
    public static String profileReport() {
        if (profFrames == 0) return "";
        String[] names = {"kopf", "kacheln", "bühne", "rechts", "knöpfe"};
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.length; i++)
            sb.append(names[i]).append('=').append(PROF_NANOS[i] / 1000 / profFrames).append("µs ");
        return sb.toString().trim();
    }

    public static void profileReset() {
        Arrays.fill(PROF_NANOS, 0);
        profFrames = 0;
    }

    /**
     * Paints the frame in a fixed order: panel and header, tiles, stage, right card and tab
     * content, then widgets, badges and toast. Hits are registered in the same order, so when
     * areas overlap the earlier painted element gets the click.
     */
    @Override
    protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        ModConfig c = ModConfig.get();
        var casino = CasinoManager.get();
        long now = System.currentTimeMillis();
        boolean profile = CasinoRenderer.PROFILE;
        // Timestamps are taken only while CasinoRenderer.PROFILE is set, so profiling costs
        // nothing otherwise.
        long t0 = profile ? System.nanoTime() : 0;
        // Must run before any draw call so the hits of the previous frame are discarded.
        hits.clear();
        panel(g, c);
        drawHeader(g, c, casino, now, mouseX, mouseY);
        long t1 = profile ? System.nanoTime() : 0;
        drawTiles(g, c, casino, now, mouseX, mouseY);
        long t2 = profile ? System.nanoTime() : 0;
        drawStage(g, casino, now, mouseX, mouseY);
        long t3 = profile ? System.nanoTime() : 0;
        card(g, c, rx, bodyY, rw, bodyH, c.accentSecondary());
        switch (tab) {
            case PAYOUTS -> drawPayouts(g, c, casino, now, mouseX, mouseY);
            case QUEUE -> drawQueue(g, c, casino, now, mouseX, mouseY);
            case GAME -> drawGame(g, c);
            case LIMITS -> drawLimits(g, c, mouseX, mouseY);
            case TOP -> drawTop(g, c, casino);
            case LOG -> drawLog(g, c, now);
        }
        long t4 = profile ? System.nanoTime() : 0;
        // Updates the happy-hour countdown each frame, because nothing rebuilds the button as time
        // passes.
        if (happyButton != null) happyButton.setMessage(happyLabel());
        renderWidgets(g, mouseX, mouseY, delta);
        // Drawn after the widgets so the badges sit on top of the tab buttons.
        badge(g, casino.openPayoutCount(), rx + 4 + payoutTabW, c.gold());
        badge(g, casino.waitingCount(), queueTabRight, c.accent());
        drawToast(g, px + pw / 2, py + ph - 48);
        if (profile) {
            long t5 = System.nanoTime();
            // Sections are panel plus header, tiles, stage, right column, and widgets with badges
            // and toast.
            PROF_NANOS[0] += t1 - t0;
            PROF_NANOS[1] += t2 - t1;
            PROF_NANOS[2] += t3 - t2;
            PROF_NANOS[3] += t4 - t3;
            PROF_NANOS[4] += t5 - t4;
            profFrames++;
        }
    }

    /**
     * Shows a count over a tab's right edge and does nothing for zero or less. The width follows
     * the number at 0.72 scale with at least 10 px, and the layer key includes the width and
     * colour that the drawing uses.
     */
    private void badge(GuiGraphicsExtractor g, int value, int tabRight, int color) {
        if (value <= 0) return;
        Component count = Component.literal(String.valueOf(value)).withStyle(ChatFormatting.BOLD);
        int bw = Math.max(10, Math.round(font.width(count) * 0.72f) + 6);
        int bx = tabRight - bw / 2 - 2;
        int by = bodyY - 1;
        CasinoGfx.layer(g, "badge|" + bw + "|" + Integer.toHexString(color), bx, by, bw, 9, cv -> {
            cv.roundRect(0, 0, bw, 9, color);
            cv.fill(1, 0, bw - 1, 1, 0x40FFFFFF);
            cv.roundOutline(0, 0, bw, 9, 0xFF1A1020);
        });
        UiDraw.scaledCentered(g, font, count, bx + bw / 2f, by + 1.5f, 0.72f, 0xFF1A1020);
    }

    private void panel(GuiGraphicsExtractor g, ModConfig c) {
        // While the open animation runs the plain panel is drawn, and the layered version only
        // once it is complete.
        if (rawOpenProgress() < 1f) {
            UiDraw.panel(g, px, py, pw, ph);
            return;
        }
        final int w = pw, h = ph;
        final int accent = c.accent();
        final int second = c.accentSecondary();
        final int surface = UiDraw.surface(c.panel());
        final int shade = UiDraw.surface(0x40000000);
        String key = "panel|" + w + "|" + h + "|" + Integer.toHexString(accent) + "|"
                + Integer.toHexString(second) + "|" + Integer.toHexString(surface) + "|" + Integer.toHexString(shade);
        // The layer reaches 4 px past each side (5 below) for the shadow rings, so drawing inside
        // it is offset by ox and oy.
        CasinoGfx.layer(g, key, px - 4, py - 4, w + 8, h + 9, cv -> {
            final int ox = 4, oy = 4;
            for (int i = 1; i <= 4; i++)
                cv.roundOutline(ox - i, oy - i + 1, w + 2 * i, h + 2 * i, UiDraw.withAlpha(0, 48 >> (i - 1)));
            cv.glow(ox, oy, w, h, accent, 0x35);
            cv.roundRect(ox, oy, w, h, surface);
            cv.fillGradient(ox + 1, oy + 2, ox + w - 1, oy + Math.min(h - 2, 75),
                    UiDraw.withAlpha(accent, 34), 0);
            cv.fillGradient(ox + 1, oy + Math.max(2, h - 50), ox + w - 1, oy + h - 2, 0, shade);
            cv.fill(ox + 3, oy + 1, ox + w - 3, oy + 2, 0x38FFFFFF);
            cv.roundOutline(ox, oy, w, h, UiDraw.withAlpha(accent, 200));
            cv.hGradient(ox + 2, oy, w - 4, 2, accent, second);
        });
        UiDraw.sweep(g, px + 2, py, pw - 4, 2, 4500, 176);
    }

    /**
     * Static rounded card with an accent tint at the top and a shade at the bottom. The bottom
     * shade is added only for cards taller than 24 px.
     */
    private static void card(GuiGraphicsExtractor g, ModConfig c, int x, int y, int w, int h, int accent) {
        int surface = UiDraw.surface(c.card());
        CasinoGfx.layer(g, "card|" + w + "|" + h + "|" + Integer.toHexString(surface) + "|" + Integer.toHexString(accent),
                x, y, w, h, cv -> {
                    cv.roundRect(0, 0, w, h, surface);
                    cv.fill(2, 1, w - 2, 2, 0x22FFFFFF);
                    cv.fillGradient(1, 1, w - 1, Math.min(h - 1, 30),
                            UiDraw.withAlpha(accent, 30), 0);
                    if (h > 24) cv.fillGradient(1, h - 18, w - 1, h - 1, 0, 0x22000000);
                    cv.roundOutline(0, 0, w, h, UiDraw.withAlpha(accent, 0x65));
                    cv.hGradient(2, 0, w - 4, 1, UiDraw.withAlpha(accent, 0xA0), UiDraw.withAlpha(accent, 0x40));
                });
    }

    /**
     * Paints the profit box with its loss-limit bar and stats-reset chip, the pot chip on the
     * right, and the centred title with a status line built from the casino status.
     */
    private void drawHeader(GuiGraphicsExtractor g, ModConfig c, CasinoManager casino, long now, int mouseX, int mouseY) {
        CasinoManager.Stats stats = casino.stats();
        long profit = stats.profit();
        Component label = Component.translatable("bidding.casino.profit").withStyle(ChatFormatting.BOLD);
        Component value = Component.literal((profit < 0 ? "−" : "+") + Money.format(Math.abs(profit))).withStyle(ChatFormatting.BOLD);
        // Box width fits the larger of the label at 0.7 scale and the value at 1.25 scale, plus 26
        // px padding.
        int boxW = Math.max(Math.round(font.width(label) * 0.7f), Math.round(font.width(value) * 1.25f)) + 26;
        int hx = px + 10;
        int accent = c.accent();
        CasinoGfx.layer(g, "profit|" + boxW + "|" + Integer.toHexString(accent), hx, py + 7, boxW, 33, cv -> {
            cv.roundRect(0, 0, boxW, 33, UiDraw.withAlpha(0x0C0916, 0x85));
            cv.fillGradient(1, 1, boxW - 1, 13, UiDraw.withAlpha(accent, 0x25), 0);
            cv.fill(2, 0, boxW - 2, 1, UiDraw.withAlpha(accent, 0x70));
            cv.roundOutline(0, 0, boxW, 33, UiDraw.withAlpha(accent, 0xA5));
        });
        UiDraw.scaled(g, font, label, hx + 8, py + 11, 0.7f, c.muted(), false);
        UiDraw.scaled(g, font, value, hx + 8, py + 22, 1.22f, profit < 0 ? c.danger() : c.success());
        double usage = casino.lossLimitUsage();
        // The bar appears only once some loss limit is used. Its fill is capped at 100%, and it
        // turns amber from 50% and danger from 80%; with a 100 px bar and usage 0.63, 63 px are
        // filled.
        if (usage > 0) {
            int barW = boxW - 16;
            int filled = (int) Math.round(barW * Math.min(1.0, usage));
            int barColor = usage >= 0.8 ? c.danger() : usage >= 0.5 ? 0xFFF59E0B : c.success();
            g.fill(hx + 8, py + 36, hx + 8 + barW, py + 38, 0x30FFFFFF);
            g.fill(hx + 8, py + 36, hx + 8 + filled, py + 38, barColor);
            if (UiDraw.inside(mouseX, mouseY, hx, py + 7, boxW, 33))
                g.setComponentTooltipForNextFrame(font, List.of(
                        Component.translatable("bidding.casino.loss_usage", Math.round(usage * 100), Money.format(CasinoConfig.get().lossLimit)).withStyle(ChatFormatting.BOLD),
                        Component.translatable("bidding.casino.loss_usage.hint").withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
        }

        // A single click resets session stats at once, with no confirm step.
        int rBtnX = hx + boxW - 15, rBtnY = py + 9;
        boolean rHover = UiDraw.inside(mouseX, mouseY, rBtnX - 2, rBtnY - 2, 15, 15);
        CasinoGfx.chip(g, rBtnX - 1, rBtnY - 1, 13, 13, rHover ? 0x66F59E0B : 0x22FFFFFF, rHover ? c.gold() : 0);
        UiDraw.scaledCentered(g, font, Component.literal("🔄"), rBtnX + 5.5f, rBtnY + 2.5f, 0.68f, rHover ? 0xFFFFFFFF : c.muted());
        hits.add(new Hit(rBtnX - 2, rBtnY - 2, 15, 15, () -> {
            casino.resetSessionStats();
            toastSuccess(Component.translatable("bidding.casino.stats_reset.done"));
            playSound(SoundEvents.UI_BUTTON_CLICK.value(), 1.2f);
        }));
        if (rHover) {
            g.setComponentTooltipForNextFrame(font, List.of(
                    Component.translatable("bidding.casino.stats_reset").withStyle(ChatFormatting.BOLD),
                    Component.translatable("bidding.casino.stats_reset.tooltip").withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
        }
        drawPlaque(g, px + pw - 10, py + 7);
        long pot = casino.pot();
        // rightW ends as the wider of the plaque and the pot chip, so the centred status line
        // avoids both.
        int rightW = plaqueWidth();
        // The pot chip appears only when a pot percentage is configured.
        if (CasinoConfig.get().potPercent > 0) {
            Component potText = Component.translatable("bidding.casino.pot", Money.format(pot)).withStyle(ChatFormatting.BOLD);
            int potW = (int) Math.ceil(font.width(potText) * 0.82f) + 14;
            rightW = Math.max(rightW, potW);
            int potX = px + pw - 10 - potW;
            CasinoGfx.chip(g, potX, py + 24, potW, 16, 0x38F5B83D, 0xC0F5B83D);
            g.fill(potX + 2, py + 24, potX + potW - 2, py + 25, 0x80FFE57F);
            UiDraw.scaled(g, font, potText, potX + 7, py + 27, 0.82f, 0xFFFFF3B0, true);
        }

        String host = host();
        int center = px + pw / 2;
        UiDraw.centered(g, font, Component.literal("♣ ").append(Component.translatable("bidding.casino.title"))
                .withStyle(ChatFormatting.BOLD), center, py + 11, c.text());
        CasinoManager.Status status = casino.status(now);
        int statusColor = switch (status) {
            case ACTIVE -> c.success();
            case PAUSED_AUCTION, PAUSED_RESTORE -> c.gold();
            case OFF -> c.muted();
        };
        long pauseLeft = casino.pauseRemainingMs(now);
        // A paused-for-auction status with no time left uses its own key. Seconds are rounded up,
        // so 1 ms left shows 1.
        String statusKey = status == CasinoManager.Status.PAUSED_AUCTION && pauseLeft <= 0
                ? "paused_running"
                : status.name().toLowerCase(Locale.ROOT);
        MutableComponent line = Component.empty()
                .append(Component.translatable("bidding.casino.status." + statusKey, (pauseLeft + 999) / 1000)
                        .withStyle(ChatFormatting.BOLD).withColor(statusColor));
        // Extras only for an active casino. A last-call countdown takes precedence over the
        // happy-hour badge; the table count and the pay hint follow.
        if (status == CasinoManager.Status.ACTIVE) {
            int tables = casino.activeRounds().size();
            long lastCall = casino.lastCallRemainingMs(now);
            long happy = CasinoConfig.get().happyHourRemainingMs(now);
            if (lastCall >= 0)
                line.append("   ").append(Component.translatable("bidding.casino.last_call",
                                NumberParser.formatClock((int) ((lastCall + 999) / 1000)))
                        .withStyle(ChatFormatting.BOLD).withColor(0xFFFF9F43));
            else if (happy > 0)
                line.append("   ").append(Component.translatable("bidding.casino.happy.badge",
                                NumberParser.formatClock((int) ((happy + 999) / 1000)))
                        .withStyle(ChatFormatting.BOLD).withColor(c.gold()));
            if (tables > 0)
                line.append("   ").append(Component.translatable("bidding.casino.tables_live", tables).withColor(c.gold()));
            line.append("   ").append(Component.translatable("bidding.casino.pay_hint",
                            Component.literal("/pay " + host + " ")
                                    .append(Component.translatable("bidding.casino.amount_code"))
                                    .withStyle(ChatFormatting.BOLD).withColor(c.text()))
                    .withColor(c.muted()));
        }
        // The status line is centred, so it may use twice the distance from the centre to the
        // wider side box; with pw 740, boxW 120 and rightW 100, half is 232 and the line gets 464
        // px.
        int half = Math.max(40, pw / 2 - Math.max(boxW, rightW) - 18);
        UiDraw.centered(g, font, UiDraw.ellipsize(font, line, half * 2), center, py + 26, c.muted());
        UiDraw.hGradient(g, px + 10, py + 44, pw - 20, 1,
                UiDraw.withAlpha(c.accent(), 0x80), UiDraw.withAlpha(c.accentSecondary(), 0x80));
    }

    /**
     * Name used in the /pay hints and commands; falls back to a fixed word when there is no
     * player.
     */
    private String host() {
        return minecraft != null && minecraft.player != null ? minecraft.player.getName().getString() : "Streamer";
    }

    /**
     * Paints the visible tile rows; the slot after the last table is the "+" tile. A click on a
     * tile selects and pins it on the GAME tab and toggles the pin elsewhere, then rebuilds
     * because focus may change.
     */
    private void drawTiles(GuiGraphicsExtractor g, ModConfig c, CasinoManager casino, long now, int mouseX, int mouseY) {
        CasinoGame focus = focus();
        List<CasinoTable> tables = casino.tables();
        int count = tables.size() + 1;
        // tileScroll is in rows, so the first index is rows times columns.
        int first = tileScroll * tileCols;
        int last = Math.min(count, first + tileRows * tileCols);
        for (int i = first; i < last; i++) {
            int slot = i - first;
            int x = lx + (slot % tileCols) * (tileW + 4);
            int y = gridY + (slot / tileCols) * (tileH + 4);
            boolean hover = UiDraw.inside(mouseX, mouseY, x, y, tileW, tileH);
            if (i == tables.size()) {
                CasinoGfx.chip(g, x, y, tileW, tileH, hover ? 0x3034D399 : 0x18FFFFFF,
                        hover ? c.success() : 0x40FFFFFF);
                UiDraw.scaledCentered(g, font, Component.literal("+").withStyle(ChatFormatting.BOLD), x + tileW / 2f, y + tileH / 2f - 7, 1.3f, hover ? c.success() : c.muted());
                UiDraw.scaledCentered(g, font, Component.translatable("bidding.casino.editor.tile"), x + tileW / 2f, y + tileH / 2f + 4, 0.6f, c.muted());
                hits.add(new Hit(x, y, tileW, tileH, () -> {
                    if (minecraft != null && minecraft.gui != null)
                        minecraft.gui.setScreen(new CasinoGameEditorScreen(this));
                }));
                continue;
            }
            CasinoTable table = tables.get(i);
            CasinoGame game = table.game();
            CasinoRenderer.drawTile(g, font, table, CasinoConfig.get().game(game).enabled,
                    game == focus, hover, x, y, tileW, tileH, now);
            // A small dot marks the pinned tile.
            if (pinned == game)
                CasinoGfx.disc(g, x + tileW - 4, y + 4, 2, c.gold());
            hits.add(new Hit(x, y, tileW, tileH, () -> {
                if (tab == Tab.GAME) {
                    selectedGame = game;
                    pinned = game;
                } else {
                    pinned = pinned == game ? null : game;
                }
                rebuildWidgets();
            }));
            if (hover) {
                CasinoConfig.GameSettings settings = CasinoConfig.get().game(game);
                List<Component> tip = new ArrayList<>();
                tip.add(game.displayName().withStyle(ChatFormatting.BOLD));
                tip.add(game.description());
                tip.add(Component.literal(CasinoRenderer.command(game, host())).withStyle(ChatFormatting.YELLOW));
                // RTP is shown as a percentage with one decimal: 0.9734 becomes 973.4, rounds to
                // 973, then 97.3.
                tip.add(Component.translatable("bidding.casino.rtp", Math.round(game.rtp(CasinoConfig.get().effectiveEdge(System.currentTimeMillis())) * 1000.0) / 10.0, CasinoManager.formatMultiplier(CasinoManager.effectiveMultiplier(game)))
                        .withStyle(ChatFormatting.GRAY));
                tip.add(Component.literal(Money.compact(settings.minBet) + " – " + Money.compact(settings.maxBet)).withStyle(ChatFormatting.GRAY));
                g.setComponentTooltipForNextFrame(font, tip, mouseX, mouseY);
            }
        }
        // The indicator counts scroll positions, not rows: 3 rows with 2 visible gives "1/2" and
        // "2/2".
        int totalRows = (count + tileCols - 1) / tileCols;
        if (totalRows > tileRows) {
            Component more = Component.literal("▲▼ " + (tileScroll + 1) + "/" + (totalRows - tileRows + 1));
            UiDraw.scaled(g, font, more, lx + lw - font.width(more) * 0.6f - 2, stageY - 6, 0.6f, c.muted(), false);
        }
    }

    private void drawStage(GuiGraphicsExtractor g, CasinoManager casino, long now, int mouseX, int mouseY) {
        // Below 40 px there is no room for a useful stage, so nothing is drawn and no stage hits
        // exist.
        if (stageH < 40) return;
        CasinoGame game = focus();
        CasinoTable table = casino.table(game);
        CasinoRound round = table.round();
        // Keeps the last revealed round on screen for 30 seconds after reveal when no round is
        // running.
        if (round == null && table.last() != null && now - table.last().revealedAtMs() < 30_000)
            round = table.last();

        int tBtnH = 12;
        // From 80 px the test and demo buttons get their own strip below the table; otherwise they
        // are laid over the table near its top.
        boolean strip = stageH >= 80;
        int tableH = strip ? stageH - tBtnH - 3 : stageH;
        CasinoGfx.chip(g, lx, stageY, lw, tableH, 0x18000000, UiDraw.withAlpha(CasinoRenderer.accent(game), 85));
        CasinoRenderer.drawTable(g, font, game, round, table.waiting(), host(), lx, stageY, lw, tableH, now);
        int tBtnW = 46, tBtnX = lx + lw - tBtnW - 4, tBtnY = strip ? stageY + tableH + 3 : stageY + 20;
        boolean tHover = UiDraw.inside(mouseX, mouseY, tBtnX, tBtnY, tBtnW, tBtnH);
        CasinoGfx.chip(g, tBtnX, tBtnY, tBtnW, tBtnH, tHover ? 0x6606B6D4 : 0x3306B6D4,
                tHover ? 0xFF38BDF8 : 0x8806B6D4);
        UiDraw.scaledCentered(g, font, Component.translatable("bidding.casino.test"),
                tBtnX + tBtnW / 2f, tBtnY + 2, 0.72f, 0xFFFFFFFF);
        hits.add(new Hit(tBtnX, tBtnY, tBtnW, tBtnH, () -> {
            // triggerTestBet takes dollars: a 10$ test bet.
            if (casino.triggerTestBet(game, 10)) {
                toastSuccess(Component.translatable("bidding.casino.test.started", game.displayName()));
                playSound(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.2f);
            } else toastError(Component.translatable("bidding.casino.demo.paused"));
        }));
        if (tHover)
            g.setComponentTooltipForNextFrame(font, List.of(
                    Component.translatable("bidding.casino.test.title").withStyle(ChatFormatting.BOLD),
                    Component.translatable("bidding.casino.test.tooltip", game.displayName())
                            .withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
        Component demo = Component.translatable("bidding.casino.demo.button");
        // Width follows the label at 0.72 scale plus 8 px, placed 3 px left of the test button.
        int dBtnW = Math.round(font.width(demo) * 0.72f) + 8;
        int dBtnX = tBtnX - dBtnW - 3, dBtnY = tBtnY;
        boolean dHover = UiDraw.inside(mouseX, mouseY, dBtnX, dBtnY, dBtnW, tBtnH);
        CasinoGfx.chip(g, dBtnX, dBtnY, dBtnW, tBtnH, dHover ? 0x66A855F7 : 0x33A855F7,
                dHover ? 0xFFC084FC : 0x88A855F7);
        UiDraw.scaledCentered(g, font, demo, dBtnX + dBtnW / 2f, dBtnY + 2, 0.72f, 0xFFFFFFFF);
        hits.add(new Hit(dBtnX, dBtnY, dBtnW, tBtnH, this::startDemo));
        if (dHover)
            g.setComponentTooltipForNextFrame(font, List.of(
                    Component.translatable("bidding.casino.demo.title").withStyle(ChatFormatting.BOLD),
                    Component.translatable("bidding.casino.demo.tooltip").withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
    }

    /**
     * triggerDemo returns how many demo rounds started: a positive count is success, a negative
     * value means paused, and zero means nothing could start.
     */
    private void startDemo() {
        int started = CasinoManager.get().triggerDemo();
        if (started > 0) {
            toastSuccess(Component.translatable("bidding.casino.demo.started", started));
            playSound(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.2f);
        } else {
            toastError(Component.translatable(started < 0 ? "bidding.casino.demo.paused" : "bidding.casino.demo.none"));
        }
    }

    /**
     * In the all-games view it paints only the column headers above the widgets. In the single
     * view it paints the title, odds, field labels next to the boxes, and the command and stats
     * lines at gameRows' cmdY.
     */
    private void drawGame(GuiGraphicsExtractor g, ModConfig c) {
        if (allGamesView) {
            int hdrY = contentY + 22;
            g.text(font, Component.translatable("bidding.casino.table.game").getString(), rx + 6, hdrY, c.muted(), true);
            g.text(font, Component.translatable("bidding.casino.table.min").getString(), rx + 73, hdrY, c.gold(), true);
            g.text(font, Component.translatable("bidding.casino.table.max").getString(), rx + 128, hdrY, c.accent(), true);
            g.text(font, Component.translatable("bidding.casino.table.quote").getString(), rx + 183, hdrY, 0xFF38BDF8, true);
            g.text(font, Component.translatable("bidding.casino.table.status").getString(), rx + 234, hdrY, c.muted(), true);
            return;
        }

        CasinoGame game = selectedGame;
        CasinoConfig.GameSettings settings = CasinoConfig.get().game(game);
        int topY = contentY + 2;
        int cardStartY = topY + 54;
        Component selected = Component.literal(game.suffix() == null ? "" : game.suffix() + " ").append(game.displayName()).withStyle(ChatFormatting.BOLD);
        UiDraw.centered(g, font, UiDraw.ellipsize(font, selected, rw - 56), rx + rw / 2, topY + 23, CasinoRenderer.accent(game));

        CasinoRenderer.drawIcon(g, game, rx + 6, cardStartY + 1, 16, System.currentTimeMillis());
        Component title = Component.literal(game.suffix() == null ? "" : game.suffix() + " ").append(game.displayName())
                .withStyle(ChatFormatting.BOLD);
        // Room left of the two header buttons after the icon; the title is skipped when 16 px or
        // less remain.
        int titleRoom = rw - 6 - 2 * topButtonWidth() - 4 - 30;
        if (titleRoom > 16)
            g.text(font, UiDraw.ellipsize(font, title, titleRoom), rx + 26, cardStartY + 5, CasinoRenderer.accent(game), true);
        int effMult = CasinoManager.effectiveMultiplier(game);
        Component odds = Component.translatable("bidding.casino.rtp", Math.round(game.rtp(CasinoConfig.get().effectiveEdge(System.currentTimeMillis())) * 1000.0) / 10.0, CasinoManager.formatMultiplier(effMult));
        // Text is drawn at 0.72 scale, so the target width is divided by the scale to get the
        // unscaled width ellipsize measures against; the same pattern appears throughout.
        UiDraw.scaled(g, font, UiDraw.ellipsize(font, odds, Math.round((rw - 12) / 0.72f)), rx + 6, cardStartY + 20, 0.72f, c.muted(), false);
        GameRows rows = gameRows(game);
        int labelX = rx + 6 + rows.boxW + 6;
        int labelW = rx + rw - 6 - labelX;
        fieldLabel(g, "bidding.casino.min_bet", c.gold(), Component.literal(Money.format(settings.minBet)).withColor(c.success()),
                labelX, rows.minBoxY, labelW);
        // A max below min is flagged with a warning sign in the danger colour.
        boolean maxInvalid = settings.maxBet < settings.minBet;
        fieldLabel(g, "bidding.casino.max_bet", c.gold(),
                Component.literal(Money.format(settings.maxBet) + (maxInvalid ? " ⚠" : "")).withColor(maxInvalid ? c.danger() : c.accent()),
                labelX, rows.maxBoxY, labelW);
        fieldLabel(g, "bidding.casino.multiplier", 0xFF38BDF8,
                CasinoManager.quoteLabel(game).copy().withColor(settings.customMultiplier > 0 ? 0xFF38BDF8 : c.muted()),
                labelX, rows.multBoxY, labelW);
        int h = bodyY + bodyH;
        int cmdY = rows.cmdY;
        if (cmdY + 8 <= h) {
            Component command = Component.literal(CasinoRenderer.command(game, host())).withStyle(ChatFormatting.BOLD);
            UiDraw.scaled(g, font, UiDraw.ellipsize(font, command, Math.round((rw - 12) / 0.75f)), rx + 6, cmdY, 0.75f, c.gold(), false);
        }
        if (cmdY + 20 <= h) {
            CasinoManager.GameStats st = CasinoManager.get().gameStats(game);
            // Payout rate and expected rate are fractions shown as whole percentages.
            Component line = st.rounds() == 0
                    ? Component.translatable("bidding.casino.game_stats.none")
                    : Component.translatable("bidding.casino.game_stats",
                    st.rounds(), Money.compact(st.wagered()), Money.compact(st.paid()),
                    Math.round(st.payoutRate() * 100), Math.round(CasinoManager.get().expectedRate(game) * 100));
            UiDraw.scaled(g, font, UiDraw.ellipsize(font, line, Math.round((rw - 12) / 0.7f)), rx + 6, cmdY + 10, 0.7f, c.muted(), false);
        }
    }

    /**
     * Two-line label: the name at 0.65 scale and the value at 0.85 below it. Nothing is drawn when
     * less than 16 px remain.
     */
    private void fieldLabel(GuiGraphicsExtractor g, String key, int labelColor, Component value, int x, int y, int w) {
        if (w < 16) return;
        Component label = Component.translatable(key).withStyle(ChatFormatting.BOLD);
        UiDraw.scaled(g, font, UiDraw.ellipsize(font, label, Math.round(w / 0.65f)), x, y + 0.5f, 0.65f, labelColor, false);
        UiDraw.scaled(g, font, UiDraw.ellipsize(font, value, Math.round(w / 0.85f)), x, y + 8f, 0.85f, 0xFFFFFFFF, false);
    }

    /**
     * Paints the label of each visible LIMITS row to the left of the widgets from buildLimits. The
     * hint line is drawn only when the step is at least 27 px, and the hint also appears as a
     * tooltip when the label is hovered.
     */
    private void drawLimits(GuiGraphicsExtractor g, ModConfig c, int mouseX, int mouseY) {
        int y = contentY + 2;
        int step = limitStep();
        boolean hints = step >= 27;
        int labelMax = rw - 12 - limitBoxWidth() - 6;
        int visible = limitRows();
        // The indicator goes into the line below the last row, which limitRows reserved.
        if (visible < LIMIT_KEYS.length) {
            Component more = Component.literal("▲▼ " + (limitScroll + 1) + "–" + (limitScroll + visible) + " / " + LIMIT_KEYS.length);
            UiDraw.scaled(g, font, more, rx + 6, y + visible * step, 0.6f, c.muted(), false);
        }
        for (int row = 0; row < visible; row++) {
            int i = row + limitScroll;
            int rowY = y + row * step;
            Component label = Component.translatable("bidding.casino.limit." + LIMIT_KEYS[i]);
            Component hint = Component.translatable("bidding.casino.limit." + LIMIT_KEYS[i] + ".hint");
            g.text(font, UiDraw.ellipsize(font, label, labelMax), rx + 6, rowY + 4, c.text(), false);
            if (hints)
                UiDraw.scaled(g, font, UiDraw.ellipsize(font, hint, Math.round((rw - 12) / 0.65f)), rx + 6, rowY + 18, 0.65f, c.muted(), false);
            if (UiDraw.inside(mouseX, mouseY, rx + 6, rowY, labelMax, 16))
                g.setComponentTooltipForNextFrame(font, List.of(label.copy().withStyle(ChatFormatting.BOLD), hint), mouseX, mouseY);
        }
    }

    /**
     * Paints the session/total chips right-aligned at `right` and returns their total width, so
     * the caller can keep its header text clear. A chip is active when its index (1 for total)
     * matches topTotal.
     */
    private int drawScopeSwitch(GuiGraphicsExtractor g, ModConfig c, int right, int y) {
        Component[] labels = {
                Component.translatable("bidding.casino.top.scope.session"),
                Component.translatable("bidding.casino.top.scope.total")};
        int total = 0;
        int[] widths = new int[2];
        for (int i = 0; i < 2; i++) {
            widths[i] = Math.round(font.width(labels[i]) * 0.7f) + 10;
            // Total includes the 2 px gap after the first chip only.
            total += widths[i] + (i == 0 ? 2 : 0);
        }
        int x = right - total;
        for (int i = 0; i < 2; i++) {
            boolean active = (i == 1) == topTotal;
            CasinoGfx.chip(g, x, y - 1, widths[i], 11,
                    active ? UiDraw.withAlpha(c.accent(), 85) : 0x30000000,
                    UiDraw.withAlpha(active ? c.accent() : c.muted(), active ? 224 : 112));
            UiDraw.scaled(g, font, labels[i], x + 5, y + 1.5f, 0.7f, active ? 0xFFFFFFFF : c.muted(), false);
            boolean toTotal = i == 1;
            hits.add(new Hit(x, y - 1, widths[i], 11, () -> {
                if (topTotal != toTotal) {
                    topTotal = toTotal;
                    playSound(SoundEvents.UI_BUTTON_CLICK.value(), 1.1f);
                }
            }));
            x += widths[i] + 2;
        }
        return total;
    }

    /**
     * Lifetime version of the TOP tab: a summary line, then top wins, top players, per-game rates
     * and a two-click reset chip at the bottom. Each list stops at its own margin above the bottom
     * (40, 28, 14 px) so the sections below and the reset chip stay visible.
     */
    private void drawTopTotal(GuiGraphicsExtractor g, ModConfig c, CasinoManager casino, int x, int y, int w, int switchW) {
        CasinoLifetime life = casino.lifetime();
        long[] sum = life.total();
        // sum[2] as a percentage of sum[1], and 0 when sum[1] is zero or less; 1900 of 2000 gives
        // 95.
        long rate = sum[1] <= 0 ? 0 : Math.round(sum[2] * 100.0 / sum[1]);
        // A since value of 0 shows a dash instead of a date.
        String since = life.since() == 0 ? "–" : DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
                .format(Instant.ofEpochMilli(life.since()).atZone(ZoneId.systemDefault()));
        Component head = Component.translatable("bidding.casino.top.total_line", since,
                sum[0], Money.compact(sum[1]), rate);
        UiDraw.scaled(g, font, UiDraw.ellipsize(font, head, Math.round((w - switchW - 6) / 0.7f)), x, y, 0.7f, c.muted(), false);
        y += 10;
        if (life.isEmpty()) {
            UiDraw.scaled(g, font, Component.translatable("bidding.casino.top.total_empty"),
                    x, y + 4, 0.75f, c.muted(), false);
            return;
        }
        sectionLabel(g, Component.translatable("bidding.casino.top.wins"), x, y, c.gold());
        y += 10;
        List<CasinoLifetime.Win> wins = life.topWins();
        for (int i = 0; i < Math.min(5, wins.size()) && y + 10 < bodyY + bodyH - 40; i++, y += 12) {
            CasinoLifetime.Win r = wins.get(i);
            UiDraw.medal(g, font, x + 5, y + 5, i + 1, 5);
            SkinHeads.draw(g, r.player(), x + 13, y + 1, 9);
            Component amount = Component.literal("+" + Money.compact(r.payout())).withStyle(ChatFormatting.BOLD);
            int amountX = x + w - font.width(amount);
            g.text(font, amount, amountX, y + 2, c.gold(), false);
            Component detail = Component.literal(r.player() + " · " + r.game() + " " + CasinoManager.formatMultiplier(r.multiplier()));
            g.text(font, UiDraw.ellipsize(font, detail, amountX - x - 28), x + 25, y + 2, c.text(), false);
        }
        y += 4;
        sectionLabel(g, Component.translatable("bidding.casino.top.players"), x, y, c.accentSecondary());
        y += 10;
        List<CasinoManager.PlayerStats> players = life.topPlayers(5);
        for (int i = 0; i < players.size() && y + 10 < bodyY + bodyH - 28; i++, y += 12) {
            CasinoManager.PlayerStats p = players.get(i);
            SkinHeads.draw(g, p.player(), x + 1, y + 1, 9);
            long playerNet = p.won() - p.wagered();
            Component right = Component.literal(Money.compact(p.wagered()) + " · " + (playerNet >= 0 ? "+" : "−") + Money.compact(Math.abs(playerNet)));
            int rightX = x + w - Math.round(font.width(right) * 0.85f);
            UiDraw.scaled(g, font, right, rightX, y + 2, 0.85f, playerNet >= 0 ? c.success() : c.muted(), false);
            g.text(font, UiDraw.ellipsize(font, Component.literal(p.player() + " (" + p.rounds() + ")"), rightX - x - 16), x + 13, y + 2, c.text(), false);
        }
        List<CasinoManager.GameStats> games = life.gameStats();
        if (!games.isEmpty() && y + 26 < bodyY + bodyH - 14) {
            y += 4;
            sectionLabel(g, Component.translatable("bidding.casino.top.games_total"), x, y, c.accent());
            y += 10;
            long now = System.currentTimeMillis();
            // drawGameRateRow draws the row and returns the next y.
            for (int i = 0; i < games.size() && y + 10 < bodyY + bodyH - 14; i++) y = drawGameRateRow(g, c, casino, games.get(i), x, y, w, now);
        }
        // Armed state is read from the clock at draw time, so the confirm label reverts by itself
        // 4 seconds after the first click.
        boolean armed = System.currentTimeMillis() < totalResetArmedUntil;
        Component reset = Component.translatable(armed ? "bidding.casino.top.total_reset_confirm" : "bidding.casino.top.total_reset");
        int ry = bodyY + bodyH - 11, resetW = Math.round(font.width(reset) * 0.7f) + 10;
        CasinoGfx.chip(g, x, ry, resetW, 10, armed ? 0x50EF4444 : 0x28000000,
                UiDraw.withAlpha(armed ? c.danger() : c.muted(), 0x90));
        UiDraw.scaled(g, font, reset, x + 5, ry + 1.5f, 0.7f, armed ? 0xFFFFFFFF : c.muted(), false);
        hits.add(new Hit(x, ry, resetW, 10, () -> {
            // The time is checked again at click time; a click after the window only re-arms.
            if (System.currentTimeMillis() < totalResetArmedUntil) {
                casino.resetLifetime();
                totalResetArmedUntil = 0;
                toastSuccess(Component.translatable("bidding.casino.top.total_reset_done"));
            } else {
                totalResetArmedUntil = System.currentTimeMillis() + 4000;
            }
        }));
    }

    /**
     * Draws one per-game row and returns the y for the next row. The numbers turn to the danger
     * colour when at least 20 rounds exist and the observed rate exceeds the expected rate by more
     * than 15 points: 112 against 96 qualifies, 111 does not.
     */
    private int drawGameRateRow(GuiGraphicsExtractor g, ModConfig c, CasinoManager casino, CasinoManager.GameStats st, int x, int y, int w, long now) {
        CasinoRenderer.drawIcon(g, st.game(), x + 1, y + 1, 9, now);
        long rate = Math.round(st.payoutRate() * 100);
        long expected = Math.round(casino.expectedRate(st.game()) * 100);
        Component right = Component.literal(Money.compact(st.wagered()) + " · " + rate + "/" + expected + " %");
        int rightX = x + w - Math.round(font.width(right) * 0.8f);
        boolean high = st.rounds() >= 20 && rate > expected + 15;
        UiDraw.scaled(g, font, right, rightX, y + 2, 0.8f, high ? c.danger() : c.success(), false);
        Component name = Component.literal(st.game().suffix() == null ? "" : st.game().suffix() + " ")
                .append(st.game().shortName()).append(" (" + st.rounds() + ")");
        g.text(font, UiDraw.ellipsize(font, name, rightX - x - 16), x + 13, y + 2, c.text(), false);
        return y + 12;
    }

    /**
     * Session version of the TOP tab; the lifetime version takes over when the total scope is
     * chosen.
     */
    private void drawTop(GuiGraphicsExtractor g, ModConfig c, CasinoManager casino) {
        int x = rx + 6;
        int w = rw - 12;
        int y = contentY + 2;
        int switchW = drawScopeSwitch(g, c, rx + rw - 6, y);
        if (topTotal) {
            drawTopTotal(g, c, casino, x, y, w, switchW);
            return;
        }
        CasinoManager.Stats stats = casino.stats();
        UiDraw.scaled(g, font, UiDraw.ellipsize(font, Component.translatable("bidding.casino.stats",
                stats.rounds(), stats.wins(), Money.format(stats.bets())), Math.round((w - switchW - 6) / 0.7f)), x, y, 0.7f, c.muted(), false);
        y += 10;
        sectionLabel(g, Component.translatable("bidding.casino.top.wins"), x, y, c.gold());
        y += 10;
        List<CasinoSeat> wins = casino.topWins();
        // An empty list shows a placeholder and still advances y so the players section sits below
        // it.
        if (wins.isEmpty()) {
            UiDraw.scaled(g, font, Component.translatable("bidding.casino.top.empty"), x, y, 0.7f, c.muted(), false);
            y += 10;
        }
        for (int i = 0; i < wins.size() && y + 10 < bodyY + bodyH - 40; i++, y += 12) {
            CasinoSeat r = wins.get(i);
            UiDraw.medal(g, font, x + 5, y + 5, i + 1, 5);
            SkinHeads.draw(g, r.player(), x + 13, y + 1, 9);
            Component amount = Component.literal("+" + Money.compact(r.payout())).withStyle(ChatFormatting.BOLD);
            int amountX = x + w - font.width(amount);
            g.text(font, amount, amountX, y + 2, c.gold(), false);
            Component detail = Component.literal(r.player() + " · ").append(r.game().shortName()).append(" " + CasinoManager.formatMultiplier(r.multiplier()));
            g.text(font, UiDraw.ellipsize(font, detail, amountX - x - 28), x + 25, y + 2, c.text(), false);
        }
        y += 4;
        sectionLabel(g, Component.translatable("bidding.casino.top.players"), x, y, c.accentSecondary());
        y += 10;
        List<CasinoManager.PlayerStats> players = casino.topPlayers(5);
        if (players.isEmpty()) {
            UiDraw.scaled(g, font, Component.translatable("bidding.casino.top.empty"), x, y, 0.7f, c.muted(), false);
        }
        for (int i = 0; i < players.size() && y + 10 < bodyY + bodyH; i++, y += 12) {
            CasinoManager.PlayerStats p = players.get(i);
            SkinHeads.draw(g, p.player(), x + 1, y + 1, 9);
            long playerNet = p.won() - p.wagered();
            Component right = Component.literal(Money.compact(p.wagered()) + " · " + (playerNet >= 0 ? "+" : "−") + Money.compact(Math.abs(playerNet)));
            int rightX = x + w - Math.round(font.width(right) * 0.85f);
            UiDraw.scaled(g, font, right, rightX, y + 2, 0.85f, playerNet >= 0 ? c.success() : c.muted(), false);
            g.text(font, UiDraw.ellipsize(font, Component.literal(p.player() + " (" + p.rounds() + ")"), rightX - x - 16),
                    x + 13, y + 2, c.text(), false);
        }
        List<CasinoManager.GameStats> games = casino.gameStats();
        if (!games.isEmpty() && y + 26 < bodyY + bodyH) {
            y += 4;
            sectionLabel(g, Component.translatable("bidding.casino.top.games"), x, y, c.accent());
            y += 10;
            long now = System.currentTimeMillis();
            for (int i = 0; i < games.size() && y + 10 < bodyY + bodyH; i++) y = drawGameRateRow(g, c, casino, games.get(i), x, y, w, now);
        }
    }

    /**
     * Paints the recent game log with an open-file chip. Each row shows time, game icon, head,
     * name, the result and multiplier, and the payout on the right.
     */
    private void drawLog(GuiGraphicsExtractor g, ModConfig c, long now) {
        int top0 = contentY, h = bodyY + bodyH - top0;
        List<CasinoGameLog.HistoryEntry> list = CasinoGameLog.recent();

        Component title = Component.translatable("bidding.casino.log.title", list.size());
        int rowH = 14, top = top0 + 10;
        int visible = Math.max(1, (h - 12) / rowH);
        // Clamped each frame because the log can grow or shrink while scrolled.
        logScroll = Math.max(0, Math.min(logScroll, Math.max(0, list.size() - visible)));

        Component openBtn = Component.translatable("bidding.casino.log.open_file");
        float btnScale = 0.7f;
        int btnW = Math.round(font.width(openBtn) * btnScale) + 8;
        int btnX = rx + rw - 6 - btnW;
        int btnY = top0;

        CasinoGfx.chip(g, btnX, btnY, btnW, 11, 0x30FFFFFF, 0x60FFFFFF);
        UiDraw.scaled(g, font, openBtn, btnX + 4, btnY + 1.5f, btnScale, 0xFFE2E8F0, false);
        hits.add(new Hit(btnX, btnY, btnW, 11, () -> {
            if (CasinoGameLog.openLogFile())
                toastSuccess(Component.translatable("bidding.casino.log.open_file"));
            else toastError(Component.translatable("bidding.settings.open_logs.failed"));
        }));

        UiDraw.scaled(g, font, UiDraw.ellipsize(font, title, Math.round((btnX - rx - 10) / 0.7f)), rx + 6, top0 + 1, 0.7f, c.muted(), false);

        if (list.isEmpty()) {
            UiDraw.scaledCentered(g, font, Component.translatable("bidding.casino.log.empty"), rx + rw / 2f, top + 14, 0.75f, c.muted());
            return;
        }
        for (int row = 0; row < visible && row + logScroll < list.size(); row++) {
            var e = list.get(row + logScroll);
            int y = top + row * rowH, x = rx + 4, w = rw - 8;

            if (row % 2 == 0) CasinoGfx.chip(g, x, y, w, rowH - 1, 0x11FFFFFF, 0);

            UiDraw.scaled(g, font, Component.literal(e.formattedTime()), x + 2, y + 3.5f, 0.65f, c.muted(), false);

            int iconX = x + 34;
            CasinoRenderer.drawIcon(g, e.game(), iconX, y + 2, 10, now);

            int headX = iconX + 13;
            SkinHeads.draw(g, e.player(), headX, y + 2, 9);

            int nameX = headX + 11;
            // Name width at 0.75 scale, capped at 60 px; the description starts after this width
            // even when the name is shorter.
            int nameMax = Math.min(60, Math.round(font.width(e.player()) * 0.75f));
            UiDraw.scaled(g, font, Component.literal(e.player()), nameX, y + 3, 0.75f, c.text(), false);

            int right = x + w - 2;
            Component payoutText = e.win() ? Component.literal("+" + Money.compact(e.payout())).withStyle(ChatFormatting.BOLD) : Component.literal("0$");
            int pColor = e.win() ? c.gold() : c.muted();
            int pW = Math.round(font.width(payoutText) * 0.8f);
            int pX = right - pW;
            UiDraw.scaled(g, font, payoutText, pX, y + 3, 0.8f, pColor, false);

            int descX = nameX + nameMax + 6;
            int descMax = pX - descX - 6;
            // The description is drawn only if more than 20 px remain between the name and the
            // payout.
            if (descMax > 20) {
                Component desc = Component.literal(e.resultText() + " · " + CasinoManager.formatMultiplier(e.multiplier()));
                UiDraw.scaled(g, font, UiDraw.ellipsize(font, desc, Math.round(descMax / 0.65f)), descX, y + 3.5f, 0.65f, e.win() ? c.success() : c.muted(), false);
            }
        }
    }

    /**
     * Paints the payout list. Open payouts that are ready get action chips placed right to left:
     * cancel, mark done, then prepare (MANUAL mode) or send. The status text and amount are placed
     * to the left of whatever the chips leave.
     */
    private void drawPayouts(GuiGraphicsExtractor g, ModConfig c, CasinoManager casino, long now, int mouseX, int mouseY) {
        int top0 = contentY, h = bodyY + bodyH - top0;
        Component title = Component.translatable("bidding.casino.payouts",
                casino.openPayoutCount(), Money.format(casino.openPayoutTotal()));
        List<Payout> list = casino.visiblePayouts();
        int rowH = 13, top = top0 + 10;
        int visible = Math.max(1, (h - 12) / rowH);
        payoutScroll = Math.max(0, Math.min(payoutScroll, Math.max(0, list.size() - visible)));
        int moreW = 0;
        // The range indicator appears only when the list overflows, and its width is taken from
        // the title's room.
        if (list.size() > visible) {
            Component more = Component.literal((payoutScroll + 1) + "–" + Math.min(list.size(), payoutScroll + visible) + " / " + list.size());
            moreW = Math.round(font.width(more) * 0.6f) + 6;
            UiDraw.scaled(g, font, more, rx + rw - 6 - font.width(more) * 0.6f, top0 + 1.5f, 0.6f, c.muted(), false);
        }
        UiDraw.scaled(g, font, UiDraw.ellipsize(font, title, Math.round((rw - 12 - moreW) / 0.7f)), rx + 6, top0 + 1, 0.7f, c.muted(), false);
        if (list.isEmpty()) {
            UiDraw.scaledCentered(g, font, Component.translatable("bidding.casino.payouts.empty"), rx + rw / 2f, top + 12, 0.75f, c.muted());
            return;
        }

        boolean manual = "MANUAL".equals(CasinoConfig.get().payoutMode);
        for (int row = 0; row < visible && row + payoutScroll < list.size(); row++) {
            Payout p = list.get(row + payoutScroll);
            int y = top + row * rowH, x = rx + 4, w = rw - 8;
            if (row % 2 == 0) CasinoGfx.chip(g, x, y, w, rowH - 1, 0x11FFFFFF, 0);
            SkinHeads.draw(g, p.player(), x + 2, y + 2, 9);
            boolean open = p.status() == Payout.Status.OPEN, ready = p.ready(now);
            int right = x + w - 2;
            if (open && ready) {
                right = chip(g, Component.literal("✖"), right, y, c.danger(), mouseX, mouseY, () -> {
                    if (casino.cancel(p.id()))
                        toast(Component.translatable("bidding.casino.cancelled", p.player()), c.muted());
                });
                right = chip(g, Component.literal("✔"), right, y, c.success(), mouseX, mouseY, () -> {
                    if (casino.markDone(p.id()))
                        toastSuccess(Component.translatable("bidding.casino.done", p.player()));
                });
                // In MANUAL mode the command is only prepared: the payout is marked and a chat
                // screen opens with the /pay command filled in for the user to send. A null
                // command means the player name could not be used.
                if (manual) {
                    // Narrow panels show a literal "/pay" instead of the translated label.
                    Component prepare = rw < 300
                            ? Component.literal("/pay")
                            : Component.translatable("bidding.casino.prepare");
                    right = chip(g, prepare, right, y, c.accent(), mouseX, mouseY, () -> {
                        String command = CasinoManager.payCommand(p);
                        if (command == null) {
                            toastError(Component.translatable("bidding.casino.send.invalid_name"));
                            return;
                        }
                        casino.markPrepared(p, System.currentTimeMillis());
                        minecraft.gui.setScreen(new ChatScreen("/" + command, false));
                    });
                } else {
                    right = chip(g, Component.translatable("bidding.casino.send"), right, y, c.accent(), mouseX, mouseY, () -> {
                        CasinoManager.SendResult result = casino.send(p.id(), System.currentTimeMillis());
                        Component message = Component.translatable("bidding.casino.send."
                                + result.name().toLowerCase(Locale.ROOT));
                        // Only SENT and TEST_DONE count as success; every other result's
                        // lower-cased name selects an error message.
                        if (result == CasinoManager.SendResult.SENT || result == CasinoManager.SendResult.TEST_DONE)
                            toastSuccess(message);
                        else toastError(message);
                    });
                }
            }

            Component amount = Component.literal(Money.format(p.amount())).withStyle(ChatFormatting.BOLD);
            int amountW = Math.round(font.width(amount) * 0.85f);
            int nameW = Math.min(font.width(p.player()), 56);
            // Room for the status text after the head, name (at most 56 px), amount and spacing;
            // under 24 px the status is left out and the amount moves up against the chips.
            int statusMax = right - 4 - (x + 14 + nameW + 6 + amountW + 6);
            int statusX = right;
            if (statusMax >= 24) {
                Component status = UiDraw.ellipsize(font, statusLabel(p, ready), Math.round(statusMax / 0.65f));
                statusX = right - 4 - Math.round(font.width(status) * 0.65f);
                UiDraw.scaled(g, font, status, statusX, y + 3.5f, 0.65f, statusColor(p, c), false);
            }
            int amountX = statusX - 5 - amountW;
            UiDraw.scaled(g, font, amount, amountX, y + 3, 0.85f, p.reason() == Payout.Reason.WIN ? c.gold() : c.text(), false);
            g.text(font, UiDraw.ellipsize(font, Component.literal(p.player()), amountX - x - 16), x + 14, y + 2, p.status().finished() ? 0xFF64748B : c.text(), false);
        }
    }

    /**
     * Flattens the waiting bets of every table into one scrolling list with a header row per
     * table. Each bet row has a two-click remove chip, an ETA, and a tooltip with time waited and
     * ETA.
     */
    private void drawQueue(GuiGraphicsExtractor g, ModConfig c, CasinoManager casino, long now, int mouseX, int mouseY) {
        int top0 = contentY, h = bodyY + bodyH - top0;
        Component title = Component.translatable("bidding.casino.queue.title", casino.waitingCount(), CasinoManager.MAX_PENDING_PER_PLAYER);
        UiDraw.scaled(g, font, UiDraw.ellipsize(font, title, Math.round((rw - 12) / 0.7f)), rx + 6, top0 + 1, 0.7f, c.muted(), false);

        // A null bet marks the header row of a table; position then holds the queue length.
        record QueueRow(CasinoGame game, CasinoManager.PendingBet bet, int position) {
        }

        List<QueueRow> rows = new ArrayList<>();
        for (CasinoTable table : casino.tables()) {
            List<CasinoManager.PendingBet> waiting = table.waiting();
            // Tables with empty queues get no header row.
            if (waiting.isEmpty()) continue;
            rows.add(new QueueRow(table.game(), null, waiting.size()));
            for (int i = 0; i < waiting.size(); i++)
                rows.add(new QueueRow(table.game(), waiting.get(i), i + 1));
        }

        int rowH = 12, top = top0 + 10;
        int visible = Math.max(1, (h - 12) / rowH);
        // Clamped here because queues change between frames.
        queueScroll = Math.max(0, Math.min(queueScroll, Math.max(0, rows.size() - visible)));

        if (rows.isEmpty()) {
            UiDraw.scaledCentered(g, font, Component.translatable("bidding.casino.queue.empty"), rx + rw / 2f, top + 12, 0.75f, c.muted());
            return;
        }
        for (int i = 0; i < visible && i + queueScroll < rows.size(); i++) {
            QueueRow row = rows.get(i + queueScroll);
            int y = top + i * rowH, x = rx + 4, w = rw - 8;

            if (row.bet() == null) {
                CasinoGfx.chip(g, x, y, w, rowH - 1, UiDraw.withAlpha(CasinoRenderer.accent(row.game()), 48), 0);
                CasinoRenderer.drawIcon(g, row.game(), x + 2, y + 1, 9, now);

                Component head = Component.literal(row.game().suffix() == null ? "" : row.game().suffix() + " ")
                        .append(row.game().displayName()).append(Component.literal("  · " + row.position()).withStyle(ChatFormatting.GRAY))
                        .withStyle(ChatFormatting.BOLD);
                UiDraw.scaled(g, font, UiDraw.ellipsize(font, head, Math.round((w - 16) / 0.75f)), x + 14, y + 2.5f, 0.75f, CasinoRenderer.accent(row.game()), false);
            } else {
                CasinoManager.PendingBet bet = row.bet();
                if (i % 2 == 0) CasinoGfx.chip(g, x, y, w, rowH - 1, 0x11FFFFFF, 0);

                Component pos = Component.literal(row.position() + ".").withStyle(ChatFormatting.BOLD);
                UiDraw.scaled(g, font, pos, x + 3, y + 2.5f, 0.75f, row.position() == 1 ? c.gold() : c.muted(), false);
                SkinHeads.draw(g, bet.player(), x + 19, y + 1, 9);

                // The remove chip shows the confirm label only while the 3-second window for this
                // bet is open.
                boolean confirm = confirmRemoveId == bet.id() && now < confirmRemoveUntil;
                Component removeLabel;
                if (confirm) removeLabel = Component.translatable("bidding.casino.queue.confirm");
                else removeLabel = Component.literal("✖");
                int right = chip(g, removeLabel, x + w - 2, y - 1, c.danger(), mouseX, mouseY, () -> {
                    long t = System.currentTimeMillis();
                    // The second click within 3 seconds removes the bet; a first click or a late
                    // one arms the window for this bet, replacing any other armed bet.
                    if (confirmRemoveId == bet.id() && t < confirmRemoveUntil) {
                        confirmRemoveId = -1;
                        if (casino.removeWaiting(bet.id()))
                            toast(Component.translatable("bidding.casino.queue.removed", bet.player()), c.muted());
                    } else {
                        confirmRemoveId = bet.id();
                        confirmRemoveUntil = t + 3000;
                    }
                });

                // Whole seconds since the bet arrived, never negative.
                long waited = Math.max(0, (now - bet.receivedAtMs()) / 1000);
                long eta = casino.estimatedWaitMs(casino.table(row.game()), row.position(), now);
                // A negative ETA means the wait is paused and is shown as a pause sign; otherwise
                // the seconds are rounded up.
                Component etaLabel = eta < 0 ? Component.literal("⏸") : Component.literal("≈" + duration((eta + 999) / 1000));
                int etaW = Math.round(font.width(etaLabel) * 0.65f);
                UiDraw.scaled(g, font, etaLabel, right - 2 - etaW, y + 3, 0.65f, eta < 0 ? c.gold() : c.muted(), false);
                if (UiDraw.inside(mouseX, mouseY, x, y, right - x, rowH - 1))
                    g.setComponentTooltipForNextFrame(font, List.of(
                            Component.literal(bet.player()).withStyle(ChatFormatting.BOLD),
                            Component.translatable("bidding.casino.queue.waited", duration(waited)).withStyle(ChatFormatting.GRAY),
                            eta < 0
                                    ? Component.translatable("bidding.casino.queue.eta_paused").withStyle(ChatFormatting.GOLD)
                                    : Component.translatable("bidding.casino.queue.eta", duration((eta + 999) / 1000)).withStyle(ChatFormatting.GRAY)), mouseX, mouseY);

                Component amount = Component.literal(Money.compact(bet.amount())).withStyle(ChatFormatting.BOLD);
                int amountW = Math.round(font.width(amount) * 0.8f);
                // The amount sits left of the ETA, and simulated bets get a small TEST mark 18 px
                // further left.
                int amountX = right - 8 - etaW - amountW;
                UiDraw.scaled(g, font, amount, amountX, y + 2.5f, 0.8f, c.gold(), false);
                if (bet.simulated())
                    UiDraw.scaled(g, font, Component.literal("TEST"), amountX - 18, y + 3, 0.6f, c.danger(), false);
                g.text(font, UiDraw.ellipsize(font, Component.literal(bet.player()), amountX - x - 34), x + 31, y + 2, c.text(), false);
            }
        }
        if (rows.size() > visible) {
            Component more = Component.literal((queueScroll + 1) + "–" + Math.min(rows.size(), queueScroll + visible) + " / " + rows.size());
            UiDraw.scaled(g, font, more, rx + rw - 6 - font.width(more) * 0.6f, top0 + 1.5f, 0.6f, c.muted(), false);
        }
    }

    /**
     * Under a minute shows seconds; from 60 s it rounds to the nearest minute, so 89 s gives 1 min
     * and 90 s gives 2 min.
     */
    private static String duration(long seconds) {
        return seconds >= 60 ? ((seconds + 30) / 60) + " min" : seconds + " s";
    }

    /**
     * Draws a small action chip ending at `right`, registers its hit, and returns the right edge
     * for the next chip 3 px to the left, so successive calls line up chips right to left.
     */
    private int chip(GuiGraphicsExtractor g, Component label, int right, int y, int color, int mouseX, int mouseY, Runnable action) {
        int w = UiDraw.chipWidth(font, label);
        int x = right - w;
        boolean hover = UiDraw.inside(mouseX, mouseY, x, y + 1, w, 10);
        if (hover) CasinoGfx.glow(g, x, y + 1, w, 10, color, 0x45);
        int fill = UiDraw.withAlpha(color, hover ? 0xB0 : 0x3A);
        int shine = UiDraw.withAlpha(0xFFFFFF, hover ? 0x60 : 0x25);
        int outline = UiDraw.withAlpha(color, hover ? 0xFF : 0x85);
        CasinoGfx.layer(g, "btn|" + w + "|" + Integer.toHexString(fill) + "|" + Integer.toHexString(outline),
                x, y + 1, w, 10, cv -> {
                    cv.roundRect(0, 0, w, 10, fill);
                    cv.fill(1, 0, w - 1, 1, shine);
                    cv.roundOutline(0, 0, w, 10, outline);
                });
        UiDraw.scaled(g, font, label, x + 4, y + 2.5f, 0.72f, hover ? 0xFFFFFFFF : 0xFFE2E8F0, true);
        hits.add(new Hit(x, y + 1, w, 10, action));
        return x - 3;
    }

    /**
     * Builds "<reason> · <state>". A win names the game's short name, or the casino title when
     * there is no game. Other reasons use the note, or "refund" when there is none.
     */
    private Component statusLabel(Payout p, boolean ready) {
        String reason = p.reason() == Payout.Reason.WIN
                ? Component.translatable("bidding.casino.reason.win",
                p.game() == null ? Component.translatable("bidding.casino.title") : p.game().shortName()).getString()
                : Component.translatable("bidding.casino.reason." + (p.note() == null ? "refund" : p.note())).getString();

        // An open payout that is not ready shows "waiting". Once ready, a hold takes the place of
        // the open state, and a hold also replaces the sent state.
        String s = switch (p.status()) {
            case OPEN -> !ready
                    ? Component.translatable("bidding.casino.state.waiting").getString()
                    : p.hold() != null
                    ? Component.translatable("bidding.casino.hold." + p.hold()).getString()
                    : Component.translatable("bidding.casino.state.open").getString();
            case SENT -> Component.translatable(p.hold() != null
                    ? "bidding.casino.hold." + p.hold()
                    : "bidding.casino.state.sent").getString();
            case CONFIRMED -> Component.translatable("bidding.casino.state.confirmed").getString();
            case DONE -> Component.translatable(p.simulated()
                    ? "bidding.casino.state.test"
                    : "bidding.casino.state.done").getString();
            case CANCELLED -> Component.translatable("bidding.casino.state.cancelled").getString();
        };
        return Component.literal(reason + " · " + s);
    }

    /**
     * Hold states stand out: gold while open, danger once sent.
     */
    private static int statusColor(Payout p, ModConfig c) {
        return switch (p.status()) {
            case OPEN -> p.hold() != null ? c.gold() : c.text();
            case SENT -> p.hold() != null ? c.danger() : c.muted();
            case CONFIRMED, DONE -> c.success();
            case CANCELLED -> 0xFF64748B;
        };
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Hits are tested with the transformed mouse position; the first match runs and consumes
        // the click, so widgets only see clicks outside every hit.
        double mx = transformMouseX(event.x());
        double my = transformMouseY(event.y());
        for (Hit hit : hits) {
            if (UiDraw.inside(mx, my, hit.x(), hit.y(), hit.w(), hit.h())) {
                hit.action().run();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Uses the number of games plus the "+" tile to find the total row count.
        int totalTileRows = (CasinoGame.values().length + 1 + tileCols - 1) / Math.max(1, tileCols);
        if (UiDraw.inside(mouseX, mouseY, lx, gridY, lw, stageY - gridY) && totalTileRows > tileRows) {
            // Each notch moves one row whatever its size; scrolling up gives a positive scrollY
            // and lowers the offset.
            tileScroll = Math.max(0, Math.min(totalTileRows - tileRows, tileScroll - (int) Math.signum(scrollY)));
            return true;
        }
        // These two lists are widgets, so scrolling rebuilds, and the build methods clamp the
        // offset at the top.
        if (tab == Tab.GAME && allGamesView && UiDraw.inside(mouseX, mouseY, rx, bodyY, rw, bodyH)) {
            allGamesScroll = Math.max(0, allGamesScroll - (int) Math.signum(scrollY));
            rebuildWidgets();
            return true;
        }
        if (tab == Tab.LIMITS && UiDraw.inside(mouseX, mouseY, rx, bodyY, rw, bodyH) && limitRows() < LIMIT_KEYS.length) {
            limitScroll = Math.max(0, Math.min(LIMIT_KEYS.length - limitRows(), limitScroll - (int) Math.signum(scrollY)));
            rebuildWidgets();
            return true;
        }
        // Painted lists only need the floor here; their draw methods clamp the upper end every
        // frame.
        if (tab == Tab.PAYOUTS && UiDraw.inside(mouseX, mouseY, rx, bodyY, rw, bodyH)) {
            payoutScroll = Math.max(0, payoutScroll - (int) Math.signum(scrollY));
            return true;
        }
        if (tab == Tab.QUEUE && UiDraw.inside(mouseX, mouseY, rx, bodyY, rw, bodyH)) {
            queueScroll = Math.max(0, queueScroll - (int) Math.signum(scrollY));
            return true;
        }
        if (tab == Tab.LOG && UiDraw.inside(mouseX, mouseY, rx, bodyY, rw, bodyH)) {
            logScroll = Math.max(0, logScroll - (int) Math.signum(scrollY));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        // Every edit on this screen called CasinoConfig.save. flushSave runs once more before the
        // inherited close.
        CasinoConfig.flushSave();
        super.onClose();
    }
}
