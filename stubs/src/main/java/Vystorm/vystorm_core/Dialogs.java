// Core replacement: confirm and prompt dialogs as text, answered with the verbs confirm, cancel and answer.
package Vystorm.vystorm_core;

import Vystorm.vystorm_core.lang.Lang;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import standin.Console;

public final class Dialogs {
    private record Dialog(boolean prompt, Consumer<String> accept, Runnable cancel, Predicate<Player> valid) {}

    private final Map<UUID, Dialog> open = new HashMap<>();

    void enable() {
        for (String verb : List.of("confirm", "cancel", "answer")) {
            Console.playerVerb(verb, (player, args) -> answer(player, verb, String.join(" ", args)));
        }
    }

    public void confirm(Plugin plugin, Player player, Object title, Object body, Runnable yes, Runnable no,
                        Predicate<Player> valid) {
        show(player, title, body, "Type: confirm | cancel");
        open.put(player.getUniqueId(), new Dialog(false, text -> yes.run(), no, valid));
    }

    public void prompt(Plugin plugin, Player player, Object title, Object question, String initial,
                       Consumer<String> answer, Runnable cancelled, Predicate<Player> valid) {
        show(player, title, question, "Type: answer <text> | cancel" + (initial.isEmpty() ? "" : " (now: " + initial + ")"));
        open.put(player.getUniqueId(), new Dialog(true, answer, cancelled, valid));
    }

    private static void show(Player player, Object title, Object body, String how) {
        Lang.show(player, "== " + Lang.text(player, title) + " ==");
        Lang.show(player, body);
        player.sendMessage(how);
    }

    private void answer(Player player, String verb, String text) {
        Dialog dialog = open.get(player.getUniqueId());
        if (dialog == null) {
            player.sendMessage("No dialog is open.");
            return;
        }
        if (!verb.equals("cancel") && verb.equals("answer") != dialog.prompt()) {
            player.sendMessage(dialog.prompt() ? "Type: answer <text> | cancel" : "Type: confirm | cancel");
            return;
        }
        open.remove(player.getUniqueId());
        if (!dialog.valid().test(player)) {
            player.sendMessage("This dialog is no longer valid.");
        } else if (verb.equals("cancel")) {
            dialog.cancel().run();
        } else {
            dialog.accept().accept(text);
        }
    }
}
