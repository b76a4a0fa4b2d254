package de.dormefen.biddingcasino;

import de.dormefen.bidding.config.ModConfig;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/**
 * Fire-once, client-side sound cues for watching casino rounds.
 * <p>
 * Cues already due (progress >= at) are marked fired without playing, except the latest one
 * due - that one plays, so joining mid-round still plays the sound of the current phase
 * instead of going silent. No replays.
 * <p>
 * At most {@link #MAX_PER_TICK} cues play per tick across all rounds; a round whose cue
 * misses the budget stays silent for it. Toggle: {@code gameSounds} in the casino config
 * AND the global {@code sounds} switch.
 */
final class CasinoSounds {

    /**
     * Budget shared by all rounds in one tick; rounds earlier in activeRounds() get it first. A
     * cue that misses it is already marked fired, so it is dropped, not delayed.
     */
    static final int MAX_PER_TICK = 3;

    /**
     * seat is an index into round.seats(), or -1 for the shared round timeline; at is compared
     * against progress, mostly within 0..1.
     */
    record Cue(int seat, float at, SoundEvent sound, float pitch, float volume) {
    }

    private static final class State {
        final List<Cue> cues;
        /**
         * Bit i refers to cues.get(i), so the cue list must keep its order for the life of this
         * state.
         */
        final BitSet fired = new BitSet();

        State(List<Cue> cues) {
            this.cues = cues;
        }
    }

    /**
     * Keyed by round id. An entry exists only while its round is seen PLAYING by tick().
     */
    private static final Map<Long, State> ROUNDS = new HashMap<>();

    private CasinoSounds() {
    }

    static boolean enabled() {
        return CasinoConfig.get().gameSounds && ModConfig.get().sounds;
    }

    /** Client tick: marks past cues fired (one catch-up cue per round at most), plays due cues
     *  under the per-tick budget. */
    static void tick(long now) {
        // The casino-wide enabled flag also counts, not just the two sound switches.
        if (!enabled() || !CasinoConfig.get().enabled) {
            ROUNDS.clear(); // no dangling state while the feature is off
            return;
        }
        Set<Long> alive = new HashSet<>();
        int budget = MAX_PER_TICK;
        for (CasinoRound round : CasinoManager.get().activeRounds()) {
            // Skipped rounds are left out of alive, so their state is dropped below. If a round
            // becomes PLAYING again, its cues are rebuilt and the latest passed one plays again.
            if (round.phase() != CasinoRound.Phase.PLAYING) continue; // phase end silences
            alive.add(round.id());
            // The cue list is built once, from the seats as first seen; later seat changes do not
            // reach it.
            State state = ROUNDS.computeIfAbsent(round.id(), id -> new State(cues(round)));
            Cue due = due(round, state, now);
            // due() has already marked the cue fired, so failing the budget check silences it for
            // good.
            if (due != null && budget > 0) {
                budget--;
                play(due);
            }
        }
        ROUNDS.keySet().retainAll(alive); // ended rounds drop their markers
    }

    /**
     * Catches {@code state} up to progress {@code now}.
     * Marks every already-passed cue fired; the single latest-timed passed cue is returned
     * for playing (joining mid-round still announces the current phase, while a long
     * absence never replays the backlog). Ties go to the later cue in the list.
     */
    static Cue due(CasinoRound round, State state, long now) {
        float t = round.progress(now);
        Cue latest = null;
        // Starts below every cue time so a cue at 0 can still win.
        float latestAt = -1f;
        for (int i = 0; i < state.cues.size(); i++) {
            if (state.fired.get(i)) continue;
            Cue cue = state.cues.get(i);
            // cue.seat() < 0 = shared timeline (no personal stop) - use the global beat
            float progress = cue.seat() < 0 ? t : round.seatProgress(cue.seat(), t);
            if (progress < cue.at()) continue;
            state.fired.set(i);
            // Since cues() sorts by time, >= lets the later list entry win ties.
            if (cue.at() >= latestAt) {
                latest = cue;
                latestAt = cue.at();
            }
        }
        return latest;
    }

    /** Test helper: simulate ticks between progress values, return how many cues were marked fired. */
    static int firedForTests(CasinoRound round, long from, long to, long step) {
        // Uses a fresh state outside ROUNDS and plays nothing. step must be positive or the loop
        // never ends.
        State state = new State(cues(round));
        for (long t = from; t <= to; t += step) due(round, state, t);
        return state.fired.cardinality();
    }

    /** Test helper: the cue catalogue itself (coverage checks). */
    static List<Cue> cuesForTests(CasinoRound round) {
        return cues(round);
    }

    private static void play(Cue cue) {
        try {
            Minecraft mc = Minecraft.getInstance();
            // Play failures are swallowed below; a sound must never break the caller.
            if (mc == null || mc.getSoundManager() == null) return;
            mc.getSoundManager().play(
                    SimpleSoundInstance.forUI(cue.sound(), cue.pitch(), cue.volume()));
        } catch (RuntimeException ignored) {
            // cosmetics never break a screen
        }
    }

    /**
     * Cue times are progress fractions. Per-seat cues use the seat index i, shared cues use -1.
     * The list is sorted by time at the end.
     */
    private static List<Cue> cues(CasinoRound round) {
        List<Cue> list = new ArrayList<>();
        List<CasinoSeat> seats = round.seats();
        int n = seats.size();
        CasinoGame game = round.game();
        switch (game.template()) {
            case COINFLIP -> {
                // suspense, flip start, landing
                for (int i = 0; i < n; i++) {
                    list.add(new Cue(i, 0.01f, SoundEvents.NOTE_BLOCK_HAT.value(), 1.8f, 0.25f));
                    list.add(new Cue(i, 0.72f, SoundEvents.STONE_BUTTON_CLICK_ON, 1.7f, 0.35f));
                    list.add(new Cue(i, 0.84f, SoundEvents.STONE_BUTTON_CLICK_ON, 1.9f, 0.2f));
                }
            }
            case DROPPER -> {
                // block drop ticks, pitch rises per tier
                for (int i = 0; i < n; i++)
                    for (int row = 1; row <= 8; row++)
                        list.add(new Cue(i, row / 8f - 0.001f,
                                SoundEvents.NOTE_BLOCK_HAT.value(), 1.3f + row * 0.06f, 0.22f));
            }
            case DICE -> {
                // bouncing phase hits + settle end
                for (int i = 0; i < n; i++) {
                    for (float at : new float[]{0.02f, 0.26f, 0.53f, 0.79f})
                        list.add(new Cue(i, at, SoundEvents.DECORATED_POT_HIT, 1.5f, 0.35f));
                    list.add(new Cue(i, 0.92f, SoundEvents.DECORATED_POT_HIT, 1.2f, 0.3f));
                }
            }
            case ROULETTE -> {
                // wheel-up stretch click + per-seat marble rattles into its landing pocket
                list.add(new Cue(-1, 0.01f, SoundEvents.UI_BUTTON_CLICK.value(), 1.6f, 0.2f));
                for (int i = 0; i < n; i++) {
                    float[] bounces = {0.70f, 0.77f, 0.83f, 0.88f};
                    for (int k = 0; k < bounces.length; k++)
                        list.add(new Cue(i, bounces[k], SoundEvents.NOTE_BLOCK_HAT.value(),
                                1.9f, 0.32f - k * 0.06f));
                }
            }
            case CARDS -> {
                for (int i = 0; i < n; i++) { // dealer + player turn
                    list.add(new Cue(i, 0.16f, SoundEvents.BOOK_PAGE_TURN, 1.3f, 0.6f));
                    list.add(new Cue(i, 0.56f, SoundEvents.BOOK_PAGE_TURN, 1.1f, 0.6f));
                }
            }
            case WHEEL -> wheelTicks(list, Math.max(8, game.outcomes().size()));
            case JACKPOT -> {
                for (int i = 0; i < n; i++) {
                    list.add(new Cue(i, 0.02f, SoundEvents.LEVER_CLICK, 0.8f, 0.35f)); // deal
                    // tension ticks at t=0.13..0.49
                    for (int k = 1; k <= 5; k++)
                        list.add(new Cue(i, 0.04f + k * 0.09f, SoundEvents.NOTE_BLOCK_HAT.value(),
                                1.3f + (k % 2) * 0.25f, 0.2f));
                    list.add(new Cue(i, 0.58f, SoundEvents.UI_BUTTON_CLICK.value(), 1.4f, 0.3f)); // flip
                    list.add(new Cue(i, 0.78f, SoundEvents.NOTE_BLOCK_BELL.value(), 1.2f, 0.5f)); // settle
                }
            }
            case POKER -> {
                for (int i = 0; i < n; i++) {
                    for (int k = 0; k < 5; k++) // 5 deal clicks
                        list.add(new Cue(i, CasinoClassicRenderer.POKER_FIRST + k * CasinoClassicRenderer.POKER_STEP, SoundEvents.BOOK_PAGE_TURN,
                                1.2f + k * 0.05f, 0.5f));
                    if (seats.get(i).profit())
                        list.add(new Cue(i, 0.80f, SoundEvents.AMETHYST_BLOCK_CHIME, 1.3f, 0.6f));
                }
            }
            case KENO -> {
                for (int i = 0; i < n; i++) {
                    int[] v = seats.get(i).visual();
                    // Needs v[0..4] as the seat's numbers and v[5..12] as the 8 drawn balls;
                    // shorter seats stay silent.
                    if (v.length < 13) continue;
                    for (int k = 0; k < 8; k++) { // one short ping per ball reveal
                        float at = CasinoClassicRenderer.KENO_FIRST + k * CasinoClassicRenderer.KENO_STEP;
                        boolean hit = false;
                        // A ball is a hit if it equals any of the five seat numbers.
                        for (int p = 0; p < 5; p++) hit |= v[p] == v[5 + k];
                        list.add(hit
                                ? new Cue(i, at, SoundEvents.AMETHYST_BLOCK_CHIME, 1.3f + k * 0.04f, 0.6f)
                                : new Cue(i, at, SoundEvents.NOTE_BLOCK_HAT.value(),
                                        1.4f + (k % 3) * 0.12f, 0.3f));
                    }
                }
            }
            case TOURNAMENT -> {
                for (int i = 0; i < n; i++) { // bracket sparring hits + final exchanges
                    for (float at : CasinoClassicRenderer.SEMI_HITS)
                        list.add(new Cue(i, at, SoundEvents.PLAYER_ATTACK_STRONG, 1.0f + at * 0.2f, 0.3f));
                    for (float at : CasinoClassicRenderer.FINAL_HITS)
                        list.add(new Cue(i, at, SoundEvents.PLAYER_ATTACK_STRONG, 0.9f + at * 0.2f, 0.35f));
                    list.add(new Cue(i, CasinoClassicRenderer.CROWN_AT, SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.35f)); // announce
                }
            }
            case CRASH -> {
                list.add(new Cue(-1, 0.01f, SoundEvents.FIREWORK_ROCKET_LAUNCH, 1.0f, 0.35f));
                // Blasts only with more than one seat. Seats are expected to have at least one
                // visual entry.
                if (n > 1) {
                    // rider lines blast when their line breaks
                    double maxPoint = 1;
                    // maxPoint starts at 1, so it is never below 1.
                    for (CasinoSeat seat : seats) maxPoint = Math.max(maxPoint, seat.visual()[0] / 100.0);
                    double target = crashTarget(game);
                    boolean real = CasinoGame.isCrashReal(seats.getFirst().visual());
                    for (CasinoSeat seat : seats) {
                        double point = seat.visual()[0] / 100.0;
                        boolean boom = real ? !seat.won() : point < target;
                        // maxPoint > 1 keeps log(maxPoint) from being 0 in the division below.
                        if (boom && maxPoint > 1) {
                            // Log scale of the seat's point against the highest point. maxPoint 4
                            // and point 2 give 0.5; points at or below 1 give 0 and are raised to
                            // 0.02.
                            float at = (float) (Math.log(Math.max(1, point)) / Math.log(maxPoint));
                            list.add(new Cue(-1, Math.max(0.02f, at), SoundEvents.FIREWORK_ROCKET_BLAST,
                                    1.0f, 0.35f));
                        }
                    }
                }
            }
            case TREASURE -> {
                float[] pickAt = {0.12f, 0.42f, 0.72f};
                for (int i = 0; i < n; i++) {
                    int[] v = seats.get(i).visual();
                    if (v.length < 4) continue;
                    for (int p = 0; p < 3; p++) {
                        // Needs v[0] plus three pick slots; a negative slot means no pick, so no
                        // cues.
                        if (v[1 + p] < 0) continue; // no pick this round (early-out)
                        list.add(new Cue(i, pickAt[p], SoundEvents.BRUSH_SAND, 1.0f, 0.45f));
                        // Picks before v[0] are safe; the first pick at or past it explodes.
                        boolean safe = p < v[0];
                        list.add(safe
                                ? new Cue(i, pickAt[p] + 0.12f, SoundEvents.AMETHYST_BLOCK_CHIME, 1.4f, 0.7f)
                                : new Cue(i, pickAt[p] + 0.12f, SoundEvents.GENERIC_EXPLODE.value(), 1.3f, 0.25f));
                    }
                }
            }
            case HORSE_RACE -> {
                list.add(new Cue(-1, 0.01f, SoundEvents.NOTE_BLOCK_BELL.value(), 1.2f, 0.45f)); // gate
                for (float at : new float[]{0.08f, 0.28f, 0.48f, 0.68f, 0.86f}) // hoof rhythm
                    list.add(new Cue(-1, at, SoundEvents.HORSE_GALLOP, 1.0f, 0.25f));
            }
            case SLOTS -> {
                for (int i = 0; i < n; i++) {
                    list.add(new Cue(i, 0.01f, SoundEvents.LEVER_CLICK, 0.8f, 0.35f)); // pull
                    for (int r = 0; r < 3; r++) // staggered reel clacks
                        list.add(new Cue(i, 0.46f + 0.17f * r, SoundEvents.LEVER_CLICK,
                                1.2f + r * 0.1f, 0.35f));
                }
            }
            case CRATE -> {
                for (int i = 0; i < n; i++) {
                    list.add(new Cue(i, 0.01f, SoundEvents.CHEST_OPEN, 1.1f, 0.35f));
                    for (int k = 1; k <= 40; k += 1) { // ticks spread out as the spin slows
                        // k = 1 gives about 0.064, k = 40 gives 0.92; gaps widen toward the end.
                        double x = 1 - Math.pow(1 - k / 40.0, 0.20);
                        list.add(new Cue(i, 0.06f + 0.86f * (float) x,
                                SoundEvents.NOTE_BLOCK_HAT.value(), 1.6f, 0.18f));
                    }
                }
            }
            case FISHING -> {
                for (int i = 0; i < n; i++) {
                    list.add(new Cue(i, 0.01f, SoundEvents.FISHING_BOBBER_THROW, 1.0f, 0.4f));
                    list.add(new Cue(i, 0.15f, SoundEvents.FISHING_BOBBER_SPLASH, 1.2f, 0.25f));
                    list.add(new Cue(i, 0.58f, SoundEvents.FISHING_BOBBER_SPLASH, 1.5f, 0.35f));
                    list.add(new Cue(i, 0.66f, SoundEvents.FISHING_BOBBER_RETRIEVE, 1.0f, 0.4f));
                }
            }
            case TARGET -> {
                for (int i = 0; i < n; i++) {
                    list.add(new Cue(i, 0.15f, SoundEvents.ARROW_SHOOT, 1.1f, 0.35f));
                    list.add(new Cue(i, 0.60f, SoundEvents.ARROW_HIT, 1.0f, 0.4f));
                }
            }
            case SHELLS -> {
                for (int i = 0; i < n; i++) { // a thump per swap, count from seat state
                    int[] v = seats.get(i).visual();
                    // Swap count from v[3], at least 1; seats with fewer than 5 entries fall back
                    // to 5. With 5 swaps the thumps land at 0.20, 0.31 up to 0.64.
                    int swaps = v.length >= 5 ? Math.max(1, v[3]) : 5;
                    float seg = 0.55f / swaps;
                    for (int k = 0; k < swaps; k++)
                        list.add(new Cue(i, 0.20f + k * seg, SoundEvents.NOTE_BLOCK_BASEDRUM.value(),
                                1.5f + (k % 2) * 0.2f, 0.25f));
                    list.add(new Cue(i, 0.86f, SoundEvents.UI_BUTTON_CLICK.value(), 1.4f, 0.25f));
                }
            }
            case ARENA -> {
                for (int i = 0; i < n; i++) { // clash per exchange, killblow after
                    int[] v = seats.get(i).visual();
                    if (v.length < 2) continue;
                    int hits = Math.max(1, v[1]);
                    // Each hit sits 40% into its segment. With 3 hits: seg 0.26, cues at 0.184,
                    // 0.444, 0.704. The loop also stops when v runs out past index 2.
                    float seg = 0.78000003f / hits;
                    for (int k = 0; k < hits && 2 + k < v.length; k++)
                        list.add(new Cue(i, 0.08f + k * seg + seg * 0.4f,
                                SoundEvents.PLAYER_ATTACK_STRONG, 1.0f + (k % 3) * 0.08f, 0.3f));
                    list.add(new Cue(i, 0.86f, SoundEvents.PLAYER_ATTACK_CRIT, 1.0f, 0.35f));
                }
            }
            case MINES -> {
                List<CasinoGame.Outcome> table = game.outcomes();
                List<Integer> layers = new ArrayList<>();
                for (int k = 0; k < table.size(); k++)
                    if (table.get(k).multiplier() > 0) layers.add(k);
                for (int i = 0; i < n; i++) {
                    CasinoSeat seat = seats.get(i);
                    int[] v = seat.visual();
                    int stopLayer = layers.indexOf(seat.outcome());
                    // A seat stopping on a layer gets stopLayer+1 stone cues and no lava.
                    // Otherwise lava sits at v[1] mod layer count and ends the steps. With 4
                    // layers and v[1] = 6: lava depth 2, cues at 0.287, 0.573, 0.86, the last one
                    // lava.
                    int lavaDepth = stopLayer >= 0 ? -1
                            : Math.floorMod(v.length > 1 ? v[1] : 0, Math.max(1, layers.size()));
                    int steps = stopLayer >= 0 ? stopLayer + 1 : lavaDepth + 1;
                    float per = 0.86f / Math.max(1, steps);
                    for (int k = 0; k < steps; k++) {
                        boolean lava = k == lavaDepth;
                        list.add(lava
                                ? new Cue(i, (k + 1) * per, SoundEvents.LAVA_POP, 0.9f, 0.6f)
                                : new Cue(i, (k + 1) * per, SoundEvents.STONE_BREAK, 1.0f + k * 0.04f, 0.4f));
                    }
                }
            }
            case BLACKJACK -> {
                for (int i = 0; i < n; i++) { // dealer card + player cards + bust point
                    int[] v = seats.get(i).visual();
                    if (v.length < 2) continue;
                    // One flip per card from v[0] + v[1] + 1, at least 1, spread over 0.80. A
                    // total of 5 gives 0.04, 0.20 up to 0.68.
                    int total = Math.max(1, v[0] + v[1] + 1);
                    float per = 0.80f / total;
                    for (int k = 0; k < total; k++)
                        list.add(new Cue(i, 0.04f + k * per, SoundEvents.BOOK_PAGE_TURN,
                                1.4f + (k % 2) * 0.15f, 0.35f));
                }
            }
            default -> { }
        }
        // List.sort is stable, so equal times keep insertion order, which decides ties in due().
        list.sort((a, b) -> Float.compare(a.at(), b.at()));
        return list;
    }

    /** Ticks for the WHEEL spin, spreading out as the wheel slows down. */
    private static void wheelTicks(List<Cue> list, int fields) {
        // fields is at least 8, so at least 29 ticks. k runs 1..total-1, so no tick lands at 0 or
        // 1.
        int total = Math.round(fields * 3.6f);
        for (int k = 1; k < total; k++) {
            double x = 1 - Math.cbrt(1 - (double) k / total); // inverse of an easeOutCubic spin
            list.add(new Cue(-1, (float) x, SoundEvents.WOODEN_BUTTON_CLICK_ON,
                    1.7f, 0.22f));
        }
    }

    /** The point a rider loses at in rounds without a real crash point, at least 1.05. */
    private static double crashTarget(CasinoGame game) {
        // crashTarget() is scaled by 1/10000, so 20000 gives 2.0; the result is never below 1.05.
        return Math.max(1.05, game.crashTarget() / (double) CasinoGame.ONE);
    }
}
