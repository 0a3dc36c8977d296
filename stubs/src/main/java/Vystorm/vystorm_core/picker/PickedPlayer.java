// Core replacement: a player offered or chosen in the player picker.
package Vystorm.vystorm_core.picker;

import java.util.UUID;

public record PickedPlayer(UUID id, String name) {}
