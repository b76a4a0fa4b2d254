// Stand-in for the bidding core's AmountArgument: a Brigadier argument reading a money amount into cents.
package de.dormefen.bidding.command;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import de.dormefen.bidding.util.NumberParser;

public final class AmountArgument implements ArgumentType<Long> {
    private AmountArgument() {}

    public static AmountArgument amount() {
        return new AmountArgument();
    }

    public static long getAmount(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    /** Reads up to the next space, e.g. "12.30", "1,5k", "$250". */
    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        String text = reader.getString().substring(start, reader.getCursor());
        long cents = NumberParser.parseAmount(text);
        if (cents < 0) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid amount '" + text + "'");
        }
        return cents;
    }
}
