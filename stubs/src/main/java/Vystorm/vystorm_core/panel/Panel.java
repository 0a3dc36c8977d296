// Core replacement: one rendered page of a panel: a title and its controls.
package Vystorm.vystorm_core.panel;

import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;

public final class Panel {
    /** Panel sizes; text has one size. */
    public enum Size { MEDIUM }

    private final Object title;
    private final Ui.Section controls = Ui.section(null);

    private Panel(Object title) { this.title = title; }

    public static Panel page(Object title) { return new Panel(title); }

    public Panel size(Size size) { return this; }

    public Panel child(Ui child) {
        controls.child(child);
        return this;
    }

    List<String> render(CommandSender viewer) {
        List<String> out = new ArrayList<>(List.of("== " + Lang.text(viewer, title) + " =="));
        controls.children.forEach(child -> child.render(viewer, "", out));
        return out;
    }

    Ui find(String control) { return controls.find(control); }
}
