// Stand-in for Fabric's HudElementRegistry: keeps mod HUD elements in draw order for the host.
// Vanilla layers are not kept, so an element attached before one of them goes to the end.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private record Entry(Identifier id, HudElement element) {
    }

    private static final List<Entry> ENTRIES = new ArrayList<>();

    private HudElementRegistry() {
    }

    public static void attachElementBefore(Identifier before, Identifier id, HudElement element) {
        int at = ENTRIES.size();
        for (int i = 0; i < ENTRIES.size(); i++) {
            if (ENTRIES.get(i).id().equals(before)) {
                at = i;
                break;
            }
        }
        ENTRIES.add(at, new Entry(id, element));
    }

    public static List<HudElement> elements() {
        return ENTRIES.stream().map(Entry::element).toList();
    }
}
