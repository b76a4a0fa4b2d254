package de.dormefen.biddingcasino;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** CustomGames.validate / normalize and the code and count limits of the registry (without files). */
class CustomGameRulesTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() {
        Session.start(dir);
        CustomGames.resetForTests();
    }

    private static CustomGames.Row row(int weight, int multiplier, String item, String label) {
        CustomGames.Row r = new CustomGames.Row();
        r.weight = weight;
        r.multiplier = multiplier;
        r.item = item;
        r.label = label;
        return r;
    }

    private static CustomGames.Def def(CasinoGame.Template template, Consumer<CustomGames.Def> edit) {
        CustomGames.Def d = CustomGames.create(template);
        d.code = 97;
        edit.accept(d);
        return d;
    }

    private static List<String> problems(CustomGames.Def d) {
        List<String> keys = new ArrayList<>();
        for (Component c : CustomGames.validate(d)) {
            keys.add(((TranslatableContents) c.getContents()).getKey().replace("bidding.casino.editor.err.", ""));
        }
        return keys;
    }

    @Test
    void validateNamesEveryProblem() {
        CasinoGame.Template crate = CasinoGame.Template.CRATE;
        assertEquals(List.of(), problems(def(crate, d -> {})));
        assertEquals(List.of("template"), problems(def(crate, d -> d.template = "NOPE")));
        assertEquals(List.of("template"), problems(def(CasinoGame.Template.HORSE_RACE, d -> {})));
        assertEquals(List.of("name"), problems(def(crate, d -> d.name = " \u00a7 \u0007 ")));
        for (int code : new int[] {5, 10, 13, 20, 100}) {
            assertEquals(List.of("code"), problems(def(crate, d -> d.code = code)), "code " + code);
        }
        assertEquals(List.of("rows"), problems(def(crate, d -> d.rows.subList(1, d.rows.size()).clear())));
        assertEquals(List.of("rows"), problems(def(CasinoGame.Template.DICE, d -> d.rows.removeLast())));
        assertEquals(List.of("weight"), problems(def(crate, d -> d.rows.getLast().weight = 0)));
        assertEquals(List.of("weight"), problems(def(crate, d -> d.rows.getLast().weight = 1_000_001)));
        assertEquals(List.of("multiplier"), problems(def(crate, d -> d.rows.getLast().multiplier = -1)));
        assertEquals(List.of("worst"), problems(def(crate, d -> d.rows.forEach(r -> r.multiplier = 6_001))));
        assertEquals(List.of("no_win"), problems(def(crate, d -> d.rows.forEach(r -> r.multiplier = 0))));
        assertEquals(List.of("item", "item"), problems(def(crate, d -> {
            d.rows.get(0).item = "minecraft:nothing";
            d.icon = "minecraft:nothing";
        })));
        assertEquals(List.of("jackpot_numbers"), problems(def(CasinoGame.Template.JACKPOT,
                d -> d.rows = new ArrayList<>(List.of(row(500, 20_000, null, null), row(500, 0, null, null))))));
        assertEquals(List.of(), problems(def(CasinoGame.Template.JACKPOT,
                d -> d.rows = new ArrayList<>(List.of(row(500, 20_000, null, null), row(499, 0, null, null))))));
        assertEquals(List.of("slots_symbols"), problems(def(CasinoGame.Template.SLOTS,
                d -> d.rows.forEach(r -> r.item = null))));
    }

    @Test
    void normalizeCleansWhatTheTemplateDoesNotUse() {
        CustomGames.Def d = CustomGames.normalize(def(CasinoGame.Template.DICE, x -> {
            x.name = "  \u00a7Lucky\u200b\t  Seven of the very long name ";
            x.color = 0xFF123456;
            x.icon = " Diamond ";
            x.rows.get(0).weight = 9;
            x.rows.get(0).item = "diamond";
            x.rows.get(1).label = " \u0007 ";
            x.rows.get(2).label = "  six   sided  die with label ";
        }));
        assertEquals("Lucky Seven of the very", d.name);
        assertEquals(0x123456, d.color);
        assertEquals("minecraft:diamond", d.icon);
        assertEquals(1, d.rows.get(0).weight);
        assertNull(d.rows.get(0).item);
        assertNull(d.rows.get(1).label);
        assertEquals("six sided die with l", d.rows.get(2).label);

        CustomGames.Def crate = CustomGames.normalize(def(CasinoGame.Template.CRATE, x -> {
            x.template = "NOPE";
            x.rows.get(0).weight = 9;
            x.rows.get(0).item = " Gold_Ingot ";
        }));
        assertEquals("CRATE 9 minecraft:gold_ingot", crate.template + " " + crate.rows.get(0).weight + " " + crate.rows.get(0).item);

        CustomGames.Def roulette = CustomGames.normalize(def(CasinoGame.Template.ROULETTE, x -> x.rows = new ArrayList<>(
                List.of(row(18, 1, null, null), row(18, 2, null, null), row(1, 3, null, null)))));
        List<CasinoGame.Outcome> base = CasinoGame.Template.ROULETTE.defaults();
        for (int i = 0; i < 3; i++) {
            assertEquals(base.get(i).multiplier(), roulette.rows.get(i).multiplier);
            assertEquals(base.get(i).weight(), roulette.rows.get(i).weight);
        }

        CustomGames.Def nullRow = CustomGames.normalize(def(CasinoGame.Template.CRATE, x -> x.rows.set(1, null)));
        assertEquals("1 0", nullRow.rows.get(1).weight + " " + nullRow.rows.get(1).multiplier);
    }

    @Test
    void codesAreHandedOutInOrderAndTheGameCapHolds() {
        CustomGames.resetForTests();
        List<Integer> codes = new ArrayList<>();
        CustomGames.Def last = null;
        for (int i = 0; i < CustomGames.MAX_GAMES; i++) {
            last = CustomGames.create(CasinoGame.Template.COINFLIP);
            codes.add(last.code);
            assertEquals(List.of(), CustomGames.save(last));
        }
        assertEquals(List.of(19, 21, 22, 23, 24, 25, 26, 27, 28, 29, 31), codes.subList(0, 11));
        assertTrue(last.id.matches("CUSTOM_[A-Z0-9_]{1,24}"), last.id);
        assertEquals(CustomGames.MAX_GAMES, CasinoGame.customs().size());

        CustomGames.Def clash = CustomGames.create(CasinoGame.Template.COINFLIP);
        clash.code = 19;
        assertEquals(List.of("code_used", "too_many"), problems(clash));
        last.name = "Renamed";
        assertEquals(List.of(), CustomGames.save(last));
        last.code = 19;
        assertEquals(List.of("code_used"), problems(last));
        CustomGames.resetForTests();
    }
}
