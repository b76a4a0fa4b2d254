/*
 * Client-side casino add-on that plugs into the bidding core through BiddingApi. At start-up it
 * loads custom games, then the config, then registers seven key mappings. It connects
 * CasinoManager to the core's payment, outgoing-payment, HUD, menu, OBS, diagnostics and summary
 * hooks, and adds a HUD layer, a world renderer, tick, lifecycle and join events, and the /bidding
 * casino command tree. Most command handlers change the CasinoConfig singleton, save it and
 * confirm in chat through ChatSafety. They return 1 on success and 0 on rejection, and Brigadier
 * reports that value as the command result. The static key fields and the two join flags are
 * shared between the join handler, the client tick and the command handlers.
 */
package de.dormefen.biddingcasino;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import de.dormefen.bidding.BiddingModClient;
import de.dormefen.bidding.api.BiddingApi;
import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.command.AmountArgument;
import de.dormefen.bidding.util.ChatSafety;
import de.dormefen.bidding.util.Money;
import de.dormefen.bidding.util.NumberParser;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Einstiegspunkt des Casino-Addons. Das Addon meldet sich über die
 * {@link BiddingApi} am Versteigerungs-Core an.
 *
 * Was hier hängt: der {@link CasinoManager} als Zahlungs-Handler, der
 * Casino-HUD vor dem Chat, das Menü-Symbol und der {@code /bidding casino}-
 * Zweig.
 */
public final class CasinoAddon implements ClientModInitializer {

    /**
     * Namespace for the key category, the HUD layer id and every key translation key, which key()
     * builds as "key.bidding_casino.<name>".
     */
    public static final String MOD_ID = "bidding_casino";
    public static final Logger LOGGER = LoggerFactory.getLogger("LiveBiddingCasino");

    /**
     * The seven mappings are assigned once in onInitializeClient and read afterwards by tick and
     * keys(), so neither may run before initialisation.
     */
    private static KeyMapping openKey;
    private static KeyMapping toggleKey;
    private static KeyMapping displayKey;
    private static KeyMapping layoutKey;
    private static KeyMapping payoutNextKey;
    private static KeyMapping payoutPrepareKey;
    private static KeyMapping payoutStopKey;
    /**
     * Set on every server join and cleared by the first tick that has a player and a GUI, so the
     * join notices appear once per join and only after a player exists.
     */
    private static boolean joinHint;
    /** Ausstehender Hinweis, dass der Auszahlungs-Modus beim Join zurückgesetzt wurde. */
    private static boolean autoResetNotice;

    /** GLFW-Tastencodes des Nummernblocks. */
    private static final int KEY_NUMPAD_DECIMAL = 330;
    private static final int KEY_NUMPAD_DIVIDE = 331;
    private static final int KEY_NUMPAD_SUBTRACT = 333;

    /**
     * Registration order matters: CustomGames before CasinoConfig (see the comment inside), keys
     * before any handler, and all hooks before the first tick or join can fire.
     */
    @Override
    public void onInitializeClient() {
        // Config and custom games are loaded before any key, handler or event is registered.
        // Custom games first, so the config's clean-up keeps their CUSTOM_ settings.
        CustomGames.load();
        CasinoConfig.load();
        // One shared category, so all seven casino keys appear together in the controls screen.
        KeyMapping.Category category =
                KeyMapping.Category.register(Identifier.fromNamespaceAndPath(MOD_ID, "main"));
        /* Standard-Tasten (alle frei umbelegbar):
         * Numpad / = Casino-Menü · Numpad * = Casino an/aus · Numpad - = Mini-HUD ·
         * Einfg = HUD-Layout · Numpad Enter = Auszahlung vorbereiten ·
         * Numpad , = Auto-Auszahlung stoppen/fortsetzen. "Nächste Auszahlung"
         * ist standardmäßig nicht belegt. */
        int unbound = com.mojang.blaze3d.platform.InputConstants.UNKNOWN.getValue();
        openKey = key("open", KEY_NUMPAD_DIVIDE, category);
        toggleKey = key("toggle", 332, category); /* Numpad *: Casino an/aus */
        displayKey = key("display", KEY_NUMPAD_SUBTRACT, category);
        layoutKey = key("layout", 260, category);
        payoutNextKey = key("payout_next", unbound, category);
        payoutPrepareKey = key("payout_prepare", 335, category);
        payoutStopKey = key("payout_stop", KEY_NUMPAD_DECIMAL, category);

        // The manager is a singleton, so capturing it once here is the same instance that later
        // calls to CasinoManager.get() return.
        CasinoManager casino = CasinoManager.get();
        // While casino.accepts(now) is false the handler returns null rather than a PaymentResult.
        // Otherwise the payment goes to onPayment with test flag false, whereas the test command
        // passes true.
        BiddingApi.registerPaymentHandler((player, amount, raw, now) ->
                casino.accepts(now) ? casino.onPayment(player, amount, raw, now, false) : null);
        BiddingApi.registerOutgoingPaymentListener(casino::onOutgoingPayment);
        // Evaluated anew on each call with the current wall-clock time, so whether the override is
        // active follows CasinoHud.active at that moment.
        BiddingApi.registerHudOverride(() -> CasinoHud.active(System.currentTimeMillis()));
        BiddingApi.registerMenu(new BiddingApi.MenuEntry(
                "♣",
                Component.translatable("bidding.casino.button"),
                Component.translatable("bidding.casino.button.tooltip"),
                CasinoScreen::new));
        // Diagnostics and summary are passed as method references, so their text is built at the
        // time the core asks for it, not at registration.
        BiddingApi.registerObsSection(CasinoObs.section());
        BiddingApi.registerDiagnostics(CasinoAddon::diagnostics);
        BiddingApi.registerSummarySection(CasinoAddon::summarySection);

        // Attached before the vanilla chat layer, so chat is drawn on top of the casino tables.
        HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT,
                Identifier.fromNamespaceAndPath(MOD_ID, "tables"), new CasinoHud());
        // The world board, when casino.json enables it.
        LevelRenderEvents.END_MAIN.register(CasinoWorldRenderer::render);

        // Runs at the end of every client tick, also in menus without a world, because tick itself
        // decides which parts need a player.
        ClientTickEvents.END_CLIENT_TICK.register(CasinoAddon::tick);
        // Runs once the client has started and its options are loaded, so the conflict check sees
        // the user's current bindings.
        ClientLifecycleEvents.CLIENT_STARTED.register(CasinoAddon::migrateKeyDefaults);
        // Queued writes of config, payouts and the game log are finished before the game exits.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            // Config first, then pending payouts, then the game log; each queued write is
            // completed here rather than lost on exit.
            CasinoConfig.flushSave();
            CasinoManager.flushSave();
            CasinoGameLog.shutdown();
        });
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // Triggers the reminder in tick; it is set even when no mode reset happens, so open
            // payouts are reported after every join.
            joinHint = true;
            /* Beim Server-Join den Auszahlungsmodus zur Sicherheit auf MANUAL
             * zurücksetzen, damit nicht versehentlich automatisch ausgezahlt wird. */
            CasinoConfig cfg = CasinoConfig.get();
            // The comparison ignores case, so "manual" counts as already reset. Any other value,
            // AUTO, SEMI or anything unexpected, is replaced.
            if (!"MANUAL".equalsIgnoreCase(cfg.payoutMode)) {
                cfg.payoutMode = "MANUAL";
                // flushSave writes at once instead of queueing, so the MANUAL mode is on disk
                // before anything else can happen in this session.
                CasinoConfig.flushSave();
                autoResetNotice = true;
                LOGGER.info("[Casino] Server gejoint: Auszahlungsmodus zur Sicherheit auf MANUAL zurückgesetzt.");
            }
            // The pause is cleared on every join; with the mode now MANUAL this starts no
            // automatic payouts by itself.
            CasinoManager.get().setAutoPaused(false);
        });
        // Command registration runs on every dispatcher rebuild, so the tree must be built
        // entirely by registerCommands without side effects.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                registerCommands(dispatcher));

        LOGGER.info("[Casino] Live Bidding: Casino initialisiert – Made by ExampleMaker.");
    }

    /**
     * Alle registrierten Casino-Tasten – gemerkt für die einmalige
     * Standard-Migration ({@link #migrateKeyDefaults}).
     */
    private static final List<KeyMapping> KEYS = new ArrayList<>();

    /**
     * Builds the translation key from MOD_ID and name, registers the mapping with Fabric so it is
     * saved in the options, and records it in KEYS.
     */
    private static KeyMapping key(String name, int defaultKey, KeyMapping.Category category) {
        KeyMapping mapping = KeyMappingHelper.registerKeyMapping(
                new KeyMapping("key." + MOD_ID + "." + name,
                        com.mojang.blaze3d.platform.InputConstants.Type.KEYSYM,
                        defaultKey, category));
        KEYS.add(mapping);
        return mapping;
    }

    /**
     * Einmalige Migration: ungebundene Casino-Tasten bekommen ihre
     * Standardbelegung, sofern keine andere Taste diese schon belegt.
     */
    private static void migrateKeyDefaults(net.minecraft.client.Minecraft client) {
        CasinoConfig cfg = CasinoConfig.get();
        if (cfg.keyDefaultsVersion >= 2 || client.options == null) return;
        boolean changed = false;
        for (KeyMapping mine : KEYS) {
            // Skips keys the user has bound themselves and keys whose default is UNKNOWN, such as
            // payout_next, which has nothing to restore.
            if (!mine.isUnbound()
                    || mine.getDefaultKey().getValue()
                    == com.mojang.blaze3d.platform.InputConstants.UNKNOWN.getValue()) continue;
            boolean conflict = false;
            // The own mapping and other unbound mappings cannot conflict, so they are skipped
            // before the bound-key comparison.
            for (KeyMapping other : client.options.keyMappings) {
                if (other == mine || other.isUnbound()) continue;
                // Example: if "open" is unbound and another mod's key already sits on the same
                // numpad key, conflict becomes true and "open" stays unbound.
                if (KeyMappingHelper.getBoundKeyOf(other).equals(mine.getDefaultKey())) {
                    conflict = true;
                    break;
                }
            }
            if (!conflict) {
                mine.setKey(mine.getDefaultKey());
                changed = true;
            }
        }
        // resetMapping rebuilds the key lookup table after setKey so the new binding takes effect,
        // and options.save persists it; both run only if something changed.
        if (changed) {
            KeyMapping.resetMapping();
            client.options.save();
        }
        // The version is stored even when nothing was changed, so the migration never repeats for
        // this config.
        cfg.keyDefaultsVersion = 2;
        CasinoConfig.save();
    }

    /**
     * CasinoManager and sounds are ticked before the player check, so rounds and timers advance
     * even without a world. Key handling and join notices need a player and a GUI. Any
     * RuntimeException is logged and swallowed, so one faulty tick does not propagate out of the
     * tick event.
     */
    private static void tick(net.minecraft.client.Minecraft client) {
        try {
        CasinoManager casino = CasinoManager.get();
        long now = System.currentTimeMillis();
        casino.tick(now);
        CasinoSounds.tick(now);
        if (client.player == null || client.gui == null) return;
        // Both join flags are cleared before any message is sent, so a failing message cannot make
        // the notice repeat on every tick.
        if (joinHint) {
            joinHint = false;
            if (autoResetNotice) {
                autoResetNotice = false;
                ChatSafety.info(Component.translatable("bidding.casino.auto_reset_notice"));
            }
            // Only shown when payouts are open; the count and the formatted total come from the
            // manager at this tick.
            if (casino.openPayoutCount() > 0) {
                ChatSafety.info("bidding.casino.open_payouts",
                        casino.openPayoutCount(), Money.format(casino.openPayoutTotal()));
            }
        }
        /* Bei offenem Screen alle gepufferten Tastendrücke verwerfen. */
        if (client.gui.screen() != null) {
            while (openKey.consumeClick()); while (toggleKey.consumeClick());
            while (displayKey.consumeClick()); while (layoutKey.consumeClick());
            while (payoutNextKey.consumeClick()); while (payoutPrepareKey.consumeClick());
            while (payoutStopKey.consumeClick());
            // Returning here keeps key presses made while typing in a screen from firing once it
            // closes, since every queued click of all seven keys was drained above.
            return;
        }
        // Each key handles at most one click per tick here; additional queued clicks are handled
        // on later ticks.
        if (openKey.consumeClick()) client.gui.setScreen(new CasinoScreen(null));
        // Flips the stored enabled flag; toggle also saves and confirms in chat.
        if (toggleKey.consumeClick()) toggle(!CasinoConfig.get().enabled);
        if (displayKey.consumeClick()) minihudCycle();
        // cycleHudMode only advances the value; setHudMode then saves it and sends the message for
        // the new mode.
        if (layoutKey.consumeClick()) { CasinoConfig.get().cycleHudMode();
            setHudMode(CasinoConfig.get().hudMode); }
        if (payoutNextKey.consumeClick()) payoutNext();
        if (payoutPrepareKey.consumeClick()) preparePayout(client);
        // Pause toggles on every press, and the message is chosen from the state after the change.
        if (payoutStopKey.consumeClick()) {
            casino.setAutoPaused(!casino.autoPaused());
            ChatSafety.info(casino.autoPaused()
                    ? "bidding.casino.auto_stopped" : "bidding.casino.auto_resumed");
        }
        } catch (RuntimeException e) {
            LOGGER.error("[Casino] Fehler im Client-Tick (wird ignoriert).", e);
        }
    }

    private static void registerCommands(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // The whole tree hangs under /bidding casino; the bare command opens the casino screen,
        // and hud and editor open their screens through the same openLater call. Brigadier
        // enforces the argument ranges before any handler runs: happyhour minutes 1 to 240 and
        // advantage 1 to 40. limit with only a game shows that game's limits, while min and max
        // together set both. Game names go through suggestGames and parseGame.
        dispatcher.register(ClientCommands.literal("bidding").then(ClientCommands.literal("casino")
                .executes(ctx -> BiddingModClient.openLater(() -> new CasinoScreen(null)))
                .then(ClientCommands.literal("on").executes(ctx -> toggle(true)))
                .then(ClientCommands.literal("off").executes(ctx -> toggle(false)))
                .then(ClientCommands.literal("hud").executes(ctx -> BiddingModClient.openLater(() -> new CasinoHudEditorScreen(null))))
                .then(ClientCommands.literal("editor").executes(ctx -> BiddingModClient.openLater(() -> new CasinoGameEditorScreen(null))))
                .then(ClientCommands.literal("games").executes(ctx -> games()))
                .then(ClientCommands.literal("stats").executes(ctx -> stats()))
                .then(ClientCommands.literal("demo").executes(ctx -> demo()))
                .then(ClientCommands.literal("sounds")
                        .executes(ctx -> setGameSounds(!CasinoConfig.get().gameSounds))
                        .then(ClientCommands.literal("on").executes(ctx -> setGameSounds(true)))
                        .then(ClientCommands.literal("off").executes(ctx -> setGameSounds(false))))
                .then(ClientCommands.literal("advertise")
                        .executes(ctx -> advertise()))
                .then(ClientCommands.literal("happyhour")
                        .executes(ctx -> happyHour(CasinoConfig.get().happyHourMinutes,
                                CasinoConfig.get().happyHourEdge))
                        .then(ClientCommands.literal("off")
                                .executes(ctx -> stopHappyHour()))
                        .then(ClientCommands.argument("minuten", IntegerArgumentType.integer(1, 240))
                                .executes(ctx -> happyHour(IntegerArgumentType.getInteger(ctx, "minuten"),
                                        CasinoConfig.get().happyHourEdge))
                                .then(ClientCommands.argument("vorteil",
                                                IntegerArgumentType.integer(1, 40))
                                        .executes(ctx -> happyHour(
                                                IntegerArgumentType.getInteger(ctx, "minuten"),
                                                IntegerArgumentType.getInteger(ctx, "vorteil"))))))
                .then(ClientCommands.literal("pay").executes(ctx -> payoutNext()))
                .then(ClientCommands.literal("prepare")
                        .executes(ctx -> {
                            // preparePayout is handed to client.execute instead of running inline,
                            // and the command reports 1 no matter the outcome, which preparePayout
                            // itself reports in chat.
                            net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
                            client.execute(() -> preparePayout(client));
                            return 1;
                        }))
                .then(ClientCommands.literal("bigwin")
                        .executes(ctx -> bigWinPreview(false))
                        .then(ClientCommands.literal("jackpot")
                                .executes(ctx -> bigWinPreview(true))))
                .then(ClientCommands.literal("stop").executes(ctx -> {
                    // Only the pause flag is set; the payout mode stays as configured, so resume
                    // can continue in the same mode.
                    CasinoManager.get().setAutoPaused(true);
                    ChatSafety.info("bidding.casino.auto_stopped");
                    return 1;
                }))
                .then(ClientCommands.literal("resume").executes(ctx -> {
                    CasinoManager.get().setAutoPaused(false);
                    ChatSafety.info("bidding.casino.auto_resumed");
                    // The manager ticks at once after unpausing instead of waiting for the next
                    // client tick.
                    CasinoManager.get().tick(System.currentTimeMillis());
                    return 1;
                }))
                .then(ClientCommands.literal("autopay")
                        .executes(ctx -> toggleAutoPay())
                        .then(ClientCommands.literal("on").executes(ctx -> setPayoutMode("AUTO")))
                        .then(ClientCommands.literal("off").executes(ctx -> setPayoutMode("MANUAL")))
                        .then(ClientCommands.literal("semi").executes(ctx -> setPayoutMode("SEMI")))
                        .then(ClientCommands.literal("max")
                                .then(ClientCommands.argument("betrag", AmountArgument.amount())
                                        .executes(CasinoAddon::setAutoPayMax))))
                .then(ClientCommands.literal("payout")
                        .executes(ctx -> cyclePayout())
                        .then(ClientCommands.literal("auto").executes(ctx -> setPayoutMode("AUTO")))
                        .then(ClientCommands.literal("semi").executes(ctx -> setPayoutMode("SEMI")))
                        .then(ClientCommands.literal("manual").executes(ctx -> setPayoutMode("MANUAL"))))
                .then(ClientCommands.literal("help").executes(ctx -> {
                    // Sends one translated help text covering the casino subcommands.
                    ChatSafety.info(Component.translatable("bidding.command.help.casino"));
                    return 1;
                }))
                .then(ClientCommands.literal("hudmode")
                        .executes(ctx -> { CasinoConfig.get().cycleHudMode();
                            // Without an argument the mode is advanced, then setHudMode saves it
                            // and announces it.
                            return setHudMode(CasinoConfig.get().hudMode); })
                        .then(ClientCommands.literal("stacked").executes(ctx -> setHudMode("STACKED")))
                        .then(ClientCommands.literal("individual").executes(ctx -> setHudMode("INDIVIDUAL")))
                        .then(ClientCommands.literal("stage").executes(ctx -> setHudMode("STAGE"))))
                .then(ClientCommands.literal("crash")
                        .executes(ctx -> setCrashMode(!CasinoConfig.get().game(CasinoGame.CRASH).crashReal))
                        .then(ClientCommands.literal("target").executes(ctx -> setCrashMode(false)))
                        .then(ClientCommands.literal("real").executes(ctx -> setCrashMode(true))))
                .then(ClientCommands.literal("minihud")
                        .executes(ctx -> minihudCycle())
                        .then(ClientCommands.literal("live").executes(ctx -> setMinihudMode("LIVE")))
                        .then(ClientCommands.literal("on").executes(ctx -> setMinihudMode("ON")))
                        .then(ClientCommands.literal("off").executes(ctx -> setMinihudMode("OFF"))))
                .then(ClientCommands.literal("limit")
                        .then(ClientCommands.argument("spiel", StringArgumentType.word())
                                .suggests(CasinoAddon::suggestGames)
                                .executes(CasinoAddon::showLimit)
                                .then(ClientCommands.argument("min", AmountArgument.amount())
                                        .then(ClientCommands.argument("max", AmountArgument.amount())
                                                .executes(CasinoAddon::setLimit)))))
                .then(ClientCommands.literal("min")
                        .then(ClientCommands.argument("spiel", StringArgumentType.word())
                                .suggests(CasinoAddon::suggestGames)
                                .then(ClientCommands.argument("betrag", AmountArgument.amount())
                                        .executes(CasinoAddon::setMinLimit))))
                .then(ClientCommands.literal("max")
                        .then(ClientCommands.argument("spiel", StringArgumentType.word())
                                .suggests(CasinoAddon::suggestGames)
                                .then(ClientCommands.argument("betrag", AmountArgument.amount())
                                        .executes(CasinoAddon::setMaxLimit))))
                .then(ClientCommands.literal("chat")
                        .executes(ctx -> toggleChat())
                        .then(ClientCommands.literal("on").executes(ctx -> setChat(true)))
                        .then(ClientCommands.literal("off").executes(ctx -> setChat(false))))
                .then(ClientCommands.literal("mult")
                        .then(ClientCommands.argument("spiel", StringArgumentType.word())
                                .suggests(CasinoAddon::suggestGames)
                                .executes(CasinoAddon::showMultiplier)
                                .then(ClientCommands.argument("quote", StringArgumentType.word())
                                        .executes(CasinoAddon::setMultiplier))))
                .then(ClientCommands.literal("test")
                        .then(ClientCommands.argument("spieler", StringArgumentType.word())
                                .then(ClientCommands.argument("betrag", AmountArgument.amount())
                                        .executes(CasinoAddon::test))))
                .then(ClientCommands.literal("log").executes(ctx -> {
                    // openLogFile reports success as a boolean; either way the command returns 1
                    // and only the message differs.
                    if (CasinoGameLog.openLogFile()) {
                        ChatSafety.info("bidding.casino.log_opened");
                    } else {
                        ChatSafety.info("bidding.casino.log_open_error");
                    }
                    return 1;
                }))
                .then(ClientCommands.literal("reset").executes(ctx -> {
                    // Clears the session statistics that stats and summarySection read, then
                    // confirms.
                    CasinoManager.get().resetSessionStats();
                    ChatSafety.info("bidding.casino.stats_reset");
                    return 1;
                }))));
    }

    /** Nächster Mini-HUD-Modus (mit Hinweis). */
    private static int minihudCycle() {
        CasinoConfig.get().cycleMiniLiveHudMode();
        CasinoConfig.save();
        return notifyMinihud();
    }

    /**
     * The string is stored as given; notifyMinihud shows the disabled message for every value
     * other than LIVE and ON, "OFF" included.
     */
    private static int setMinihudMode(String mode) {
        CasinoConfig.get().miniLiveHudMode = mode;
        CasinoConfig.save();
        return notifyMinihud();
    }

    /**
     * Crash mode lives in the CRASH game settings, not in the global config; the bare crash
     * command passes the inverse of the current value.
     */
    private static int setCrashMode(boolean real) {
        CasinoConfig.get().game(de.dormefen.biddingcasino.CasinoGame.CRASH).crashReal = real;
        CasinoConfig.save();
        ChatSafety.info(real ? "bidding.casino.crash_mode.real" : "bidding.casino.crash_mode.target");
        return 1;
    }

    /**
     * The message key is built from the lower-cased mode, e.g. "INDIVIDUAL" gives
     * "bidding.casino.hud_mode.set.individual". Locale.ROOT keeps this mapping the same in every
     * locale (a Turkish locale would change the I), and each mode needs a matching translation.
     */
    private static int setHudMode(String mode) {
        CasinoConfig.get().hudMode = mode;
        CasinoConfig.save();
        ChatSafety.info("bidding.casino.hud_mode.set." + mode.toLowerCase(java.util.Locale.ROOT));
        return 1;
    }

    /**
     * A switch on a String throws NullPointerException for null, so miniLiveHudMode must hold a
     * value here.
     */
    private static int notifyMinihud() {
        String mode = CasinoConfig.get().miniLiveHudMode;
        switch (mode) {
            case "LIVE" -> ChatSafety.info("bidding.casino.mini_hud.mode_live");
            case "ON" -> ChatSafety.info("bidding.casino.mini_hud.mode_on");
            default -> ChatSafety.info("bidding.casino.mini_hud.disabled");
        }
        return 1;
    }

    /**
     * Example: mode AUTO but paused is not active, so the else branch runs and switching "toggles"
     * to AUTO and unpaused. Only AUTO and not paused switches to MANUAL; SEMI or MANUAL switch to
     * full AUTO.
     */
    private static int toggleAutoPay() {
        CasinoConfig cfg = CasinoConfig.get();
        CasinoManager casino = CasinoManager.get();
        /* Toggle orientiert sich an der WIRKSAMKEIT, nicht am rohen Flag: ist
         * Auto-Auszahlung wirksam an, ausschalten – sonst Voll-Auto einschalten
         * (hebt auch eine Pause auf). */
        if ("AUTO".equals(cfg.payoutMode) && !casino.autoPaused()) {
            cfg.payoutMode = "MANUAL";
            CasinoConfig.save();
            ChatSafety.info("bidding.casino.autopay_disabled");
        } else {
            cfg.payoutMode = "AUTO";
            casino.setAutoPaused(false);
            CasinoConfig.save();
            ChatSafety.info("bidding.casino.autopay_enabled");
            // Ticks right after saving, so an open payout can go out without waiting for the next
            // client tick.
            casino.tick(System.currentTimeMillis());
        }
        return 1;
    }

    /** Wechselt zum nächsten Auszahlungsmodus. */
    private static int cyclePayout() {
        CasinoConfig cfg = CasinoConfig.get();
        CasinoManager casino = CasinoManager.get();
        cfg.cyclePayoutMode();
        if ("AUTO".equals(cfg.payoutMode)) {
            casino.setAutoPaused(false);
            casino.tick(System.currentTimeMillis());
        }
        CasinoConfig.save();
        return notifyPayoutMode();
    }

    /**
     * AUTO and SEMI both lift the pause and tick at once; MANUAL leaves the pause flag as it was.
     * The mode string is stored without checks, and all callers pass one of the three literals.
     */
    private static int setPayoutMode(String mode) {
        CasinoConfig cfg = CasinoConfig.get();
        CasinoManager casino = CasinoManager.get();
        cfg.payoutMode = mode;
        if ("AUTO".equals(mode) || "SEMI".equals(mode)) {
            casino.setAutoPaused(false);
            casino.tick(System.currentTimeMillis());
        }
        CasinoConfig.save();
        return notifyPayoutMode();
    }

    /** Chat-Bestätigung je nach Auszahlungsmodus. */
    private static int notifyPayoutMode() {
        String mode = CasinoConfig.get().payoutMode;
        switch (mode) {
            case "AUTO" -> ChatSafety.info("bidding.casino.autopay_enabled");
            case "SEMI" -> ChatSafety.info("bidding.casino.autopay_semi");
            default -> ChatSafety.info("bidding.casino.autopay_disabled");
        }
        return 1;
    }

    /**
     * Zero or negative amounts are rejected with 0 and nothing stored; any positive amount becomes
     * the new limit unchanged.
     */
    private static int setAutoPayMax(CommandContext<FabricClientCommandSource> ctx) {
        long amount = AmountArgument.getAmount(ctx, "betrag");
        if (amount <= 0) {
            ChatSafety.info("bidding.casino.limit_invalid");
            return 0;
        }
        CasinoConfig.get().autoPayoutMax = amount;
        CasinoConfig.save();
        ChatSafety.info("bidding.casino.autopay_max_set", Money.format(amount));
        return 1;
    }

    /**
     * Only switching on with mode AUTO lifts the pause; switching off leaves the pause flag alone,
     * so it stays as it was when the casino is switched on again.
     */
    private static int toggle(boolean on) {
        CasinoConfig.get().enabled = on;
        if (on && "AUTO".equals(CasinoConfig.get().payoutMode)) {
            CasinoManager.get().setAutoPaused(false);
        }
        CasinoConfig.save();
        ChatSafety.info(on ? "bidding.casino.enabled" : "bidding.casino.disabled");
        return 1;
    }

    /** Das Spiel-Menü im Chat: Code, Name, Limits, Quote – auf einen Blick. */
    private static int games() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        String host = mc.player != null ? mc.player.getName().getString() : "Streamer";
        int edge = CasinoConfig.get().houseEdge;
        ChatSafety.info("bidding.casino.games_title", host);
        for (CasinoGame game : CasinoGame.values()) {
            CasinoConfig.GameSettings settings = CasinoConfig.get().game(game);
            Component code = game.suffix() == null
                    ? Component.translatable("bidding.casino.code_whole")
                    : Component.literal(game.suffix());
            ChatSafety.info(Component.translatable("bidding.casino.games_line",
                    code, game.displayName(),
                    Money.format(settings.minBet), Money.format(settings.maxBet),
                    CasinoManager.formatMultiplier(CasinoManager.effectiveMultiplier(game)),
                    Component.translatable(settings.enabled ? "bidding.settings.state.on"
                            : "bidding.settings.state.off")));
        }
        ChatSafety.info("bidding.casino.games_edge", edge, 100 - edge);
        return 1;
    }

    /**
     * Session-Zahlen pro Spiel: Runden, Einsatz, Auszahlung, tatsächliche und
     * erwartete Auszahlungsquote sowie Gewinne.
     */
    private static int stats() {
        java.util.List<CasinoManager.GameStats> list = CasinoManager.get().gameStats();
        if (list.isEmpty()) {
            ChatSafety.info("bidding.casino.stats.empty");
            return 1;
        }
        CasinoManager.Stats total = CasinoManager.get().stats();
        ChatSafety.info("bidding.casino.stats.title", total.rounds(), Money.format(total.bets()));
        for (CasinoManager.GameStats s : list) {
            Component code = s.game().suffix() == null
                    ? Component.translatable("bidding.casino.code_whole")
                    : Component.literal(s.game().suffix());
            ChatSafety.info(Component.translatable("bidding.casino.stats.line",
                    code, s.game().displayName(), s.rounds(),
                    Money.format(s.wagered()), Money.format(s.paid()),
                    Math.round(s.payoutRate() * 100.0), Math.round(CasinoManager.get().expectedRate(s.game()) * 100.0),
                    s.wins()));
        }
        return 1;
    }

    /** Startet Vorführ-Runden und meldet deren Anzahl im Chat. */
    private static int demo() {
        int started = CasinoManager.get().triggerDemo();
        ChatSafety.info(started > 0 ? "bidding.casino.demo.started"
                : started < 0 ? "bidding.casino.demo.paused" : "bidding.casino.demo.none", started);
        return started > 0 ? 1 : 0;
    }

    /**
     * Startet die Happy Hour; ohne Argumente mit Minuten/Vorteil aus der
     * Konfiguration. Wird nicht gestartet, meldet der Chat den normalen
     * Hausvorteil.
     */
    private static int happyHour(int minutes, int edge) {
        CasinoConfig config = CasinoConfig.get();
        CasinoManager.HappyHourResult result = CasinoManager.get()
                .startHappyHour(minutes, edge, System.currentTimeMillis());
        if (result != CasinoManager.HappyHourResult.STARTED) {
            ChatSafety.info("bidding.casino.happy.no_better", config.houseEdge);
            return 0;
        }
        ChatSafety.info("bidding.casino.happy.started",
                config.happyHourMinutes, config.happyHourEdge, 100 - config.happyHourEdge);
        return 1;
    }

    /**
     * Only STOPPED counts as stopped; every other result is reported as "not running" and returns
     * 0.
     */
    private static int stopHappyHour() {
        boolean stopped = CasinoManager.get().stopHappyHour(System.currentTimeMillis())
                == CasinoManager.HappyHourResult.STOPPED;
        ChatSafety.info(stopped
                ? "bidding.casino.happy.stopped" : "bidding.casino.happy.not_running");
        return stopped ? 1 : 0;
    }

    /**
     * Abschnitt im Session-Zusammenfassungs-Screen: Runden, Einsatz,
     * Auszahlung, größter Gewinn, Ergebnis.
     */
    private static BiddingApi.SummarySection summarySection() {
        CasinoManager casino = CasinoManager.get();
        CasinoManager.Stats stats = casino.stats();
        if (stats.rounds() == 0) return null;
        de.dormefen.bidding.config.ModConfig c = de.dormefen.bidding.config.ModConfig.get();
        java.util.List<BiddingApi.SummaryLine> lines = new java.util.ArrayList<>();
        lines.add(new BiddingApi.SummaryLine(Component.translatable("bidding.casino.summary.rounds"),
                String.valueOf(stats.rounds()), 0));
        lines.add(new BiddingApi.SummaryLine(Component.translatable("bidding.casino.summary.bets"),
                Money.format(stats.bets()), 0));
        lines.add(new BiddingApi.SummaryLine(Component.translatable("bidding.casino.summary.paid"),
                Money.format(stats.paid() + stats.owed()), c.success()));
        java.util.List<CasinoSeat> top = casino.topWins();
        if (!top.isEmpty()) {
            CasinoSeat best = top.getFirst();
            lines.add(new BiddingApi.SummaryLine(
                    Component.translatable("bidding.casino.summary.biggest"),
                    best.player() + " +" + Money.compact(best.payout()), c.gold()));
        }
        long profit = stats.profit();
        lines.add(new BiddingApi.SummaryLine(
                Component.translatable("bidding.casino.summary.result"),
                (profit < 0 ? "−" : "+") + Money.format(Math.abs(profit)),
                profit < 0 ? c.danger() : c.success(), true));
        return new BiddingApi.SummarySection(Component.translatable("bidding.casino.summary.title"),
                lines);
    }

    /**
     * Sets the sound flag; the bare sounds command passes the inverse of the current value.
     */
    private static int setGameSounds(boolean on) {
        CasinoConfig.get().gameSounds = on;
        CasinoConfig.save();
        ChatSafety.info(on ? "bidding.casino.sounds.on" : "bidding.casino.sounds.off");
        return 1;
    }

    /** Sendet die Casino-Werbung; wird sie nicht gesendet, steht der Grund im Chat. */
    private static int advertise() {
        CasinoManager.AdvertiseResult result =
                CasinoManager.get().advertise(System.currentTimeMillis());
        if (result != CasinoManager.AdvertiseResult.SENT) {
            ChatSafety.info("bidding.casino.advertise." + result.name().toLowerCase(java.util.Locale.ROOT));
        }
        return result == CasinoManager.AdvertiseResult.SENT ? 1 : 0;
    }

    /** Sendet die nächste offene Auszahlung (nicht im Modus MANUAL). */
    private static int payoutNext() {
        if ("MANUAL".equals(CasinoConfig.get().payoutMode)) {
            ChatSafety.info("bidding.casino.manual_mode");
            return 0;
        }
        CasinoManager.SendResult result = CasinoManager.get().sendNext(System.currentTimeMillis());
        ChatSafety.info("bidding.casino.send." + result.name().toLowerCase(java.util.Locale.ROOT));
        return result == CasinoManager.SendResult.SENT ? 1 : 0;
    }

    /** Legt einen manuellen Auszahlungsbefehl in das normale Chat-Eingabefeld. */
    private static int preparePayout(net.minecraft.client.Minecraft client) {
        CasinoManager casino = CasinoManager.get();
        long now = System.currentTimeMillis();
        Payout payout = casino.nextOpenPayout(now);
        if (payout == null) {
            ChatSafety.info("bidding.casino.send.not_open");
            return 0;
        }
        String command = CasinoManager.payCommand(payout);
        if (command == null || client.gui == null) {
            ChatSafety.info("bidding.casino.send.invalid_name");
            return 0;
        }
        casino.markPrepared(payout, now);
        client.gui.setScreen(new ChatScreen("/" + command, false));
        return 1;
    }

    /** Testlauf für die große Gewinn-Karte. */
    private static int bigWinPreview(boolean jackpot) {
        if (!CasinoConfig.get().bigWinCard) {
            ChatSafety.info("bidding.casino.bigwin.off");
            return 0;
        }
        net.minecraft.client.Minecraft client = net.minecraft.client.Minecraft.getInstance();
        String name = client.player != null ? client.player.getName().getString() : "Steve";
        CasinoManager.get().previewBigWin(jackpot, name, System.currentTimeMillis());
        return 1;
    }

    /**
     * The player name is taken as typed. Any result other than HANDLED is reported with the
     * formatted amount and returns 0.
     */
    private static int test(CommandContext<FabricClientCommandSource> ctx) {
        String player = StringArgumentType.getString(ctx, "spieler");
        long amount = AmountArgument.getAmount(ctx, "betrag");
        /* Läuft über denselben Zahlungspfad wie eine echte Zahlung, nur als Test
         * markiert. */
        AuctionManager.PaymentResult result = CasinoManager.get().onPayment(
                player, amount, "[TEST via /bidding casino test]", System.currentTimeMillis(), true);
        if (result != AuctionManager.PaymentResult.HANDLED) {
            ChatSafety.info("bidding.casino.test_no_game", Money.format(amount));
        }
        return result == AuctionManager.PaymentResult.HANDLED ? 1 : 0;
    }

    /** Statuszeile für den Diagnose-Export. */
    private static String diagnostics() {
        CasinoManager casino = CasinoManager.get();
        CasinoConfig config = CasinoConfig.get();
        long now = System.currentTimeMillis();
        return "Casino-Addon: " + casino.status(now)
                + " · payout " + config.payoutMode
                + (config.happyHour(now)
                ? " · happy hour " + config.happyHourEdge + "% ("
                + NumberParser.formatClock((int) (config.happyHourRemainingMs(now) / 1000L)) + ")" : "")
                + (casino.lastCallRemainingMs(now) >= 0 ? " · last call" : "")
                + (casino.autoPaused() ? " (paused)" : "")
                + " · house edge " + config.houseEdge + "%"
                + " · open payouts " + casino.openPayoutCount()
                + " (" + Money.format(casino.openPayoutTotal()) + ")"
                + " · pot " + Money.format(casino.pot())
                + " · tables live " + casino.activeRounds().size()
                + " · waiting " + casino.waitingCount()
                + " · auto max " + Money.format(config.autoPayoutMax)
                + " · loss limit " + Money.format(config.lossLimit);
    }

    /**
     * Tab-Vorschläge: Spiel-Codes UND Spielschlüssel – und "all" für den
     * Gesamt-Befehl.
     */
    private static java.util.concurrent.CompletableFuture<Suggestions> suggestGames(
            CommandContext<FabricClientCommandSource> context, SuggestionsBuilder builder) {
        String remaining = builder.getRemainingLowerCase();
        List<String> suggestions = new ArrayList<>();
        suggestions.add("all");
        for (CasinoGame game : CasinoGame.values()) {
            suggestions.add(String.valueOf(game.code()));
            suggestions.add(game.key());
        }
        for (String s : suggestions) if (s.startsWith(remaining)) builder.suggest(s);
        return builder.buildFuture();
    }

    /** Code (mit/ohne Punkt) ODER Name als Spielwahl. */
    private static CasinoGame parseGame(String input) {
        if (input == null) return null;
        String s = input.trim().toLowerCase(java.util.Locale.ROOT);
        try {
            CasinoGame g = CasinoGame.byCode(Integer.parseInt(s));
            if (g != null) return g;
        } catch (NumberFormatException ignored) { }
        if (s.startsWith(".")) {
            try {
                CasinoGame g = CasinoGame.byCode(Integer.parseInt(s.substring(1)));
                if (g != null) return g;
            } catch (NumberFormatException ignored) { }
        }
        /* Schlüssel, Enum-Namen und Namen eigener Spiele haben Vorrang vor den
         * Aliasen. */
        for (CasinoGame g : CasinoGame.values()) {
            // Key and enum name are compared against the trimmed, lower-cased input; custom names
            // count only for non-builtin games, with spaces removed on both sides.
            if (g.key().equals(s) || g.name().toLowerCase(java.util.Locale.ROOT).equals(s)) return g;
            if (!g.builtin() && g.customName() != null
                    && g.customName().toLowerCase(java.util.Locale.ROOT).replace(" ", "")
                    .equals(s.replace(" ", ""))) return g;
        }
        /* Zusätzliche Aliase (deutsch und englisch). */
        return switch (s) {
            case "schatz", "lotto" -> CasinoGame.TREASURE;
            case "wuerfel", "würfel" -> CasinoGame.DICE;
            case "karten", "poker" -> CasinoGame.CARDS;
            case "rad" -> CasinoGame.WHEEL;
            case "muenzwurf", "münzwurf", "coin" -> CasinoGame.COINFLIP;
            case "slot", "automat", "spielautomat" -> CasinoGame.SLOTS;
            case "truhe", "kiste", "chest", "case" -> CasinoGame.CRATE;
            case "redstone", "plinko" -> CasinoGame.DROPPER;
            case "angeln", "fish", "angel" -> CasinoGame.FISHING;
            case "ziel", "zielscheibe", "bogen", "bow" -> CasinoGame.TARGET;
            case "huetchen", "hütchen", "kessel", "cups" -> CasinoGame.SHELLS;
            case "mob", "mobs", "kampf", "fight", "turnier", "tournament" -> CasinoGame.ARENA;
            case "pferde", "rennen", "race", "horse" -> CasinoGame.HORSE_RACE;
            case "minen", "mine", "bergbau" -> CasinoGame.MINES;
            case "bj", "21" -> CasinoGame.BLACKJACK;
            default -> null;
        };
    }

    /** Zeigt das Limit eines Spiels (Aufruf ohne Beträge) oder das ganze Menü. */
    private static int showLimit(CommandContext<FabricClientCommandSource> ctx) {
        String input = StringArgumentType.getString(ctx, "spiel");
        if ("all".equalsIgnoreCase(input) || "*".equals(input)) return games();
        CasinoGame game = parseGame(input);
        if (game == null) {
            ChatSafety.info("bidding.casino.unknown_game", input);
            return 0;
        }
        CasinoConfig.GameSettings settings = CasinoConfig.get().game(game);
        ChatSafety.info("bidding.casino.limit_info",
                game.displayName(), Money.format(settings.minBet), Money.format(settings.maxBet));
        return 1;
    }

    /** Setzt Min und Max eines Spiels – oder ALLER Spiele. */
    private static int setLimit(CommandContext<FabricClientCommandSource> ctx) {
        String input = StringArgumentType.getString(ctx, "spiel");
        long min = AmountArgument.getAmount(ctx, "min");
        long max = AmountArgument.getAmount(ctx, "max");
        if (max < min) {
            ChatSafety.info("bidding.casino.limit_invalid");
            return 0;
        }
        if ("all".equalsIgnoreCase(input) || "*".equals(input)) {
            for (CasinoGame g : CasinoGame.values()) {
                CasinoConfig.GameSettings s = CasinoConfig.get().game(g);
                s.minBet = min;
                s.maxBet = max;
            }
            CasinoConfig.save();
            ChatSafety.info("bidding.casino.limit_set_all", Money.format(min), Money.format(max));
            return 1;
        }
        CasinoGame game = parseGame(input);
        if (game == null) {
            ChatSafety.info("bidding.casino.unknown_game", input);
            return 0;
        }
        CasinoConfig.GameSettings settings = CasinoConfig.get().game(game);
        settings.minBet = min;
        settings.maxBet = max;
        CasinoConfig.save();
        ChatSafety.info("bidding.casino.limit_set", game.displayName(), Money.format(min), Money.format(max));
        return 1;
    }

    /**
     * Raises max when it would fall below the new min, e.g. min 500 with max 200 leaves both at
     * 500.
     */
    private static int setMinLimit(CommandContext<FabricClientCommandSource> ctx) {
        String input = StringArgumentType.getString(ctx, "spiel");
        long amount = AmountArgument.getAmount(ctx, "betrag");
        if ("all".equalsIgnoreCase(input) || "*".equals(input)) {
            for (CasinoGame g : CasinoGame.values()) {
                CasinoConfig.GameSettings s = CasinoConfig.get().game(g);
                s.minBet = amount;
                if (s.maxBet < s.minBet) s.maxBet = s.minBet;
            }
            CasinoConfig.save();
            ChatSafety.info("bidding.casino.limit_min_set_all", Money.format(amount));
            return 1;
        }
        CasinoGame game = parseGame(input);
        if (game == null) {
            ChatSafety.info("bidding.casino.unknown_game", input);
            return 0;
        }
        CasinoConfig.GameSettings settings = CasinoConfig.get().game(game);
        settings.minBet = amount;
        if (settings.maxBet < settings.minBet) settings.maxBet = settings.minBet;
        CasinoConfig.save();
        ChatSafety.info("bidding.casino.limit_min_set", game.displayName(), Money.format(amount));
        return 1;
    }

    /**
     * Lowers min when it would exceed the new max, e.g. max 100 with min 300 leaves both at 100.
     */
    private static int setMaxLimit(CommandContext<FabricClientCommandSource> ctx) {
        String input = StringArgumentType.getString(ctx, "spiel");
        long amount = AmountArgument.getAmount(ctx, "betrag");
        if ("all".equalsIgnoreCase(input) || "*".equals(input)) {
            for (CasinoGame g : CasinoGame.values()) {
                CasinoConfig.GameSettings s = CasinoConfig.get().game(g);
                s.maxBet = amount;
                if (s.minBet > s.maxBet) s.minBet = s.maxBet;
            }
            CasinoConfig.save();
            ChatSafety.info("bidding.casino.limit_max_set_all", Money.format(amount));
            return 1;
        }
        CasinoGame game = parseGame(input);
        if (game == null) {
            ChatSafety.info("bidding.casino.unknown_game", input);
            return 0;
        }
        CasinoConfig.GameSettings settings = CasinoConfig.get().game(game);
        settings.maxBet = amount;
        if (settings.minBet > settings.maxBet) settings.minBet = settings.maxBet;
        CasinoConfig.save();
        ChatSafety.info("bidding.casino.limit_max_set", game.displayName(), Money.format(amount));
        return 1;
    }

    /** Schaltet die Casino-Chat-Texte um (ohne Argument) oder explizit. */
    private static int toggleChat() {
        CasinoConfig cfg = CasinoConfig.get();
        cfg.chatNotifications = !cfg.chatNotifications;
        CasinoConfig.save();
        ChatSafety.info(cfg.chatNotifications
                ? "bidding.casino.chat_enabled" : "bidding.casino.chat_disabled");
        return 1;
    }

    private static int setChat(boolean on) {
        CasinoConfig.get().chatNotifications = on;
        CasinoConfig.save();
        ChatSafety.info(on ? "bidding.casino.chat_enabled" : "bidding.casino.chat_disabled");
        return 1;
    }

    /** Zeigt die aktuelle Gewinnquote eines Spiels oder aller Spiele. */
    private static int showMultiplier(CommandContext<FabricClientCommandSource> ctx) {
        String input = StringArgumentType.getString(ctx, "spiel");
        if ("all".equalsIgnoreCase(input)) {
            for (CasinoGame g : CasinoGame.values())
                ChatSafety.info(g.displayName().append(": ").append(CasinoManager.quoteLabel(g)));
            return 1;
        }
        CasinoGame game = parseGame(input);
        if (game == null) {
            ChatSafety.info("bidding.casino.unknown_game", input);
            return 0;
        }
        ChatSafety.info(game.displayName().append(": ").append(CasinoManager.quoteLabel(game)));
        return 1;
    }

    /** Setzt die Gewinnquote eines Spiels oder aller Spiele; Werte ≤ 0 bedeuten Standardquote. */
    private static int setMultiplier(CommandContext<FabricClientCommandSource> ctx) {
        String input = StringArgumentType.getString(ctx, "spiel");
        String quoteStr = StringArgumentType.getString(ctx, "quote");
        int mult = CasinoManager.parseMultiplier(quoteStr);
        String formatted = mult > 0 ? CasinoManager.formatMultiplier(mult)
                : Component.translatable("bidding.casino.multiplier_default").getString();
        if ("all".equalsIgnoreCase(input)) {
            for (CasinoGame g : CasinoGame.values())
                CasinoConfig.get().game(g).customMultiplier = mult;
            CasinoConfig.save();
            ChatSafety.info("bidding.casino.multiplier_set_all", formatted);
            return 1;
        }
        CasinoGame game = parseGame(input);
        if (game == null) {
            ChatSafety.info("bidding.casino.unknown_game", input);
            return 0;
        }
        CasinoConfig.get().game(game).customMultiplier = mult;
        CasinoConfig.save();
        ChatSafety.info("bidding.casino.multiplier_set", game.displayName(), formatted);
        return 1;
    }

    /** Alle Casino-Tasten in fester Reihenfolge. */
    static List<KeyMapping> keys() {
        return List.of(openKey, toggleKey, displayKey, layoutKey, payoutNextKey, payoutPrepareKey, payoutStopKey);
    }
}
