/*
 * Checks that the casino help text in chat mentions every subcommand registered under /bidding
 * casino.
 */
package de.dormefen.biddingcasino;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.CommandNode;
import java.nio.file.Path;
import java.util.regex.Pattern;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 23: {@code help} lists the casino commands in chat, every registered one. */
class HelpJobTest {
    @TempDir
    static Path dir;

    @Test
    void helpListsEveryRegisteredCasinoCommand() {
        Session s = Session.start(dir);
        String help = String.join("\n", s.run("/bidding casino help"));
        assertTrue(help.startsWith("[chat] [Bidding] Casino commands (/bidding casino …"), help);
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        // Firing the registration event into a fresh dispatcher collects the same command tree the
        // mod registers.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        for (CommandNode<FabricClientCommandSource> command
                : dispatcher.getRoot().getChild("bidding").getChild("casino").getChildren()) {
            String name = command.getName();
            // A name counts as listed when it starts a line or follows "| " and is followed by a
            // space or a colon; help itself is exempt.
            assertTrue(name.equals("help") || Pattern.compile("(?m)(^|\\| )" + name + "[ :]").matcher(help).find(),
                    name + " missing in\n" + help);
        }
    }
}
