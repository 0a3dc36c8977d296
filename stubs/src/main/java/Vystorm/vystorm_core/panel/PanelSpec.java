// Core replacement: how a panel is made: access, render, old-client fallback and /vmenu entry.
package Vystorm.vystorm_core.panel;

import Vystorm.vystorm_core._uiMethods.menu.MenuCategory;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class PanelSpec {
    final Object title;
    Predicate<Player> access = player -> true;
    Function<PanelContext, Panel> render;
    Consumer<Player> fallback;
    BiConsumer<Player, PanelContext> contextFallback;
    MenuCategory category;
    Object description;

    private PanelSpec(Object title) { this.title = title; }

    public static Builder builder(Object title) { return new Builder(new PanelSpec(title)); }

    public static final class Builder {
        private final PanelSpec spec;

        private Builder(PanelSpec spec) { this.spec = spec; }

        public Builder access(Predicate<Player> access) {
            spec.access = access;
            return this;
        }

        public Builder render(Function<PanelContext, Panel> render) {
            spec.render = render;
            return this;
        }

        /** Dialogs are always text lines here, so there is nothing to fall back from. */
        public Builder dialogFallback(boolean fallback) { return this; }

        /** Lists the panel in /vmenu; icons do not show in text. */
        public Builder menu(MenuCategory category, Material icon, Object description) {
            spec.category = category;
            spec.description = description;
            return this;
        }

        public Builder fallback(Consumer<Player> fallback) {
            spec.fallback = fallback;
            return this;
        }

        public Builder contextFallback(BiConsumer<Player, PanelContext> fallback) {
            spec.contextFallback = fallback;
            return this;
        }

        public PanelSpec build() { return spec; }
    }
}
