// Core replacement: the controls of a panel (tabs, sections, texts, buttons, inputs) as text lines.
package Vystorm.vystorm_core.panel;

import Vystorm.vystorm_core.lang.Lang;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;

public class Ui {
    public enum TextStyle { MUTED }

    /** A section: a titled group of controls. */
    public static final class Section extends Ui {
        final List<Ui> children = new ArrayList<>();

        private Section(Object title) { super("section", null, title); }

        public Section child(Ui child) {
            children.add(child);
            return this;
        }

        /** The text layout is a list already. */
        public Section list() { return this; }

        @Override
        void render(CommandSender viewer, String indent, List<String> out) {
            out.add(indent + "-- " + Lang.text(viewer, label) + " --");
            children.forEach(child -> child.render(viewer, indent + "  ", out));
        }

        @Override
        Ui find(String control) {
            return children.stream().map(child -> child.find(control)).filter(c -> c != null).findFirst().orElse(null);
        }
    }

    final String kind, id;
    Object label, tooltip, placeholder, confirmTitle, confirmText;
    int maxLength = Integer.MAX_VALUE;
    final Map<String, Object> tabs = new LinkedHashMap<>();
    String selected;
    Function<PanelAction, Result> click;
    /** An input's change, or a tab bar's switch (given the tab id). */
    BiFunction<PanelAction, String, Result> change;

    private Ui(String kind, String id, Object label) {
        this.kind = kind;
        this.id = id;
        this.label = label;
    }

    public static Section section(Object title) { return new Section(title); }

    public static Ui text(Object text) { return new Ui("text", null, text); }

    public static Ui button(String id) { return new Ui("button", id, id); }

    public static Ui input(String id, Object label) { return new Ui("input", id, label); }

    public static Ui tabs(String id) { return new Ui("tabs", id, null); }

    /** An item icon by its key; icons do not show in text. */
    public static String item(String key, Object model) { return key; }

    public Ui label(Object label) {
        this.label = label;
        return this;
    }

    public Ui icon(String item) { return this; }

    /** Emphasis does not show in text. */
    public Ui primary() { return this; }

    public Ui danger() { return this; }

    public Ui style(TextStyle style) { return this; }

    public Ui tooltip(Object tooltip) {
        this.tooltip = tooltip;
        return this;
    }

    /** Asks in a confirm dialog before the click runs. */
    public Ui confirm(Object title, Object text) {
        confirmTitle = title;
        confirmText = text;
        return this;
    }

    public Ui onClick(Function<PanelAction, Result> click) {
        this.click = click;
        return this;
    }

    public Ui placeholder(Object placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public Ui maxLength(int maxLength) {
        this.maxLength = maxLength;
        return this;
    }

    public Ui onChange(BiFunction<PanelAction, String, Result> change) {
        this.change = change;
        return this;
    }

    /** A tab whose content is rendered only when chosen. */
    public Ui lazyTab(String tab, Object label) {
        tabs.put(tab, label);
        return this;
    }

    public Ui select(String tab) {
        selected = tab;
        return this;
    }

    public Ui onTab(BiFunction<PanelAction, String, Result> onTab) { return onChange(onTab); }

    void render(CommandSender viewer, String indent, List<String> out) {
        out.add(indent + switch (kind) {
            case "tabs" -> tabs.entrySet().stream().map(tab -> "[" + tab.getKey() + "] " + Lang.text(viewer, tab.getValue())
                    + (tab.getKey().equals(selected) ? " *" : "")).collect(Collectors.joining(" | "));
            case "button" -> "[" + id + "] " + Lang.text(viewer, label) + (tooltip == null ? "" : " - " + Lang.text(viewer, tooltip));
            case "input" -> "[" + id + "] " + Lang.text(viewer, label) + ": <"
                    + (placeholder == null ? "text" : Lang.text(viewer, placeholder)) + ">";
            default -> Lang.text(viewer, label);
        });
    }

    /** The control a typed id names: a button, an input, or a tab bar holding that tab. */
    Ui find(String control) {
        return kind.equals("tabs") ? (tabs.containsKey(control) ? this : null) : control.equals(id) ? this : null;
    }
}
