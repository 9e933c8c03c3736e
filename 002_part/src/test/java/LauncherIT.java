/*
 * Integration tests for the launcher, served by a local HTTP server that answers each path from
 * the `served` map and records every request in `requested`. Before each test, APPDATA is wiped
 * down to a Minecraft folder with an empty versions directory and one vanilla profile, and the
 * default server files are restored. Tests either open a Swing screen through reflection, run
 * InstallWorker directly, or start the built jar as a child process. Afterwards they inspect the
 * files under .mechanicraft and .minecraft and the request log. These statics are shared by every
 * test and reset in userWhoRanMinecraftOnce.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.*;

import org.junit.jupiter.api.*;

import com.sun.net.httpserver.HttpServer;

// Failsafe gives this JVM an APPDATA and a MECHANICRAFT_UPDATES of its own; the server below binds that port.
class LauncherIT {
    /**
     * Maps a request path to its body; a path with no entry gets a 404.
     */
    static final Map<String, byte[]> served = new HashMap<>();
    /**
     * Synchronized because the server thread adds paths while the test thread reads them.
     */
    static final List<String> requested = Collections.synchronizedList(new ArrayList<>());
    /**
     * Read once when the class loads; new File throws NullPointerException if APPDATA is unset.
     */
    static final File appdata = new File(System.getenv("APPDATA"));
    static final File launcherDir = new File(appdata, ".mechanicraft");
    static final File minecraft = new File(appdata, ".minecraft");
    static HttpServer server;

    @BeforeAll
    static void startServer() throws Exception {
        // Binds to the port of the URL the launcher is configured with, so both the in-process
        // worker and child processes reach this server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(System.getenv("MECHANICRAFT_UPDATES")).getPort()), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            byte[] body = served.get(path);
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void userWhoRanMinecraftOnce() throws Exception {
        delete(appdata);
        new File(minecraft, "versions").mkdirs();
        write(new File(minecraft, "launcher_profiles.json"), "{\"profiles\": {\"vanilla\": {\"name\": \"Vanilla\"}}}");
        served.clear();
        requested.clear();
        served.put("/manifest.json", "{\"version\": \"1.0\"}".getBytes());
        served.put("/modpack.zip", zip("mods/a.jar", "AAAA", "config/c.toml", "x=1", "../evil.txt", "hors du dossier"));
        // Four bytes whose base64 form the first-install test expects in the profile icon.
        served.put("/icon.png", new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        // The zip holds a folder named after the version, so extracting it under versions yields
        // versions/neoforge-21.1.173/neoforge-21.1.173.json.
        served.put("/versions/neoforge-21.1.173.zip", zip("neoforge-21.1.173/neoforge-21.1.173.json", "{}"));
    }

    @Test
    void firstInstallScreenInstallsTheModpack() throws Exception {
        JFrame frame = showScreen("showFirstInstallUI", "Mechanicraft - Premi\u00e8re installation");
        JButton install = find(frame, JButton.class);
        JProgressBar bar = find(frame, JProgressBar.class);
        JTextArea log = find(frame, JTextArea.class);
        // Clicks on the event dispatch thread and waits, so the button's state can be checked
        // right after the click.
        SwingUtilities.invokeAndWait(install::doClick);
        assertFalse(install.isEnabled());
        waitFor(() -> bar.getValue() == 100);
        frame.dispose();

        assertTrue(log.getText().endsWith("Installation termin\u00e9e !\n"), log.getText());
        assertTrue(log.getText().startsWith("T\u00e9l\u00e9chargement du manifest..."), log.getText());
        assertEquals("AAAA", read(new File(launcherDir, "mods/a.jar")));
        assertEquals("x=1", read(new File(launcherDir, "config/c.toml")));
        assertEquals("{\"version\": \"1.0\"}", read(new File(launcherDir, "manifest.json")));
        assertFalse(new File(launcherDir, "evil.txt").exists(), "unzip wrote outside its folder");
        assertTrue(new File(minecraft, "versions/neoforge-21.1.173/neoforge-21.1.173.json").exists());
        String profiles = read(new File(minecraft, "launcher_profiles.json"));
        assertTrue(profiles.contains("\"vanilla\""), profiles);
        assertTrue(profiles.contains("\"lastVersionId\": \"neoforge-21.1.173\""), profiles);
        assertTrue(profiles.contains("\"gameDir\": \"" + launcherDir.getAbsolutePath() + "\""), profiles);
        // The padding characters appear in the profile file as JSON unicode escapes, which is why
        // the expected text carries backslashes.
        assertTrue(profiles.contains("\"icon\": \"data:image/png;base64,iVBORw\\u003d\\u003d\""), profiles);
    }

    @Test
    void updateScreenReplacesOnlyWhatChanged() throws Exception {
        // "old" is 3 bytes against the served 4, while "y=2" has the same length as "x=1", so one
        // file differs by size and the other only by content.
        write(new File(launcherDir, "mods/a.jar"), "old");
        write(new File(launcherDir, "config/c.toml"), "y=2");
        JFrame frame = showScreen("showAutoUpdateUI", "Mechanicraft");
        JProgressBar bar = find(frame, JProgressBar.class);
        waitFor(() -> bar.getValue() == 100);
        frame.dispose();

        assertEquals("Mechanicraft est \u00e0 jour !", find(frame, JLabel.class).getText());
        assertEquals("AAAA", read(new File(launcherDir, "mods/a.jar")), "a mod whose size changed is replaced");
        assertEquals("x=1", read(new File(launcherDir, "config/c.toml")), "a config of the same size but other content is replaced");
    }

    @Test
    void launchMinecraftUpdatesThenStartsTheMinecraftLauncher() throws Exception {
        // With no Minecraft launcher present, the error goes to stderr, yet runLauncher still
        // requires exit code 0.
        assertTrue(runLauncher("--launch-minecraft").contains("Impossible de trouver le launcher Minecraft !"));

        File started = new File(appdata, "started");
        // On a Unix file system the backslashes are plain name characters, so this is a single
        // file directly inside appdata.
        File exe = new File(appdata, ".minecraft\\launcher\\launcher.exe");
        write(exe, "#!/bin/sh\ntouch " + started + "\n");
        exe.setExecutable(true);
        // Removing the launcher folder makes this run install the modpack before it starts the
        // fake executable.
        delete(launcherDir);
        runLauncher("--launch-minecraft");
        waitFor(started::exists);
        assertEquals("AAAA", read(new File(launcherDir, "mods/a.jar")));
        assertTrue(read(new File(minecraft, "launcher_profiles.json")).contains("\"Mechanicraft\""));
    }

    @Test
    void oldJavaShowsTheDialogThenExitsWithOne() throws Exception {
        // Takes the first java-17 JDK found; with none installed, indexing the array fails.
        File[] java17 = new File("/usr/lib/jvm").listFiles((dir, name) -> name.startsWith("java-17"));
        Process launcher = new ProcessBuilder(java17[0] + "/bin/java", "-jar", "target/MechanicraftLauncher.jar").start();
        // With --sync, xdotool blocks until a window with this title exists.
        Process dialog = new ProcessBuilder("xdotool", "search", "--sync", "--name", "Erreur : Java trop ancien").start();
        assertTrue(dialog.waitFor(30, TimeUnit.SECONDS), "no dialog");
        Thread.sleep(1000);
        // A second after the dialog appears, the launcher must still be running, blocked on the
        // dialog.
        assertTrue(launcher.isAlive(), "waits for OK");
        // Return presses the dialog's default button, after which the process must exit with 1.
        new ProcessBuilder("xdotool", "key", "Return").start().waitFor();
        assertEquals(1, launcher.waitFor());
    }

    @Test
    void failuresStopTheUpdateWithTheirMessage() throws Exception {
        write(new File(launcherDir, "mods/a.jar"), "old");
        // With the manifest gone, the server answers 404, and the log must show the download error
        // with the server URL.
        served.remove("/manifest.json");
        assertTrue(runWorker().contains("Erreur lors du t\u00e9l\u00e9chargement de http://127.0.0.1:"));

        // Truncated JSON must stop the update before anything is replaced: the mod keeps its old
        // content and the modpack is never requested.
        served.put("/manifest.json", "{\"version\": ".getBytes());
        assertTrue(runWorker().contains("Le manifest t\u00e9l\u00e9charg\u00e9 n'est pas un JSON valide !"));
        assertEquals("old", read(new File(launcherDir, "mods/a.jar")));
        assertFalse(requested.contains("/modpack.zip"));

        // An empty but valid manifest moves on to NeoForge, whose archive is now not a zip, so no
        // Mechanicraft profile may be written.
        served.put("/manifest.json", "{}".getBytes());
        served.put("/versions/neoforge-21.1.173.zip", "pas un zip".getBytes());
        String log = runWorker();
        assertTrue(log.contains("Erreur : NeoForge n'a pas pu \u00eatre install\u00e9"), log);
        assertFalse(read(new File(minecraft, "launcher_profiles.json")).contains("Mechanicraft"), "profile for a NeoForge not installed");

        // NeoForge now counts as installed, but without the profiles file the log must ask for a
        // first Minecraft run and must not report success.
        new File(minecraft, "versions/neoforge-21.1.173").mkdirs();
        new File(minecraft, "launcher_profiles.json").delete();
        log = runWorker();
        assertTrue(log.contains("Lance Minecraft une premi\u00e8re fois."), log);
        assertFalse(log.contains("Mechanicraft est \u00e0 jour"), log);
    }

    @Test
    void installedNeoForgeIsNotDownloadedAgain() throws Exception {
        // An existing version folder is enough to skip the NeoForge download, while the icon is
        // still fetched.
        new File(minecraft, "versions/neoforge-21.1.173").mkdirs();
        assertTrue(runWorker().contains("Mechanicraft est \u00e0 jour !"));
        assertFalse(requested.contains("/versions/neoforge-21.1.173.zip"));
        assertTrue(requested.contains("/icon.png"));
    }

    @Test
    void onlyJava21AndNewerPass() throws Exception {
        Method check = MechanicraftLauncher.class.getDeclaredMethod("isJava21OrHigher", String.class);
        check.setAccessible(true);
        // A non-numeric string must return false; if it threw, invoke would throw instead of
        // returning a value.
        for (String old : new String[] {"1.8.0_392", "17.0.15", "pas une version"}) assertEquals(false, check.invoke(null, old), old);
        for (String ok : new String[] {"21", "21.0.5", "25.0.1"}) assertEquals(true, check.invoke(null, ok), ok);
    }

    static String runWorker() throws Exception {
        JTextArea log = new JTextArea();
        // get() blocks until the background work finishes and rethrows any failure as an
        // ExecutionException, so the log is complete when it is returned.
        MechanicraftLauncher.InstallWorker worker = new MechanicraftLauncher.InstallWorker(launcherDir, false, log, new JProgressBar(), null);
        worker.execute();
        worker.get();
        return log.getText();
    }

    static String runLauncher(String arg) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", "target/MechanicraftLauncher.jar", arg).start();
        // Reads stderr to end of stream before waiting, so the output is complete and a full pipe
        // cannot stall the child.
        String err = new String(p.getErrorStream().readAllBytes());
        assertEquals(0, p.waitFor(), err);
        return err;
    }

    static JFrame showScreen(String method, String title) throws Exception {
        Method show = MechanicraftLauncher.class.getDeclaredMethod(method, File.class);
        show.setAccessible(true);
        show.invoke(null, launcherDir);
        JFrame[] frame = new JFrame[1];
        // The assignment inside the predicate stores the matching frame, and since it is never
        // null it does not change the match result.
        waitFor(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f.isShowing() && f.getTitle().equals(title) && (frame[0] = (JFrame) f) != null));
        return frame[0];
    }

    static <T> T find(Container container, Class<T> type) {
        for (Component c : container.getComponents()) {
            // Matches the exact class only, so subclasses are skipped; the search is depth-first
            // and returns the first hit.
            T found = c.getClass() == type ? type.cast(c) : c instanceof Container inner ? find(inner, type) : null;
            if (found != null) return found;
        }
        return null;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 300 times at 100 ms (30 s), then checks one last time so a timeout fails
        // with a message.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments alternate name and content; an odd count runs past the array end.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes());
            }
        }
        return bytes.toByteArray();
    }

    static void write(File file, String content) throws Exception {
        // Creates missing parent folders, which lets tests write files deep inside a freshly
        // deleted tree.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
    }

    static String read(File file) throws Exception {
        return Files.readString(file.toPath());
    }

    static void delete(File file) throws Exception {
        if (file.exists()) try (var paths = Files.walk(file.toPath())) {
            // Reverse order puts children before their parents, so each directory is already empty
            // when it is deleted; failed deletions are ignored.
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }
}
