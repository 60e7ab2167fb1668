package com.milaren.app;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Runs the program's start in this process, as a user would from the command line, and returns what it printed.
 */
public final class StartHelper {

    private StartHelper() {
    }

    /** Copies a file of examples/ into the folder. */
    public static Path copyExample(final Path folder, final String name) throws IOException {
        // Relative to the working directory, so tests must run where examples/ lives. Copying
        // fails if the target already exists.
        return Files.copy(Paths.get("examples", name), folder.resolve(name));
    }

    /** Runs the start with the arguments, expects exit code 0 and returns its standard output. */
    public static String run(final String... args) throws Exception {
        final PrintStream out = System.out;
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // UTF-8 with autoflush, matching how the buffer is decoded below.
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            assertEquals(0, Main.run(args));
        } finally {
            // Restored in finally, so a failed run does not leave System.out captured for later
            // tests.
            System.setOut(out);
        }
        final String printed = buffer.toString(StandardCharsets.UTF_8);
        // Echoed to the real output so the run still shows in the test log.
        out.print(printed);
        return printed;
    }
}
