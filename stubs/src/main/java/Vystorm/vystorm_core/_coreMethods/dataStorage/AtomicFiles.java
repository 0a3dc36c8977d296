// Core replacement: the core's atomic writes of YAML data files.
package Vystorm.vystorm_core._coreMethods.dataStorage;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.bukkit.configuration.file.YamlConfiguration;

public final class AtomicFiles {
    private AtomicFiles() {}

    /** Writes a temporary file beside the target, forces it to disk and moves it over the target at once. */
    public static void write(Path file, YamlConfiguration yaml) throws IOException {
        Path temp = Files.createTempFile(file.toAbsolutePath().getParent(), file.getFileName() + ".", ".tmp");
        try {
            Files.writeString(temp, yaml.saveToString());
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.WRITE)) { channel.force(true); }
            Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(temp);
        }
    }
}
