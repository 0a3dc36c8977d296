// Core replacement: how opening a panel went: not at all, as the panel, or through its fallback.
package Vystorm.vystorm_core.panel;

public enum PanelOpenResult { NONE, OPENED, FALLBACK }
