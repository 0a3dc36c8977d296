// Core replacement: a command argument (integer in a range, word, player name) with suggestions.
package Vystorm.vystorm_core.commands;

import java.util.List;
import java.util.function.BiFunction;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class Arg {
    final String name;
    /** The range of an integer argument; null for words. */
    private final Integer min, max;
    boolean optional;
    private BiFunction<CommandSpec.Context, String, List<String>> suggestions;

    private Arg(String name, Integer min, Integer max, BiFunction<CommandSpec.Context, String, List<String>> suggestions) {
        this.name = name;
        this.min = min;
        this.max = max;
        this.suggestions = suggestions;
    }

    public static Arg integer(String name, int min, int max) { return new Arg(name, min, max, (ctx, prefix) -> List.of()); }

    public static Arg word(String name) { return new Arg(name, null, null, (ctx, prefix) -> List.of()); }

    /** Any word; online players' names are suggested. */
    public static Arg playerName(String name) {
        return new Arg(name, null, null, (ctx, prefix) -> Bukkit.getOnlinePlayers().stream().map(Player::getName).toList());
    }

    public Arg optional() {
        optional = true;
        return this;
    }

    public Arg suggests(List<String> fixed) { return suggests((ctx, prefix) -> fixed); }

    public Arg suggests(BiFunction<CommandSpec.Context, String, List<String>> suggestions) {
        this.suggestions = suggestions;
        return this;
    }

    /** The typed word as its value: an Integer within the range, else the word itself. */
    Object parse(String input) {
        if (min == null) return input;
        int value;
        try {
            value = Integer.parseInt(input);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(input + " is not a number.");
        }
        if (value < min || value > max) throw new IllegalArgumentException(name + " must be from " + min + " to " + max + ".");
        return value;
    }

    List<String> suggest(CommandSpec.Context ctx, String prefix) { return suggestions.apply(ctx, prefix); }
}
