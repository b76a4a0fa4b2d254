// Stand-in for the bidding core's add-on API: keeps every registration so the host can call them as the core would.
package de.dormefen.bidding.api;

import com.google.gson.JsonObject;
import de.dormefen.bidding.auction.AuctionManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.jspecify.annotations.Nullable;

public final class BiddingApi {
    private static final List<PaymentHandler> PAYMENT_HANDLERS = new CopyOnWriteArrayList<>();
    private static final List<OutgoingPaymentListener> OUTGOING = new CopyOnWriteArrayList<>();
    private static final List<BooleanSupplier> HUD_OVERRIDES = new CopyOnWriteArrayList<>();
    private static final List<MenuEntry> MENUS = new CopyOnWriteArrayList<>();
    private static final List<ObsSection> OBS_SECTIONS = new CopyOnWriteArrayList<>();
    private static final List<Supplier<String>> DIAGNOSTICS = new CopyOnWriteArrayList<>();
    private static final List<Supplier<SummarySection>> SUMMARIES = new CopyOnWriteArrayList<>();
    private static volatile long nextAuctionAtMs;

    private BiddingApi() {}

    public static void registerPaymentHandler(PaymentHandler handler) {
        PAYMENT_HANDLERS.add(handler);
    }

    public static void registerOutgoingPaymentListener(OutgoingPaymentListener listener) {
        OUTGOING.add(listener);
    }

    public static void registerHudOverride(BooleanSupplier override) {
        HUD_OVERRIDES.add(override);
    }

    public static void registerMenu(MenuEntry entry) {
        MENUS.add(entry);
    }

    public static void registerObsSection(ObsSection section) {
        OBS_SECTIONS.add(section);
    }

    public static void registerDiagnostics(Supplier<String> line) {
        DIAGNOSTICS.add(line);
    }

    public static void registerSummarySection(Supplier<SummarySection> section) {
        SUMMARIES.add(section);
    }

    /** The host builds the overlay when asked (its obs command), so there is nothing to push. */
    public static void requestObsUpdate() {
    }

    /** Epoch ms of the next planned auction; 0: none planned. */
    public static long nextAuctionAtMs() {
        return nextAuctionAtMs;
    }

    // --- host side: what the core does with the registrations ---

    /** Host: plans the next auction at this epoch ms (0: none planned). */
    public static void setNextAuctionAtMs(long atMs) {
        nextAuctionAtMs = atMs;
    }

    /** Offers an incoming payment to each handler in order; the first non-null result wins, null if none claimed it. */
    public static AuctionManager.@Nullable PaymentResult offerPayment(String player, long cents, String raw, long now) {
        for (PaymentHandler handler : PAYMENT_HANDLERS) {
            AuctionManager.PaymentResult result = handler.handle(player, cents, raw, now);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /** The server confirmed that the streamer paid player. */
    public static void confirmOutgoingPayment(String player, long cents) {
        for (OutgoingPaymentListener listener : OUTGOING) {
            listener.onOutgoingPayment(player, cents);
        }
    }

    public static List<MenuEntry> menus() {
        return List.copyOf(MENUS);
    }

    public static List<ObsSection> obsSections() {
        return List.copyOf(OBS_SECTIONS);
    }

    public static List<Supplier<String>> diagnostics() {
        return List.copyOf(DIAGNOSTICS);
    }

    public static List<Supplier<SummarySection>> summarySections() {
        return List.copyOf(SUMMARIES);
    }

    @FunctionalInterface
    public interface PaymentHandler {
        AuctionManager.@Nullable PaymentResult handle(String player, long amount, String raw, long now);
    }

    @FunctionalInterface
    public interface OutgoingPaymentListener {
        void onOutgoingPayment(String player, long amount);
    }

    @FunctionalInterface
    public interface ObsBuilder {
        JsonObject build(long now, boolean german);
    }

    /** A button in the core's menu; factory gets the menu screen as parent. */
    public record MenuEntry(String icon, Component label, Component tooltip, Function<Screen, Screen> factory) {}

    /** An OBS overlay section: id, snapshot builder, browser script and the text keys the script uses. */
    public record ObsSection(String id, ObsBuilder builder, String script, List<String> keys) {}

    /** One row of a summary section; color 0 = default; highlight marks the row. */
    public record SummaryLine(Component label, String value, int color, boolean highlight) {
        public SummaryLine(Component label, String value, int color) {
            this(label, value, color, false);
        }
    }

    public record SummarySection(Component title, List<SummaryLine> lines) {}
}
