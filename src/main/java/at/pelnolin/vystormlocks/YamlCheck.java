/*
 * Loads a YAML file to see whether it parses, condenses a parser message into a "line N, column M:
 * cause" text, and copies a file aside to a timestamped name before it is overwritten.
 */
package at.pelnolin.vystormlocks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Verifies user-editable YAML and produces actionable pointers for damaged files. */
final class YamlCheck {
    private static final Pattern MARK = Pattern.compile("line (\\d+), column (\\d+)");

    private YamlCheck() {
    }

    /** Returns null when the file is absent or parses, otherwise a short description of the problem. */
    static String problem(File file) {
        // Missing paths and non-files return null, so absence never counts as a problem.
        if (file == null || !file.isFile()) return null;
        try {
            new YamlConfiguration().load(file);
            return null;
        } catch (InvalidConfigurationException e) {
            return describe(e.getMessage());
        } catch (IOException | RuntimeException e) {
            return "unreadable: " + e.getMessage();
        }
    }

    /** Reduces a SnakeYAML message to its last location and cause. */
    static String describe(String message) {
        if (message == null || message.isBlank()) return "invalid YAML";
        Matcher match = MARK.matcher(message);
        String location = null;
        int last = -1;
        // The loop keeps the last match, so both the reported location and the cut point come from
        // the final mark.
        while (match.find()) {
            location = "line " + match.group(1) + ", column " + match.group(2);
            last = match.start();
        }
        String cause = null;
        String[] lines = (last < 0 ? message : message.substring(0, last)).split("\\R");
        for (String line : lines) {
            String text = line.strip();
            if (!text.isEmpty() && !line.startsWith(" ") && !text.equals("^") && !text.startsWith("in '")) cause = text;
        }
        // Falls back to the first line, or to "invalid YAML" when that is blank.
        if (cause == null) cause = lines.length > 0 && !lines[0].isBlank() ? lines[0].strip() : "invalid YAML";
        return location == null ? cause : location + ": " + cause;
    }

    /** Copies the damaged input aside before it is written again. */
    static File backup(File file, Logger logger) throws IOException {
        // The stamp has one-second resolution; when that name is taken, a random UUID suffix is
        // added until the name is unused.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        File result = new File(file.getParentFile(), file.getName() + ".broken-" + stamp);
        while (result.exists()) result = new File(file.getParentFile(), file.getName() + ".broken-" + stamp + "-" + UUID.randomUUID());
        // Without a replace option the copy throws if the target appears in between, so an
        // existing copy is never overwritten.
        Files.copy(file.toPath(), result.toPath(),
                StandardCopyOption.COPY_ATTRIBUTES);
        if (logger != null)
            logger.warning(file.getName() + " had a YAML error; the old file was copied to " + result.getName()
                    + " before it was written again.");
        return result;
    }
}
