package de.dormefen.biddingcasino;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.dormefen.bidding.BiddingModClient;
import de.dormefen.bidding.api.BiddingApi;
import de.dormefen.bidding.auction.AuctionManager;
import de.dormefen.bidding.auction.AuctionRestore;
import de.dormefen.bidding.auction.AuctionState;
import de.dormefen.bidding.auction.AuditLog;
import de.dormefen.bidding.chat.ChatPacketListener;
import de.dormefen.bidding.config.ModConfig;
import de.dormefen.bidding.util.ChatSafety;
import de.dormefen.bidding.util.ModLang;
import de.dormefen.bidding.util.Money;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.random.RandomGenerator;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

import org.jspecify.annotations.Nullable;

/**
 * Der Casino-Betrieb: Wetten landen in der Warteschlange ihres Spieltisches, werden zu Runden
 * zusammengefasst, ausgespielt und als Auszahlungen vorgemerkt. Waehrend einer Auktion oder einer
 * ausstehenden {@link AuctionRestore Wiederherstellung} startet kein Tisch.
 */
public final class CasinoManager {

	/** Ganze Wartelisten-Obergrenze, ueber alle Tische. */
	public static final int MAX_QUEUE = 200;
	/** Obergrenze pro Tisch. */
	public static final int MAX_WAITING_PER_TABLE = 60;
	/** Wie viele offene Wetten ein Spieler gleichzeitig haben darf. */
	public static final int MAX_PENDING_PER_PLAYER = 5;

	/** So lange steht der Tisch offen, nachdem der erste Einsatz da war. */
	public static final long JOIN_WINDOW_MS = 3_000L;
	/** Kuerzeres Einsatzfenster, wenn weitere Wetten warten. */
	public static final long REFILL_JOIN_MS = 1_500L;
	/** So lange bleibt ein Ergebnis stehen, wenn niemand wartet. */
	public static final long RESULT_SHOW_MS = 3_000L;
	/** Nach dieser Zeit ohne Serverbestaetigung wird eine gesendete Auszahlung angehalten. */
	static final long CONFIRM_TIMEOUT_MS = 15_000L;
	/** Mindestabstand zwischen zwei Werbezeilen im Chat. */
	static final long ADVERTISE_COOLDOWN_MS = 4_000L;

	/** Obergrenze der gemerkten Runden. */
	private static final int KEEP_FINISHED_ROUNDS = 30;
	/** Obergrenze der gemerkten abgeschlossenen Auszahlungen. */
	private static final int KEEP_FINISHED_PAYOUTS = 40;

	/** Namen, die unveraendert in einen {@code /pay}-Befehl passen. */
	private static final Pattern SAFE_NAME = Pattern.compile("[A-Za-z0-9_.* -]{1,36}");
	/**
	 * HTML escaping is off, so names with characters like < or & are written to the file as they
	 * are.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	/** Ein eigener Thread, damit die Festplatte niemals auf den Renderer drueckt. */
	private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "Bidding-Casino");
		// A daemon thread does not keep the game process alive at exit, so writes still queued
		// then can be lost unless flushSave() runs first.
		thread.setDaemon(true);
		return thread;
	});
	private static final CasinoManager INSTANCE = new CasinoManager();
	/** Ab so vielen Siegen in Folge wird eine Serie gemerkt. */
	public static final int STREAK_MIN = 3;
	/** So lange liegt eine Gewinnkarte ueber dem Bild. */
	public static final long BIG_WIN_CARD_MS = 6_500L;
	/** So lange gilt eine im Chat vorbereitete Auszahlung als vorbereitet. */
	static final long PREPARED_WINDOW_MS = 300_000L;

	public enum Status {
		/** Casino deaktiviert. */
		OFF,
		/** Nimmt Wetten an. */
		ACTIVE,
		/** Auktion laeuft oder ist gerade erst beendet. */
		PAUSED_AUCTION,
		/** Eine Auktions-Wiederherstellung steht noch aus. */
		PAUSED_RESTORE
	}

	/** Was der Versand einer Auszahlung ergibt - damit die Oberflaeche erklaeren kann, statt stumm zu reagieren. */
	public enum SendResult {
		SENT,
		TEST_DONE,
		GHOST_MODE,
		NOT_CONNECTED,
		OTHER_SERVER,
		NOT_READY,
		NOT_OPEN,
		INVALID_NAME
	}

	/** Zahlen eines Spielers fuer die Bestenliste. */
	public record PlayerStats(String player, long wagered, long won, int rounds) {}

	/**
	 * Ein grosser Gewinn, der gerade (oder gleich) als Karte ueberm Bild liegt. Die Startzeit ist fest
	 * ausgerechnet, damit mehrere Gewinne nacheinander dran kommen statt uebereinander.
	 */
	public record BigWin(long id, String player, CasinoGame game, long amount, int multiplier, boolean jackpot,
			long startMs) {
		/**
		 * Cards are queued back to back, so one card's end is the earliest start of the next.
		 */
		public long endMs() {
			return startMs + BIG_WIN_CARD_MS;
		}
	}

	/** Zahlen zu einem Spiel. */
	public record GameStats(CasinoGame game, int rounds, long wagered, long paid, int wins, long biggest) {
		/** Auszahlungsquote: ausgezahlt geteilt durch eingesetzt. */
		public double payoutRate() {
			// For example, 10_000 wagered and 9_500 paid gives 0.95. With nothing wagered the rate
			// is 0 rather than a division by zero.
			return wagered <= 0L ? 0.0 : (double) paid / wagered;
		}
	}

	/** Veraenderbare Zaehler eines Spiels. */
	private static final class GameTotals {
		CasinoGame game;
		int rounds;
		long wagered;
		long paid;
		int wins;
		long biggest;
	}

	/**
	 * Zahlen der laufenden Sitzung. {@code owed} ist das, was an faelligen Gewinnen noch ausgezahlt
	 * werden muss.
	 */
	public record Stats(long bets, long paid, long owed, long refunded, int rounds, int wins) {
		/**
		 * Wins that are due but not yet paid already count against profit. For example, 10_000 in
		 * bets, 6_000 paid and 2_000 owed gives 2_000.
		 */
		public long profit() {
			return bets - paid - owed;
		}
	}

	/** Eine angekommene, noch nicht platzierte Wette. Das Spiel steht schon fest. */
	public record PendingBet(long id, CasinoGame game, String player, long amount, String raw, long receivedAtMs,
			boolean simulated) {}

	/** Zufallsquelle; package-private, damit Tests sie austauschen koennen. */
	RandomGenerator random = new SecureRandom();
	/**
	 * The order follows the game catalog, so loops over tables always visit games in catalog
	 * order.
	 */
	private final Map<String, CasinoTable> tables = new LinkedHashMap<>();
	/**
	 * The newest finished round is at the front.
	 */
	private final ArrayDeque<CasinoRound> finished = new ArrayDeque<>();
	/**
	 * Payouts stay in the order they were created, oldest first. Sending, pinging and trimming all
	 * rely on that order.
	 */
	private final List<Payout> payouts = new ArrayList<>();
	/**
	 * Keys are lower-case names, so differently cased spellings share one rate window.
	 */
	private final Map<String, ArrayDeque<Long>> recentBets = new HashMap<>();
	/**
	 * Bets, rounds, seats and payouts all take their ids from this one counter, so a lower id
	 * always means something created earlier.
	 */
	private long nextId = 1L;
	private long bets;
	/** Gesamter Jackpot-Topf. */
	private long pot;
	/** Die groessten Einzelgewinne, groesster zuerst. */
	private final List<CasinoSeat> topWins = new ArrayList<>();
	/** Zahlen je Spieler - {@code [Einsatz, Auszahlung, Runden]}. */
	private final Map<String, long[]> playerTotals = new HashMap<>();
	/** Zahlen ueber alle Sitzungen hinweg. */
	private final CasinoLifetime lifetime = new CasinoLifetime();

	/** Spielername, wie er geschrieben wurde, je kleingeschriebenem Schluessel. */
	private final Map<String, String> playerNames = new HashMap<>();
	/** Siege in Folge je Spieler - {@code [aktuell, groesste]}. */
	private final Map<String, int[]> streaks = new HashMap<>();
	/** Serienlaenge je Sitz, fuer Sitze ab {@link #STREAK_MIN} Siegen in Folge. */
	private final Map<Long, Integer> seatStreaks = new LinkedHashMap<>();
	private final ArrayDeque<BigWin> bigWins = new ArrayDeque<>();
	/** Bis wann die letzte eingereihte Gewinnkarte die Anzeige belegt. */
	private long bigWinFreeAtMs;
	private long bigWinCounter;
	/** Wann zuletzt ein "Auszahlung bereit"-Ton kam. */
	private long lastPingMs;
	private long paid;
	private long refunded;
	private int rounds;
	private int wins;
	/**
	 * While set, autoSend() sends nothing.
	 */
	private boolean autoPaused;
	/** Ob die 80-Prozent-Warnung fuer den aktuellen Verlust schon rausging. */
	private boolean lossWarned;
	/** Wann zuletzt eine Auszahlung gesendet wurde. */
	private long lastSendMs;
	/** Wann zuletzt eine Werbezeile gesendet wurde. */
	private long lastAdvertiseMs;
	/** Welches Spiel zuletzt gestartet wurde. */
	private CasinoGame lastStartedGame;
	/** Ob der Datenbestand schon von der Festplatte geholt wurde. */
	private boolean loaded;
	/** Schreibsperre: solange positiv, merkt {@link #save()} sich nur, dass gespeichert werden muss. */
	private int batch;
	/**
	 * Records that a save() was held back by an open batch, so endBatch() knows it must write.
	 */
	private boolean dirty;
	/** Zahlen je Spiel. */
	private final Map<String, GameTotals> gameTotals = new LinkedHashMap<>();
	/** Injizierbar fuer Tests. */
	Predicate<String> onlineCheck = CasinoManager::isOnline;
	/** Wohin der Befehl geht, der die Auszahlung wirklich sendet. Injizierbar fuer Tests. */
	Predicate<String> commandSink = CasinoManager::sendCommand;
	/** Auf welchem Server wir stehen - eine Auszahlung gehoert zu ihrem Server. */
	Supplier<String> serverKey = ChatPacketListener::serverKey;
	/** Wann die naechste Auktion beginnt - Grundlage des Last-Call-Fensters. Injizierbar fuer Tests. */
	LongSupplier nextAuctionAt = BiddingApi::nextAuctionAtMs;
	/** Uhr; injizierbar fuer Tests. */
	LongSupplier clock = System::currentTimeMillis;
	/** Schreibt auf die Festplatte. Tests schalten es ab. */
	boolean persist = true;
	/** Hoechstlaenge einer Chatzeile. */
	private static final int CHAT_LIMIT = 250;

	/**
	 * One table per catalog game, keyed by the game id.
	 */
	private CasinoManager() {
		for (CasinoGame game : CasinoGame.values()) {
			tables.put(game.id(), new CasinoTable(game));
		}
		ModLang.registerNamespace("bidding_casino");
	}

	public static CasinoManager get() {
		return INSTANCE;
	}

	/**
	 * The order of checks sets priority: disabled first, then a pending restore, then a running
	 * auction, then the pause after it.
	 */
	public Status status(long now) {
		ModConfig.get();
		if (!CasinoConfig.get().enabled) {
			return Status.OFF;
		}
		if (AuctionRestore.pending() != null) {
			return Status.PAUSED_RESTORE;
		}
		AuctionManager manager = AuctionManager.get();
		if (manager.state() == AuctionState.RUNNING) {
			return Status.PAUSED_AUCTION;
		}
		// Nach der Auktion ruht es zunaechst noch etwas.
		if (manager.state() == AuctionState.FINISHED
				&& now - manager.finishedAtMs() < CasinoConfig.get().pauseAfterAuctionSeconds * 1000L) {
			return Status.PAUSED_AUCTION;
		}
		return Status.ACTIVE;
	}

	public boolean accepts(long now) {
		return status(now) == Status.ACTIVE;
	}

	/** Restzeit der Nach-Auktion-Pause in Millisekunden. */
	public long pauseRemainingMs(long now) {
		AuctionManager manager = AuctionManager.get();
		if (manager.state() != AuctionState.FINISHED) {
			return 0L;
		}
		// For example, with a 30 s pause and an auction that finished 12 s ago, 18_000 ms are
		// left. The result is never negative.
		return Math.max(0L, manager.finishedAtMs() + CasinoConfig.get().pauseAfterAuctionSeconds * 1000L - now);
	}

	/** Entscheidet eine Zahlung, die als Casino-Einsatz reinkam. */
	public AuctionManager.PaymentResult onPayment(String player, long amount, String raw, long now,
			boolean simulated) {
		ensureLoaded();
		// A missing or blank name, or an amount of zero or less, is not a bet. It is neither
		// queued nor refunded.
		if (player == null || player.isBlank() || amount <= 0L) {
			return AuctionManager.PaymentResult.INVALID;
		}
		String name = player.trim();
		// An amount that matches no game is only logged and reported. No refund is queued, because
		// it cannot be tied to a game.
		CasinoGame game = CasinoGame.forAmount(amount);
		if (game == null) {
			AuditLog.log("CASINO_NO_CODE", "player=" + name + " | amount=" + AuditLog.money(amount)
					+ " | msg=" + AuditLog.quote(raw));
			if (CasinoConfig.get().chatNotifications) {
				ChatSafety.info("bidding.casino.no_code", name, Money.format(amount));
			}
			return AuctionManager.PaymentResult.INVALID;
		}

		// Any rejection turns into a refund payout, so the money is still counted as handled.
		String reason = rejectReason(game, name, amount, now);
		if (reason != null) {
			refund(name, amount, game, reason, now, simulated, raw);
			return AuctionManager.PaymentResult.HANDLED;
		}

		// Only accepted bets count toward the per-minute rate, so refused bets do not lock a
		// player out.
		recordBet(name, now);
		accept(game, name, amount, raw, now, simulated, true);
		return AuctionManager.PaymentResult.HANDLED;
	}

	/** Nimmt eine schon gepruefte Wette in die Warteschlange. */
	private void accept(CasinoGame game, String name, long amount, String raw, long now,
			boolean simulated, boolean sound) {
		// Simulierte Wetten sind kein Geld - sie zaehlen weder als Einsatz noch fuellen sie den Topf.
		if (!simulated) {
			// bets is raised as soon as the bet is accepted, before it is seated or played.
			bets += amount;
			// Der eingestellte Prozentsatz jedes Einsatzes geht in den Jackpot-Topf.
			int percent = CasinoConfig.get().potPercent;
			if (percent > 0) {
				// This is amount * percent / 100 rounded down, split up so that the full amount is
				// never multiplied by percent. For example, 12_345 at 5 % gives 123 * 5 + 45 * 5 /
				// 100 = 615 + 2 = 617.
				pot += amount / 100L * percent + amount % 100L * percent / 100L;
			}
		}
		// A bet id is smaller than the id of any round opened later, which is what the
		// oldest-first order in sequential mode relies on.
		PendingBet bet = new PendingBet(nextId++, game, name, amount, raw, now, simulated);
		AuditLog.log("CASINO_BET", "bet=" + bet.id() + " | player=" + name
				+ " | game=" + game.name() + " | bet=" + AuditLog.money(amount)
				+ " | pot=" + AuditLog.money(pot)
				+ (simulated ? " | TEST" : "") + " | msg=" + AuditLog.quote(raw));
		// rejectReason() has already made sure this table exists and is not retired. Demo bets
		// check the same thing.
		place(tables.get(game.id()), bet, now);
		if (sound) {
			play(SoundEvents.NOTE_BLOCK_PLING.value(), 1.2f, 0.7f);
		}
		save();
	}

	/** Reiht eine Wette ein und bedient den Tisch sofort aus der Warteschlange. */
	private void place(CasinoTable table, PendingBet bet, long now) {
		table.waiting.addLast(bet);
		fill(table, now);
		// A position of 0 means fill() has already seated the bet.
		int position = position(table, bet);
		if (position > 0) {
			AuditLog.log("CASINO_WAITING", "bet=" + bet.id() + " | player=" + bet.player()
					+ " | game=" + bet.game().name() + " | position=" + position);
		}
	}

	/**
	 * Nimmt Spieler der Reihe nach aus der Warteschlange, bis sie leer oder das Feld voll ist. Wer
	 * schon am Tisch sitzt, bleibt fuer die naechste Runde stehen, ohne andere aufzuhalten.
	 */
	private void fill(CasinoTable table, long now) {
		// While an auction runs or a restore is pending, bets only pile up in the queue. They are
		// seated later from tick().
		if (table.waiting.isEmpty() || !tablesRunning()) {
			return;
		}
		CasinoRound round = table.round;
		if (round == null) {
			// Im Last-Call-Fenster vor der naechsten Auktion startet keine neue Runde.
			if (lastCallRemainingMs(now) >= 0L) {
				return;
			}
			// In sequential mode, only the table holding the oldest waiting bet may open a round.
			if (!myTurn(table)) {
				return;
			}
			// If more than one bet is waiting, the join window is 1.5 s instead of 3 s.
			round = new CasinoRound(nextId++, table.game(), now,
					queuePressure(table) > 1 ? REFILL_JOIN_MS : JOIN_WINDOW_MS, this.random);
			table.round = round;
		}
		boolean changed = false;
		// The loop stops as soon as the round has no free seat. Bets left over stay queued in
		// their original order.
		for (Iterator<PendingBet> it = table.waiting.iterator(); it.hasNext() && round.canSeat();) {
			PendingBet bet = it.next();
			// Ein Spieler sitzt hoechstens einmal pro Runde.
			if (round.hasPlayer(bet.player())) {
				continue;
			}
			// A player who is already seated is skipped, so the players behind them can still take
			// the remaining seats.
			it.remove();
			seat(table, round, bet, now);
			changed = true;
		}
		if (changed) {
			save();
		}
	}

	/** Ob die Tische nacheinander statt parallel spielen. */
	static boolean sequential() {
		return CasinoConfig.get().stage();
	}

	/** Warteschlangendruck - bei Nacheinander-Betrieb ueber alle Tische. */
	private int queuePressure(CasinoTable table) {
		// In sequential mode, every queued bet delays this table, so the count covers all tables.
		return sequential() ? waitingCount() : table.waiting.size();
	}

	/** Darf dieser Tisch jetzt eine Runde eroeffnen? Im Nacheinander-Betrieb nur, wenn er die aelteste Wette hat. */
	private boolean myTurn(CasinoTable table) {
		// In parallel mode every table may open a round at any time.
		if (!sequential()) {
			return true;
		}
		// mine can be null when this table has nothing waiting. In that case only running rounds
		// on other tables block it.
		PendingBet mine = table.waiting.peekFirst();
		for (CasinoTable other : tables.values()) {
			if (other == table) {
				continue;
			}
			if (other.round != null) {
				return false;
			}
			PendingBet first = other.waiting.peekFirst();
			// Because ids are shared, a lower id on another table's first bet means that bet
			// arrived earlier.
			if (mine != null && first != null && first.id() < mine.id()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Im Nacheinander-Betrieb startet eine Runde nur, wenn keine andere laeuft und keine aeltere noch
	 * auf Spieler wartet.
	 */
	private boolean mayStart(CasinoTable table, CasinoRound round) {
		if (!sequential()) {
			return true;
		}
		for (CasinoTable other : tables.values()) {
			CasinoRound r = other.round;
			if (other == table || r == null) {
				continue;
			}
			// Another round blocks this one if it is already playing or showing a result, or if it
			// is still joining but was opened earlier. Joining rounds therefore start in the order
			// they were opened.
			boolean blocks = r.phase != CasinoRound.Phase.JOINING || r.id() < round.id();
			if (blocks) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tische, die als naechstes drankommen, in der Reihenfolge ihrer aeltesten Runde oder Wette. Die
	 * laufende Runde {@code current} wird ausgeblendet (Identitaetsvergleich).
	 */
	public List<CasinoTable> upNext(@Nullable CasinoRound current) {
		List<CasinoTable> list = new ArrayList<>();
		for (CasinoTable table : tables.values()) {
			if (table.retired) {
				continue;
			}
			if (current != null && table.round == current) {
				continue;
			}
			if (table.round != null || !table.waiting.isEmpty()) {
				list.add(table);
			}
		}
		// Only tables with a round or a waiting bet are in the list, so peekFirst() cannot be null
		// here.
		list.sort(Comparator.comparingLong(
				table -> table.round != null ? table.round.id() : table.waiting.peekFirst().id()));
		return list;
	}

	/** Platz dieser Wette am eigenen Tisch, 1 fuer den naechsten. 0, wenn sie nicht mehr wartet. */
	private static int position(CasinoTable table, PendingBet bet) {
		// Positions count from 1, and the comparison is by identity, not equals().
		int i = 1;
		for (PendingBet b : table.waiting) {
			if (b == bet) {
				return i;
			}
			i++;
		}
		return 0;
	}

	/**
	 * Restzeit bis zur naechsten Auktion, wenn sie innerhalb des Last-Call-Fensters liegt - sonst
	 * {@code -1}.
	 */
	public long lastCallRemainingMs(long now) {
		// A window of zero or less turns last call off.
		int window = CasinoConfig.get().lastCallSeconds;
		if (window <= 0) {
			return -1L;
		}
		long next = nextAuctionAt.getAsLong();
		// An auction time of zero or less means none is scheduled.
		if (next <= 0L) {
			return -1L;
		}
		long left = next - now;
		// For example, with a 60 s window, an auction 45_000 ms away gives 45_000 and one 90_000
		// ms away gives -1. An auction time already passed gives 0, which still blocks new rounds.
		return left <= window * 1000L ? Math.max(0L, left) : -1L;
	}

	public enum HappyHourResult {
		/** Laeuft. */
		STARTED,
		/** Die gewuenschte Edge ist nicht besser als die normale. */
		NO_BETTER_EDGE,
		/** Beendet. */
		STOPPED,
		/** Es lief gar keine. */
		NOT_RUNNING
	}

	/** Startet eine Happy Hour mit besserer Edge fuer {@code minutes} Minuten (1 bis 240). */
	public HappyHourResult startHappyHour(int minutes, int edge, long now) {
		CasinoConfig config = CasinoConfig.get();
		// Erst pruefen, dann aendern - eine abgelehnte Happy Hour hinterlaesst nichts.
		int better = Math.max(1, edge);
		// The edge is raised to at least 1 and must be strictly below the normal house edge.
		if (better >= config.houseEdge) {
			return HappyHourResult.NO_BETTER_EDGE;
		}
		config.happyHourEdge = better;
		// Minutes are clamped to 1..240.
		config.happyHourMinutes = Math.max(1, Math.min(240, minutes));
		// For example, 30 minutes ends the happy hour 1_800_000 ms after now.
		config.happyHourUntilMs = now + config.happyHourMinutes * 60_000L;
		CasinoConfig.save();
		AuditLog.log("CASINO_HAPPY_HOUR", "edge=" + better + "% (normal " + config.houseEdge + "%) | minutes="
				+ config.happyHourMinutes);
		BiddingApi.requestObsUpdate();
		play(SoundEvents.PLAYER_LEVELUP, 1.4f, 0.6f);
		return HappyHourResult.STARTED;
	}

	/** Beendet eine laufende Happy Hour vorzeitig. */
	public HappyHourResult stopHappyHour(long now) {
		CasinoConfig config = CasinoConfig.get();
		if (!config.happyHour(now)) {
			return HappyHourResult.NOT_RUNNING;
		}
		config.happyHourUntilMs = 0L;
		AuditLog.log("CASINO_HAPPY_HOUR_END", "reason=streamer");
		BiddingApi.requestObsUpdate();
		return HappyHourResult.STOPPED;
	}

	/** Anteil des aktuellen Verlusts an der Verlustgrenze - {@code 0} ohne Grenze oder ohne Verlust. */
	public double lossLimitUsage() {
		long limit = CasinoConfig.get().lossLimit;
		if (limit <= 0L) {
			return 0.0;
		}
		// Loss is negative profit, so owed wins count toward it as well.
		long loss = -stats().profit();
		return loss <= 0L ? 0.0 : (double) loss / limit;
	}

	/** Ab 80 Prozent der Grenze einmal warnen; unter 60 Prozent wird die Warnung wieder scharf. */
	private void checkLossWarning() {
		double usage = lossLimitUsage();
		// For example, with a limit of 10_000, a loss of 8_000 warns once. Another warning can
		// only come after the loss has fallen below 6_000.
		if (!lossWarned && usage >= 0.8) {
			lossWarned = true;
			AuditLog.log("CASINO_LOSS_WARNING", "usage=" + Math.round(usage * 100.0) + "%");
			ChatSafety.info("bidding.casino.loss_warning",
					Math.round(usage * 100.0), Money.format(CasinoConfig.get().lossLimit));
		} else if (lossWarned && usage < 0.6) {
			// This gap between 80 % and 60 % keeps a loss hovering near 80 % from warning again
			// and again.
			lossWarned = false;
		}
	}

	/** Tische laufen nur, wenn keine Auktion laeuft und keine Wiederherstellung aussteht. */
	private static boolean tablesRunning() {
		// Unlike status(), this ignores the casino switch and the pause after an auction, so
		// rounds already open keep going then.
		return AuctionManager.get().state() != AuctionState.RUNNING
				&& AuctionRestore.pending() == null;
	}

	/** Setzt eine Wette an den Tisch; das Ergebnis wird dabei schon ausgewuerfelt. */
	private void seat(CasinoTable table, CasinoRound round, PendingBet bet, long now) {
		CasinoGame game = round.game();
		int horse = -1;
		final int outcome;
		int multiplier;
		int[] visual;
		// The race winner is fixed per round. Each seat only draws a free horse.
		if (game.template() == CasinoGame.Template.HORSE_RACE) {
			// Der Sitz gewinnt genau dann, wenn sein Pferd der feststehende Rennsieger ist.
			horse = round.freeHorse(random);
			// Outcome 0 means a win, the same as row 0 in the other games.
			outcome = horse == round.raceWinner() ? 0 : 1;
			multiplier = outcome == 0 ? game.horseWinMultiplier(edge(now)) : 0;
			visual = new int[] {};
		} else {
			outcome = game.roll(random, edge(now));
			List<CasinoGame.Outcome> rows = game.outcomes();
			// An outcome outside the table is clamped to the first or last row, not rejected.
			multiplier = rows.get(Math.max(0, Math.min(rows.size() - 1, outcome))).multiplier();
			visual = game.visual(outcome, multiplier, random);
		}
		// A multiplier of 0 gives a win of 0, which creates no payout below.
		long win = CasinoGame.payout(bet.amount(), multiplier);

		// Ein echter Jackpot-Treffer leert den Topf in den Gewinn.
		long potWon = 0L;
		// Simulated bets never empty the pot, just as they never filled it.
		if (!bet.simulated() && game == CasinoGame.JACKPOT && outcome == 0 && pot > 0L) {
			potWon = pot;
			pot = 0L;
			win += potWon;
		}

		CasinoSeat seat = new CasinoSeat(bet.id(), game, bet.player(), bet.amount(),
				outcome, multiplier, win, potWon, visual, bet.receivedAtMs(), bet.simulated());
		round.seat(seat, horse);
		AuditLog.log("CASINO_SEAT", "bet=" + bet.id() + " | round=" + round.id()
				+ " | player=" + bet.player() + " | game=" + game.name()
				+ " | outcome=" + outcome
				+ (horse >= 0 ? " | horse=" + (horse + 1) + " | winnerHorse=" + (round.raceWinner() + 1) : "")
				+ " | multiplier=" + multiplier
				+ " | win=" + AuditLog.money(win)
				+ (potWon > 0L ? " | jackpotPot=" + AuditLog.money(potWon) : "")
				+ " | houseEdge=" + edge(now) + "%"
				+ (bet.simulated() ? " | TEST" : ""));
		String resultDesc = describeSeatResult(seat, horse, round.raceWinner());
		CasinoGameLog.logGame(now, game, bet.player(), bet.amount(), multiplier, resultDesc, win, win > 0L, bet.simulated());

		// Die Auszahlung wird erst mit dem Aufdecken der Runde faellig.
		if (win > 0L) {
			// readyAtMs is Long.MAX_VALUE, which marks the payout as not sendable until reveal()
			// sets it to the reveal time. roundId holds the seat id.
			payouts.add(new Payout(nextId++, bet.player(), win, Payout.Reason.WIN, game, seat.id(), now,
					serverKey.get(), bet.simulated(),
					Long.MAX_VALUE, null));
		}

		// A full round starts at once without waiting for its join window.
		if (round.full()) {
			start(table, round, now);
		}
	}

	/** Hausvorteil, der jetzt gilt - immer {@link CasinoConfig#effectiveEdge}. */
	private static int edge(long now) {
		return CasinoConfig.get().effectiveEdge(now);
	}

	/** Warum die Wette abgelehnt wird, als ein Wort - {@code null} heisst: geht in die Warteschlange. */
	private String rejectReason(CasinoGame game, String player, long amount, long now) {
		ModConfig.get();
		CasinoConfig.GameSettings settings = CasinoConfig.get().game(game);
		CasinoTable table = tables.get(game.id());
		// The checks run in this order, so the first failing one names the refund reason.
		if (!settings.enabled || table == null || table.retired) {
			return "disabled";
		}
		if (amount < settings.minBet) {
			return "below_min";
		}
		// Ein Maximum unter dem Minimum zaehlt als Minimum.
		long ceiling = Math.max(settings.minBet, settings.maxBet);
		// For example, with minBet 500 and maxBet 100, the ceiling becomes 500, so only exactly
		// 500 is accepted.
		if (amount > ceiling) {
			return "above_max";
		}
		// A full queue, whether on this table or overall, refunds the bet instead of queueing it.
		if (table.waiting.size() >= MAX_WAITING_PER_TABLE || waitingCount() >= MAX_QUEUE) {
			return "queue_full";
		}
		if (pendingOf(player) >= MAX_PENDING_PER_PLAYER) {
			return "player_queue";
		}
		// Das Minutenfenster raeumt sich dabei selbst auf.
		ArrayDeque<Long> times = recentBets.get(player.toLowerCase(Locale.ROOT));
		if (times != null) {
			// Entries older than 60_000 ms are dropped here, not when they are recorded.
			while (!times.isEmpty() && now - times.peekFirst() > 60_000L) {
				times.pollFirst();
			}
			// A player with no recorded bets yet passes, whatever the limit.
			if (times.size() >= CasinoConfig.get().maxBetsPerMinute) {
				return "rate_limit";
			}
		}
		return null;
	}

	private int pendingOf(String player) {
		int count = 0;
		for (CasinoTable table : tables.values()) {
			for (PendingBet bet : table.waiting) {
				// Counts waiting bets only. Seated bets no longer count toward
				// MAX_PENDING_PER_PLAYER.
				if (bet.player().equalsIgnoreCase(player)) {
					count++;
				}
			}
		}
		return count;
	}

	private void recordBet(String player, long now) {
		// Times are appended in arrival order, so the oldest is always at the front.
		recentBets.computeIfAbsent(player.toLowerCase(Locale.ROOT), key -> new ArrayDeque<>()).addLast(now);
	}

	/** Merkt eine Rueckerstattung als Auszahlung vor. */
	private void refund(String player, long amount, CasinoGame game, String reason, long now,
			boolean simulated, String raw) {
		// A refund is due at once (readyAtMs = now) and belongs to no seat (roundId 0).
		Payout payout = new Payout(nextId++, player, amount, Payout.Reason.REFUND, game, 0L, now,
				serverKey.get(), simulated, now, reason);
		// Rueckerstattungen wegen Rate- oder Spielerlimit prueft ein Mensch, bevor sie rausgehen.
		if ("rate_limit".equals(reason) || "player_queue".equals(reason)) {
			// Other reasons, such as below_min or queue_full, are not held and can be sent
			// automatically.
			payout.hold = "review";
		}
		payouts.add(payout);
		AuditLog.log("CASINO_REFUND", "player=" + player + " | amount=" + AuditLog.money(amount)
				+ " | game=" + game.name() + " | reason=" + reason
				+ (simulated ? " | TEST" : "") + " | msg=" + AuditLog.quote(raw));
		if (CasinoConfig.get().chatNotifications) {
			ChatSafety.info("bidding.casino.refund_queued", player, Money.format(amount),
					Component.translatable("bidding.casino.reason." + reason));
		}
		save();
	}

	public void tick(long now) {
		ensureLoaded();
		// Ueber alle Tische hinweg ein Schreibvorgang statt einem pro Aenderung.
		beginBatch();
		try {
			// The loop runs over a snapshot, so it does not depend on changes to the map during
			// the tick.
			for (CasinoTable table : List.copyOf(tables.values())) {
				tickTable(table, now);
			}
			// A retired table is dropped only once its last round has finished and its queue is
			// empty.
			tables.values().removeIf(table -> table.retired && table.round == null && table.waiting.isEmpty());

			boolean changed = false;
			for (Payout p : payouts) {
				// Simulierte Auszahlungen sind sofort erledigt - es fliesst kein Geld.
				if (p.simulated && p.status == Payout.Status.OPEN && p.ready(now)) {
					// Simulated payouts never reach paid or refunded.
					p.status = Payout.Status.DONE;
					changed = true;
				} else if (p.status == Payout.Status.SENT && p.hold == null
						&& now - p.sentAtMs > CONFIRM_TIMEOUT_MS) {
					// Nicht bestaetigt: kein automatisches Nachsenden, ein Mensch muss nachsehen.
					p.hold = "unconfirmed";
					// The payout stays SENT. Only the hold marks it for a person to check.
					changed = true;
				}
			}
			if (changed) {
				save();
			}

			// Pinging runs before autoSend(), so a payout that is ready is marked as pinged even
			// if it is sent in the same tick.
			pingNewPayouts(now);
			autoSend(now);
			checkLossWarning();

			// Abgelaufene Happy Hour beenden.
			CasinoConfig config = CasinoConfig.get();
			// A value of 0 means no happy hour is set. The end is reported only once, because the
			// value is reset at the same time.
			if (config.happyHourUntilMs > 0L && config.happyHourUntilMs <= now) {
				config.happyHourUntilMs = 0L;
				AuditLog.log("CASINO_HAPPY_HOUR_END", "reason=time");
				BiddingApi.requestObsUpdate();
				if (config.chatNotifications) {
					ChatSafety.info("bidding.casino.happy.ended");
				}
			}
		} finally {
			endBatch();
		}
	}

	/** Ab jetzt sammelt {@link #save()} nur noch - bis {@link #endBatch()}. */
	private void beginBatch() {
		batch++;
	}

	/** Schreibt den gesammelten Bestand einmal. */
	private void endBatch() {
		// Only the outermost endBatch() writes, so nested batches such as accept() inside
		// triggerDemo() still produce one write.
		if (--batch == 0 && dirty) {
			save();
		}
	}

	private void tickTable(CasinoTable table, long now) {
		// An empty table may open a new round here from its queue.
		if (table.round == null) {
			fill(table, now);
		}
		CasinoRound round = table.round;
		if (round == null) {
			return;
		}
		switch (round.phase) {
			case JOINING -> {
				// A joining round freezes while an auction runs or a restore is pending. Its join
				// window can run out meanwhile, and the round then starts right after.
				if (!tablesRunning()) {
					return;
				}
				fill(table, now);
				// The phase is checked again because fill() may already have started the round
				// when it filled up.
				if (round.phase == CasinoRound.Phase.JOINING
						&& (now >= round.joinUntilMs || round.full())
						&& mayStart(table, round)) {
					start(table, round, now);
				}
			}
			case PLAYING -> {
				// The reveal time was fixed when the round started, as startedAtMs + durationMs.
				if (now >= round.startedAtMs + round.durationMs) {
					reveal(round, now);
				}
			}
			case RESULT -> {
				// Warten weitere Wetten, steht das Ergebnis kuerzer.
				long showFor = queuePressure(table) == 0 ? RESULT_SHOW_MS : REFILL_JOIN_MS;
				// For example, with nothing waiting the result shows for 3_000 ms, and with a
				// queue only 1_500 ms.
				if (now - round.revealedAtMs >= showFor) {
					table.last = round;
					table.round = null;
					// Only the newest KEEP_FINISHED_ROUNDS rounds are kept, newest first.
					finished.addFirst(round);
					while (finished.size() > KEEP_FINISHED_ROUNDS) {
						finished.removeLast();
					}
					// The next round is opened in the same tick the table frees up.
					fill(table, now);
				}
			}
		}
	}

	/** Startet die Animation einer Runde; bei langer Warteschlange laeuft sie schneller. */
	private void start(CasinoTable table, CasinoRound round, long now) {
		// seat() and tickTable() can both reach this point, so a round that has already started is
		// left alone.
		if (round.phase != CasinoRound.Phase.JOINING) {
			return;
		}
		long duration = round.game().animationMs();
		if (queuePressure(table) >= 3) {
			// With three or more bets waiting, the animation is cut to 60 %. For example, 5_000 ms
			// becomes 3_000 ms.
			duration = duration * 60L / 100L;
		}
		round.start(now, duration, random);
		lastStartedGame = round.game();
		BiddingApi.requestObsUpdate();
		play(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.2f, 0.6f);
		save();
	}

	/** Deckt eine Runde auf, verbucht die Sitze und macht ihre Auszahlungen faellig. */
	private void reveal(CasinoRound round, long now) {
		round.reveal(now);
		BiddingApi.requestObsUpdate();
		boolean anyWin = false;
		boolean anyPot = false;
		int best = 0;
		List<CasinoSeat> seated = round.seats();
		boolean anyReal = false;
		// The index is needed because describeResult() looks up the seat's horse by position.
		for (int i = 0; i < seated.size(); i++) {
			CasinoSeat seat = seated.get(i);
			// Simulierte Sitze zaehlen nicht in Statistik und Bestenliste.
			if (!seat.simulated()) {
				anyReal = true;
				rounds++;
				if (seat.profit()) {
					wins++;
				}
				recordLeaderboard(seat);
				recordGameStats(round.game(), seat);
				lifetime.record(round.game(), seat, now);
				recordStreak(seat);
			}
			// queueBigWin() itself filters out simulated seats.
			queueBigWin(seat, now);
			CasinoGameLog.addHistory(now, round.game(),
					seat.player(),
					seat.bet(),
					seat.multiplier(),
					describeResult(round, i), seat.payout(), seat.won());
			// Erst ab dem Aufdecken ist die Auszahlung des Sitzes faellig.
			for (Payout p : payouts) {
				// The Long.MAX_VALUE check leaves payouts that were already made due untouched,
				// such as ones restored early at load time.
				if (p.roundId == seat.id() && p.readyAtMs == Long.MAX_VALUE) {
					p.readyAtMs = now;
				}
			}

			String result = seat.won()
					? Component.translatable("bidding.casino.result.win",
									formatMultiplier(seat.multiplier()), Money.format(seat.payout()))
							.getString()
					: Component.translatable("bidding.casino.result.lose").getString();
			if (CasinoConfig.get().chatNotifications) {
				ChatSafety.info("bidding.casino.result",
						seat.player(), round.game().displayName(), Money.format(seat.bet()), result);
			}
			anyWin |= seat.profit();
			anyPot |= seat.potWon() > 0L;
			best = Math.max(best, seat.multiplier());
		}

		// A jackpot or any seat at ×20 or more gives the biggest sound. Otherwise a win at ×5 or
		// more gives the level-up sound.
		if (anyPot || best >= 200_000) {
			play(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0f, 1.0f);
		} else if (anyWin) {
			play(best >= 50_000 ? SoundEvents.PLAYER_LEVELUP
					: SoundEvents.NOTE_BLOCK_PLING.value(), 1.0f, 0.8f);
		} else {
			play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.8f);
		}
		save();
		// Eine echte Runde hat den Dauerbestand geaendert - sichern.
		if (anyReal && persist) {
			lifetime.save(lifetimeFile());
		}
	}

	public static Path lifetimeFile() {
		return FabricLoader.getInstance().getConfigDir().resolve("bidding").resolve("casino-stats.json");
	}

	/** Zahlen ueber alle Sitzungen hinweg. */
	CasinoLifetime lifetime() {
		ensureLoaded();
		return lifetime;
	}

	/** Setzt die Zahlen ueber alle Sitzungen zurueck. */
	public void resetLifetime() {
		// The reset also runs in memory when persisting is off.
		lifetime.reset();
		if (persist) {
			lifetime.save(lifetimeFile());
		}
	}

	/** Die erwartete Auszahlungsquote bei der jetzt geltenden Edge. */
	public double expectedRate(CasinoGame game) {
		return game.rtp(CasinoConfig.get().effectiveEdge(clock.getAsLong()));
	}

	/** Nimmt eine Wette aus der Warteschlange und erstattet sie zurueck. */
	public boolean removeWaiting(long betId) {
		ensureLoaded();
		for (CasinoTable table : tables.values()) {
			for (Iterator<PendingBet> it = table.waiting.iterator(); it.hasNext();) {
				PendingBet bet = it.next();
				if (bet.id() != betId) {
					continue;
				}
				// The bet is taken out of the queue before the refund, so save() inside refund()
				// no longer writes it as waiting.
				it.remove();
				AuditLog.log("CASINO_QUEUE_REMOVED", "bet=" + bet.id()
						+ " | player=" + bet.player() + " | game=" + bet.game().name());
				// The "removed" reason is not held for review.
				refund(bet.player(), bet.amount(), bet.game(), "removed", clock.getAsLong(), bet.simulated(), bet.raw());
				return true;
			}
		}
		return false;
	}

	/**
	 * Ob zwei Serverkennungen denselben Server meinen: gleicher Text, gleicher Host ohne Port,
	 * Subdomain des anderen oder gleiche Second-Level-Domain. {@code local} passt nur exakt.
	 */
	public static boolean isSameServer(String serverAddress, String payoutServer) {
		// A null on either side never matches, so a payout without a server key is never sent.
		if (serverAddress == null || payoutServer == null)
			return false;
		String a = serverAddress.trim().toLowerCase(Locale.ROOT);
		String b = payoutServer.trim().toLowerCase(Locale.ROOT);
		if (a.equals(b)) {
			return true;
		}

		// Only the text before the first colon is compared. For example, a.b.c:25565 and a.b.c
		// give the same host.
		String hostA = a.contains(":") ? a.substring(0, a.indexOf(':')) : a;
		String hostB = b.contains(":") ? b.substring(0, b.indexOf(':')) : b;
		if (hostA.equals(hostB)) {
			return true;
		}

		// The check for "local" comes after the exact host match, so "local" still matches
		// "local".
		if (hostA.equals("local") || hostB.equals("local")) {
			return false;
		}

		// For example, x.a.b matches a.b.
		if (hostA.endsWith("." + hostB) || hostB.endsWith("." + hostA)) {
			return true;
		}
		String[] partsA = hostA.split("\\.");
		String[] partsB = hostB.split("\\.");
		// For example, x.a.b and y.a.b match because both end in a.b. A single-label host never
		// reaches this check.
		if (partsA.length >= 2 && partsB.length >= 2) {
			String domainA = partsA[partsA.length - 2] + "." + partsA[partsA.length - 1];
			String domainB = partsB[partsB.length - 2] + "." + partsB[partsB.length - 1];
			if (domainA.equals(domainB)) {
				return true;
			}
		}

		return false;
	}

	/** Sendet im AUTO-Modus hoechstens eine faellige Auszahlung pro Intervall. */
	private void autoSend(long now) {
		ModConfig config = ModConfig.get();
		// Ghost mode and a manual pause both stop automatic sending, but payouts stay OPEN.
		if (!"AUTO".equals(CasinoConfig.get().payoutMode) || autoPaused || config.ghostMode) {
			return;
		}
		// lastSendMs is set only on a real send, so a failed attempt is retried on the next tick.
		if (now - lastSendMs < CasinoConfig.get().payoutIntervalMs) {
			return;
		}
		String server = serverKey.get();
		for (Payout p : payouts) {
			if (p.status != Payout.Status.OPEN || !p.ready(now) || p.simulated) {
				continue;
			}
			// Zur Pruefung markierte Auszahlungen entscheidet ein Mensch.
			if ("review".equals(p.hold)) {
				continue;
			}
			// Ein verworfener Name wird nicht erneut versucht.
			if ("name".equals(p.hold)) {
				continue;
			}
			// A payout from another server is held and skipped, and later payouts are still tried.
			if (!isSameServer(p.serverKey, server)) {
				p.hold = "server";
				continue;
			}
			// Payouts above autoPayoutMax are held for manual sending.
			if (p.amount > CasinoConfig.get().autoPayoutMax) {
				p.hold = "limit";
				continue;
			}
			// This projects the net loss after this payout. For example, with bets 10_000, paid
			// 8_000, a payout of 5_000 and a limit of 2_000, 3_000 > 2_000 holds it. Owed wins are
			// not part of this check. A limit of 0 means no limit.
			if (p.reason == Payout.Reason.WIN && CasinoConfig.get().lossLimit > 0L
					&& paid + p.amount - bets > CasinoConfig.get().lossLimit) {
				p.hold = "loss_limit";
				autoPaused = true;
				AuditLog.log("CASINO_AUTO_PAUSED", "reason=loss limit | paid=" + AuditLog.money(paid)
						+ " | bets=" + AuditLog.money(bets));
				ChatSafety.info("bidding.casino.loss_limit", Money.format(CasinoConfig.get().lossLimit));
				// Hitting the limit pauses all automatic sending, not just this payout.
				return;
			}
			// An old hold such as "server" or "limit" is cleared once its condition no longer
			// applies.
			p.hold = null;
			SendResult result = send(p, now);
			// A bad name is the only result that moves on to the next payout. Any other failure
			// ends this tick's attempt.
			if (result == SendResult.INVALID_NAME) {
				// Geparkt, bis jemand den Namen prueft.
				p.hold = "name";
				continue;
			}
			if (result == SendResult.SENT) {
				lastSendMs = now;
			}
			// At most one attempt is made per tick, whether or not it was sent.
			return;
		}
	}

	/** Schickt den {@code /pay} zu einer konkreten Auszahlung. */
	public SendResult send(long id, long now) {
		ensureLoaded();
		Payout payout = find(id);
		if (payout == null) {
			return SendResult.NOT_OPEN;
		}
		SendResult result = send(payout, now);
		if (result == SendResult.SENT) {
			lastSendMs = now;
		}
		return result;
	}

	/** Schickt die naechste faellige Auszahlung dieses Servers. */
	public SendResult sendNext(long now) {
		ensureLoaded();
		String server = serverKey.get();
		for (Payout p : payouts) {
			// Apart from review, holds do not block a manual send, and simulated payouts are
			// finished here as TEST_DONE.
			if (p.status != Payout.Status.OPEN || !p.ready(now) || !isSameServer(p.serverKey, server)
					|| "review".equals(p.hold)) {
				continue;
			}
			return send(p.id, now);
		}
		return SendResult.NOT_OPEN;
	}

	private SendResult send(Payout p, long now) {
		if (p.status != Payout.Status.OPEN) {
			return SendResult.NOT_OPEN;
		}
		if (!p.ready(now)) {
			return SendResult.NOT_READY;
		}
		// The simulated check comes before ghost mode, so test payouts finish even in ghost mode.
		if (p.simulated) {
			p.status = Payout.Status.DONE;
			save();
			return SendResult.TEST_DONE;
		}
		// The payout stays OPEN and can be sent later.
		if (ModConfig.get().ghostMode) {
			return SendResult.GHOST_MODE;
		}
		if (!isSameServer(p.serverKey, serverKey.get())) {
			return SendResult.OTHER_SERVER;
		}
		// The name is checked only here, at send time.
		String command = payCommand(p);
		if (command == null) {
			return SendResult.INVALID_NAME;
		}
		String name = p.player.trim();
		// A failed command leaves the payout OPEN and the totals unchanged.
		if (!commandSink.test(command)) {
			return SendResult.NOT_CONNECTED;
		}
		// From here the payout waits for onOutgoingPayment(). Without it, tick() holds it as
		// unconfirmed after CONFIRM_TIMEOUT_MS.
		p.status = Payout.Status.SENT;
		p.sentAtMs = now;
		p.hold = null;
		// The money is counted when it is sent, not when it is confirmed.
		if (p.reason == Payout.Reason.WIN) {
			paid += p.amount;
		} else {
			refunded += p.amount;
		}
		AuditLog.log("CASINO_PAYOUT_SENT", "payout=" + p.id + " | player=" + name
				+ " | amount=" + AuditLog.money(p.amount) + " | reason=" + p.reason
				+ " | mode=" + CasinoConfig.get().payoutMode);
		CasinoGameLog.logPayoutAction(now, "GESENDET", name, p.amount, "Befehl: " + command);
		if (CasinoConfig.get().chatNotifications) {
			ChatSafety.info(Component.translatable("bidding.casino.payout_sent", Money.format(p.amount), name));
		}
		save();
		return SendResult.SENT;
	}

	/** Der {@code /pay}-Befehl zu einer Auszahlung - {@code null}, wenn der Name nicht sicher passt. */
	public static String payCommand(Payout payout) {
		if (payout == null || payout.player == null || payout.player.isBlank()) {
			return null;
		}
		String name = payout.player.trim();
		// The name must match SAFE_NAME in full. Anything else, such as a name with quotes or
		// longer than 36 characters, gives null.
		if (!SAFE_NAME.matcher(name).matches()) {
			return null;
		}
		// A name with a space is wrapped in double quotes. For example, Ab Cd becomes "Ab Cd".
		String playerArg = name.contains(" ") ? '"' + name + '"' : name;
		return "pay " + playerArg + ' ' + Money.input(payout.amount);
	}

	/** Die naechste echte, faellige Auszahlung dieses Servers, ohne sie zu senden. */
	public Payout nextOpenPayout(long now) {
		ensureLoaded();
		String server = serverKey.get();
		for (Payout p : payouts) {
			// Unlike sendNext(), this also skips simulated and secret payouts.
			if (p.status != Payout.Status.OPEN || p.simulated || p.secret() || !p.ready(now)
					|| !isSameServer(p.serverKey, server)) {
				continue;
			}
			return p;
		}
		return null;
	}

	/** Vermerkt, dass die Auszahlung im Chat vorbereitet wurde. */
	public void markPrepared(Payout payout, long now) {
		if (payout == null || payout.status != Payout.Status.OPEN) {
			return;
		}
		// The timestamp lets onOutgoingPayment() match a payment confirmed within
		// PREPARED_WINDOW_MS.
		payout.preparedAtMs = now;
	}

	/** Hakt eine offene Auszahlung von Hand als erledigt ab. */
	public boolean markDone(long id) {
		return finishManually(find(id), "Manuell als erledigt abgehakt");
	}

	private boolean finishManually(Payout p, String note) {
		// Only OPEN payouts can be finished by hand, so a SENT payout that was already counted is
		// never counted twice.
		if (p == null || p.status != Payout.Status.OPEN || p.secret()) {
			return false;
		}
		p.status = Payout.Status.DONE;
		// Simulated payouts are closed but never counted.
		if (!p.simulated) {
			if (p.reason == Payout.Reason.WIN) {
				paid += p.amount;
			} else {
				refunded += p.amount;
			}
		}
		AuditLog.log("CASINO_PAYOUT_DONE", "payout=" + p.id + " | player=" + p.player
				+ " | amount=" + AuditLog.money(p.amount) + " | reason=" + p.reason);
		CasinoGameLog.logPayoutAction(clock.getAsLong(), "ERLEDIGT", p.player, p.amount, note);
		save();
		return true;
	}

	/** Verwirft eine offene Auszahlung. */
	public boolean cancel(long id) {
		Payout p = find(id);
		if (p == null || p.status != Payout.Status.OPEN || p.secret()) {
			return false;
		}
		// A cancelled payout is counted in neither paid nor refunded.
		p.status = Payout.Status.CANCELLED;
		AuditLog.log("CASINO_PAYOUT_CANCELLED", "payout=" + p.id + " | player=" + p.player
				+ " | amount=" + AuditLog.money(p.amount) + " | reason=" + p.reason);
		CasinoGameLog.logPayoutAction(clock.getAsLong(), "STORNIERT", p.player, p.amount,
				"Auszahlung storniert/verworfen");
		save();
		return true;
	}

	/**
	 * Eine vom Server bestaetigte ausgehende Zahlung: bestaetigt zuerst eine gesendete Auszahlung,
	 * sonst schliesst sie eine kuerzlich vorbereitete ab.
	 */
	public void onOutgoingPayment(String player, long amount) {
		if (player == null) {
			return;
		}
		for (Payout p : payouts) {
			// The oldest SENT payout with the same amount and name, ignoring case, is confirmed.
			// Only one payout per payment.
			if (p.status == Payout.Status.SENT && p.amount == amount && p.player.equalsIgnoreCase(player)) {
				p.status = Payout.Status.CONFIRMED;
				p.hold = null;
				AuditLog.log("CASINO_PAYOUT_CONFIRMED", "payout=" + p.id + " | player=" + p.player
						+ " | amount=" + AuditLog.money(p.amount));
				save();
				return;
			}
		}
		long now = clock.getAsLong();
		for (Payout p : payouts) {
			// Only a preparation from the last 300_000 ms (5 minutes) counts. Older ones stay
			// OPEN.
			if (p.status == Payout.Status.OPEN && p.preparedAtMs > 0L
					&& now - p.preparedAtMs <= PREPARED_WINDOW_MS && p.amount == amount
					&& p.player.equalsIgnoreCase(player)) {
				finishManually(p, "Im Chat vorbereitet und vom Server bestätigt");
				return;
			}
		}
	}

	/** Gibt einen Ton, sobald etwas zum Auszahlen bereitsteht (nicht im AUTO-Modus). */
	private void pingNewPayouts(long now) {
		CasinoConfig config = CasinoConfig.get();
		// Erst alle markieren, dann einmal tönen.
		boolean fresh = false;
		for (Payout p : payouts) {
			// Payouts are marked as pinged even when pinging is off or in AUTO mode, so switching
			// later does not replay old ones.
			if (!p.pinged && p.status == Payout.Status.OPEN && !p.simulated && !p.secret() && p.ready(now)) {
				p.pinged = true;
				fresh = true;
			}
		}
		// At most one sound every 2.5 s, however many payouts became ready.
		if (fresh && config.payoutPing && !"AUTO".equals(config.payoutMode) && now - lastPingMs > 2_500L) {
			lastPingMs = now;
			play(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.3f, 0.5f);
		}
	}

	public boolean autoPaused() {
		return autoPaused;
	}

	public void setAutoPaused(boolean paused) {
		// Setting the same state again writes no audit entry.
		if (autoPaused == paused) {
			return;
		}
		autoPaused = paused;
		AuditLog.log(paused ? "CASINO_AUTO_PAUSED" : "CASINO_AUTO_RESUMED", "reason=streamer");
	}

	private Payout find(long id) {
		for (Payout p : payouts) {
			if (p.id == id) {
				return p;
			}
		}
		return null;
	}

	public List<CasinoTable> tables() {
		List<CasinoTable> list = new ArrayList<>(tables.size());
		for (CasinoTable table : tables.values()) {
			if (!table.retired) {
				list.add(table);
			}
		}
		return list;
	}

	public CasinoTable table(CasinoGame game) {
		CasinoTable table = tables.get(game.id());
		// An unknown game gets a new table that is not registered and not kept.
		return table != null ? table : new CasinoTable(game);
	}

	/**
	 * Bringt die Tische an den aktuellen Spielkatalog. Tische entfernter Spiele erstatten ihre
	 * Warteschlange zurueck und bleiben nur, bis ihre laufende Runde fertig ist.
	 */
	public void syncTables() {
		long now = clock.getAsLong();
		Map<String, CasinoTable> next = new LinkedHashMap<>();
		for (CasinoGame game : CasinoGame.values()) {
			CasinoTable table = tables.get(game.id());
			if (table == null) {
				table = new CasinoTable(game);
			} else {
				table.update(game);
				// A game that comes back into the catalog revives its retired table, together with
				// its queue and round.
				table.retired = false;
			}
			next.put(game.id(), table);
		}
		for (Map.Entry<String, CasinoTable> entry : tables.entrySet()) {
			if (next.containsKey(entry.getKey())) {
				continue;
			}
			CasinoTable table = entry.getValue();
			// Refunds go out in queue order.
			table.retired = true;
			// Wartende sofort zurueckerstatten - das Spiel existiert nicht mehr.
			while (!table.waiting.isEmpty()) {
				PendingBet bet = table.waiting.pollFirst();
				refund(bet.player(), bet.amount(), bet.game(), "game_removed", now, bet.simulated(), bet.raw());
			}
			// Retired tables with a round still running are added after all catalog tables.
			if (table.round != null) {
				// Die laufende Runde spielt noch zu Ende.
				next.put(entry.getKey(), table);
			}
		}
		tables.clear();
		tables.putAll(next);
		// Before the file has been read, a save would overwrite it with an empty payout list.
		if (loaded) {
			save();
		}
	}

	/** Laufende Runden: gestartete zuerst, nach Startzeit; offene danach, nach Eroeffnung. */
	public List<CasinoRound> activeRounds() {
		List<CasinoRound> list = new ArrayList<>();
		for (CasinoTable table : tables.values()) {
			if (table.round != null) {
				list.add(table.round);
			}
		}
		// Started rounds come first by start time, then joining rounds by creation time.
		list.sort((a, b) -> {
			boolean aJoin = a.phase == CasinoRound.Phase.JOINING;
			boolean bJoin = b.phase == CasinoRound.Phase.JOINING;
			if (aJoin != bJoin) {
				return aJoin ? 1 : -1;
			}
			long aWhen = aJoin ? a.createdAtMs : a.startedAtMs;
			long bWhen = bJoin ? b.createdAtMs : b.startedAtMs;
			return Long.compare(aWhen, bWhen);
		});
		return list;
	}

	public int waitingCount() {
		int count = 0;
		for (CasinoTable table : tables.values()) {
			count += table.waiting.size();
		}
		return count;
	}

	/** Das zuletzt gestartete Spiel. */
	public CasinoGame lastStartedGame() {
		return lastStartedGame;
	}

	/** Die juengsten echten Gewinne, neueste zuerst. */
	public List<CasinoSeat> recentWins(long now, long maxAgeMs, int limit) {
		List<CasinoRound> rounds = new ArrayList<>();
		for (CasinoTable table : tables.values()) {
			// Only rounds that have been revealed show wins. Playing rounds are left out.
			if (table.round != null && table.round.revealed()) {
				rounds.add(table.round);
			}
		}
		rounds.addAll(finished);
		// For example, with maxAgeMs 60_000, a round revealed 61 s ago is dropped.
		rounds.removeIf(r -> now - r.revealedAtMs > maxAgeMs);
		rounds.sort((a, b) -> Long.compare(b.revealedAtMs, a.revealedAtMs));
		List<CasinoSeat> wins = new ArrayList<>();
		for (CasinoRound round : rounds) {
			for (CasinoSeat seat : round.seats()) {
				if (seat.simulated() || !seat.profit()) {
					continue;
				}
				wins.add(seat);
				if (wins.size() >= limit) {
					return wins;
				}
			}
		}
		return wins;
	}

	public List<CasinoRound> finishedRounds() {
		return List.copyOf(finished);
	}

	/** Alle Auszahlungen: offene zuerst, dann gesendete, dann abgeschlossene (neueste zuerst). */
	public List<Payout> payouts() {
		ensureLoaded();
		List<Payout> open = new ArrayList<>();
		List<Payout> sent = new ArrayList<>();
		List<Payout> done = new ArrayList<>();
		for (Payout p : payouts) {
			if (p.status == Payout.Status.OPEN) {
				open.add(p);
			} else if (p.status == Payout.Status.SENT) {
				sent.add(p);
			} else {
				done.add(p);
			}
		}
		List<Payout> result = new ArrayList<>(open);
		result.addAll(sent);
		// done is reversed so the newest finished payout comes first, given payouts is oldest
		// first.
		for (int i = done.size() - 1; i >= 0; i--) {
			result.add(done.get(i));
		}
		return result;
	}

	/** {@link #payouts()} ohne geheime Auszahlungen. */
	public List<Payout> visiblePayouts() {
		List<Payout> list = new ArrayList<>(payouts());
		list.removeIf(Payout::secret);
		return list;
	}

	public int openPayoutCount() {
		int count = 0;
		for (Payout p : payouts) {
			if (p.status == Payout.Status.OPEN && !p.simulated && !p.secret()) {
				count++;
			}
		}
		return count;
	}

	public long openPayoutTotal() {
		long sum = 0L;
		for (Payout p : payouts) {
			if (p.status == Payout.Status.OPEN && !p.simulated && !p.secret()) {
				sum += p.amount;
			}
		}
		return sum;
	}

	/** Zaehlt einen echten Sitz in die Bestenliste. */
	private void recordLeaderboard(CasinoSeat seat) {
		String key = seat.player().toLowerCase(Locale.ROOT);
		playerNames.put(key, seat.player());
		// Index 0 holds the amount wagered, 1 the amount paid out, and 2 the number of seats.
		long[] totals = playerTotals.computeIfAbsent(key, k -> new long[3]);
		totals[0] += seat.bet();
		totals[1] += seat.payout();
		totals[2] += 1;
		if (seat.profit()) {
			topWins.add(seat);
			// Only the five largest payouts are kept. Ties keep their earlier order.
			topWins.sort((a, b) -> Long.compare(b.payout(), a.payout()));
			while (topWins.size() > 5) {
				topWins.removeLast();
			}
		}
	}

	/** Zaehlt eine Siegesserie; sie reisst nur bei einem Multiplikator unter ×1. */
	private void recordStreak(CasinoSeat seat) {
		int[] s = streaks.computeIfAbsent(seat.player().toLowerCase(Locale.ROOT), k -> new int[2]);
		if (seat.profit()) {
			s[0]++;
			s[1] = Math.max(s[1], s[0]);
		} else if (seat.multiplier() < CasinoGame.ONE) {
			// A seat without profit but at ×1 or more leaves the current streak as it is.
			s[0] = 0;
		}
		// The streak is tied to the seat that reached it, so streakOf() shows the length at that
		// moment.
		if (s[0] >= STREAK_MIN) {
			seatStreaks.put(seat.id(), s[0]);
			// Nur die juengsten 64 Eintraege behalten.
			while (seatStreaks.size() > 64) {
				// Insertion order makes the first key the oldest. A put on an existing key does
				// not move it.
				Iterator<Long> eldest = seatStreaks.keySet().iterator();
				eldest.next();
				eldest.remove();
			}
		}
	}

	/** Serienlaenge, die dieser Sitz erreicht hat - {@code 0} unter {@link #STREAK_MIN}. */
	public int streakOf(CasinoSeat seat) {
		return seat == null ? 0 : seatStreaks.getOrDefault(seat.id(), 0);
	}

	/** Laengste Siegesserie eines Spielers. */
	public int bestStreak(String player) {
		int[] s = player == null ? null : streaks.get(player.toLowerCase(Locale.ROOT));
		return s == null ? 0 : s[1];
	}

	/** Reiht eine Gewinnkarte fuer echte Jackpots und Gewinne ab ×5 ein. */
	private void queueBigWin(CasinoSeat seat, long now) {
		if (seat.simulated() || !CasinoConfig.get().bigWinCard) {
			return;
		}
		boolean jackpot = seat.potWon() > 0;
		// ×5 is 50_000 in ten-thousandths. A jackpot shows a card even below that.
		if (!jackpot && (!seat.profit() || seat.multiplier() < 50_000)) {
			return;
		}
		enqueueBigWin(seat.player(), seat.game(), seat.payout(), seat.multiplier(), jackpot, now);
	}

	private void enqueueBigWin(String player, CasinoGame game, long amount, int multiplier,
			boolean jackpot, long now) {
		// Hoechstens drei Karten in der Schlange.
		if (bigWins.size() >= 3) {
			// Cards beyond the third are dropped and do not take any display time.
			return;
		}
		// Karten laufen nacheinander, nie gleichzeitig.
		long start = Math.max(now + 400L, bigWinFreeAtMs);
		// For example, with now 10_000 and the display free at 12_000, the card runs
		// 12_000..18_500 and the next can start at 18_500. A free display still waits 400 ms.
		bigWinFreeAtMs = start + BIG_WIN_CARD_MS;
		bigWins.addLast(new BigWin(++bigWinCounter, player, game, amount, multiplier, jackpot, start));
		BiddingApi.requestObsUpdate();
	}

	/** Die gerade sichtbare Gewinnkarte, oder {@code null}. */
	public BigWin activeBigWin(long now) {
		// Expired cards are removed only when this is called.
		while (!bigWins.isEmpty() && bigWins.peekFirst().endMs() <= now) {
			bigWins.removeFirst();
		}
		BigWin head = bigWins.peekFirst();
		// A card queued for later is not shown before its start time.
		return head != null && head.startMs() <= now ? head : null;
	}

	/** Reiht eine Vorschau-Gewinnkarte ein. */
	public void previewBigWin(boolean jackpot, String player, long now) {
		long amount = 125_000L;
		// The preview shows ×100 for a jackpot card and ×25 otherwise.
		enqueueBigWin(player, jackpot ? CasinoGame.JACKPOT : CasinoGame.SLOTS, amount,
				(jackpot ? 100 : 25) * CasinoGame.ONE, jackpot, now);
	}

	/** Die groessten Einzelgewinne der Sitzung. */
	public List<CasinoSeat> topWins() {
		return List.copyOf(topWins);
	}

	/** Wer am meisten eingesetzt hat, groesster Einsatz zuerst. */
	public List<PlayerStats> topPlayers(int limit) {
		List<PlayerStats> list = new ArrayList<>();
		playerTotals.forEach((key, t) -> list.add(new PlayerStats(
				playerNames.getOrDefault(key, key), t[0], t[1], (int) t[2])));
		list.sort((a, b) -> Long.compare(b.wagered(), a.wagered()));
		// A limit at or above the number of players returns the full list.
		return list.size() > limit ? List.copyOf(list.subList(0, limit)) : list;
	}

	private void recordGameStats(CasinoGame game, CasinoSeat seat) {
		GameTotals totals = gameTotals.computeIfAbsent(game.id(), k -> new GameTotals());
		totals.game = game;
		totals.rounds++;
		totals.wagered += seat.bet();
		totals.paid += seat.payout();
		if (seat.profit()) {
			totals.wins++;
		}
		// biggest is the largest single payout, not the largest net gain.
		totals.biggest = Math.max(totals.biggest, seat.payout());
	}

	/** Zahlen je gespieltem Spiel, groesster Einsatz zuerst. */
	public List<GameStats> gameStats() {
		List<GameStats> list = new ArrayList<>();
		for (GameTotals t : gameTotals.values()) {
			// Den aktuellen Katalogeintrag bevorzugen, falls das Spiel inzwischen geaendert wurde.
			CasinoGame current = CasinoGame.byId(t.game.id());
			list.add(new GameStats(current != null ? current : t.game,
					t.rounds, t.wagered, t.paid, t.wins, t.biggest));
		}
		list.sort((a, b) -> Long.compare(b.wagered(), a.wagered()));
		return list;
	}

	/** Zahlen eines Spiels - leere Zahlen, wenn es noch nicht gespielt wurde. */
	public GameStats gameStats(CasinoGame game) {
		GameTotals t = gameTotals.get(game.id());
		// The game passed in is used as it is, without looking it up in the catalog.
		return t == null ? new GameStats(game, 0, 0L, 0L, 0, 0L)
				: new GameStats(game, t.rounds, t.wagered, t.paid, t.wins, t.biggest);
	}

	/**
	 * Geschaetzte Wartezeit fuer die Wette an {@code position} dieses Tisches.
	 *
	 * @return {@code -1}, wenn die Tische gerade nicht laufen
	 */
	public long estimatedWaitMs(CasinoTable table, int position, long now) {
		if (!tablesRunning()) {
			return -1L;
		}
		if (sequential()) {
			return stageWaitMs(table, position, now);
		}
		CasinoGame game = table.game();
		// Parallel mode uses only this table's queue for speed and result time, as tickTable()
		// does.
		boolean fast = table.waiting.size() >= 3;
		long anim = fast ? game.animationMs() * 60L / 100L : game.animationMs();
		long result = table.waiting.isEmpty() ? RESULT_SHOW_MS : REFILL_JOIN_MS;

		// Was die laufende Runde den Tisch noch belegt.
		long busy = 0L;
		CasinoRound round = table.round;
		if (round != null) {
			busy = switch (round.phase) {
				// For a joining round, the estimate adds the rest of the join window, the
				// animation and the result display.
				case JOINING -> Math.max(0L, round.joinUntilMs - now) + anim + result;
				case PLAYING -> Math.max(0L, round.startedAtMs + round.durationMs - now) + result;
				case RESULT -> Math.max(0L, round.revealedAtMs + result - now);
			};
		}
		// Die Warteschlange in Runden zu je hoechstens vier verschiedenen Spielern aufteilen.
		List<Set<String>> upcoming = new ArrayList<>();
		int target = -1;
		int index = 0;
		for (PendingBet bet : table.waiting) {
			index++;
			String player = bet.player().toLowerCase(Locale.ROOT);
			int r = 0;
			// For example, with waiting bets A, A, B: the first A and B share round 0 and the
			// second A goes to round 1, so position 2 gives target 1.
			while (r < upcoming.size() && (upcoming.get(r).size() >= CasinoGame.MAX_SEATS || upcoming.get(r).contains(player))) {
				r++;
			}
			if (r == upcoming.size()) {
				upcoming.add(new HashSet<>());
			}
			upcoming.get(r).add(player);
			if (index == position) {
				target = r;
			}
		}
		if (target < 0) {
			// A position outside the queue is estimated at four per round. For example, position 5
			// gives round 1.
			target = Math.max(0, position - 1) / CasinoGame.MAX_SEATS;
		}

		long wait = busy;
		for (int r = 0; r <= target; r++) {
			// Eine volle Runde startet sofort, sonst laeuft das Einsatzfenster ab.
			boolean full = r < upcoming.size() && upcoming.get(r).size() >= CasinoGame.MAX_SEATS;
			// Each round that is not full waits out a full REFILL_JOIN_MS. Only earlier rounds add
			// their animation and result time.
			wait += full ? 0L : REFILL_JOIN_MS;
			if (r < target) {
				wait += anim + result;
			}
		}
		return wait;
	}

	/** Wartezeit im Nacheinander-Betrieb: spielt die Reihenfolge ueber alle Tische nach. */
	private long stageWaitMs(CasinoTable table, int position, long now) {
		// One queue size across all tables sets speed and result time, matching queuePressure() in
		// sequential mode.
		int pressure = waitingCount();
		long result = pressure == 0 ? RESULT_SHOW_MS : REFILL_JOIN_MS;
		long wait = 0L;
		for (var t : tables.values()) {
			CasinoRound round = t.round;
			if (round == null) {
				continue;
			}
			long anim = pressure >= 3 ? round.game().animationMs() * 60L / 100L : round.game().animationMs();
			long busy = switch (round.phase) {
				case JOINING -> Math.max(0L, round.joinUntilMs - now) + anim + result;
				case PLAYING -> Math.max(0L, round.startedAtMs + round.durationMs - now) + result;
				case RESULT -> Math.max(0L, round.revealedAtMs + result - now);
			};
			wait += busy;
		}
		List<PendingBet> mineList = new ArrayList<>(table.waiting);
		// A position outside the queue returns only the time still taken by running rounds.
		if (position < 1 || position > mineList.size()) {
			return wait;
		}
		PendingBet target = mineList.get(position - 1);
		Map<CasinoTable, ArrayList<PendingBet>> open = new LinkedHashMap<>();
		for (var t : tables.values()) {
			if (!t.waiting.isEmpty()) {
				open.put(t, new ArrayList<>(t.waiting));
			}
		}
		while (!open.isEmpty()) {
			// Der Tisch mit der aeltesten wartenden Wette ist als naechstes dran.
			CasinoTable next = null;
			for (var entry : open.entrySet()) {
				// Ties cannot happen, because bet ids are unique.
				if (next == null || entry.getValue().getFirst().id() < open.get(next).getFirst().id()) {
					next = entry.getKey();
				}
			}
			var list = open.get(next);
			Set<String> seated = new HashSet<>();
			boolean hit = false;
			Iterator<PendingBet> it = list.iterator();
			while (it.hasNext() && seated.size() < CasinoGame.MAX_SEATS) {
				PendingBet bet = it.next();
				// A second bet from a player already counted in this simulated round stays for a
				// later one.
				if (!seated.add(bet.player().toLowerCase(Locale.ROOT))) {
					continue;
				}
				it.remove();
				if (bet == target) {
					hit = true;
				}
			}
			boolean full = seated.size() >= CasinoGame.MAX_SEATS;
			wait += full ? 0L : REFILL_JOIN_MS;
			// The target's own round counts only its join window, not its animation.
			if (hit) {
				return wait;
			}
			long anim = pressure >= 3 ? next.game().animationMs() * 60L / 100L : next.game().animationMs();
			wait += anim + result;
			if (list.isEmpty()) {
				open.remove(next);
			}
		}
		return wait;
	}

	/** Der aktuelle Jackpot-Topf. */
	public long pot() {
		ensureLoaded();
		return pot;
	}

	public Stats stats() {
		long owed = 0;
		for (Payout p : payouts) {
			// Nur echte, offene Gewinne zaehlen als Schuld.
			if (p.simulated || p.reason != Payout.Reason.WIN || p.status != Payout.Status.OPEN) {
				continue;
			}
			// Gewinne noch nicht aufgedeckter Runden sind noch nicht faellig.
			if (p.readyAtMs == Long.MAX_VALUE) {
				continue;
			}
			// Only wins that are due and still OPEN count. Sent ones are already in paid.
			owed += p.amount;
		}
		return new Stats(bets, paid, owed, refunded, rounds, wins);
	}

	/** Setzt die Zahlen der Sitzung zurueck, ohne eine Auszahlung anzufassen. */
	public void resetSessionStats() {
		// The pot, payouts, leaderboard, streaks and lifetime totals are kept.
		bets = 0L;
		paid = 0L;
		refunded = 0L;
		rounds = 0;
		wins = 0;
		gameTotals.clear();
		save();
	}

	/**
	 * Eine simulierte Wette auf dem normalen Weg, mit denselben Pruefungen wie eine echte.
	 *
	 * @param dollars Einsatz in Dollar - {@code 0} oder weniger nimmt 1000
	 * @return ob die Wette angenommen wurde
	 */
	public boolean triggerTestBet(CasinoGame game, long dollars) {
		ensureLoaded();
		if (!tablesRunning()) {
			return false;
		}
		Minecraft mc = Minecraft.getInstance();
		// If there is no player, the host name falls back to "Streamer".
		String hostName = mc != null && mc.player != null ? mc.player.getName().getString() : "Streamer";

		String playerName = (hostName == null || hostName.isBlank()) ? "TestPlayer" : hostName;
		long betDollars = dollars > 0L ? dollars : 1_000L;
		// amountFor() turns the dollar amount into an amount that forAmount() maps back to this
		// game.
		long cents = game.amountFor(betDollars);
		String raw = Money.input(cents) + "$";
		// A test bet goes through onPayment(), so limits and refunds apply as for a real one, but
		// nothing counts toward bets or the pot.
		AuctionManager.PaymentResult result = onPayment(playerName, cents, raw + " [SIMULATION]", clock.getAsLong(),
				true);
		return result == AuctionManager.PaymentResult.HANDLED;
	}

	/**
	 * Setzt an jeden verfuegbaren Tisch eine simulierte Wette.
	 *
	 * @return wie viele Tische eine Wette bekamen, {@code -1}, wenn die Tische nicht laufen
	 */
	public int triggerDemo() {
		return triggerDemo(clock.getAsLong());
	}

	int triggerDemo(long now) {
		ensureLoaded();
		if (!tablesRunning()) {
			return -1;
		}
		String host = hostName();
		int started = 0;
		// Ein Befehl, ein Schreibvorgang.
		beginBatch();
		try {
			for (CasinoGame game : CasinoGame.values()) {
				CasinoTable table = tables.get(game.id());
				CasinoConfig.GameSettings settings = CasinoConfig.get().game(game);
				// Demo bets skip the bet limits and the player and rate checks, but not a disabled
				// game or a full queue.
				if (table == null || table.retired || !settings.enabled
						|| table.waiting.size() >= MAX_WAITING_PER_TABLE || waitingCount() >= MAX_QUEUE) {
					continue;
				}
				// Einsatz innerhalb der Tischgrenzen, hoechstens 100 Dollar.
				long cents = Math.max(settings.minBet, Math.min(Math.max(settings.minBet, settings.maxBet), 10_000L));
				// Only the first table plays the bet sound, so one demo makes one ping.
				accept(game, host, cents, Money.input(cents) + "$ [DEMO]", now, true, started == 0);
				started++;
			}
		} finally {
			endBatch();
		}
		if (started > 0) {
			AuditLog.log("CASINO_DEMO", "tables=" + started);
		}
		return started;
	}

	private static String hostName() {
		Minecraft mc = Minecraft.getInstance();
		String name = mc != null && mc.player != null ? mc.player.getName().getString() : null;
		return name == null || name.isBlank() ? "Streamer" : name;
	}

	public enum AdvertiseResult {
		SENT,
		COOLDOWN,
		GHOST_MODE,
		NOT_CONNECTED,
		OFF
	}

	/** Uebersetzer fuer Beschreibungstexte. */
	private interface Lang {
		String tr(String key, Object... args);
	}

	/** Schickt eine Zeile in den oeffentlichen Chat, welche Spiele es gibt. */
	public AdvertiseResult advertise(long now) {
		if (!CasinoConfig.get().enabled) {
			return AdvertiseResult.OFF;
		}
		if (ModConfig.get().ghostMode) {
			return AdvertiseResult.GHOST_MODE;
		}
		// The cooldown starts only after a successful send.
		if (now - lastAdvertiseMs < ADVERTISE_COOLDOWN_MS) {
			return AdvertiseResult.COOLDOWN;
		}
		Minecraft mc = Minecraft.getInstance();
		String host = mc != null && mc.player != null ? mc.player.getName().getString() : "Streamer";
		String message = composeAdvertisement(ModLang.advertiseLanguage(), host);
		// A failed send leaves the cooldown untouched, so it can be retried at once.
		if (!ChatSafety.sendPublicChat(message)) {
			return AdvertiseResult.NOT_CONNECTED;
		}
		// The audit entry holds the text as it was sanitized for sending.
		lastAdvertiseMs = now;
		AuditLog.log("CASINO_ADVERTISE", AuditLog.quote(ChatSafety.sanitizeOutgoing(message)));
		return AdvertiseResult.SENT;
	}

	/**
	 * Baut die Werbezeile aus den aktivierten, gelisteten Spielen. Passt sie nicht in eine Chatzeile,
	 * werden hintere Spiele durch {@code +n} ersetzt.
	 */
	public static String composeAdvertisement(String lang, String host) {
		List<String> entries = new ArrayList<>();
		String whole = null;
		for (CasinoGame game : CasinoGame.values()) {
			CasinoConfig.GameSettings settings = CasinoConfig.get().game(game);
			if (settings.enabled && settings.listed) {
				String name = ChatSafety.sanitizeOutgoing(game.shortName(lang));
				// A game without a suffix goes into the separate whole slot instead of the list.
				// If there are several, the last listed one is used.
				if (game.suffix() == null) {
					whole = name;
				} else {
					entries.add(game.suffix() + " " + name);
				}
			}
		}
		// The loop starts with every entry and drops one from the end per pass. For example, with
		// 6 entries of which 4 fit, the line ends with "+2".
		for (int shown = entries.size(); shown >= 0; shown--) {
			StringBuilder games = new StringBuilder();
			for (int i = 0; i < shown; i++) {
				if (!games.isEmpty()) {
					games.append(' ');
				}
				games.append(entries.get(i));
			}
			if (shown < entries.size()) {
				games.append(" +").append(entries.size() - shown);
			}
			String text = whole == null
					? ModLang.format(lang, "bidding.casino.advert.text", new Object[] {host, games.toString()})
					: ModLang.format(lang, "bidding.casino.advert.text_whole",
							new Object[] {host, games.toString(), whole});
			text = ChatSafety.sanitizeOutgoing(text);
			if (text.length() <= CHAT_LIMIT) {
				return text;
			}
			// If even the line without any entries is too long, it is cut to CHAT_LIMIT
			// characters.
			if (shown == 0) {
				return text.substring(0, CHAT_LIMIT);
			}
		}
		return "";
	}

	public static Path file() {
		return FabricLoader.getInstance().getConfigDir().resolve("bidding").resolve("casino-payouts.json");
	}

	/** Laedt Auszahlungen, Warteschlange und laufende Runden einmal von der Festplatte. */
	private void ensureLoaded() {
		if (loaded) {
			return;
		}
		// loaded is set before reading, so a broken file is read only once and not again on every
		// call.
		loaded = true;
		if (!persist) {
			return;
		}

		lifetime.load(lifetimeFile());

		try {
			Path file = file();
			if (!Files.isRegularFile(file)) {
				return;
			}
			JsonObject json = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
			// A file without nextId fails here and is handled as broken. nextId only ever grows,
			// so new ids never repeat restored ones.
			nextId = Math.max(nextId, json.get("nextId").getAsLong());
			if (json.has("pot")) {
				pot = Math.max(0L, json.get("pot").getAsLong());
			}

			boolean open = false;
			long now = clock.getAsLong();
			// Sitze wiederhergestellter Runden - deren Auszahlungen bleiben bis zum Aufdecken gesperrt.
			Set<Long> restoredSeats = new HashSet<>();
			if (json.has("rounds")) {
				for (JsonElement element : json.getAsJsonArray("rounds")) {
					CasinoRound round = restoreRound(element.getAsJsonObject(), now);
					if (round == null) {
						continue;
					}
					CasinoTable table = tables.get(round.game().id());
					// A second round stored for the same table is dropped.
					if (table == null || table.round != null) {
						continue;
					}
					table.round = round;
					round.seats().forEach(seat -> restoredSeats.add(seat.id()));
					AuditLog.log("CASINO_ROUND_RESTORED", "round=" + round.id()
							+ " | game=" + round.game().name()
							+ " | seats=" + round.seatCount());
				}
			}

			if (json.has("waiting")) {
				for (JsonElement element : json.getAsJsonArray("waiting")) {
					JsonObject w = element.getAsJsonObject();
					long id = w.get("id").getAsLong();
					// Every restored id pushes nextId past itself.
					nextId = Math.max(nextId, id + 1L);
					String player = w.get("player").getAsString();
					long amount = w.get("amount").getAsLong();
					boolean simulated = w.has("simulated") && w.get("simulated").getAsBoolean();
					CasinoGame game = CasinoGame.byId(w.get("game").getAsString());
					CasinoTable table = game == null ? null : tables.get(game.id());
					// A waiting bet for a game that is no longer in the catalog becomes an
					// immediate refund with no game attached.
					if (table == null) {
						payouts.add(new Payout(nextId++, player, amount, Payout.Reason.REFUND, null, 0L, now,
								serverKey.get(), simulated, now, "game_removed"));
						AuditLog.log("CASINO_REFUND", "player=" + player
								+ " | amount=" + AuditLog.money(amount)
								+ " | reason=game_removed (restore)");
						continue;
					}
					// Direkt einreihen statt ueber place(): Runden entstehen erst im naechsten Tick.
					table.waiting.addLast(new PendingBet(id, game, player, amount, "restored",
							w.has("receivedAtMs") ? w.get("receivedAtMs").getAsLong() : now, simulated));
				}
				AuditLog.log("CASINO_QUEUE_RESTORED", "waiting=" + waitingCount());
			}

			for (JsonElement element : json.getAsJsonArray("payouts")) {
				Payout p = Payout.fromJson(element.getAsJsonObject());
				// Gehoert eine gesperrte Auszahlung zu keiner wiederhergestellten Runde, ist sie sofort faellig.
				if (p.secret() && !restoredSeats.contains(p.roundId)) {
					// readyAtMs 0 makes the payout due at once.
					p.readyAtMs = 0L;
				}
				payouts.add(p);
				// Payouts read before an error stay loaded, while the rest of the file is lost for
				// this session.
				nextId = Math.max(nextId, p.id + 1L);
				if (!p.simulated && (p.status == Payout.Status.OPEN || p.status == Payout.Status.SENT)) {
					open = true;
				}
			}
			// Offene echte Auszahlungen nach dem Neustart: Automatik pausieren, bis ein Mensch sie freigibt.
			if (open && "AUTO".equals(CasinoConfig.get().payoutMode)) {
				autoPaused = true;
			}
		} catch (IOException | RuntimeException e) {
			CasinoAddon.LOGGER.error("[Casino] casino-payouts.json konnte nicht gelesen werden – "
					+ "Kopie bleibt erhalten.", e);
			try {
				Path file = file();
				// The broken file is copied aside with a timestamp. The original stays in place
				// until the next save overwrites it.
				Files.copy(file, file.resolveSibling(
						"casino-payouts.broken-" + System.currentTimeMillis() + ".json"),
						StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException | RuntimeException ignored) {
				// Ohne Kopie geht es trotzdem weiter.
			}
			ChatSafety.info("bidding.casino.file_broken");
		}
	}

	/** Stellt eine gespeicherte, noch nicht aufgedeckte Runde wieder her - {@code null} ohne Sitze oder bei Fehlern. */
	private CasinoRound restoreRound(JsonObject json, long now) {
		try {
			CasinoGame game = CasinoGame.byId(json.get("game").getAsString());
			if (game == null) {
				return null;
			}
			long id = json.get("id").getAsLong();
			nextId = Math.max(nextId, id + 1L);
			// A restored round gets a new join window of REFILL_JOIN_MS counted from now, and
			// keeps its stored race winner.
			CasinoRound round = new CasinoRound(id, game, now, REFILL_JOIN_MS, json.get("raceWinner").getAsInt());
			for (JsonElement element : json.getAsJsonArray("seats")) {
				JsonObject o = element.getAsJsonObject();
				JsonArray v = o.getAsJsonArray("visual");
				int[] visual = new int[v.size()];
				for (int i = 0; i < visual.length; i++) {
					visual[i] = v.get(i).getAsInt();
				}
				long seatId = o.get("id").getAsLong();
				nextId = Math.max(nextId, seatId + 1L);
				CasinoSeat seat = new CasinoSeat(seatId, game,
						o.get("player").getAsString(),
						o.get("bet").getAsLong(),
						o.get("outcome").getAsInt(),
						o.get("multiplier").getAsInt(),
						o.get("payout").getAsLong(),
						o.get("potWon").getAsLong(),
						visual,
						o.get("receivedAtMs").getAsLong(),
						o.get("simulated").getAsBoolean());
				round.seat(seat, o.get("horse").getAsInt());
			}
			// A round without seats is dropped, because there is nothing to reveal or pay.
			return round.seatCount() > 0 ? round : null;
		} catch (RuntimeException e) {
			CasinoAddon.LOGGER.warn("[Casino] Runde konnte nicht wiederhergestellt werden.", e);
			return null;
		}
	}

	private void save() {
		// Inside a batch, only the need to write is recorded.
		if (batch > 0) {
			dirty = true;
			return;
		}
		dirty = false;
		// Nur die juengsten abgeschlossenen Auszahlungen behalten.
		int finishedCount = 0;
		// The walk runs from the newest payout, so only the newest KEEP_FINISHED_PAYOUTS finished
		// ones survive. Open and sent payouts are never trimmed.
		for (int i = payouts.size() - 1; i >= 0; i--) {
			Payout p = payouts.get(i);
			if (p.status.finished() && ++finishedCount > KEEP_FINISHED_PAYOUTS) {
				payouts.remove(i);
			}
		}
		if (!persist) {
			return;
		}
		JsonObject json = new JsonObject();
		json.addProperty("nextId", nextId);
		json.addProperty("pot", pot);
		JsonArray array = new JsonArray();
		for (Payout p : payouts) {
			array.add(p.toJson());
		}
		json.add("payouts", array);
		JsonArray waiting = new JsonArray();
		JsonArray rounds = new JsonArray();
		for (CasinoTable table : tables.values()) {
			for (PendingBet bet : table.waiting) {
				JsonObject w = new JsonObject();
				w.addProperty("id", bet.id());
				w.addProperty("player", bet.player());
				w.addProperty("amount", bet.amount());
				w.addProperty("game", bet.game().name());
				w.addProperty("receivedAtMs", bet.receivedAtMs());
				w.addProperty("simulated", bet.simulated());
				waiting.add(w);
			}
			CasinoRound round = table.round;
			if (round == null || round.revealed()) {
				continue;
			}
			// Nur noch nicht aufgedeckte Runden muessen einen Neustart ueberleben.
			rounds.add(roundJson(round));
		}
		json.add("waiting", waiting);
		json.add("rounds", rounds);
		// The JSON text is built on the calling thread, so the writer thread never reads live
		// state.
		String text = GSON.toJson(json);

		try {
			// Writes run one after another on the single writer thread, in the order they were
			// saved.
			WRITER.execute(() -> write(text));
		} catch (RuntimeException e) {
			// If the executor refuses the task, the write happens on the calling thread instead.
			write(text);
		}
	}

	private static JsonObject roundJson(CasinoRound round) {
		JsonObject json = new JsonObject();
		json.addProperty("id", round.id());
		json.addProperty("game", round.game().name());
		json.addProperty("raceWinner", round.raceWinner());
		JsonArray seats = new JsonArray();
		List<CasinoSeat> list = round.seats();
		for (int i = 0; i < list.size(); i++) {
			CasinoSeat seat = list.get(i);
			JsonObject o = new JsonObject();
			o.addProperty("id", seat.id());
			o.addProperty("player", seat.player());
			o.addProperty("bet", seat.bet());
			o.addProperty("outcome", seat.outcome());
			o.addProperty("multiplier", seat.multiplier());
			o.addProperty("payout", seat.payout());
			o.addProperty("potWon", seat.potWon());
			JsonArray visual = new JsonArray();
			for (int v : seat.visual()) {
				visual.add(v);
			}
			o.add("visual", visual);
			o.addProperty("receivedAtMs", seat.receivedAtMs());
			o.addProperty("simulated", seat.simulated());
			// The horse is stored per seat index, and restoreRound() seats them in the same order.
			o.addProperty("horse", round.horseOf(i));
			seats.add(o);
		}
		json.add("seats", seats);
		return json;
	}

	private static synchronized void write(String text) {
		try {
			Path file = file();
			Files.createDirectories(file.getParent());
			// Writing to a temporary file and moving it over the target means a reader never sees
			// a half-written file. synchronized keeps two writers from sharing the one temporary
			// name.
			Path tmp = file.resolveSibling("casino-payouts.json.tmp");
			Files.writeString(tmp, text, StandardCharsets.UTF_8);
			Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException | RuntimeException e) {
			BiddingModClient.LOGGER.warn("[Bidding] Casino-Auszahlungen konnten nicht gespeichert werden.", e);
		}
	}

	/** Wartet bis zu drei Sekunden auf ausstehende Schreibvorgaenge. */
	public static void flushSave() {
		try {
			// Because the executor has a single thread, this empty task finishes only after every
			// write queued before it.
			WRITER.submit(() -> {
			}).get(3, TimeUnit.SECONDS);
		} catch (Exception ignored) {
			// Nichts zu melden.
		}
	}

	/** Texte in der Sprache der Oberflaeche. */
	private static final Lang UI = (key, args) -> Component.translatable(key, args).getString();

	/** Texte fuer das Protokoll, immer auf Deutsch. */
	private static final Lang LOG = (key, args) -> ModLang.format("de_de", key, args);

	/** Beschreibung des Ergebnisses eines Sitzes in der Sprache der Oberflaeche. */
	public static String describeResult(CasinoRound round, int seatIndex) {
		List<CasinoSeat> seats = round.seats();
		if (seatIndex < 0 || seatIndex >= seats.size()) {
			return "";
		}
		int[] race = round.race();
		return describe(UI, seats.get(seatIndex), round.horseOf(seatIndex), race != null ? race[0] : -1);
	}

	/** Beschreibung des Ergebnisses eines Sitzes fuer das Protokoll. */
	public static String describeSeatResult(CasinoSeat seat, int horse, int raceWinner) {
		return describe(LOG, seat, horse, raceWinner);
	}

	private static String describe(Lang lang, CasinoSeat seat, int horse, int raceWinner) {
		CasinoGame game = seat.game();
		int[] v = seat.visual();
		String key = "bidding.casino.detail." + game.template().key();
		try {
			return switch (game.template()) {
				// Horses are stored from 0 and shown from 1.
				case HORSE_RACE -> lang.tr(key, raceWinner + 1, horse + 1);
				case DROPPER -> lang.tr(key, formatMultiplier(seat.multiplier()));
				case DICE, JACKPOT -> lang.tr(key, v[0]);
				case ROULETTE -> lang.tr(key, v[0], v[1], lang.tr(
						"bidding.casino.row.roulette." + CasinoGame.rouletteRow(v[0], v[1])));
				case CARDS -> lang.tr(key, cardName(v[0]), cardName(v[1]));
				// A crash value is stored in hundredths. For example, 250 is shown as ×2.50.
				case CRASH -> lang.tr(
						CasinoGame.isCrashReal(v) ? key + ".real" : key,
						String.format(Locale.ROOT, "×%.2f", v[0] / 100.0));
				case POKER -> lang.tr("bidding.casino.row.poker." + CasinoGame.pokerClass(v));
				case KENO -> lang.tr(key, CasinoGame.kenoMatches(v));
				case TOURNAMENT -> lang.tr("bidding.casino.row.tournament."
						+ Math.max(0, Math.min(2, seat.outcome())));
				// A value of 3 or more counts as safe, anything below as boom.
				case TREASURE -> lang.tr(v[0] >= 3 ? key + ".safe" : key + ".boom", v[0]);
				case COINFLIP -> lang.tr(v[0] == 1 ? key + ".crown" : key + ".number");
				case WHEEL, SLOTS, CRATE, FISHING, MINES -> lang.tr("bidding.casino.detail.row",
						rowText(lang, game, seat.outcome()));
				case TARGET -> lang.tr(key, lang.tr(
						"bidding.casino.row.target." + Math.max(0, Math.min(4, v[0]))));
				case SHELLS -> lang.tr(seat.outcome() == 0 ? key + ".win" : key + ".lose");
				case ARENA -> lang.tr(key, rowText(lang, game, v[0]));
				case BLACKJACK -> {
					// visual: [Spielerkarten, Dealerkarten, Spielerhand..., Dealerhand...]
					int playerCards = v[0];
					// For example, visual [2, 3, p1, p2, d1, d2, d3] has two player cards followed
					// by three dealer cards.
					List<Integer> player = new ArrayList<>();
					List<Integer> dealer = new ArrayList<>();
					for (int i = 0; i < playerCards; i++) {
						player.add(v[2 + i]);
					}
					for (int i = 0; i < v[1]; i++) {
						dealer.add(v[2 + playerCards + i]);
					}
					yield lang.tr(
							seat.outcome() == 0 ? key + ".natural" : key,
							CasinoGame.handValue(player),
							CasinoGame.handValue(dealer));
				}
			};
		} catch (RuntimeException e) {
			// A visual array that is too short for its template gives an empty text instead of an
			// exception.
			return "";
		}
	}

	private static String rowText(Lang lang, CasinoGame game, int row) {
		List<CasinoGame.Outcome> table = game.outcomes();
		if (row < 0 || row >= table.size()) {
			return "?";
		}
		CasinoGame.Outcome o = table.get(row);
		// A label set on the row comes first, then the item name, and only then the template's
		// default.
		if (o.label() != null && !o.label().isBlank()) {
			return o.label();
		}
		if (o.item() != null) {
			return CasinoItems.name(o.item()).getString();
		}
		// The log always gets the multiplier, while the UI gets the template's row name.
		return lang == UI ? game.template().rowLabel(row).getString()
				: formatMultiplier(o.multiplier());
	}

	/** Kartenwert als Kuerzel: B, D, K, A fuer Bube bis Ass, sonst die Zahl. */
	private static String cardName(int rank) {
		return switch (rank) {
			case 11 -> "B";
			case 12 -> "D";
			case 13 -> "K";
			case 14 -> "A";
			default -> String.valueOf(rank);
		};
	}

	/**
	 * Multiplikator in Zehntausendsteln als Text wie {@code ×2,5}. stripTrailingZeros allein machte aus
	 * 20 ein {@code 2E+1} - daher ganze Zahlen ueber toBigInteger.
	 */
	public static String formatMultiplier(int multiplier) {
		// For example, 25_000 becomes 2.5 and 200_000 becomes 20.
		BigDecimal value = BigDecimal.valueOf(multiplier).movePointLeft(4).stripTrailingZeros();
		// A whole number is printed through toBigInteger() so it shows as 20 and not 2E+1.
		String text = value.scale() <= 0 ? value.toBigInteger().toString() : value.toPlainString();
		// A German UI uses a decimal comma, so 2.5 is shown as ×2,5.
		return "×" + (ModLang.isGermanUi() ? text.replace('.', ',') : text);
	}

	/**
	 * Liest eine Quote wie «×5,67», «5,67» oder «5.67»; mit {@code %} als Prozentwert. "std",
	 * "default", "reset" und "0" stehen fuer den Standard.
	 *
	 * @return die Quote in Zehntausendsteln, {@code 0} fuer den Standard
	 */
	public static int parseMultiplier(String text) {
		if (text == null) {
			return 0;
		}
		// The % sign is checked before cleaning, because cleaning removes it.
		boolean isPercent = text.contains("%");
		// After lower-casing, every x is removed, not only a leading one.
		String clean = text.trim().toLowerCase(Locale.ROOT)
				.replace("×", "").replace("x", "").replace("%", "")
				.replace(',', '.').trim();
		if (clean.isEmpty() || clean.equals("0")
				|| clean.equalsIgnoreCase("std") || clean.equalsIgnoreCase("default") || clean.equalsIgnoreCase("reset")) {
			return 0;
		}
		try {
			double val = Double.parseDouble(clean);
			// Zero, negative and unparsable values all mean the default.
			if (val <= 0.0)
				return 0;
			// For example, "×5,67" gives 56_700, and "150%" gives 15_000, which is ×1.5.
			return (int) Math.round(val * (isPercent ? 100 : CasinoGame.ONE));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Beschriftung der Quote eines Spiels: echte Spanne, eigene oder Standard-Quote. */
	public static Component quoteLabel(CasinoGame game) {
		CasinoConfig.GameSettings settings = CasinoConfig.get().game(game);
		if (game.crashReal()) {
			return Component.translatable("bidding.casino.quote.real",
					formatMultiplier(game.minWinMultiplier()),
					formatMultiplier(game.maxMultiplier()));
		}
		// A custom multiplier of 0 or less falls back to the default.
		return settings.customMultiplier > 0
				? Component.translatable("bidding.casino.quote.custom",
						formatMultiplier(settings.customMultiplier))
				: Component.translatable("bidding.casino.quote.default",
						formatMultiplier(effectiveMultiplier(game)));
	}

	/** Hoechster Multiplikator bei der jetzt geltenden Edge. */
	public static int effectiveMultiplier(CasinoGame game) {
		return game.maxMultiplier(CasinoConfig.get().effectiveEdge(System.currentTimeMillis()));
	}

	private static boolean isOnline(String player) {
		Minecraft mc = Minecraft.getInstance();
		ClientPacketListener connection = mc != null ? mc.getConnection() : null;
		if (connection != null && player != null && !player.isBlank()) {
			return true;
		}
		return false;
	}

	private static boolean sendCommand(String command) {
		Minecraft mc = Minecraft.getInstance();
		ClientPacketListener connection = mc != null ? mc.getConnection() : null;
		if (connection != null && mc.player != null) {
			connection.sendCommand(command);
			return true;
		}
		return false;
	}

	private static void play(SoundEvent sound, float pitch, float volume) {
		if (!ModConfig.get().sounds || sound == null) {
			return;
		}
		try {
			Minecraft mc = Minecraft.getInstance();
			if (mc != null && mc.getSoundManager() != null) {
				mc.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
			}
		} catch (RuntimeException ignored) {
			// Ein fehlender Ton darf den Betrieb nicht stoeren.
		}
	}

	void flushForTests() throws Exception {
		WRITER.submit(() -> {
		}).get();
	}

	void reloadForTests() {
		// resetForTests() turns persisting off, so the setting is saved first and restored
		// afterwards.
		boolean keep = persist;
		resetForTests();
		persist = keep;
		loaded = false;
		ensureLoaded();
	}

	void resetForTests() {
		for (CasinoTable table : tables.values()) {
			table.round = null;
			table.last = null;
			table.waiting.clear();
		}
		finished.clear();
		payouts.clear();
		recentBets.clear();
		lastStartedGame = null;
		refunded = 0L;
		paid = 0L;
		bets = 0L;
		pot = 0L;
		topWins.clear();
		playerTotals.clear();
		playerNames.clear();
		streaks.clear();
		seatStreaks.clear();
		bigWins.clear();
		bigWinFreeAtMs = 0L;
		lastPingMs = 0L;
		wins = 0;
		rounds = 0;
		gameTotals.clear();
		lifetime.reset();
		batch = 0;
		dirty = false;
		autoPaused = false;
		lossWarned = false;
		nextAuctionAt = BiddingApi::nextAuctionAtMs;
		lastSendMs = 0L;
		lastAdvertiseMs = 0L;
		// Marking the state as loaded stops the next access from reading the file from disk.
		loaded = true;
		persist = false;
	}
}
