/*
 * Starts a host session over a JUnit temp dir and checks the add-on's start-up effects in one
 * pass: a config file written under that dir, seven key mappings named key.bidding_casino.*,
 * exactly one entry in the menu, diagnostics, summary and HUD element registries, and an OBS
 * section whose first id is casino. It then switches the casino on and checks that a payment is
 * claimed and that the help command answers in chat.
 */
package de.dormefen.biddingcasino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dormefen.bidding.api.BiddingApi;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the client entrypoint named in fabric.mod.json registers everything the add-on needs. */
class StartJobTest {
    @TempDir
    static Path dir;

    @Test
    void startRegistersWithFabricAndTheCore() {
        Session s = Session.start(dir);
        // The config is saved shortly after loading.
        s.run("wait 0.5");
        assertTrue(Files.isRegularFile(dir.resolve("config/bidding/casino.json")));
        assertEquals(7, Arrays.stream(Minecraft.getInstance().options.keyMappings)
                .map(KeyMapping::getName).filter(n -> n.startsWith("key.bidding_casino.")).count());
        assertEquals(1, BiddingApi.menus().size());
        assertEquals("casino", BiddingApi.obsSections().getFirst().id());
        assertEquals(1, BiddingApi.diagnostics().size());
        assertEquals(1, BiddingApi.summarySections().size());
        assertEquals(1, HudElementRegistry.elements().size());
        // The payment handler claims a coded payment once the casino is on.
        s.run("/bidding casino on");
        // HANDLED is the result a payment handler returns when it takes a payment; the amount
        // typed in dollars is echoed back as $12.30.
        assertTrue(s.run("paid Alex 12.30").contains("[core] Alex paid you $12.30 -> HANDLED"));
        assertTrue(Session.tagged(s.run("/bidding casino help"), "[chat]").contains("/bidding casino"));
    }
}
