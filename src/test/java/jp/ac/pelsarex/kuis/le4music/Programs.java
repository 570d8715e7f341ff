package jp.ac.pelsarex.kuis.le4music;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program of this project in a new JVM, as its users do.
 */
final class Programs {
    private Programs() {
    }

    /**
     * Runs main of the given class in the given folder and checks that it exits with 0 by itself.
     *
     * @return what the program printed
     */
    static String run(final Path dir, final Class<?> main, final String... args) throws Exception {
        final List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(List.of(args));
        final File log = dir.resolve("program.log").toFile();
        final Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(log).start();
        final boolean ended = process.waitFor(30, TimeUnit.SECONDS);
        process.destroyForcibly();
        final String output = Files.readString(log.toPath());
        assertTrue(ended && process.exitValue() == 0, output);
        return output;
    }
}
