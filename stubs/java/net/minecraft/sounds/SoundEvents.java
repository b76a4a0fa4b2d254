// Stand-in for Minecraft's SoundEvents: the sounds the add-on plays; the eight it reads through
// .value() are Holders, the rest plain SoundEvents. Ids are the lower-cased field names.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final Holder<SoundEvent> GENERIC_EXPLODE = holder("generic_explode"),
            NOTE_BLOCK_BASEDRUM = holder("note_block_basedrum"), NOTE_BLOCK_BASS = holder("note_block_bass"),
            NOTE_BLOCK_BELL = holder("note_block_bell"), NOTE_BLOCK_CHIME = holder("note_block_chime"),
            NOTE_BLOCK_HAT = holder("note_block_hat"), NOTE_BLOCK_PLING = holder("note_block_pling"),
            UI_BUTTON_CLICK = holder("ui_button_click");

    public static final SoundEvent AMETHYST_BLOCK_CHIME = of("amethyst_block_chime"), ARROW_HIT = of("arrow_hit"),
            ARROW_SHOOT = of("arrow_shoot"), BOOK_PAGE_TURN = of("book_page_turn"), BRUSH_SAND = of("brush_sand"),
            CHEST_OPEN = of("chest_open"), DECORATED_POT_HIT = of("decorated_pot_hit"),
            EXPERIENCE_ORB_PICKUP = of("experience_orb_pickup"), FIREWORK_ROCKET_BLAST = of("firework_rocket_blast"),
            FIREWORK_ROCKET_LAUNCH = of("firework_rocket_launch"),
            FISHING_BOBBER_RETRIEVE = of("fishing_bobber_retrieve"), FISHING_BOBBER_SPLASH = of("fishing_bobber_splash"),
            FISHING_BOBBER_THROW = of("fishing_bobber_throw"), HORSE_GALLOP = of("horse_gallop"),
            LAVA_POP = of("lava_pop"), LEVER_CLICK = of("lever_click"), PLAYER_ATTACK_CRIT = of("player_attack_crit"),
            PLAYER_ATTACK_STRONG = of("player_attack_strong"), PLAYER_LEVELUP = of("player_levelup"),
            STONE_BREAK = of("stone_break"), STONE_BUTTON_CLICK_ON = of("stone_button_click_on"),
            UI_TOAST_CHALLENGE_COMPLETE = of("ui_toast_challenge_complete"),
            WOODEN_BUTTON_CLICK_ON = of("wooden_button_click_on");

    private SoundEvents() {}

    /**
     * Ids here are the lower-cased field name in the minecraft namespace, unlike Minecraft, whose
     * sound ids are dotted paths such as entity.generic.explode.
     */
    private static SoundEvent of(String path) { return new SoundEvent(Identifier.fromNamespaceAndPath("minecraft", path)); }

    /**
     * Gives a direct holder, unlike Minecraft, where these constants are registry reference
     * holders.
     */
    private static Holder<SoundEvent> holder(String path) { return Holder.direct(of(path)); }
}
