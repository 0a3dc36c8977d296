/*
 * Appends one timestamped line per lock action beside the store file, and searches those lines.
 * Writing rotates the log into a single previous file once it reaches the size limit. Searching
 * reads the previous file before the current one, so results stay in time order.
 */
package at.pelnolin.vystormlocks;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.stream.Stream;

/** A log of lock actions next to the store file, rotated once it reaches 1 MiB. */
final class LockHistory {
    private final Path file;
    private final Path previous;
    private final Logger log;
    /**
     * Set after a failed write and cleared by the next successful one, so a run of failures logs
     * only one warning.
     */
    private boolean failed;

    LockHistory(Path store, Logger log) {
        file = store.resolveSibling("locks-history.log");
        previous = file.resolveSibling("locks-history.previous.log");
        this.log = log;
    }

    void add(String action, String actor, String key) {
        try {
            Files.createDirectories(file.getParent());
            // At 1,048,576 bytes or more the current log replaces the previous one, so at most two
            // files are kept and older lines are lost.
            if (Files.exists(file) && Files.size(file) >= 1024 * 1024) {
                Files.move(file, previous, StandardCopyOption.REPLACE_EXISTING);
            }
            Files.writeString(
                    file,
                    Instant.now() + " " + action + " " + actor + " " + key + "\n",
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND);
            failed = false;
        } catch (IOException e) {
            if (!failed && log != null) {
                log.warning("Cannot record lock history: " + e);
            }
            failed = true;
        }
    }

    List<String> find(String term) throws IOException {
        ArrayDeque<String> recent = new ArrayDeque<>();
        String search = term == null ? "" : term.toLowerCase(Locale.ROOT);
        for (Path path : List.of(previous, file)) {
            if (!Files.isRegularFile(path)) {
                continue;
            }
            try (Stream<String> lines = Files.lines(path)) {
                lines.filter(line -> line.toLowerCase(Locale.ROOT).contains(search))
                        .forEach(line -> {
                            // Only the last 50 matches across both files are kept, oldest first; a
                            // null term matches every line.
                            if (recent.size() == 50) {
                                recent.removeFirst();
                            }
                            recent.addLast(line);
                        });
            }
        }
        return List.copyOf(recent);
    }
}
