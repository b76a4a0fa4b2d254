/*
 * Edits the player's custom casino game presets in one screen, with a preset list on the left, the
 * settings form in the middle and a live preview arena on the right. In a narrow window the form
 * and the preview share one column and a footer toggle switches between them. init builds the
 * widgets for the current mode, and every rebuildWidgets call rebuilds them. renderContent draws
 * each frame and records clickable rectangles in hits, which mouseClicked checks before the
 * widgets. Every edit writes into the draft and calls changed(), which revalidates the draft and
 * clears previewKey so that updatePreview simulates a fresh round. The Save button and the unsaved
 * marker compare normalized JSON of the draft against savedJson.
 */
package de.dormefen.biddingcasino;

import com.google.gson.Gson;

import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.gui.BiddingScreen;
import de.dormefen.bidding.gui.widget.GlassEditBox;
import de.dormefen.bidding.gui.widget.ModernButton;
import de.dormefen.bidding.render.UiDraw;
import de.dormefen.bidding.util.ModLang;
import de.dormefen.bidding.util.Money;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.random.RandomGenerator;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Live test lab: every setting change re-simulates a preview round in a
 * miniature arena, so streamers see chances, winners and animation before they
 * touch a running stream.
 */
public final class CasinoGameEditorScreen extends BiddingScreen {

    /**
     * Palette for the colour swatches. Entry 0 means "use the template's default accent"; every
     * other entry is a bare RGB value that gets full alpha only when drawn and is stored in
     * def.color without alpha.
     */
    private static final int[] COLORS = {
            0, 0xEF4444, 0xF97316, 0xFBBF24, 0x22C55E, 0x14B8A6, 0x38BDF8, 0x3B82F6,
            0xA855F7, 0xEC4899
    };
    /**
     * Seat names for the preview round; previewSeats is at most 4, so seat index i always has a
     * name here.
     */
    private static final String[] PREVIEW_NAMES = {"Steve", "Alex", "Notch", "Jeb_"};
    /**
     * Serializes normalized drafts for the dirty check and the preview key.
     */
    private static final com.google.gson.Gson GSON = new com.google.gson.Gson();
    /**
     * Height in pixels of one editable row in the form; buildForm and drawForm both use it, so
     * widgets and drawn cells line up.
     */
    private static final int ROW_H = 18;
    private static final int SLOT = 18;

    /**
     * A clickable rectangle recorded while drawing; mouseClicked runs the action of the first one
     * under the cursor.
     */
    private record Hit(int x, int y, int w, int h, Runnable action) {}
    /**
     * Cleared at the start of every renderContent, so it only holds the targets drawn in the
     * latest frame.
     */
    private final List<Hit> hits = new ArrayList<>();

    // the preset being edited
    private CustomGames.@Nullable Def draft;
    /**
     * Normalized JSON of the draft at its last open or save; it is empty for an unsaved draft, so
     * such a draft always compares as changed.
     */
    private String savedJson = "";
    /**
     * While true, the middle area shows template cards instead of the form.
     */
    private boolean pickingTemplate;
    /**
     * Decides whether the chosen template creates a new preset or changes the type of the current
     * draft.
     */
    private boolean templateForNew;
    // -2 = no item picker, -1 = picking the icon, >= 0 = picking the item of that row
    private int pickingItemRow = -2;
    /**
     * Current search text of the item picker; it survives widget rebuilds because init copies it
     * back into the new search box.
     */
    private String itemQuery = "";
    /**
     * Scroll offsets in grid rows, list entries and form rows; each is clamped against its content
     * when it is drawn or built.
     */
    private int itemScroll;
    private int rowScroll;
    private int listScroll;
    /**
     * Number of simulated players in the preview; the seat button cycles it through 1, 2 and 4.
     */
    private int previewSeats = 1;
    // Too narrow layout (<230px free form column): form or preview, one at a time.
    private boolean compact;
    private boolean showPreview;

    /**
     * Validation messages for the normalized draft; the stats box shows the first one and turns
     * its outline red while any exist.
     */
    private List<Component> problems = List.of();
    /**
     * Id of the preset the user tried to switch to while the draft had changes; clicking it again
     * before pendingSwitchUntil discards the changes.
     */
    private String pendingSwitch;
    private long pendingSwitchUntil;

    /**
     * Preview state: the game built from the draft, the key it was built for, the simulated round
     * and when that round may be replaced by a new one.
     */
    private @Nullable CasinoGame previewGame;
    /**
     * An empty key never equals a real key, so setting it to "" forces updatePreview to rebuild
     * the game.
     */
    private String previewKey = "";
    private @Nullable CasinoRound previewRound;
    private long previewEndsAt;

    /**
     * Layout in screen pixels, recomputed by init on every rebuild and shared by the build and
     * draw methods.
     */
    private int bodyY;
    private int bodyH;
    private int listX, listW;
    private int formX, formW;
    private int previewX, previewW;
    private int rowsTop;
    private int visibleRows;

    /**
     * The item picker's search box; it is reset to null on every init and only exists while the
     * picker is open.
     */
    private @Nullable EditBox searchBox;
    /**
     * Shared by all instances of the screen and filled on first use by allItems().
     */
    private static List<String> allItems;

    /**
     * Opens the editor without a preset; init then opens the first stored preset if one exists.
     */
    public CasinoGameEditorScreen(@Nullable Screen parent) {
        this(parent, null);
    }

    /**
     * For a stored custom game, the stored definition opens as the saved state. A built-in game,
     * or a custom one with no stored definition, opens as an unsaved copy, so Save is enabled at
     * once.
     */
    public CasinoGameEditorScreen(@Nullable Screen parent, @Nullable CasinoGame game) {
        super(Component.translatable("bidding.casino.editor.title"), parent);
        if (game != null) {
            var existing = game.builtin() ? null : CustomGames.def(game.id());
            if (existing != null) open(existing, true);
            else open(CustomGames.copyOf(game), false);
        }
    }

    /**
     * Runs when the screen opens and on every rebuildWidgets; the widgets it adds depend on which
     * mode is active (template picker, item picker or form).
     */
    @Override
    protected void init() {
        layoutPanel(800, 440);
        bodyY = py + 32;
        // The body leaves 32 pixels at the top for the title and 32 at the bottom for the footer.
        bodyH = (py + ph - 32) - bodyY;

        int inner = pw - 20;
        // Example with pw 800: inner 780, listW round(163.8) = 164, previewW round(241.8) = 242,
        // formW 780 − 164 − 242 − 12 = 362, so not compact. With pw 400: listW is raised to 104,
        // previewW to 140, and formW 124 < 230 makes the layout compact.
        listW = Math.max(104, Math.min(170, Math.round(inner * 0.21f)));
        previewW = Math.max(140, Math.min(270, Math.round(inner * 0.31f)));
        formW = inner - listW - previewW - 12;
        compact = formW < 230;
        if (compact) {
            // One column at a time: the form has a full grid again, the preview is
            // reached via the toggle button in the footer bar.
            listW = Math.max(84, Math.min(120, Math.round(inner * 0.24f)));
            // In compact mode the form takes everything right of the list, and the preview reuses
            // the same width and x.
            formW = inner - listW - 6;
            previewW = formW;
        }
        listX = px + 10;
        formX = listX + listW + 6;
        previewX = compact ? formX : formX + formW + 6;

        searchBox = null;

        // Nothing is opened while the template picker is showing, so "new" with an empty store
        // still shows the picker.
        if (draft == null && !pickingTemplate) {
            var all = CustomGames.defs(); // nothing open yet: start with the first preset
            if (!all.isEmpty()) open(all.getFirst(), true);
        }

        // The New button sits above the preset list, which drawList starts 20 pixels lower.
        addRenderableWidget(new ModernButton(listX, bodyY, listW, 16,
                Component.translatable("bidding.casino.editor.new"),
                ModernButton.Variant.PRIMARY, b -> {
            pickingTemplate = true;
            templateForNew = true;
            pickingItemRow = -2;
            rebuildWidgets();
        }).tooltip(Component.translatable("bidding.casino.editor.new.tooltip")));

        // Only one middle-area mode gets widgets: the template picker first, then the item picker,
        // then the form. The form is left out when the compact layout is showing the preview.
        if (pickingTemplate) {
            // Right-aligned over the whole area the picker uses: the form column alone in compact
            // mode, form plus preview otherwise.
            addRenderableWidget(new ModernButton(formX + (compact ? formW : formW + previewW + 6) - 70, bodyY,
                    70, 16, Component.translatable("gui.back"),
                    ModernButton.Variant.NEUTRAL, b -> {
                pickingTemplate = false;
                rebuildWidgets();
            }));
        } else if (pickingItemRow > -2) {
            buildItemPicker();
        } else if (draft != null && !(compact && showPreview)) {
            buildForm(draft);
        }

        buildFooter();
    }

    /** Widgets of the preset form, from the top: name, code, type, rows. */
    private void buildForm(CustomGames.Def def) {
        var template = def.template();
        int y = bodyY;

        // The name box stops 84 pixels before the column end to leave room for the code picker.
        var name = new GlassEditBox(font, formX, y + 10, formW - 84, 16, Component.empty())
                .hint(Component.translatable("bidding.casino.editor.name.hint"));
        name.setMaxLength(CustomGames.MAX_NAME);
        name.setValue(def.name);
        // The responder writes straight into the def object, so the draft, the stats and the dirty
        // check see each keystroke.
        name.setResponder(value -> {
            def.name = value;
            changed();
        });
        addRenderableWidget(name);

        // Code picker: you don't type it, but choose free ones with the arrows
        int cx = formX + formW - 80;
        // The left arrow sits at cx and the right arrow at cx + 64; drawForm paints the code value
        // in the 44-pixel box between them at cx + 18.
        addRenderableWidget(new ModernButton(cx, y + 10, 16, 16,
                Component.literal("◀"), ModernButton.Variant.NEUTRAL, b -> {
            def.code = cycleCode(def, -1);
            changed();
        }).tooltip(Component.translatable("bidding.casino.editor.code.tooltip")));
        addRenderableWidget(new ModernButton(cx + 64, y + 10, 16, 16,
                Component.literal("▶"), ModernButton.Variant.NEUTRAL, b -> {
            def.code = cycleCode(def, 1);
            changed();
        }).tooltip(Component.translatable("bidding.casino.editor.code.tooltip")));

        // The vertical steps of 30 and 32 match the ones in drawForm, so the drawn section labels
        // sit above these widgets.
        y += 30;
        // Game type: a click opens the template picker to switch it
        var templateBtn = new ModernButton(formX, y + 10, Math.min(120, formW / 3), 16,
                Component.literal("⚙ ").append(template.displayName()),
                ModernButton.Variant.PRIMARY, b -> {
            pickingTemplate = true;
            templateForNew = false;
            rebuildWidgets();
        }).tooltip(Component.translatable("bidding.casino.editor.template.tooltip"));
        addRenderableWidget(templateBtn);

        y += 32;
        rowsTop = y + 21; // below the rows label and the column header
        int statsH = 34;
        // Rows that fit between rowsTop and the 34-pixel stats box. Example with py 0 and ph 440:
        // bodyY 32, bodyH 376, rowsTop 115, (32 + 376 − 34 − 18 − 115) / 18 = 13 rows.
        visibleRows = Math.max(1, ((bodyY + bodyH - statsH - 18) - rowsTop) / ROW_H);
        // Clamps the offset so that removing rows or shrinking the window never leaves the view
        // past the last row.
        rowScroll = Math.max(0, Math.min(rowScroll, Math.max(0, def.rows.size() - visibleRows)));

        int[] col = columns(template);
        // Widgets exist only for the visible slice of rows, which is why every change of rowScroll
        // needs a rebuild.
        for (int i = rowScroll; i < Math.min(def.rows.size(), rowScroll + visibleRows); i++) {
            var row = def.rows.get(i);
            int ry = rowsTop + (i - rowScroll) * ROW_H;

            // Labels are editable only for templates with free rows; for fixed rows drawForm
            // prints the template's own row label instead.
            if (template.freeRows()) {
                var label = new GlassEditBox(font, col[1], ry, col[2] - col[1] - 4, 15,
                        Component.empty());
                label.setMaxLength(CustomGames.MAX_LABEL);
                label.setValue(row.label == null ? "" : row.label);
                // An empty label falls back to the item's name, which the hint shows in grey.
                label.setHint(row.item != null
                        ? CasinoItems.name(row.item).copy().withStyle(ChatFormatting.DARK_GRAY)
                        : Component.translatable("bidding.casino.editor.label.hint"));
                label.setResponder(value -> {
                    // A blank label is stored as null, so the item name or default label stays in
                    // effect.
                    row.label = value.isBlank() ? null : value;
                    changed();
                });
                addRenderableWidget(label);
            }

            if (template.weightsEditable()) {
                var weight = new GlassEditBox(font, col[2], ry, col[3] - col[2] - 4, 15,
                        Component.empty())
                        .validator(v -> parseInt(v) >= 1 && parseInt(v) <= CasinoGame.MAX_WEIGHT);
                weight.setMaxLength(7);
                weight.setValue(String.valueOf(row.weight));
                weight.setResponder(value -> {
                    // The parsed value is stored as is; updatePreview and drawStats clamp or
                    // ignore out-of-range weights instead of this box.
                    row.weight = parseInt(value);
                    changed();
                });
                addRenderableWidget(weight);
            }

            var mult = new GlassEditBox(font, col[3], ry, col[4] - col[3] - 4, 15,
                    Component.empty())
                    .validator(v -> parseMultiplier(v) >= 0 && parseMultiplier(v) <= CasinoGame.MAX_MULTIPLIER);
            mult.setMaxLength(9);
            // Zero is shown as "0"; other values use the manager's formatter without its first
            // character, the × sign, so the text round-trips through parseMultiplier.
            mult.setValue(row.multiplier == 0 ? "0"
                    : CasinoManager.formatMultiplier(row.multiplier).substring(1)); // without ×
            mult.setResponder(value -> {
                // An unparsable value gives −1 from parseMultiplier, which this line stores as 0.
                row.multiplier = Math.max(0, parseMultiplier(value));
                changed();
            });
            addRenderableWidget(mult);

            // The delete button appears only while the row count is above the template's minimum,
            // so deletes cannot take a preset below minRows.
            if (template.freeRows() && def.rows.size() > template.minRows()) {
                // The loop index is copied into a final local so the lambda can capture it.
                final int index = i;
                addRenderableWidget(new ModernButton(col[5], ry, 18, 15,
                        Component.literal("✖"), ModernButton.Variant.DANGER, b -> {
                    // Removing shifts later rows up, so the widgets are rebuilt to match the new
                    // indices.
                    def.rows.remove(index);
                    changed();
                    rebuildWidgets();
                }));
            }
        }

        if (template.freeRows() && def.rows.size() < template.maxRows()) {
            addRenderableWidget(new ModernButton(formX + formW - 66, rowsTop - 22, 66, 12,
                    Component.translatable("bidding.casino.editor.add_row"),
                    ModernButton.Variant.SUCCESS, b -> {
                // New rows start with weight 10 and a preset multiplier; item templates also get a
                // default item so the row has something to show.
                var row = new CustomGames.Row();
                row.weight = 10;
                row.multiplier = 15_000;
                if (template.usesItems()) row.item = "minecraft:iron_ingot";
                def.rows.add(row);
                // Scrolls to the end so the new row is visible at the bottom of the form.
                rowScroll = Math.max(0, def.rows.size() - visibleRows);
                changed();
                rebuildWidgets();
            }));
        }

        // In compact mode the preview has its own column state, so the seat toggle is left out.
        if (compact) return; // no seat toggle in the compact layout

        // Arena seat count cycles 1, 2, 4 to simulate multiple players
        addRenderableWidget(new ModernButton(previewX + previewW - 54, bodyY, 54, 14,
                Component.translatable("bidding.casino.editor.seats", previewSeats),
                ModernButton.Variant.NEUTRAL, b -> {
            // Cycles 1 → 2 → 4 → 1; values above 4 cannot occur, which keeps PREVIEW_NAMES indices
            // valid.
            previewSeats = previewSeats >= 4 ? 1 : previewSeats * 2;
            previewKey = ""; // re-simulate
            rebuildWidgets();
        }).tooltip(Component.translatable("bidding.casino.editor.seats.tooltip")));
    }

    /** X positions (item, label, weight, multiplier, chance, trash, row end) depending on the type. */
    private int[] columns(CasinoGame.Template t) {
        int item = formX;
        int label = t.usesItems() ? formX + SLOT + 4 : formX;
        int del = formX + formW - (t.freeRows() ? 18 : 0); // trash slot only with free rows
        int chance = del - 38;
        int mult = chance - 48;
        int weight = t.weightsEditable() ? mult - 50 : mult;
        // Without free rows there is no label box, so the label column is kept left of the weight
        // column.
        if (!t.freeRows()) label = Math.min(label, weight);
        return new int[]{item, label, weight, mult, chance, del, formX + formW};
    }

    private void buildFooter() {
        int fy = py + ph - 26;
        // Counts as saved only if the draft has an id and the store still holds a definition for
        // it.
        boolean saved = draft != null && !draft.id.isEmpty() && CustomGames.def(draft.id) != null;
        // Dirty means the normalized JSON now differs from the snapshot taken at open or save.
        boolean dirty = draft != null && !json(draft).equals(savedJson);

        // The buttons share the footer width evenly, at most 120 each
        var buttons = new ArrayList<ModernButton>();
        buttons.add(new ModernButton(0, fy, 0, 18,
                Component.translatable("bidding.casino.editor.save"),
                ModernButton.Variant.SUCCESS, b -> save())
                .enabled(draft != null && (dirty || !saved)));
        // The live game is looked up once, when the footer is built; the Test button uses this
        // captured value.
        CasinoGame live = saved ? CasinoGame.byId(draft.id) : null;
        buttons.add(new ModernButton(0, fy, 0, 18,
                Component.translatable("bidding.casino.editor.test"),
                ModernButton.Variant.PRIMARY, b -> {
            // Places a test bet of 100 on the stored game. The button is enabled only when the
            // draft is saved and unchanged, so the test runs what the editor shows.
            if (live == null || !CasinoManager.get().triggerTestBet(live, 100))
                toastError(Component.translatable("bidding.casino.editor.test.failed"));
            else toastSuccess(Component.translatable(
                    "bidding.casino.editor.test.started", live.displayName()));
        }).enabled(live != null && !dirty)
                .tooltip(Component.translatable("bidding.casino.editor.test.tooltip")));
        buttons.add(new ModernButton(0, fy, 0, 18,
                Component.translatable("bidding.casino.editor.copy"),
                ModernButton.Variant.NEUTRAL, b -> {
            // The copy gets an empty id so saving creates a new entry, the next free code, and the
            // old name with " 2" appended, trimmed to MAX_NAME.
            CustomGames.Def copy = draft.copy();
            copy.id = "";
            copy.code = CustomGames.nextFreeCode(null);
            copy.name = CustomGames.clean(draft.name + " 2", CustomGames.MAX_NAME);
            // Opened as unsaved, so Save is enabled and the list highlights nothing until it is
            // stored.
            open(copy, false);
            rebuildWidgets();
        }).enabled(draft != null));
        buttons.add(new ModernButton(0, fy, 0, 18,
                Component.translatable("bidding.casino.editor.delete"),
                ModernButton.Variant.DANGER, b -> {
            // Runs only after the button's confirmation. Clearing the draft makes the next init
            // open the first remaining preset, if there is one.
            if (draft != null && CustomGames.delete(draft.id)) {
                toast(Component.translatable("bidding.casino.editor.deleted", draft.name),
                        ModConfig.get().muted());
                draft = null;
                savedJson = "";
                rebuildWidgets();
            }
        }).confirm(Component.translatable("bidding.casino.editor.delete.confirm"))
                .enabled(saved)
                .tooltip(Component.translatable("bidding.casino.editor.delete.tooltip")));
        // The form/preview toggle is disabled while a picker is open or nothing is loaded.
        if (compact) {
            buttons.add(new ModernButton(0, fy, 0, 18,
                    Component.translatable(showPreview
                            ? "bidding.casino.editor.show_form" : "bidding.casino.editor.show_preview"),
                    showPreview ? ModernButton.Variant.SELECTED : ModernButton.Variant.NEUTRAL,
                    b -> { showPreview = !showPreview; rebuildWidgets(); })
                    .enabled(draft != null && !pickingTemplate && pickingItemRow == -2));
        }
        buttons.add(new ModernButton(0, fy, 0, 18,
                Component.translatable("bidding.live.close"),
                ModernButton.Variant.NEUTRAL, b -> onClose()));

        int gap = 5;
        // Buttons share the panel width evenly, capped at 120 each. Example: pw 800 with five
        // buttons gives (780 − 20) / 5 = 152, so 120, and the row starts at px + (800 − 620) / 2 =
        // px + 90.
        int bw = Math.min(120, (pw - 20 - gap * (buttons.size() - 1)) / buttons.size());
        int x = px + (pw - (bw * buttons.size() + gap * (buttons.size() - 1))) / 2;
        for (var b : buttons) {
            b.setX(x);
            b.setWidth(bw);
            // Translations can be much longer: shorten the label and explain in the tooltip
            String msg = b.getMessage().getString();
            // A label that does not fit and has a space moves in full into the tooltip. The button
            // then shows the text after the first space if that fits in bw − 6, otherwise only the
            // first word.
            if (font.width(msg) > bw - 8 && msg.indexOf(' ') > 0) {
                b.setTooltip(net.minecraft.client.gui.components.Tooltip.create(b.getMessage()));
                String shortened = msg.substring(msg.indexOf(' ') + 1);
                b.setMessage(Component.literal(font.width(shortened) <= bw - 6
                        ? shortened : msg.substring(0, msg.indexOf(' '))));
            }
            addRenderableWidget(b);
            x += bw + gap;
        }
    }

    private void buildItemPicker() {
        // The picker takes the form and preview columns together, or just the form column in
        // compact mode.
        int area = compact ? formW : formW + previewW + 6;
        searchBox = new GlassEditBox(font, formX + 4, bodyY + 18, Math.max(60, Math.min(200, area - 160)), 16, Component.empty())
                .hint(Component.literal("⌕ ").append(Component.translatable("bidding.casino.editor.items.search")));
        searchBox.setMaxLength(40);
        searchBox.setValue(itemQuery);
        // Resetting the scroll on each keystroke keeps the view at the top of the new result list;
        // filteredItems notices the changed query and filters again.
        searchBox.setResponder(value -> {
            itemQuery = value;
            itemScroll = 0;
        });
        addRenderableWidget(searchBox);
        // Focuses the search box so typing starts a search right away.
        setInitialFocus(searchBox);

        int right = formX + area;
        addRenderableWidget(new ModernButton(
                right - 70, bodyY + 18, 70, 16, Component.translatable("gui.back"),
                ModernButton.Variant.NEUTRAL, b -> {
            pickingItemRow = -2;
            rebuildWidgets();
        }));
        // "None" passes null, which clears the icon or the row's item.
        addRenderableWidget(new ModernButton(
                right - 146, bodyY + 18, 72, 16, Component.translatable("bidding.casino.editor.items.none"),
                ModernButton.Variant.DANGER, b -> pickItem(null)));
    }

    /**
     * Makes def the draft and resets all per-draft UI state. With saved true, its current JSON
     * becomes the clean snapshot; otherwise the snapshot stays empty and the draft counts as
     * changed.
     */
    private void open(CustomGames.Def def, boolean saved) {
        this.draft = def;
        this.savedJson = saved ? json(def) : "";
        this.rowScroll = 0;
        this.pickingTemplate = false;
        this.pickingItemRow = -2;
        this.previewKey = "";
        // Validation runs on the normalized form, the same shape that json() and the preview use.
        this.problems = CustomGames.validate(CustomGames.normalize(def));
    }

    /**
     * Called after every edit: revalidates the draft and forces a new preview game on the next
     * frame.
     */
    private void changed() {
        if (draft == null) return;
        problems = CustomGames.validate(CustomGames.normalize(draft));
        previewKey = ""; // re-simulate
    }

    private void save() {
        if (draft == null) return;
        // On errors, the draft and snapshot stay untouched and the errors replace the problem
        // list.
        List<Component> errors = CustomGames.save(draft);
        if (!errors.isEmpty()) {
            problems = errors;
            toastError(errors.getFirst());
            return;
        }
        CustomGames.Def def = CustomGames.def(draft.id);
        // Reopens what the store now holds under draft.id, so the draft becomes that stored object
        // and savedJson its snapshot.
        if (def != null) open(def, true); // the stored copy becomes the saved state
        toastSuccess(Component.translatable("bidding.casino.editor.saved", draft.name,
                "." + draft.code));
        rebuildWidgets();
    }

    /**
     * Normalizes first, so differences that normalization removes do not count as changes.
     */
    private static String json(CustomGames.Def def) {
        return GSON.toJson(CustomGames.normalize(def));
    }

    /**
     * Steps through codes 11 to 99 with wrap-around, skipping codes that are not allowed or belong
     * to another preset. Example: from 99 going forward it tries 11 next. The 100 steps cover all
     * 89 codes; if none is free, the current code is kept.
     */
    private static int cycleCode(CustomGames.Def def, int dir) {
        int code = def.code;
        var all = CustomGames.defs();
        for (int step = 0; step < 100; step++) {
            code += dir;
            if (code > 99) code = 11;
            if (code < 11) code = 99;
            if (!CasinoGame.customCodeAllowed(code)) continue;
            final int c = code;
            if (all.stream().noneMatch(d -> d.code == c && !d.id.equals(def.id))) return code;
        }
        return def.code;
    }

    private void chooseTemplate(CasinoGame.Template template) {
        // With no draft, even a type change creates a new preset.
        if (templateForNew || draft == null) {
            open(CustomGames.create(template), false);
        } else {
            // Switching the type keeps name, icon and code and resets the rows to the template's defaults
            draft.template = template.name();
            // Row counts and meanings differ between templates, so old rows are dropped rather
            // than converted.
            draft.rows.clear();
            for (var o : template.defaults()) draft.rows.add(new CustomGames.Row(o));
            // This branch does not go through open(), so the picker flag and scroll are reset
            // here.
            pickingTemplate = false;
            rowScroll = 0;
            changed();
        }
        rebuildWidgets();
    }

    /**
     * pickingItemRow −1 targets the icon; a value from 0 up targets that row, and a value outside
     * the current rows is ignored. The picker closes in every case.
     */
    private void pickItem(@Nullable String id) {
        if (draft != null) {
            if (pickingItemRow == -1) draft.icon = id;
            else if (pickingItemRow >= 0 && pickingItemRow < draft.rows.size()) {
                draft.rows.get(pickingItemRow).item = id;
            }
            changed();
        }
        pickingItemRow = -2;
        rebuildWidgets();
    }

    /**
     * −1 is below the smallest valid weight of 1, so bad text fails the weight range check.
     */
    private static int parseInt(String value) {
        try { return Integer.parseInt(value.trim()); }
        catch (NumberFormatException e) { return -1; }
    }

    /**
     * Zero spellings are handled first because results from the manager's parser that are not
     * positive are mapped to −1. Example: "0,0" gives 0, while text that parser cannot read gives
     * −1.
     */
    private static int parseMultiplier(String value) {
        String v = value == null ? "" : value.trim();
        if (v.equals("0") || v.equals("0,0") || v.equals("0.0") || v.equals("×0")) return 0;
        int m = CasinoManager.parseMultiplier(v);
        return m > 0 ? m : -1;
    }

    /** Rebuilds the preview game when the draft changes and simulates a round in the mini arena. */
    private void updatePreview(long now) {
        if (draft == null) {
            previewGame = null;
            previewRound = null;
            return;
        }
        String key = json(draft) + previewSeats;
        // A new round is also needed when none exists or the current one has passed its end time.
        boolean over = previewRound == null || now > previewEndsAt;
        // Same settings and the round is still running: the only work is to reveal the result once
        // the animation time has passed.
        if (key.equals(previewKey) && !over) {
            // reveal once the animation has run
            if (previewRound.phase() == CasinoRound.Phase.PLAYING
                    && now >= previewRound.startedAtMs() + previewRound.durationMs()) {
                previewRound.reveal(now);
            }
            return;
        }
        // The game is rebuilt only when the key changed; when just the round ended, the same game
        // gets a new round.
        if (!key.equals(previewKey)) {
            previewKey = key;
            CustomGames.Def safe = CustomGames.normalize(draft); // never simulate an invalid weight
            // Clamps on a normalized copy, so the preview can run while the form holds
            // out-of-range values without changing the draft.
            for (var r : safe.rows) {
                r.weight = Math.max(1, Math.min(CasinoGame.MAX_WEIGHT, r.weight));
                r.multiplier = Math.max(0, Math.min(CasinoGame.MAX_MULTIPLIER, r.multiplier));
            }
            // A game without rows cannot be rolled, so the preview stays empty until a row exists.
            if (safe.rows.isEmpty()) {
                previewGame = null;
                previewRound = null;
                return;
            }
            safe.id = "EDITOR_PREVIEW"; // fixed id for the preview game
            previewGame = CustomGames.toGame(safe);
        }
        if (previewGame == null) return;

        RandomGenerator random = RandomGenerator.getDefault();
        var round = new CasinoRound(1, previewGame, now, 0, random);
        int edge = CasinoConfig.get().houseEdge;
        // Each seat rolls its own outcome with the configured house edge on a stake of 100,000 and
        // gets the payout for that multiplier; seat ids start at 10.
        for (int i = 0; i < previewSeats; i++) {
            int outcome = previewGame.roll(random, edge);
            int mult = previewGame.outcomes().get(outcome).multiplier();
            round.seat(new CasinoSeat(10 + i, previewGame, PREVIEW_NAMES[i], 100_000, outcome, mult,
                    CasinoGame.payout(100_000, mult), 0,
                    previewGame.visual(outcome, mult, random), now, true), -1);
        }
        round.start(now, previewGame.animationMs(), random);
        previewRound = round;
        // The round stays on screen 2600 ms after its animation before the next one replaces it.
        // Example: 3000 ms of animation gives a 5600 ms cycle.
        previewEndsAt = now + previewGame.animationMs() + 2600;
    }

    @Override
    protected void renderContent(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        ModConfig c = ModConfig.get();
        long now = System.currentTimeMillis();
        // Drawing re-registers every click target, so clearing first drops targets from the
        // previous mode.
        hits.clear();
        UiDraw.panel(g, px, py, pw, ph);
        drawPlaque(g, px + pw - 10, py + 7);

        UiDraw.centered(g, font, Component.literal("✎ ").append(Component.translatable("bidding.casino.editor.title")).withStyle(ChatFormatting.BOLD),
                px + pw / 2, py + 9, c.text());
        UiDraw.scaledCentered(g, font, Component.translatable("bidding.casino.editor.subtitle"),
                px + pw / 2f, py + 20, 0.7f, c.muted());

        drawList(g, c, mouseX, mouseY);

        if (pickingTemplate) {
            drawTemplatePicker(g, c, mouseX, mouseY, now);
        } else if (pickingItemRow > -2) {
            drawItemPicker(g, c, mouseX, mouseY);
        } else if (draft != null) {
            // The preview is updated even when the compact layout shows only the form, so it is
            // current when the user switches.
            if (!compact || !showPreview) drawForm(g, c, draft, mouseX, mouseY, now);
            updatePreview(now);
            if (!compact || showPreview) drawPreview(g, c, now);
        } else {
            UiDraw.scaledCentered(g, font, Component.translatable("bidding.casino.editor.empty"),
                    formX + (formW + previewW) / 2f, bodyY + bodyH / 2f - 4, 0.9f, c.muted());
        }

        // Widgets are drawn after the custom content so text boxes and buttons appear on top of
        // it.
        renderWidgets(g, mouseX, mouseY, delta);

        drawToast(g, px + pw / 2, py + ph - 48);
    }

    /** Left list of the presets; a click opens one. */
    private void drawList(GuiGraphicsExtractor g, ModConfig c, int mouseX, int mouseY) {
        // The list starts 20 pixels into the body, below the New button.
        int top = bodyY + 20;
        int h = (bodyY + bodyH) - top;
        UiDraw.card(g, listX, top, listW, h, c.accentSecondary());
        var all = CustomGames.defs();
        UiDraw.scaled(g, font,
                Component.translatable("bidding.casino.editor.list", all.size(), CustomGames.MAX_GAMES),
                listX + 5, top + 4, 0.65f, c.muted(), false);

        int rowH = 16;
        // Example: bodyH 376 gives h 356 and (356 − 16) / 16 = 21 visible entries.
        int visible = Math.max(1, (h - 16) / rowH);
        listScroll = Math.max(0, Math.min(listScroll, Math.max(0, all.size() - visible)));
        if (all.isEmpty()) {
            UiDraw.scaledCentered(g, font, Component.translatable("bidding.casino.editor.list.empty"),
                    listX + listW / 2f, top + 26, 0.65f, c.muted());
        }
        for (int i = listScroll; i < Math.min(all.size(), listScroll + visible); i++) {
            var d = all.get(i);
            int y = top + 14 + (i - listScroll) * rowH;
            // Selection matches by id, so an unsaved draft with an empty id highlights no stored
            // entry.
            boolean selected = draft != null && d.id.equals(draft.id);
            boolean hover = UiDraw.inside(mouseX, mouseY, listX + 2, y, listW - 4, rowH - 1);
            // Each entry is converted to a game on every frame only to get its accent colour and
            // icon.
            CasinoGame entry = CustomGames.toGame(d);
            int accent = CasinoRenderer.accent(entry);
            if (selected || hover) {
                UiDraw.roundRect(g, listX + 2, y, listW - 4, rowH - 1,
                        UiDraw.withAlpha(accent, selected ? 0x40 : 0x20));
            }
            if (selected) g.fill(listX + 2, y + 1, listX + 4, y + rowH - 2, accent);
            CasinoRenderer.drawIcon(g, entry, listX + 6, y + 2, 11, System.currentTimeMillis());
            // The game code in front, as in the command.
            Component code = Component.literal("." + d.code).withStyle(ChatFormatting.BOLD);
            UiDraw.scaled(g, font, code, listX + 20, y + 4, 0.75f, accent, false);
            // The name starts after the code's width at 0.75 scale, and its width limit is divided
            // by the same scale before ellipsizing.
            int nameX = listX + 22 + Math.round(font.width(code) * 0.75f);
            int nameW = Math.round((listX + listW - 4 - nameX) / 0.75f);
            UiDraw.scaled(g, font, UiDraw.ellipsize(font, Component.literal(d.name), nameW),
                    nameX, y + 4, 0.75f, c.text(), false);
            // Clicking goes through select, which protects unsaved changes.
            hits.add(new Hit(listX + 2, y, listW - 4, rowH - 1, () -> select(d)));
        }
    }

    /**
     * With unsaved changes, the first click on another preset only warns and starts a 3-second
     * window. A second click on the same preset within that window opens it and drops the changes.
     */
    private void select(CustomGames.Def d) {
        boolean dirty = draft != null && !json(draft).equals(savedJson);
        long now = System.currentTimeMillis();
        if (dirty && !(d.id.equals(pendingSwitch) && now < pendingSwitchUntil)) {
            pendingSwitch = d.id;
            pendingSwitchUntil = now + 3000;
            toastError(Component.translatable("bidding.casino.editor.unsaved"));
            return;
        }
        open(d, true);
        rebuildWidgets();
    }

    /** Middle column: the preset's settings. */
    private void drawForm(GuiGraphicsExtractor g, ModConfig c, CustomGames.Def def, int mouseX, int mouseY, long now) {
        // The vertical steps here mirror buildForm so labels sit above the widgets built there.
        var t = def.template();
        int y = bodyY;

        sectionLabel(g, Component.translatable("bidding.casino.editor.name"), formX, y, c.gold());
        int cx = formX + formW - 80;
        sectionLabel(g, Component.translatable("bidding.casino.editor.code"), cx, y, c.gold());
        Component code = Component.literal("." + def.code).withStyle(ChatFormatting.BOLD);
        UiDraw.roundRect(g, cx + 18, y + 10, 44, 16, UiDraw.withAlpha(c.accent(), 0x40));
        UiDraw.roundOutline(g, cx + 18, y + 10, 44, 16, UiDraw.withAlpha(c.accent(), 0xA0));
        // The code turns red when it is not an allowed custom code, for example after rules change
        // for an older preset.
        UiDraw.centered(g, font, code, cx + 40, y + 14,
                CasinoGame.customCodeAllowed(def.code) ? c.text() : c.danger());

        y += 30;
        // Color: 0 = the template's default accent, then a small swatch palette
        sectionLabel(g, Component.translatable("bidding.casino.editor.template"), formX, y, c.gold());
        // The colour swatches start right of the template button, whose width is min(120, formW /
        // 3).
        int colorX = formX + Math.min(120, formW / 3) + 8;
        sectionLabel(g, Component.translatable("bidding.casino.editor.color"), colorX, y, c.gold());
        int sw = 11;
        for (int k = 0; k < COLORS.length; k++) {
            int x = colorX + k * (sw + 2);
            // Swatches stop before the icon area on the right, so narrow forms show fewer colours.
            if (x + sw > formX + formW - 30) break;
            // The default swatch takes the template's own accent, which the game gets without a colour.
            int color = COLORS[k] == 0 ? CasinoRenderer.accent(t) : 0xFF000000 | COLORS[k];
            // Only the low 24 bits are compared, so a colour with no RGB part selects the default
            // swatch.
            boolean selected = (def.color & 0xFFFFFF) == COLORS[k];
            UiDraw.roundRect(g, x, y + 12, sw, sw, color);
            if (COLORS[k] == 0) UiDraw.scaledCentered(g, font, Component.literal("A"),
                    x + sw / 2f, y + 14, 0.6f, 0xFF0B0B12);
            UiDraw.roundOutline(g, x - 1, y + 11, sw + 2, sw + 2, selected ? 0xFFFFFFFF : 0x30FFFFFF);
            int value = COLORS[k];
            hits.add(new Hit(x, y + 12, sw, sw, () -> {
                // Stores the bare palette value; 0 returns the preset to the template's accent.
                def.color = value;
                changed();
            }));
        }

        // Symbol: Item or standard icon, a click chooses an item
        int iconX = formX + formW - 22;
        sectionLabel(g, Component.translatable("bidding.casino.editor.icon"), iconX - 14, y, c.gold());
        CasinoMcRenderer.slot(g, iconX, y + 9, SLOT, 0xFF64748B, false);
        // Without an item icon, the game's standard icon for the normalized draft is drawn.
        if (def.icon != null) CasinoRenderer.drawItem(g, CasinoItems.stack(def.icon), iconX + 1, y + 10, 16);
        else CasinoRenderer.drawIcon(g, CustomGames.toGame(CustomGames.normalize(def)),
                iconX + 2, y + 11, 14, now);
        hits.add(new Hit(iconX, y + 9, SLOT, SLOT, () -> openItemPicker(-1)));
        if (UiDraw.inside(mouseX, mouseY, iconX, y + 9, SLOT, SLOT)) {
            g.setComponentTooltipForNextFrame(font,
                    List.of(Component.translatable("bidding.casino.editor.icon.tooltip")), mouseX, mouseY);
        }

        y += 32;
        int[] col = columns(t);
        sectionLabel(g, Component.translatable("bidding.casino.editor.rows", def.rows.size()),
                formX, y, c.accent());
        float hs = 0.6f;
        // The column header sits 9 pixels above the first row, in the gap that rowsTop leaves.
        int hy = rowsTop - 9;
        if (t.usesItems()) UiDraw.scaled(g, font, Component.translatable("bidding.casino.editor.col.item"), col[0], hy, hs, c.muted(), false);
        UiDraw.scaled(g, font, Component.translatable(t.freeRows() ? "bidding.casino.editor.col.label"
                : "bidding.casino.editor.col.result"), col[1], hy, hs, c.muted(), false);
        if (t.weightsEditable()) UiDraw.scaled(g, font, Component.translatable("bidding.casino.editor.col.weight"), col[2], hy, hs, c.muted(), false);
        UiDraw.scaled(g, font, Component.translatable("bidding.casino.editor.col.multiplier"), col[3], hy, hs, c.muted(), false);
        UiDraw.scaled(g, font, Component.translatable("bidding.casino.editor.col.chance"), col[4], hy, hs, c.muted(), false);

        long total = 0;
        // Negative weights count as 0, so they neither add chance nor reduce it for other rows.
        for (var r : def.rows) total += Math.max(0, r.weight);
        for (int i = rowScroll; i < Math.min(def.rows.size(), rowScroll + visibleRows); i++) {
            var row = def.rows.get(i);
            int ry = rowsTop + (i - rowScroll) * ROW_H;
            // Even rows get a faint stripe; the left edge strip below is coloured by the
            // multiplier's rarity.
            if ((i & 1) == 0) UiDraw.roundRect(g, formX - 2, ry - 1, formW + 4, ROW_H - 1, 0x0CFFFFFF);
            int rarity = CasinoMcRenderer.rarity(row.multiplier);
            g.fill(formX - 2, ry, formX - 1, ry + ROW_H - 3, rarity);

            if (t.usesItems()) {
                int sy = ry - 2;
                CasinoMcRenderer.slot(g, col[0], sy, SLOT, rarity, false);
                if (row.item != null) CasinoRenderer.drawItem(g, CasinoItems.stack(row.item), col[0] + 1, sy + 1, 16);
                final int index = i;
                // A click on the slot opens the item picker aimed at this row's index.
                hits.add(new Hit(col[0], sy, SLOT, SLOT, () -> openItemPicker(index)));
                if (UiDraw.inside(mouseX, mouseY, col[0], sy, SLOT, SLOT)) {
                    g.setComponentTooltipForNextFrame(font, List.of(
                            row.item != null ? CasinoItems.name(row.item)
                                    : Component.translatable("bidding.casino.editor.items.none"),
                            Component.translatable("bidding.casino.editor.items.click").withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
                }
            }
            if (!t.freeRows()) {
                Component label = t.rowLabel(i);
                UiDraw.scaled(g, font, UiDraw.ellipsize(font, label, Math.round((col[2] - col[1] - 4) / 0.8f)),
                        col[1], ry + 4, 0.8f, c.text(), false);
            }
            // Share of this row's weight in the total. Example: weights 10, 30 and 60 give 30 /
            // 100 = "30%"; a weight of 5 gives "5.0%", or "5,0%" in the German UI, since values
            // under 10 keep one decimal.
            double chance = total > 0 ? Math.max(0, row.weight) * 100d / total : 0;
            Component pct = Component.literal(String.format(Locale.ROOT, chance >= 10 ? "%.0f%%" : "%.1f%%", chance)
                    .replace('.', comma()));
            UiDraw.scaled(g, font, pct, col[4] + 2, ry + 4, 0.8f,
                    row.multiplier > CasinoGame.ONE ? c.success() : c.muted(), false);
        }
        // Shows the visible range when rows are hidden. Example: 20 rows, 13 visible, offset 3
        // gives "4–16 / 20".
        if (def.rows.size() > visibleRows) {
            Component more = Component.literal((rowScroll + 1) + "–" + Math.min(def.rows.size(), rowScroll + visibleRows)
                    + " / " + def.rows.size());
            UiDraw.scaled(g, font, more, formX + formW - 72 - font.width(more) * 0.6f, rowsTop - 20, 0.6f, c.muted(), false);
        }

        drawStats(g, c, def, now);
    }

    /** Weighted insights at the bottom: hit rate, RTP including edge, problems. */
    private void drawStats(GuiGraphicsExtractor g, ModConfig c, CustomGames.Def def, long now) {
        // The 34-pixel box matches the space buildForm reserves below the rows.
        int y = bodyY + bodyH - 34;
        UiDraw.roundRect(g, formX - 2, y, formW + 4, 34, 0x40000000);
        UiDraw.roundOutline(g, formX - 2, y, formW + 4, 34, problems.isEmpty() ? 0x5034D399 : 0x60EF4444);
        // Stats use the normalized copy, so they match what would be saved and simulated.
        var safe = CustomGames.normalize(def);
        long total = 0;
        long win = 0;
        double sum = 0;
        int best = 0;
        for (var r : safe.rows) {
            int w = Math.max(0, r.weight);
            total += w;
            // Only rows paying more than the stake (multiplier above ONE) count as wins.
            if (r.multiplier > CasinoGame.ONE) win += w;
            sum += w * (double) Math.max(0, r.multiplier);
            best = Math.max(best, r.multiplier);
        }
        int edge = CasinoConfig.get().houseEdge;
        // Return to player is the weighted mean multiplier divided by ONE. Example: two rows of
        // weight 50 with multipliers 0 and 2 × ONE give 100 × ONE / 100 / ONE = 1.0, shown as
        // 100%.
        double rtp = total > 0 ? sum / total / CasinoGame.ONE : 0;
        // The edge line caps the return at 1 − edge/100. Example: with an edge of 5 the return
        // above is shown as 95%.
        double withEdge = Math.min(rtp, 1 - edge / 100d);
        String winText = total > 0 ? fmt(win * 100d / total) + "%" : "–";
        Component line1 = Component.translatable("bidding.casino.editor.stats", winText,
                CasinoManager.formatMultiplier(best), fmt(rtp * 100) + "%");
        UiDraw.scaled(g, font, UiDraw.ellipsize(font, line1, Math.round((formW - 6) / 0.72f)),
                formX + 3, y + 4, 0.72f, c.text(), false);
        Component line2;
        int color;
        // Validation problems replace the edge line and turn it red, so the user sees the first
        // blocking issue.
        if (!problems.isEmpty()) {
            line2 = Component.literal("⚠ ").append(problems.getFirst());
            color = c.danger();
        } else {
            line2 = Component.translatable("bidding.casino.editor.edge", edge, fmt(withEdge * 100) + "%");
            color = c.success();
        }
        UiDraw.scaled(g, font, UiDraw.ellipsize(font, line2, Math.round((formW - 6) / 0.68f)),
                formX + 3, y + 14, 0.68f, color, false);
        // The command names the local player, or "Streamer" when none exists, and pays 10000 plus
        // the game code. Example: code 42 formats 10042 with Money.input.
        String host = minecraft != null && minecraft.player != null ? minecraft.player.getName().getString() : "Streamer";
        // The full copy-paste command including the game code
        Component cmd = Component.literal("/pay " + host + " " + Money.input(10000L + def.code))
                .withStyle(ChatFormatting.BOLD);
        // The short unsaved marker uses the same JSON comparison as the footer's Save button.
        boolean changedUnsaved = !json(def).equals(savedJson);
        MutableComponent foot = Component.translatable("bidding.casino.editor.command", cmd);
        if (changedUnsaved) foot.append(Component.literal("  · ")).append(
                Component.translatable("bidding.casino.editor.unsaved_short").withColor(c.gold()));
        UiDraw.scaled(g, font, UiDraw.ellipsize(font, foot, Math.round((formW - 6) / 0.65f)),
                formX + 3, y + 24, 0.65f, c.muted(), false);
    }

    /**
     * One decimal, using the UI's decimal separator.
     */
    private static String fmt(double value) {
        return String.format(java.util.Locale.ROOT, "%.1f", value).replace('.', comma());
    }

    /** Right preview: mini arena and the outcome table below it. */
    private void drawPreview(GuiGraphicsExtractor g, ModConfig c, long now) {
        sectionLabel(g, Component.translatable("bidding.casino.editor.preview"), previewX, bodyY + 2, c.gold());
        int top = bodyY + 18;
        // The arena keeps a ratio of about 0.62 of its width plus 40 pixels, limited by the body.
        // Example: previewW 242 gives 150 + 40 = 190.
        int h = Math.min((bodyY + bodyH) - top, Math.round(previewW * 0.62f) + 40);
        // Without a preview game (for example a draft with no rows) only the section label is
        // drawn.
        if (previewGame == null) return;

        String host = minecraft != null && minecraft.player != null ? minecraft.player.getName().getString() : "Streamer";
        CasinoRenderer.drawTable(g, font, previewGame, previewRound, List.of(), host,
                previewX, top, previewW, h, now);

        int y = top + h + 6;
        // The hint and outcome table appear only if at least one line fits below the arena.
        if (y + 12 > bodyY + bodyH) return;
        UiDraw.scaled(g, font, Component.translatable("bidding.casino.editor.preview.hint"),
                previewX, y, 0.62f, c.muted(), false);
        y += 10;
        var rows = previewGame.outcomes();
        int rowH = 10;
        // Rows that would cross the body bottom are cut off.
        for (int i = 0; i < rows.size() && y + rowH <= bodyY + bodyH; i++, y += rowH) {
            var o = rows.get(i);
            int color = CasinoMcRenderer.rarity(o.multiplier());
            g.fill(previewX, y + 2, previewX + 3, y + 7, color);
            if (o.item() != null) CasinoRenderer.drawItem(g, CasinoItems.stack(o.item()), previewX + 5, y, 9);
            int tx = previewX + (o.item() != null ? 16 : 6);
            Component name = previewGame.rowName(i);
            UiDraw.scaled(g, font, UiDraw.ellipsize(font, name,
                    Math.round((previewW - 60 - (tx - previewX)) / 0.65f)), tx, y + 1.5f, 0.65f, c.text(), false);
            // A zero multiplier shows a cross instead of a formatted ×0.
            Component mult = Component.literal(o.multiplier() == 0 ? "✖" : CasinoManager.formatMultiplier(o.multiplier()))
                    .withStyle(ChatFormatting.BOLD);
            UiDraw.scaled(g, font, mult, previewX + previewW - 4 - font.width(mult) * 0.7f, y + 1.5f, 0.7f, color, false);
        }
    }

    /** Template cards in a 3 or 4 column grid; a click picks one. */
    private void drawTemplatePicker(GuiGraphicsExtractor g, ModConfig c, int mouseX, int mouseY, long now) {
        // Uses the same area as the item picker: the form and preview columns, or the form alone
        // in compact mode.
        int x = formX;
        int w = compact ? formW : formW + previewW + 6;
        int top = bodyY + 20;
        sectionLabel(g, Component.translatable(templateForNew ? "bidding.casino.editor.pick_template"
                : "bidding.casino.editor.change_template"), x, bodyY + 4, c.gold());

        var templates = new ArrayList<CasinoGame.Template>();
        for (var t : CasinoGame.Template.values()) if (t.inEditor()) templates.add(t);
        // Example: w 362 + 242 + 6 = 610 ≥ 420 gives 4 columns of (610 − 15) / 4 = 148 pixels.
        int cols = w >= 420 ? 4 : 3;
        int gap = 5;
        int cardW = (w - gap * (cols - 1)) / cols;
        int rows = (templates.size() + cols - 1) / cols;
        // Card height divides the remaining body among the grid rows, clamped from 26 to 44
        // pixels.
        int cardH = Math.max(26, Math.min(44, (bodyY + bodyH - top - gap * (rows - 1)) / rows));
        for (int i = 0; i < templates.size(); i++) {
            var t = templates.get(i);
            // The icon comes from a built-in game of the same template, with the coin flip as
            // fallback.
            CasinoGame example = CasinoGame.builtins().stream()
                    .filter(b -> b.template() == t).findFirst().orElse(CasinoGame.COINFLIP);
            int cx = x + (i % cols) * (cardW + gap);
            int cy = top + (i / cols) * (cardH + gap);
            boolean hover = UiDraw.inside(mouseX, mouseY, cx, cy, cardW, cardH);
            int accent = CasinoRenderer.accent(t);
            if (hover) UiDraw.glow(g, cx, cy, cardW, cardH, accent, 0x50);
            UiDraw.roundRect(g, cx, cy, cardW, cardH,
                    UiDraw.withAlpha(UiDraw.lerpColor(accent, 0xFF000000, 0.80f), 0xE0));
            g.fillGradient(cx + 1, cy + 1, cx + cardW - 1, cy + cardH / 2,
                    UiDraw.withAlpha(accent, 0x30), 0);
            UiDraw.roundOutline(g, cx, cy, cardW, cardH, UiDraw.withAlpha(accent, hover ? 0xFF : 0x80));

            int icon = Math.min(18, cardH - 8);
            CasinoRenderer.drawIcon(g, example, cx + 4, cy + (cardH - icon) / 2, icon, now);
            int tx = cx + icon + 8;
            UiDraw.scaled(g, font, UiDraw.ellipsize(font, t.displayName().withStyle(ChatFormatting.BOLD),
                    Math.round((cx + cardW - 4 - tx) / 0.8f)), tx, cy + 4, 0.8f, c.text(), false);
            // Taller cards add the description, and at 40 pixels and more also the row limits.
            if (cardH >= 30) {
                Component desc = Component.translatable("bidding.casino.template." + t.key() + ".desc");
                UiDraw.scaled(g, font, UiDraw.ellipsize(font, desc,
                        Math.round((cx + cardW - 4 - tx) / 0.6f)), tx, cy + 15, 0.6f, c.muted(), false);
            }
            if (cardH >= 40) {
                Component rowInfo = Component.translatable(t.freeRows()
                                ? "bidding.casino.editor.free_rows" : "bidding.casino.editor.fixed_rows",
                        t.freeRows() ? t.maxRows() : t.defaultRows());
                UiDraw.scaled(g, font, rowInfo, tx, cy + 25, 0.55f, UiDraw.withAlpha(accent, 0xD0), false);
            }
            // Clicking a card calls chooseTemplate, which reads templateForNew to choose between a
            // new preset and a type change.
            hits.add(new Hit(cx, cy, cardW, cardH, () -> chooseTemplate(t)));
        }
    }

    // item picker

    private void openItemPicker(int row) {
        // Setting the row switches init into the item picker on the rebuild that follows.
        pickingItemRow = row;
        itemScroll = 0;
        rebuildWidgets();
    }

    private static List<String> allItems() {
        // The item registry doesn't change: build the sorted list once and reuse it.
        if (allItems == null) {
            var ids = new ArrayList<String>();
            BuiltInRegistries.ITEM.keySet().forEach(key -> {
                String id = key.toString();
                if (!id.equals("minecraft:air")) ids.add(id);
            });
            ids.sort(String::compareTo);
            allItems = ids;
        }
        return allItems;
    }

    /**
     * Shown first when the search is empty; entries the game does not know are skipped there.
     */
    private static final List<String> FAVORITES = List.of(
            "minecraft:diamond", "minecraft:emerald", "minecraft:gold_ingot", "minecraft:iron_ingot",
            "minecraft:netherite_ingot", "minecraft:copper_ingot", "minecraft:coal", "minecraft:redstone",
            "minecraft:lapis_lazuli", "minecraft:amethyst_shard", "minecraft:quartz", "minecraft:gold_nugget",
            "minecraft:diamond_block", "minecraft:emerald_block", "minecraft:gold_block", "minecraft:netherite_block",
            "minecraft:diamond_ore", "minecraft:ancient_debris", "minecraft:nether_star", "minecraft:totem_of_undying",
            "minecraft:enchanted_golden_apple", "minecraft:golden_apple", "minecraft:elytra", "minecraft:trident",
            "minecraft:dragon_egg", "minecraft:beacon", "minecraft:heart_of_the_sea", "minecraft:enchanted_book",
            "minecraft:experience_bottle", "minecraft:name_tag", "minecraft:saddle", "minecraft:music_disc_pigstep",
            "minecraft:cod", "minecraft:salmon", "minecraft:tropical_fish", "minecraft:pufferfish",
            "minecraft:zombie_head", "minecraft:skeleton_skull", "minecraft:creeper_head",
            "minecraft:wither_skeleton_skull", "minecraft:piglin_head", "minecraft:dragon_head",
            "minecraft:player_head", "minecraft:tnt", "minecraft:chest", "minecraft:ender_chest",
            "minecraft:shulker_box", "minecraft:dirt", "minecraft:stick", "minecraft:rotten_flesh",
            "minecraft:bone", "minecraft:poisonous_potato", "minecraft:cake", "minecraft:cookie");

    // Filtered list cached per search query, since rendering asks for it every frame.
    private String filteredFor;
    private List<String> filtered = List.of();

    /**
     * Rendering calls this every frame, so the result is reused until the trimmed, lowercased
     * query changes; filteredFor starts as null, so the first call always builds the list.
     */
    private List<String> filteredItems() {
        String q = itemQuery.trim().toLowerCase(Locale.ROOT);
        if (q.equals(filteredFor)) return filtered;
        // Empty query: favorites first, then all items
        var result = new LinkedHashSet<String>();
        if (q.isEmpty()) {
            for (String f : FAVORITES) if (CasinoItems.exists(f)) result.add(f);
            result.addAll(allItems());
        } else {
            for (String id : allItems()) {
                // Matches the query against the id and the display name, both in lower case.
                // Example: "gold" finds "minecraft:gold_ingot" by id.
                if (id.contains(q) || CasinoItems.name(id).getString().toLowerCase(Locale.ROOT).contains(q)) {
                    result.add(id);
                }
            }
        }
        filteredFor = q;
        // An unmodifiable copy, so callers cannot change the cached list.
        filtered = List.copyOf(result);
        return filtered;
    }

    private void drawItemPicker(GuiGraphicsExtractor g, ModConfig c, int mouseX, int mouseY) {
        int x = formX;
        int w = compact ? formW : formW + previewW + 6;
        sectionLabel(g, Component.translatable(pickingItemRow == -1
                        ? "bidding.casino.editor.items.title_icon" : "bidding.casino.editor.items.title"),
                x, bodyY + 4, c.gold());
        int top = bodyY + 40; // below the search bar
        // At least 4 columns of 18 pixels. Example: w 610 gives (610 − 8) / 18 = 33 columns.
        int cols = Math.max(4, (w - 8) / 18);
        int rows = Math.max(1, ((bodyY + bodyH - top) - 4) / 18);
        int gridW = cols * 18;
        int gx = x + (w - gridW) / 2;
        UiDraw.roundRect(g, gx - 4, top - 4, gridW + 8, rows * 18 + 8, 0xFFC6C6C6);
        UiDraw.roundOutline(g, gx - 4, top - 4, gridW + 8, rows * 18 + 8, 0xFF555555);

        var items = filteredItems();
        int totalRows = (items.size() + cols - 1) / cols;
        // Clamped here because mouseScrolled only guards the lower bound of itemScroll.
        itemScroll = Math.max(0, Math.min(itemScroll, Math.max(0, totalRows - rows)));

        String hover = null;
        for (int r = 0; r < rows; r++) {
            for (int col = 0; col < cols; col++) {
                int sx = gx + col * 18;
                int sy = top + r * 18;
                // Paints an inventory-style slot: grey fill, dark top and left edges, white bottom
                // and right edges.
                g.fill(sx, sy, sx + 18, sy + 18, 0xFF8B8B8B);
                g.fill(sx, sy, sx + 18 - 1, sy + 1, 0xFF373737);
                g.fill(sx, sy, sx + 1, sy + 18 - 1, 0xFF373737);
                g.fill(sx + 1, sy + 18 - 1, sx + 18, sy + 18, 0xFFFFFFFF);
                g.fill(sx + 18 - 1, sy + 1, sx + 18, sy + 18, 0xFFFFFFFF);
                // Index of the item in this slot, counting rows from the scroll offset.
                int index = (itemScroll + r) * cols + col;
                if (index >= items.size()) continue;
                String id = items.get(index);
                ItemStack stack = CasinoItems.stack(id);
                g.item(stack, sx + 1, sy + 1);
                if (UiDraw.inside(mouseX, mouseY, sx, sy, 18, 18)) {
                    g.fill(sx + 1, sy + 1, sx + 18 - 1, sy + 18 - 1, 0x80FFFFFF);
                    hover = id;
                }
                // Only slots that hold an item get a click target; it stores the id or, via
                // pickItem, sets the icon.
                hits.add(new Hit(sx, sy, 18, 18, () -> pickItem(id)));
            }
        }
        Component info = Component.translatable("bidding.casino.editor.items.count", items.size());
        UiDraw.scaled(g, font, info, x + w - 150 - font.width(info) * 0.6f, bodyY + 23, 0.6f, c.muted(), false);
        if (hover != null) {
            g.setComponentTooltipForNextFrame(font,
                    List.of(CasinoItems.name(hover), Component.literal(hover).withStyle(ChatFormatting.DARK_GRAY)),
                    mouseX, mouseY);
        }
        if (items.isEmpty()) {
            UiDraw.scaledCentered(g, font, Component.translatable("bidding.casino.editor.items.nothing"),
                    x + w / 2f, top + 20, 0.8f, 0xFF373737);
        }
    }

    @Override
    public boolean mouseClicked(net.minecraft.client.input.MouseButtonEvent event, boolean doubleClick) {
        // Transforms the event position the same way the drawn coordinates are transformed, so the
        // hit rectangles line up.
        double mx = transformMouseX(event.x());
        double my = transformMouseY(event.y());
        // Iterates a snapshot so an action that changes hits cannot disturb the loop; the first
        // matching target consumes the click before any widget sees it.
        for (var hit : List.copyOf(hits)) {
            if (UiDraw.inside(mx, my, hit.x(), hit.y(), hit.w(), hit.h())) {
                hit.action().run();
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling up gives −1 and down +1, one step per event.
        int dir = (int) -Math.signum(scrollY);
        // While the item picker is open, everything right of the list scrolls the grid.
        if (pickingItemRow > -2 && mouseX >= formX) {
            itemScroll = Math.max(0, itemScroll + dir);
            return true;
        }
        // Left of the form is the preset list; its upper bound is clamped when drawList runs.
        if (mouseX < formX) {
            listScroll = Math.max(0, listScroll + dir);
            return true;
        }
        // Rows scroll only over the form column, which in compact mode ends at formX + formW since
        // previewX equals formX there. Widgets are rebuilt only when the offset actually changed.
        if (draft != null && !pickingTemplate && mouseX < (compact ? formX + formW : previewX)) {
            int before = rowScroll;
            // Clamped to the last full page so the offset never passes the final row.
            rowScroll = Math.max(0, Math.min(rowScroll + dir, Math.max(0, draft.rows.size() - visibleRows)));
            if (rowScroll != before) rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        // Flush pending config writes before leaving the screen.
        CasinoConfig.flushSave();
        super.onClose();
    }

    /**
     * Decimal separator used in the chance, stats and multiplier texts: a comma in the German UI,
     * a point otherwise.
     */
    private static char comma() {
        return ModLang.isGermanUi() ? ',' : '.';
    }
}
