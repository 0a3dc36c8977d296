/*
 * Holds the code that references newer core classes: the fallback context and the player picker.
 * `LocksMenu` can therefore load on cores without them; its callers check `CoreApi.has` first, and
 * the picker path also catches `LinkageError`. To add a buddy, the panel closes, the player picker
 * opens for the same viewer, and the pick is passed to the plugin's `addBuddy`. The picker's
 * return target points back to the locks panel on the same argument, so the player lands on the
 * page they came from.
 */
package at.pelnolin.vystormlocks;

import Vystorm.vystorm_core.lang.Lang;
import Vystorm.vystorm_core.panel.PanelAction;
import Vystorm.vystorm_core.panel.PanelSpec;
import Vystorm.vystorm_core.panel.Result;
import Vystorm.vystorm_core.picker.PickReturn;
import Vystorm.vystorm_core.picker.PickedPlayer;
import Vystorm.vystorm_core.picker.PlayerPick;

import java.util.function.BiConsumer;

import org.bukkit.entity.Player;

/**
 * The parts of the locks panel that need newer core classes (fallback context, player picker),
 * kept apart so {@link LocksMenu} still loads on cores without them.
 */
final class LocksPicks {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private LocksPicks() {
    }

    /** Passes the panel argument on to the chest fallback, on cores that supply a fallback context. */
    static void contextFallback(final PanelSpec.Builder spec, final BiConsumer<Player, String> chest) {
        // Adapts the context callback to the plain player-and-argument form that `LocksChest.open`
        // takes.
        spec.contextFallback((player, ctx) -> chest.accept(player, ctx.arg()));
    }

    /** Closes the panel, then opens a single-select player picker whose choice becomes a buddy. */
    static Result pickBuddy(final LocksMenu menu, final PanelAction a, final String target) {
        // Succeeds without a message; the outcome comes from the picker's `onPick` result.
        a.closeAndThen(player -> pickBuddy(menu, player, target));
        return Result.ok();
    }

    /** Opens the picker for {@code player}, returning to the locks panel on {@code target}. */
    static void pickBuddy(final LocksMenu menu, final Player player, final String target) {
        // Return point after the pick: the locks panel reopened on `target`, which may be a
        // container key or the buddies marker.
        final PickReturn back = PickReturn.panel(menu.plugin().host(), LocksMenu.PANEL, target);

        menu.core().gui().pickers().players(menu.plugin().host(), player, pick(menu), back);
    }

    /** One buddy, picked once. */
    static PlayerPick pick(final LocksMenu menu) {
        final Lang lang = menu.lang();

        // Besides excluding the viewer, `pickable` decides which players may appear. `single()`
        // allows one choice per pick.
        return PlayerPick.builder(lang.ref("menu.pick-title"))
                .subtitle(lang.ref("menu.pick-subtitle"))
                // A player cannot be their own buddy.
                .includeSelf(false)
                .filter((viewer, player) -> menu.plugin().pickable(viewer, player.id()))
                .single()
                .onPick((viewer, picks) -> {
                    // An empty pick is a success with no message, not an error.
                    if (picks.chosen().isEmpty()) {
                        // Nothing chosen.
                        return Result.ok();
                    }

                    final PickedPlayer chosen = picks.chosen().getFirst();
                    // The message is mapped the same way as `LocksMenu.result`, but there is no
                    // panel here to refresh.
                    final LocksPlugin.Msg msg = menu.plugin().addBuddy(viewer, chosen.id(), chosen.name());
                    final String text = lang.plain(viewer, msg.key(), msg.args());

                    return msg.ok() ? Result.ok(text) : Result.error(text);
                })
                .build();
    }
}
