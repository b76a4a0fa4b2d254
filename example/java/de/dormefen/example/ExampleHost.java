// Example host: plays the part of Minecraft, Fabric and the core for the casino add-on, so its jobs
// can be run here. It starts the add-on as Fabric does, ticks it, and reads lines from standard input.
package de.dormefen.example;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import de.dormefen.bidding.api.BiddingApi;
import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.auction.AuctionState;
import de.dormefen.bidding.chat.ChatPacketListener;
import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.render.WorldPanelCanvas;
import de.dormefen.bidding.util.NumberParser;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.client.renderer.state.LevelRenderState;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;
import org.lwjgl.glfw.GLFW;

/**
 * ExampleHost drives the add-on from text lines. main feeds standard-input lines to handle between
 * ticks, and each tick fires the end-of-tick event, runs queued tasks and draws one frame.
 */
public final class ExampleHost {
    /** The server's answer to "/pay <name> <amount>". */
    private static final Pattern PAY = Pattern.compile("pay (\\S+) (\\S+)");
    /** The keys "press" knows, by their GLFW codes. */
    private static final Map<String, Integer> KEYS = Map.of("enter", GLFW.GLFW_KEY_ENTER, "backspace", GLFW.GLFW_KEY_BACKSPACE,
            "tab", GLFW.GLFW_KEY_TAB, "left", GLFW.GLFW_KEY_LEFT, "right", GLFW.GLFW_KEY_RIGHT, "up", GLFW.GLFW_KEY_UP,
            "down", GLFW.GLFW_KEY_DOWN, "minus", GLFW.GLFW_KEY_MINUS, "plus", GLFW.GLFW_KEY_KP_ADD);

    private final Minecraft mc = Minecraft.getInstance();
    /**
     * Filled once in start through ClientCommandRegistrationCallback; chatCommand checks its root
     * children to decide whether a command runs locally or goes to the server.
     */
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    /**
     * Feedback and errors both land in the chat list that chat() returns; errors are copied before
     * being styled red, so the caller's component keeps its own style.
     */
    private final FabricClientCommandSource source = new FabricClientCommandSource() {
        @Override public void sendFeedback(Component message) { mc.gui.getChat().addMessage(message); }
        @Override public void sendError(Component message) { mc.gui.getChat().addMessage(message.copy().withStyle(ChatFormatting.RED)); }
        @Override public Minecraft getClient() { return mc; }
    };

    /** Settings: bidding.runDir (Fabric's game dir), bidding.player, bidding.lang, bidding.server. */
    public static void main(String[] args) throws Exception {
        // Started before the reader thread exists, so the add-on is fully initialised before any
        // input line can be handled.
        ExampleHost host = new ExampleHost();
        host.start(System.getProperty("bidding.player", "Streamer"), System.getProperty("bidding.lang", "en_us"),
                System.getProperty("bidding.server", "localhost"));
        // An unbounded queue lets the blocking reader thread hand lines to the tick loop without
        // ever stalling it.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                // readLine returns null at end of input, which ends the loop.
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
                // End of input either way.
            }
            // Queued after normal end of input and after a read error alike, so the main loop
            // always ends through handle and then stop.
            lines.add("quit");
        }, "stdin");
        // As a daemon, a reader still blocked in readLine does not keep the JVM alive once main
        // returns.
        reader.setDaemon(true);
        reader.start();
        // One tick every 50 ms; between two ticks at most one line is taken.
        while (true) {
            host.tick();
            // poll waits up to 50 ms, so the loop keeps ticking with no input; a line that arrives
            // early shortens the wait, so ticks are not evenly spaced.
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if (line != null && !host.handle(line.strip())) break;
        }
        // Fires CLIENT_STOPPING so listeners can run their shutdown work.
        host.stop();
    }

    /** Starts the add-on as Fabric does, then joins a server as the given player. */
    public void start(String player, String lang, String server) throws Exception {
        // Selected before the entrypoint runs, so translations looked up during initialisation
        // already use this language.
        Language.setSelected(lang);
        JsonObject mod;
        // Reads the add-on's own metadata from the classpath root, the place Fabric reads it from.
        try (InputStream in = ExampleHost.class.getResourceAsStream("/fabric.mod.json")) {
            mod = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        // Only the first client entrypoint is used; for "entrypoints": {"client": ["a.B"]} this
        // yields "a.B".
        String entry = mod.getAsJsonObject("entrypoints").getAsJsonArray("client").get(0).getAsString();
        ((ClientModInitializer) Class.forName(entry).getDeclaredConstructor().newInstance()).onInitializeClient();
        // Fired after onInitializeClient, so listeners registered during initialisation receive
        // it.
        ClientLifecycleEvents.CLIENT_STARTED.invoker().onClientStarted(mc);
        // Registration runs after initialisation for the same reason; the registry-access argument
        // is null here.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        ClientPacketListener connection = new ClientPacketListener();
        // Commands the add-on sends to the server are routed to serverCommand instead.
        connection.commandHandler = this::serverCommand;
        mc.setConnection(connection);
        // Player, level and server key are all set before JOIN fires, so join listeners can read
        // them.
        mc.player = new LocalPlayer(player);
        mc.level = new ClientLevel();
        ChatPacketListener.setServerKey(server);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, null, mc);
        print("host", "started " + mod.get("id").getAsString() + " as " + player + " on " + server + ", language " + lang
                + ", run folder " + FabricLoader.getInstance().getGameDir());
    }

    public void stop() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
        print("host", "stopped");
    }

    /** One client tick (the open screen ticks too), then one frame: HUD, world and the open screen are drawn. */
    public void tick() {
        // The screen is read once; it ticks before the end-of-tick listeners run.
        Screen screen = mc.gui.screen();
        if (screen != null) screen.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
        // Runs work queued with mc.execute, including serverCommand's payment confirmations, so
        // these land on the tick after the /pay was sent.
        mc.runQueuedTasks();
        frame();
    }

    /** Draws one frame and returns what the HUD drew. */
    private GuiGraphicsExtractor frame() {
        // A fresh extractor per frame; HUD elements write into it and its texts are what frame
        // returns.
        GuiGraphicsExtractor hud = new GuiGraphicsExtractor(Minecraft.WINDOW_WIDTH, Minecraft.WINDOW_HEIGHT);
        for (HudElement element : HudElementRegistry.elements()) element.extractRenderState(hud, DeltaTracker.ONE);
        LevelRenderState level = new LevelRenderState();
        level.cameraRenderState = new CameraRenderState();
        // The camera sits at (0, 64, 0) for world-rendering listeners.
        level.cameraRenderState.pos = new Vec3(0, 64, 0);
        LevelRenderEvents.END_MAIN.invoker().endMain(new LevelRenderContext() {
            private final PoseStack pose = new PoseStack();
            @Override public LevelRenderState levelState() { return level; }
            @Override public PoseStack poseStack() { return pose; }
            @Override public SubmitNodeCollector submitNodeCollector() { return null; }
        });
        Screen screen = mc.gui.screen();
        // The screen draws into a throwaway extractor with the mouse at (0, 0) and partial tick 0;
        // only the HUD's extractor is returned.
        if (screen != null) screen.extractRenderState(new GuiGraphicsExtractor(screen.width, screen.height), 0, 0, 0f);
        return hud;
    }

    /** Handles one input line; false ends the session. */
    public boolean handle(String line) throws InterruptedException {
        // Blank lines and lines starting with # are skipped while the session goes on.
        if (line.isEmpty() || line.startsWith("#")) return true;
        String[] w = line.split("\\s+");
        // Read once before the switch; "menu" changes the open screen, but only for later lines.
        Screen screen = mc.gui.screen();
        switch (w[0]) {
            case "quit" -> { return false; }
            case "paid" -> pay(w[1], w[2]);
            case "wait" -> {
                // The seconds may be fractional: "wait 1.5" ticks for 1500 ms, about 30 ticks at
                // 50 ms each, and reads no input meanwhile.
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(w[1]) * 1000);
                while (System.currentTimeMillis() < end) {
                    tick();
                    Thread.sleep(50);
                }
            }
            case "key" -> key(w[1]);
            case "screen" -> printScreen();
            case "hud" -> {
                // Draws a fresh frame just for this and prints each HUD text with its position,
                // then the board texts.
                frame().texts().forEach(t -> print("hud", t.x() + "," + t.y() + " " + t.text()));
                WorldPanelCanvas.texts().forEach(t -> print("board", t));
            }
            case "click" -> {
                if (screen == null) return none();
                // A left-button press and release at the same point.
                MouseButtonEvent e = new MouseButtonEvent(Double.parseDouble(w[1]), Double.parseDouble(w[2]), 0);
                screen.mouseClicked(e, false);
                screen.mouseReleased(e);
            }
            case "type" -> {
                if (screen == null) return none();
                // substring(4) drops the word "type", so "type  hi" sends "h" then "i"; sending
                // code points keeps characters outside the basic plane whole.
                line.substring(4).strip().codePoints().forEach(c -> screen.charTyped(new CharacterEvent(c, 0)));
            }
            case "esc" -> {
                if (screen == null) return none();
                // 256 is GLFW's escape key code.
                screen.keyPressed(new KeyEvent(256, 0, 0));
            }
            case "press" -> {
                if (screen == null) return none();
                Integer code = KEYS.get(w[1]);
                if (code == null) print("host", "no key " + w[1] + "; keys: " + KEYS.keySet());
                else screen.keyPressed(new KeyEvent(code, 0, 0));
            }
            case "drag" -> {
                if (screen == null) return none();
                double x1 = Double.parseDouble(w[1]), y1 = Double.parseDouble(w[2]);
                // The drag is cut into four equal steps; from (0, 0) to (40, 20) it moves through
                // (10, 5), (20, 10), (30, 15) and (40, 20), each with delta (10, 5).
                double x2 = Double.parseDouble(w[3]), y2 = Double.parseDouble(w[4]), dx = (x2 - x1) / 4, dy = (y2 - y1) / 4;
                screen.mouseClicked(new MouseButtonEvent(x1, y1, 0), false);
                for (int i = 1; i <= 4; i++) screen.mouseDragged(new MouseButtonEvent(x1 + dx * i, y1 + dy * i, 0), dx, dy);
                screen.mouseReleased(new MouseButtonEvent(x2, y2, 0));
            }
            case "scroll" -> {
                if (screen == null) return none();
                // The third number is the vertical scroll amount; horizontal scroll is always 0.
                screen.mouseScrolled(Double.parseDouble(w[1]), Double.parseDouble(w[2]), 0, Double.parseDouble(w[3]));
            }
            case "auction" -> {
                long now = System.currentTimeMillis();
                if (w[1].equals("next")) {
                    double seconds = Double.parseDouble(w[2]);
                    // "auction next 30" plans an auction 30 s from now; 0 or a negative value
                    // stores 0, which is reported as no auction planned.
                    BiddingApi.setNextAuctionAtMs(seconds > 0 ? now + (long) (seconds * 1000) : 0L);
                    print("core", seconds > 0 ? "next auction in " + w[2] + " s" : "no auction planned");
                } else {
                    // Any other word is taken as an AuctionState constant name, upper-cased with
                    // the ROOT locale so "open" becomes OPEN on every default locale; valueOf
                    // throws IllegalArgumentException for unknown names.
                    AuctionManager.get().setState(AuctionState.valueOf(w[1].toUpperCase(Locale.ROOT)), now);
                    print("core", "auction " + AuctionManager.get().state());
                }
            }
            case "ghost" -> {
                // Any word other than "on" turns ghost mode off.
                ModConfig.get().ghostMode = w[1].equals("on");
                print("core", "ghost mode " + (ModConfig.get().ghostMode ? "on" : "off"));
            }
            case "menu" -> {
                // Each registered menu is built with a null parent and opened in turn, so the last
                // one stays open.
                for (BiddingApi.MenuEntry entry : BiddingApi.menus()) mc.gui.setScreen(entry.factory().apply(null));
            }
            case "obs" -> obs();
            case "summary" -> {
                for (var section : BiddingApi.summarySections()) {
                    BiddingApi.SummarySection s = section.get();
                    // A section supplier may return null; the line is printed so every supplier
                    // shows up in the output.
                    if (s == null) { print("summary", "(no section)"); continue; }
                    print("summary", s.title().getString());
                    for (BiddingApi.SummaryLine l : s.lines()) print("summary", "  " + l.label().getString() + ": " + l.value());
                }
            }
            case "diagnostics" -> BiddingApi.diagnostics().forEach(d -> print("diagnostics", d.get()));
            default -> {
                // The leading slash is dropped before the command is dispatched.
                if (line.startsWith("/")) chatCommand(line.substring(1));
                else print("host", "unknown input: " + line);
            }
        }
        return true;
    }

    /** A command typed in chat: client commands run here, the rest goes to the server. */
    private void chatCommand(String command) {
        // The first word picks the handler: "pay Bob 5" gives "pay".
        String root = command.split(" ", 2)[0];
        if (dispatcher.getRoot().getChild(root) == null) {
            // Commands with no local root go to the server unchanged, which here means
            // serverCommand.
            mc.getConnection().sendCommand(command);
            return;
        }
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            // Syntax and parse errors show up in chat in red rather than ending the session.
            source.sendError(Component.literal(e.getMessage()));
        }
    }

    /**
     * The stand-in server: its answer to a /pay arrives on the next tick, and the core reports it to
     * its outgoing-payment listeners.
     */
    private void serverCommand(String command) {
        Matcher m = PAY.matcher(command);
        // Only commands of the exact form "pay <name> <amount>" are handled; for any other command
        // cents is -1 and nothing happens.
        long cents = m.matches() ? NumberParser.parseAmount(m.group(2)) : -1;
        if (cents <= 0) return;
        // Queued rather than run at once, so the confirmation arrives during the next tick's
        // runQueuedTasks, after the sending code has returned.
        mc.execute(() -> {
            print("server", "You paid " + m.group(1) + " " + m.group(2) + "$");
            BiddingApi.confirmOutgoingPayment(m.group(1), cents);
        });
    }

    /** A player pays the streamer: the core offers the payment to its handlers. */
    private void pay(String player, String amount) {
        // A zero or negative parsed amount skips offerPayment and is printed as "(not claimed)".
        long cents = NumberParser.parseAmount(amount);
        // Shaped like a chat payment line, e.g. "Alex paid you $5".
        String raw = player + " paid you $" + amount;
        AuctionManager.PaymentResult result = cents > 0
                ? BiddingApi.offerPayment(player, cents, raw, System.currentTimeMillis()) : null;
        print("core", raw + (result == null ? " (not claimed)" : " -> " + result));
    }

    private void key(String name) {
        for (KeyMapping k : mc.options.keyMappings) {
            // The first mapping whose name equals the word or ends with "." plus it wins, so a
            // short suffix is enough.
            if (k.getName().equals(name) || k.getName().endsWith("." + name)) {
                // click records a press for the mapping, as one key press would.
                k.click();
                return;
            }
        }
        print("host", "no key " + name);
    }

    private void printScreen() {
        Screen screen = mc.gui.screen();
        if (screen == null) {
            none();
            return;
        }
        print("screen", screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
        for (GuiEventListener child : screen.children()) {
            // Only widgets are listed, with position, size, an inactive marker and their label;
            // other children are skipped.
            if (child instanceof AbstractWidget wd) {
                print("widget", wd.getClass().getSimpleName() + " " + wd.getX() + "," + wd.getY() + " " + wd.getWidth()
                        + "x" + wd.getHeight() + (wd.active ? "" : " (inactive)") + " \"" + wd.getMessage().getString() + "\"");
            }
        }
        // The screen is drawn once so the position of each text it draws can be printed.
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(screen.width, screen.height);
        screen.extractRenderState(g, 0, 0, 0f);
        g.texts().forEach(t -> print("text", t.x() + "," + t.y() + " " + t.text()));
    }

    /** Prints each OBS snapshot and writes an overlay page that runs its script on it. */
    private void obs() {
        // Any language code starting with "de", such as de_de, builds the German snapshot.
        boolean german = Language.getInstance().code().startsWith("de");
        for (BiddingApi.ObsSection section : BiddingApi.obsSections()) {
            JsonObject snapshot = section.builder().build(System.currentTimeMillis(), german);
            print("obs", snapshot.toString());
            JsonObject texts = new JsonObject();
            // Each key maps to the translation of "bidding.obs.<key>", so the page script gets its
            // labels in the selected language.
            for (String key : section.keys()) texts.addProperty(key, Language.getInstance().getOrDefault("bidding.obs." + key));
            // Escaping "</script" in the script and "</" in the JSON keeps embedded text from
            // closing the script element early; disableHtmlEscaping keeps characters such as < and
            // = literal in the JSON.
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + section.id() + "</title></head>"
                    + "<body style=\"margin:0;background:#1b2030\"><div id=\"" + section.id() + "\"></div>\n<script>window.OBS_TEXTS = "
                    + texts + ";\n" + section.script().replace("</script", "<\\/script") + "\nwindow.renderCasino(document.getElementById('"
                    + section.id() + "'), " + new GsonBuilder().disableHtmlEscaping().create().toJson(snapshot).replace("</", "<\\/")
                    + ", window.OBS_TEXTS);</script></body></html>\n";
            // Written to the obs folder under the game directory as <id>.html.
            Path file = FabricLoader.getInstance().getGameDir().resolve("obs").resolve(section.id() + ".html");
            try {
                // The folder is created on demand, and a page from an earlier run is overwritten.
                Files.createDirectories(file.getParent());
                Files.writeString(file, page, StandardCharsets.UTF_8);
                print("obs", "page " + file.toAbsolutePath());
            } catch (IOException e) {
                print("obs", "page not written: " + e.getMessage());
            }
        }
    }

    /**
     * Returns true so the cases in handle can return its result and keep the session going.
     */
    private boolean none() {
        print("host", "no screen open");
        return true;
    }

    static void print(String tag, String text) {
        // Every output line starts with its tag in brackets, e.g. "[host] stopped".
        System.out.println("[" + tag + "] " + text);
    }

    /** For tests: the chat lines so far. */
    public List<String> chat() {
        return mc.gui.getChat().messages();
    }
}
