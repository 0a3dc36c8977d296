package at.pelnolin.vystormlocks;

import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import standin.Console;
import standin.StandIn;

/** Boots the stand-in server on a run folder with the core replacement and the plug-in, as the start does. */
final class Host implements AutoCloseable {
    private final Path run;
    private StandIn server;
    /** What the start printed. */
    final List<String> started;

    Host(Path run) {
        this.run = run;
        server = StandIn.start(run, List.of(Path.of("target/classes")));
        started = Console.take();
    }

    /** Runs console lines and returns what was printed meanwhile. */
    List<String> run(String... lines) {
        for (String line : lines) Console.run(line);
        return Console.take();
    }

    /** Stops and starts again on the same run folder; returns what the start printed. */
    List<String> restart() {
        server.stop();
        server = StandIn.start(run, List.of(Path.of("target/classes")));
        return Console.take();
    }

    /** Whether some printed line contains the text. */
    static boolean saw(List<String> out, String text) {
        return out.stream().anyMatch(line -> line.contains(text));
    }

    @Override public void close() {
        server.stop();
        Console.take();
    }

    /** The offline-mode id the stand-in server gives a name. */
    static UUID id(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
