// Core replacement: fired once per chunk after a bulk edit changed blocks in it.
package Vystorm.vystorm_core.blocks;

import org.bukkit.event.Event;

public final class BlocksEditedEvent extends Event {
    private final EditedChunk chunk;

    public BlocksEditedEvent(EditedChunk chunk) { this.chunk = chunk; }

    public EditedChunk chunk() { return chunk; }
}
