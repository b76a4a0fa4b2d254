/*
 * Checks how CasinoGame maps a paid amount in cents to a game and back. forAmount reads the cents,
 * and with thousand codes on it also reads the thousands part of larger amounts. amountFor and
 * thousandAmount build the amounts a game answers to, and the second test checks that each of
 * these reads back as its own game.
 */
package de.dormefen.biddingcasino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Path;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cents (and thousand) codes that turn a payment into a game. */
class GameCodesTest {
    @TempDir
    static Path dir;
    static Session session;

    @BeforeAll
    static void start() {
        session = Session.start(dir);
    }

    /**
     * The flag is passed explicitly, so the config's own thousandCodes setting plays no part here.
     */
    private static void check(long cents, boolean thousandCodes, CasinoGame expected) {
        assertSame(expected, CasinoGame.forAmount(cents, thousandCodes), cents + " cents, thousand codes " + thousandCodes);
    }

    @Test
    void centsAndThousandCodesNameTheirGame() {
        // The cents select the game: 12.30$ is Roulette and 12.15$ is Shells, while 12.00$ carries
        // no code and falls back to Coinflip.
        check(1230, false, CasinoGame.ROULETTE);
        check(1215, false, CasinoGame.SHELLS);
        check(1211, true, CasinoGame.SLOTS);
        check(1210, true, CasinoGame.DROPPER);
        check(1290, true, CasinoGame.HORSE_RACE);
        check(1200, false, CasinoGame.COINFLIP);
        // Cents that name no game, a zero amount and negative amounts all give null.
        check(1205, true, null);
        check(1299, true, null);
        check(1288, true, null);
        check(0, true, null);
        check(-1230, true, null);
        // A cents code wins over the thousands: 1,700.30$ is Roulette, although 1,700$ alone is
        // Crash.
        check(170_030, true, CasinoGame.ROULETTE);

        check(170_000, true, CasinoGame.CRASH);
        check(101_200, true, CasinoGame.CRATE);
        check(115_000, true, CasinoGame.SHELLS);
        check(511_000, true, CasinoGame.SLOTS);
        check(530_000, true, CasinoGame.ROULETTE);
        check(99_900, true, CasinoGame.COINFLIP);
        check(100_000, true, CasinoGame.COINFLIP);
        check(500_100, true, CasinoGame.COINFLIP);
        check(501_000, true, CasinoGame.COINFLIP);
        check(509_900, true, CasinoGame.COINFLIP);
        check(230_000_000, true, CasinoGame.ROULETTE);
        check(501_500_000, true, CasinoGame.SHELLS);
        check(100_001_200, true, CasinoGame.CRATE);
        check(100_000_000, true, CasinoGame.COINFLIP);
        check(301_500_000_000L, true, CasinoGame.SHELLS);
        // With thousand codes off, the same round amounts carry no code and are Coinflip.
        check(170_000, false, CasinoGame.COINFLIP);
        check(230_000_000, false, CasinoGame.COINFLIP);

        // The one-argument forAmount follows the config flag, which is switched back on
        // afterwards.
        CasinoConfig.get().thousandCodes = false;
        assertSame(CasinoGame.COINFLIP, CasinoGame.forAmount(170_000));
        CasinoConfig.get().thousandCodes = true;
        assertSame(CasinoGame.CRASH, CasinoGame.forAmount(170_000));

        assertEquals(1230, CasinoGame.ROULETTE.amountFor(12));
        assertEquals(1215, CasinoGame.SHELLS.amountFor(12));
        // Dollar amounts below 1 are raised to 1 before the code is added: 0$ gives 130 cents for
        // Roulette, and -5$ gives 100 for Coinflip.
        assertEquals(130, CasinoGame.ROULETTE.amountFor(0));
        assertEquals(100, CasinoGame.COINFLIP.amountFor(-5));
        assertEquals("1.7k", CasinoGame.CRASH.thousandLabel(1, false));
        assertEquals("1.012k", CasinoGame.CRATE.thousandLabel(1, false));
        assertEquals("5,015k", CasinoGame.SHELLS.thousandLabel(5, true));
        assertEquals("5k", CasinoGame.COINFLIP.thousandLabel(5, false));
    }

    @Test
    void everyGameReadsBackItsOwnAmounts() {
        // A freshly saved custom game gets code 19 and is then read like a built-in game, in cents
        // and in thousands.
        CustomGames.Def def = CustomGames.create(CasinoGame.Template.SLOTS);
        assertEquals(java.util.List.of(), CustomGames.save(def));
        CasinoGame custom = CasinoGame.byId(def.id);
        assertEquals(19, custom.code());
        check(1219, true, custom);
        check(501_900, true, custom);

        CasinoGame[] games = CasinoGame.values();
        assertEquals(CasinoGame.builtins().size() + 1, games.length);
        for (CasinoGame game : games) {
            for (long dollars : new long[] {0, 1, 12, 999, 5_000_000}) {
                check(game.amountFor(dollars), false, game);
                // The thousand-code reading of plain amounts is only checked below 1000$.
                if (dollars < 1000) {
                    check(game.amountFor(dollars), true, game);
                }
            }
            for (long thousands : new long[] {1, 5, 1000}) {
                check(game.thousandAmount(thousands), true, game);
            }
        }
    }
}
