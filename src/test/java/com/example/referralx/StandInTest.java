package com.example.referralx;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Runs the plug-in in the stand-in server from stubs/, as a server owner would, with the built
 * classes in place of the jar. Lines are typed as on the stand-in's console.
 */
abstract class StandInTest {
    static final File PLUGIN = new File("target/classes");

    @TempDir
    Path folder;
    StandInServer server;
    private String proxyName;

    void start(String proxyName) throws Exception {
        this.proxyName = proxyName;
        server = new StandInServer(folder.toFile());
        server.start(PLUGIN, proxyName);
    }

    void restart() throws Exception {
        server.stop();
        start(proxyName);
    }

    @AfterEach
    void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Runs the lines and returns what they printed, a line each. */
    String run(String... lines) {
        server.output.clear();
        for (String line : lines) {
            server.line(line);
        }
        return String.join("\n", server.output) + "\n";
    }

    String code(String name) {
        Matcher matcher = Pattern.compile("\\[papi\\] ([A-Z0-9]{6})").matcher(run("papi " + name + " %referralx_code%"));
        return matcher.find() ? matcher.group(1) : null;
    }

    /** Replaces text in a file under the server folder, e.g. a config key's value. */
    void edit(String file, String from, String to) throws IOException {
        Path path = folder.resolve(file);
        String text = Files.readString(path, StandardCharsets.UTF_8);
        if (!text.contains(from)) {
            throw new IllegalStateException(from + " is not in " + file);
        }
        Files.writeString(path, text.replace(from, to), StandardCharsets.UTF_8);
    }

    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
