/*
 * Runs the built installer jar three times against a local HTTP server and a fake `java` placed
 * first on PATH, checking that it downloads the launcher jar when it is missing and then starts
 * it. The first run serves a cut-off download, the second a full one, and the third a changed
 * body. The server handler and the loop share `launcherJar`, which the loop swaps before each run.
 * Each successful run must leave a `started` file, which the fake `java` writes with its arguments
 * and the test deletes before the next run.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

class InstallerIT {
    /**
     * Read by the server handler on each request, and replaced by the loop before each installer
     * run, so it picks what the next download returns.
     */
    byte[] launcherJar = "launcher v1".getBytes();

    @Test
    void downloadsTheLauncherOnceAndStartsIt(@TempDir File appdata) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/launcher.jar", exchange -> {
            // null: the connection drops after 2 of the 100 bytes announced
            exchange.sendResponseHeaders(200, launcherJar == null ? 100 : launcherJar.length);
            exchange.getResponseBody().write(launcherJar == null ? "PK".getBytes() : launcherJar);
            exchange.getResponseBody().flush();
            exchange.close();
        });
        server.start();
        // the java that the installer finds on PATH only records how it was started
        File bin = new File(appdata, "bin");
        bin.mkdirs();
        Files.writeString(bin.toPath().resolve("java"), "#!/bin/sh\necho \"$@\" > \"$APPDATA/started\"\n");
        new File(bin, "java").setExecutable(true);

        File jar = new File(appdata, ".mechanicraft/MechanicraftLauncher.jar");
        Path started = appdata.toPath().resolve("started");
        for (String served : new String[] {null, "launcher v1", "launcher v2"}) {
            launcherJar = served == null ? null : served.getBytes();
            // The installer itself runs on this JVM's own java by absolute path, so the fake on
            // PATH only catches the java the installer starts; the relative jar path needs the
            // module root as working directory.
            ProcessBuilder installer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", "target/MechanicraftInstaller.jar");
            installer.environment().put("APPDATA", appdata.getPath());
            installer.environment().put("MECHANICRAFT_UPDATER", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            installer.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
            assertEquals(0, installer.inheritIO().start().waitFor());
            if (served == null) {
                assertFalse(jar.exists(), "a cut download leaves no jar");
                continue;
            }
            // The launcher is started after the installer exits with 0, so this polls up to 100
            // times at 100 ms (10 s) for the file to appear.
            for (int i = 0; i < 100 && !Files.exists(started); i++) Thread.sleep(100);

            assertEquals("-jar " + jar.getAbsolutePath() + "\n", Files.readString(started));
            // On the third run the server offers v2, but the jar from the second run must still
            // read v1.
            assertEquals("launcher v1", Files.readString(jar.toPath()), "downloaded when missing, kept when present");
            Files.delete(started);
        }
        server.stop(0);
    }
}
