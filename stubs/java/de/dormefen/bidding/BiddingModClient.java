// Stand-in for the bidding core's client entry: its logger and the delayed screen opener.
package de.dormefen.bidding;

import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BiddingModClient {
    public static final Logger LOGGER = LoggerFactory.getLogger("bidding");

    private BiddingModClient() {}

    /** Opens the screen on the client's next queued-task run (chat would close it at once); returns 1. */
    public static int openLater(Supplier<? extends Screen> screen) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> mc.gui.setScreen(screen.get()));
        return 1;
    }
}
