// Core replacement: the outcome of a panel action, with an optional message for the player.
package Vystorm.vystorm_core.panel;

public final class Result {
    final String message;

    private Result(String message) { this.message = message; }

    public static Result ok() { return new Result(null); }

    public static Result ok(String message) { return new Result(message); }

    public static Result error(String message) { return new Result(message); }
}
