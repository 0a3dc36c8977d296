// Core replacement: the /vmenu group a panel is listed under.
package Vystorm.vystorm_core._uiMethods.menu;

public enum MenuCategory { BUILDING }
