// Stand-in for the bidding core's ModLang: translations in an explicit language and UI-language checks.
package de.dormefen.bidding.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class ModLang {
    private static final Set<String> NAMESPACES = ConcurrentHashMap.newKeySet();

    private ModLang() {}

    /** Records a namespace whose lang files the core translator uses (the stand-in Language loads all). */
    public static void registerNamespace(String namespace) {
        NAMESPACES.add(namespace);
    }

    public static Set<String> namespaces() {
        return Set.copyOf(NAMESPACES);
    }

    /** Translates key in the language langCode (e.g. "de_de"), whatever the UI language is. */
    public static String format(String langCode, String key, Object... args) {
        return TranslatableContents.format(Language.forCode(langCode), key, args);
    }

    public static boolean isGermanUi() {
        return Language.getInstance().code().startsWith("de");
    }

    /** Language of public casino adverts: the UI language. */
    public static String advertiseLanguage() {
        return Language.getInstance().code();
    }
}
