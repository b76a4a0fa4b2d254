/*
 * Works the casino screen, HUD editor and game editor through one shared session, using clicks,
 * typing, key presses and scrolling. Screen contents are checked through the session's "screen"
 * dump, and the results on disk through the JSON config files. Animations are off so widget
 * positions stay put, and the open screen is closed after each test.
 */
package de.dormefen.biddingcasino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.dormefen.bidding.config.ModConfig;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** Jobs 16-18: the casino screen, the HUD editor and the game editor, used through clicks and typing. */
class ScreenJobsTest {
    @TempDir
    static Path dir;
    static Session s;

    @BeforeAll
    static void start() {
        s = Session.start(dir);
        // The core's opening slide would shift the clicks.
        ModConfig.get().animations = false;
        s.run("/bidding casino on");
    }

    @AfterEach
    void closeScreen() {
        // Closing the screen after each test keeps one test's dialog from receiving the next
        // test's clicks.
        Minecraft.getInstance().gui.setScreen(null);
    }

    private static String screen(String... lines) {
        // Runs the given lines first, then returns the screen dump as one string; with no lines it
        // just dumps.
        s.run(lines);
        return String.join("\n", s.run("screen"));
    }

    @Test
    void casinoScreenOpensByCommandKeyAndMenuAndItsTabsWork() {
        for (String opener : List.of("/bidding casino", "key open", "menu")) {
            // Each opener starts from no open screen, so each one on its own must open the casino
            // screen.
            Minecraft.getInstance().gui.setScreen(null);
            assertTrue(screen(opener).contains("[screen] CasinoScreen \"Casino\""), opener);
        }
        Widgets.click(s, "Queue");
        assertTrue(screen().contains("Waiting bets: 0 (max. 5 per player)"));
        Widgets.click(s, "Games");
        Widgets.click(s, "Test bet");
        String game = screen();
        assertTrue(game.contains("Min bet"), game);
        assertTrue(game.contains("Test bet placed on Plinko Dropper"), game);
        // A 10$ test bet at code 1 is seated as 10.10$.
        assertEquals(1010, CasinoManager.get().table(CasinoGame.DROPPER).round().seats().getFirst().bet());
        assertTrue(game.contains(" 10.10$"), game);

        long now = System.currentTimeMillis();
        // Tom's 10.40 bet plus two ticks ten seconds apart finish one round, which then shows on
        // the Top tab with Tom and the ".4 Poker" game.
        s.run("paid Tom 10.40");
        CasinoManager.get().tick(now + 10_000);
        CasinoManager.get().tick(now + 20_000);
        Widgets.click(s, "Top");
        String top = screen();
        assertTrue(top.contains("1 rounds · ") && top.contains(" Tom (1)") && top.contains(" .4 Poker (1)"), top);
        Widgets.click(s, "Log");
        assertTrue(screen().contains(" Tom"));
    }

    @Test
    void hudEditorMovesAndScalesTableAndBoardAndSavesToggles() {
        s.run("/bidding casino hud");
        Screen editor = Minecraft.getInstance().gui.screen();
        assertInstanceOf(CasinoHudEditorScreen.class, editor);
        // Plinko (the selected table) sits at the left edge, a quarter down.
        editor.mouseClicked(new MouseButtonEvent(60, 110, 0), false);
        // Dragging 300 pixels right moves the table past the middle; the saved hudX above 0.5
        // checks this.
        editor.mouseDragged(new MouseButtonEvent(360, 110, 0), 300, 0);
        editor.mouseReleased(new MouseButtonEvent(360, 110, 0));
        // The toggle's label shows its current state, so clicking "HUD: on" turns the HUD off, and
        // hudEnabled is saved as false.
        Widgets.click(s, "+ Bigger");
        Widgets.click(s, "HUD: on");
        Widgets.click(s, "Board");
        // Shift with the down arrow moves the board down and the scroll enlarges it, giving the
        // saved infoBoardY above 0.05 and scale above 1.
        editor.keyPressed(new KeyEvent(GLFW.GLFW_KEY_DOWN, 0, GLFW.GLFW_MOD_SHIFT));
        editor.mouseScrolled(100, 100, 0, 1);
        Widgets.click(s, "Board: on");
        Widgets.click(s, "Done");
        assertEquals(null, Minecraft.getInstance().gui.screen());

        JsonObject saved = json("config/bidding/casino.json");
        JsonObject plinko = saved.getAsJsonObject("games").getAsJsonObject("DROPPER");
        assertTrue(plinko.get("hudX").getAsFloat() > 0.5f, plinko.toString());
        assertTrue(plinko.get("hudScale").getAsFloat() > 0.85f, plinko.toString());
        assertTrue(plinko.get("customPos").getAsBoolean());
        assertEquals(false, plinko.get("hudEnabled").getAsBoolean());
        assertTrue(saved.get("infoBoardY").getAsFloat() > 0.05f, saved.toString());
        assertTrue(saved.get("infoBoardScale").getAsFloat() > 1f, saved.toString());
        assertEquals(false, saved.get("infoBoard").getAsBoolean());
    }

    @Test
    void gameEditorCreatesAPlayableGameThenCopiesAndDeletes() {
        s.run("/bidding casino editor");
        Widgets.click(s, "+ New game");
        s.run("click " + Widgets.textAt(s, "Coin flip"));
        // The name box is the first box of the form; typing appends to the template's name.
        Widgets.click(s, "");
        s.run("type s");
        // Typing "s" gives the name "Coin flips"; the status line shows the new game's code .19
        // and that it is not saved yet.
        assertTrue(screen().contains("Bet: /pay Streamer 100.19  · unsaved"));
        Widgets.click(s, "Save");
        assertTrue(screen().contains("Coin flips saved with code .19"));
        JsonObject game = json("config/bidding/casino-games.json").getAsJsonArray("games").get(0).getAsJsonObject();
        assertEquals("Coin flips", game.get("name").getAsString());
        assertEquals(19, game.get("code").getAsInt());
        assertEquals("COINFLIP", game.get("template").getAsString());

        s.run("esc");
        // A payment ending in .19 now seats Eve at the new game's table.
        assertTrue(s.run("paid Eve 20.19").contains("[core] Eve paid you $20.19 -> HANDLED"));
        assertEquals("Eve", CasinoManager.get().table(CasinoGame.byCode(19)).round().seats().getFirst().player());

        s.run("/bidding casino editor");
        // Copy and Save add a second game named with a " 2" suffix; after the two Delete clicks
        // only the original is left.
        Widgets.click(s, "Copy");
        Widgets.click(s, "Save");
        assertEquals(List.of("Coin flips", "Coin flips 2"), names());
        Widgets.click(s, "Delete");
        Widgets.click(s, "Delete");
        assertTrue(screen().contains("Coin flips 2 deleted"));
        assertEquals(List.of("Coin flips"), names());

        // In the compact layout the wheel over the form column scrolls the rows.
        Widgets.click(s, "+ New game");
        s.run("click " + Widgets.textAt(s, "Plinko"));
        // Re-initialising the screen at 400×300 gives the compact layout. The row indicator starts
        // at "1–", and one wheel step over the form column moves it to "2–".
        Minecraft.getInstance().gui.screen().init(400, 300);
        assertTrue(screen().contains("1–"), screen());
        Minecraft.getInstance().gui.screen().mouseScrolled(200, 150, 0, -1);
        assertTrue(screen().contains("2–"), screen());
    }

    private static List<String> names() {
        // Reads the saved games file and returns the game names in their saved order.
        return json("config/bidding/casino-games.json").getAsJsonArray("games").asList().stream()
                .map(JsonElement::getAsJsonObject).map(g -> g.get("name").getAsString()).toList();
    }

    private static JsonObject json(String file) {
        // Parses a file from the session's run folder as one JSON object.
        return JsonParser.parseString(s.read(file)).getAsJsonObject();
    }
}
