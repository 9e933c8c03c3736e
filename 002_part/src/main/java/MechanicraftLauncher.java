/*
 * Installs a modpack game directory under APPDATA, keeps it up to date from a remote base address,
 * and registers a launcher profile that points at it. main takes one of three paths: with
 * --launch-minecraft it runs runUpdate on the calling thread and then starts the game launcher;
 * otherwise it opens a first-install window with a log and an Install button when the directory is
 * missing, or an update window that starts at once. Both windows hand runUpdate to an
 * InstallWorker off the event thread. step routes each progress message to whichever log area or
 * label was supplied.
 */
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class MechanicraftLauncher {

    /**
     * Base for every download. Names are appended by plain concatenation, so the value must end
     * with a slash, e.g. base + "manifest.json". The MECHANICRAFT_UPDATES environment variable
     * overrides the default.
     */
    private static final String UPDATES_URL = System.getenv().getOrDefault("MECHANICRAFT_UPDATES", "https://updates.example/");

    public static void main(String[] args) {
        String java = System.getProperty("java.version");
        // The version check runs before any file or network work. The dialog is modal, so the exit
        // with status 1 waits until it is closed.
        if (!isJava21OrHigher(java)) {
            showJava21Dialog(java);
            System.exit(1);
        }

        // If APPDATA is unset, the null parent makes the File resolve ".mechanicraft" against the
        // working directory.
        String appdata = System.getenv("APPDATA");
        File launcherDir = new File(appdata, ".mechanicraft");

        boolean launchMc = false;
        for (String arg : args) {
            // The flag is recognised at any position, and all other arguments are ignored.
            if (arg.equals("--launch-minecraft")) launchMc = true;
        }
        if (launchMc) {
            // This path shows no window; a failed update is only printed, and the game launcher is
            // then not started.
            runAutoUpdateAndLaunch(launcherDir);
        } else {
            // Only the directory's existence picks the window; runUpdate creates the directory
            // later.
            if (!launcherDir.exists()) {
                SwingUtilities.invokeLater(() -> showFirstInstallUI(launcherDir));
            } else {
                SwingUtilities.invokeLater(() -> showAutoUpdateUI(launcherDir));
            }
        }
    }

    /**
     * Reads the major version from both the legacy "1.x" form and the modern form. For example,
     * "21.0.2" gives 21 (true), "1.8.0_392" gives 8 (false), and "17" gives 17 (false). A value
     * such as "21-ea", or a null version, throws inside the try and yields false.
     */
    private static boolean isJava21OrHigher(String version) {
        try {
            String[] parts = version.split("\\.");
            int major = parts[0].equals("1") ? Integer.parseInt(parts[1]) : Integer.parseInt(parts[0]);
            return (major >= 21);
        } catch (Exception e) {
            return false;
        }
    }

    private static void showJava21Dialog(String version) {
        String downloadUrl = "https://download.oracle.com/java/21/latest/jdk-21_windows-x64_bin.exe";
        JLabel mess = new JLabel("<html>Java 21 ou sup\u00e9rieur est requis pour Mechanicraft.<br>Version d\u00e9tect\u00e9e : <b>" + version + "</b><br><br><a href='" + downloadUrl + "'>Clique ici pour t\u00e9l\u00e9charger Java 21</a></html>");
        mess.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        mess.setForeground(Color.BLUE);
        // An HTML anchor in a JLabel is not clickable by itself, so any click on the label opens
        // the download page in the default browser.
        mess.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent e) {
                try { Desktop.getDesktop().browse(URI.create(downloadUrl)); } catch (Exception ex) { ex.printStackTrace(); }
            }
        });
        JOptionPane.showMessageDialog(null, mess, "Erreur : Java trop ancien", JOptionPane.ERROR_MESSAGE);
    }

    private static void showFirstInstallUI(File launcherDir) {
        JFrame frame = new JFrame("Mechanicraft - Premi\u00e8re installation");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(500, 350);
        frame.setLocationRelativeTo(null);

        JPanel panel = new JPanel(new BorderLayout(10, 10));
        JLabel welcome = new JLabel("<html><center>Bienvenue sur Mechanicraft !<br>Appuyez sur Installer pour commencer.</center></html>", SwingConstants.CENTER);

        JTextArea logArea = new JTextArea();
        logArea.setEditable(false);
        JScrollPane scroll = new JScrollPane(logArea);

        JProgressBar progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);

        JButton installBtn = new JButton("Installer");
        installBtn.addActionListener(e -> {
            // Disabling the button keeps a second worker from starting while one is running.
            installBtn.setEnabled(false);
            logArea.setText("");
            // firstInstall true selects the "installation finished" message. The label is null, so
            // step writes every message into the log area.
            new InstallWorker(launcherDir, true, logArea, progressBar, null).execute();
        });

        panel.add(welcome, BorderLayout.NORTH);
        panel.add(scroll, BorderLayout.CENTER);
        JPanel southPanel = new JPanel(new BorderLayout());
        southPanel.add(progressBar, BorderLayout.CENTER);
        southPanel.add(installBtn, BorderLayout.EAST);
        panel.add(southPanel, BorderLayout.SOUTH);

        frame.setContentPane(panel);
        frame.setVisible(true);
    }

    private static void showAutoUpdateUI(File launcherDir) {
        JFrame frame = new JFrame("Mechanicraft");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(400, 120);
        frame.setLocationRelativeTo(null);

        JPanel panel = new JPanel(new BorderLayout(10, 10));
        JLabel label = new JLabel("V\u00e9rification de la version...", SwingConstants.CENTER);
        JProgressBar progressBar = new JProgressBar(0, 100);
        progressBar.setStringPainted(true);
        panel.add(label, BorderLayout.CENTER);
        panel.add(progressBar, BorderLayout.SOUTH);

        frame.setContentPane(panel);
        frame.setVisible(true);

        // Starts right after the frame is shown. With no log area, step writes progress text into
        // the label.
        new InstallWorker(launcherDir, false, null, progressBar, label).execute();
    }

    private static void runAutoUpdateAndLaunch(File launcherDir) {
        try {
            runUpdate(launcherDir, null, null, null);

            // Lance Minecraft automatiquement à la fin
            launchMinecraft();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Les étapes de mise à jour communes aux deux écrans et à --launch-minecraft
    private static void runUpdate(File launcherDir, JTextArea logArea, JProgressBar progressBar, JLabel label) throws Exception {
        if (!launcherDir.exists()) launcherDir.mkdirs();
        File localManifestFile = new File(launcherDir, "manifest.json");

        String remoteManifestUrl = UPDATES_URL + "manifest.json";
        String modpackZipUrl = UPDATES_URL + "modpack.zip";

        step(logArea, label, progressBar, 10, "T\u00e9l\u00e9chargement du manifest...");
        File tempManifest = new File(launcherDir, "manifest_remote.json");
        boolean manifestOk = downloadFile(remoteManifestUrl, tempManifest, logArea);
        // A failed manifest download stops the run before the modpack is fetched or any local
        // folder changes.
        if (!manifestOk || !tempManifest.exists())
            throw new IOException("Le t\u00e9l\u00e9chargement du manifest a \u00e9chou\u00e9 (" + tempManifest.getAbsolutePath() + ")");

        if (!isValidJson(tempManifest))
            throw new IOException("Le manifest t\u00e9l\u00e9charg\u00e9 n'est pas un JSON valide !");

        step(logArea, label, progressBar, 20, "T\u00e9l\u00e9chargement du modpack...");
        File modpackZip = new File(launcherDir, "modpack.zip");
        // The result is ignored. A failed download deletes modpack.zip, so unzip then throws
        // FileNotFoundException and the run stops with mods and config untouched.
        downloadFile(modpackZipUrl, modpackZip, logArea);

        step(logArea, label, progressBar, 50, "Mise \u00e0 jour des mods et de la config...");

        File tempFolder = new File(launcherDir, "temp_modpack");
        // Clears leftovers from an earlier run that stopped midway, so stale files cannot enter
        // the comparison below.
        if (tempFolder.exists()) deleteDirectory(tempFolder);
        tempFolder.mkdirs();
        unzip(modpackZip, tempFolder);

        File currentMods = new File(launcherDir, "mods");
        File updateMods = new File(tempFolder, "mods");
        // Returns true when both folders are absent, in which case nothing is copied.
        boolean modsIdentical = compareFolders(currentMods, updateMods);

        File currentConfig = new File(launcherDir, "config");
        File updateConfig = new File(tempFolder, "config");
        boolean configIdentical = compareFolders(currentConfig, updateConfig);

        if (!modsIdentical) {
            // The replacement is wholesale: delete, then copy. If the zip has no mods folder while
            // a local one exists, the comparison is false, the local folder is deleted, and
            // copyDirectory returns at once, leaving no mods folder.
            deleteDirectory(currentMods);
            copyDirectory(updateMods, currentMods);
        }
        if (!configIdentical) {
            deleteDirectory(currentConfig);
            copyDirectory(updateConfig, currentConfig);
        }

        deleteDirectory(tempFolder);
        modpackZip.delete();

        // The else branch is reached only if the temporary manifest disappeared during the steps
        // above.
        if (tempManifest.exists()) {
            Files.copy(tempManifest.toPath(), localManifestFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            throw new IOException("Impossible de trouver le manifest t\u00e9l\u00e9charg\u00e9 juste avant la copie (" + tempManifest.getAbsolutePath() + ")");
        }

        if (tempManifest.exists()) tempManifest.delete();

        // Installer NeoForge si besoin
        step(logArea, label, progressBar, 86, "V\u00e9rification de NeoForge...");
        checkAndInstallNeoForge(progressBar);

        // Crée/maj profil Mechanicraft
        step(logArea, label, progressBar, 95, "Cr\u00e9ation du profil Mechanicraft...");
        File iconFile = new File(launcherDir, "icon.png");
        String iconUrl = UPDATES_URL + "icon.png";
        // The icon is fetched only once; later updates keep whatever icon.png already exists.
        if (!iconFile.exists()) {
            downloadFile(iconUrl, iconFile, logArea);
        }
        // Runs on every update, so the profile entry is rewritten each time.
        createOrUpdateProfile(launcherDir);
    }

    /**
     * The log area takes precedence over the label. When both are null, only the progress bar
     * moves, and a null bar ignores the value.
     */
    private static void step(JTextArea logArea, JLabel label, JProgressBar progressBar, int value, String message) {
        if (logArea != null) logArea.append(message + "\n");
        else if (label != null) label.setText(message);
        if (progressBar != null) progressBar.setValue(value);
    }

    /**
     * Carries the UI references into a background thread. It has no result and publishes no
     * intermediate chunks; all feedback goes through step.
     */
    static class InstallWorker extends SwingWorker<Void, Void> {
        private final File launcherDir;
        private final boolean firstInstall;
        private final JTextArea logArea;
        private final JProgressBar progressBar;
        private final JLabel label;

        InstallWorker(File launcherDir, boolean firstInstall, JTextArea logArea, JProgressBar progressBar, JLabel label) {
            this.launcherDir = launcherDir;
            this.firstInstall = firstInstall;
            this.logArea = logArea;
            this.progressBar = progressBar;
            this.label = label;
        }

        @Override
        protected Void doInBackground() {
            try {
                runUpdate(launcherDir, logArea, progressBar, label);
                step(logArea, label, progressBar, 100, firstInstall ? "Installation termin\u00e9e !" : "Mechanicraft est \u00e0 jour !");
            } catch (Exception e) {
                // Passing a null bar leaves it where the failing step put it, e.g. 50 when
                // unzipping failed, or 0 after a NeoForge failure. The exception is consumed here,
                // so get() never sees it.
                step(logArea, label, null, 0, "Erreur : " + e.getMessage());
            }
            return null;
        }
    }

    private static void launchMinecraft() throws IOException {
        String appdata = System.getenv("APPDATA");
        // The launcher location is tried first under launcher\launcher.exe, then directly in
        // .minecraft. A missing file is only reported on stderr, and the method returns normally.
        File launcherExe = new File(appdata, ".minecraft\\launcher\\launcher.exe");
        if (!launcherExe.exists()) launcherExe = new File(appdata, ".minecraft\\launcher.exe");
        if (!launcherExe.exists()) {
            System.err.println("Impossible de trouver le launcher Minecraft !");
            return;
        }
        // The process is started without waiting for it or reading its output.
        new ProcessBuilder(launcherExe.getAbsolutePath()).start();
    }

    /**
     * Overwrites any existing file. On any failure the partial file is deleted, so callers can
     * treat existence as success. Errors are logged only when a log area is given.
     */
    private static boolean downloadFile(String url, File out, JTextArea log) {
        try (InputStream in = new URL(url).openStream()) {
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception ex) {
            if (out.exists()) out.delete();
            if (log != null) log.append("Erreur lors du t\u00e9l\u00e9chargement de " + url + " : " + ex.getMessage() + "\n");
            return false;
        }
    }

    private static void unzip(File zipFile, File dest) throws IOException {
        // The trailing separator makes the prefix check exact, so a sibling such as
        // "temp_modpackX" cannot pass. For an entry "../x" under C:\a\temp_modpack, the canonical
        // path C:\a\x fails the check and the entry is skipped.
        String destPath = dest.getCanonicalPath() + File.separator;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry zipEntry;
            while ((zipEntry = zis.getNextEntry()) != null) {
                File newFile = new File(dest, zipEntry.getName());
                // Skip entries that would be written outside the destination folder
                if (!newFile.getCanonicalPath().startsWith(destPath)) {
                    zis.closeEntry();
                    continue;
                }
                if (zipEntry.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    // Zips may omit directory entries, so each file's parent folders are created
                    // on demand.
                    newFile.getParentFile().mkdirs();
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        byte[] buffer = new byte[4096];
                        int len;
                        while ((len = zis.read(buffer)) > 0) fos.write(buffer, 0, len);
                    }
                }
                zis.closeEntry();
            }
        }
    }

    /**
     * Deep content comparison. Both absent counts as equal and only one absent as different. The
     * entry counts must match, every name in a must exist in b, directories are compared
     * recursively, and files are compared by length, then by full bytes read into memory. Equal
     * counts plus every name in a found in b means the two name sets are identical.
     */
    private static boolean compareFolders(File a, File b) throws IOException {
        if (!a.exists() && !b.exists()) return true;
        if (!a.exists() || !b.exists()) return false;
        File[] af = a.listFiles();
        File[] bf = b.listFiles();
        // listFiles returns null for a non-directory or on an I/O error, and either case counts as
        // a difference.
        if (af == null || bf == null) return false;
        if (af.length != bf.length) return false;
        for (File fa : af) {
            File fb = new File(b, fa.getName());
            if (!fb.exists()) return false;
            if (fa.isDirectory()) {
                if (!compareFolders(fa, fb)) return false;
            } else {
                if (fa.length() != fb.length() || !Arrays.equals(Files.readAllBytes(fa.toPath()), Files.readAllBytes(fb.toPath()))) return false;
            }
        }
        return true;
    }

    /**
     * Deletes depth-first, because a directory must be empty before it can be removed. The results
     * of delete are ignored, so anything that cannot be removed is left silently. Passing a plain
     * file just deletes it.
     */
    private static void deleteDirectory(File dir) {
        if (!dir.exists()) return;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) deleteDirectory(f);
                else f.delete();
            }
        }
        dir.delete();
    }

    /**
     * Merges recursively: extra files already in dest are kept, which is why runUpdate deletes the
     * target first. A missing source does nothing.
     */
    private static void copyDirectory(File src, File dest) throws IOException {
        if (!src.exists()) return;
        if (src.isDirectory()) {
            if (!dest.exists()) dest.mkdirs();
            String[] files = src.list();
            if (files != null) {
                for (String f : files) {
                    copyDirectory(new File(src, f), new File(dest, f));
                }
            }
        } else {
            Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String encodeIconToBase64(File iconFile) throws IOException {
        byte[] bytes = Files.readAllBytes(iconFile.toPath());
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Requires an existing launcher_profiles.json. It keeps the other profiles and top-level keys,
     * replaces the whole "Mechanicraft" entry with a fresh object, and writes the file back
     * pretty-printed.
     */
    private static void createOrUpdateProfile(File launcherDir) throws IOException {
        String appdata = System.getenv("APPDATA");
        File profilesJson = new File(appdata, ".minecraft/launcher_profiles.json");
        if (!profilesJson.exists()) {
            throw new IOException("Impossible de trouver launcher_profiles.json ! Lance Minecraft une premi\u00e8re fois.");
        }
        JsonObject jsonObject;
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        try (Reader reader = new FileReader(profilesJson)) {
            // An empty file makes Gson return null here, which then fails at the has call below
            // with a NullPointerException.
            jsonObject = gson.fromJson(reader, JsonObject.class);
        }
        JsonObject profiles = jsonObject.has("profiles") ? jsonObject.getAsJsonObject("profiles") : new JsonObject();
        File iconFile = new File(launcherDir, "icon.png");
        JsonObject profile = new JsonObject();
        profile.addProperty("name", "Mechanicraft");
        profile.addProperty("gameDir", launcherDir.getAbsolutePath());
        // Must match the version folder name installed by checkAndInstallNeoForge, so the two
        // literals have to change together.
        profile.addProperty("lastVersionId", "neoforge-21.1.173");
        if (iconFile.exists()) profile.addProperty("icon", "data:image/png;base64," + encodeIconToBase64(iconFile));
        // Sets the game JVM's maximum heap to 8 GB.
        profile.addProperty("javaArgs", "-Xmx8G");
        profiles.add("Mechanicraft", profile);
        jsonObject.add("profiles", profiles);
        try (Writer writer = new FileWriter(profilesJson)) {
            gson.toJson(jsonObject, writer);
        }
    }

    /**
     * The version folder's existence is the only install marker. The zip must hold a top-level
     * folder with the version's name, and that folder is checked again after unzipping. On any
     * failure the bar is reset to 0 and the exception is rethrown; precise rethrow lets throw ex
     * compile under the IOException clause.
     */
    private static void checkAndInstallNeoForge(JProgressBar progressBar) throws IOException {
        try {
            String appdata = System.getenv("APPDATA");
            String neoVersion = "neoforge-21.1.173";
            File neoFolder = new File(appdata, ".minecraft/versions/" + neoVersion);
            if (!neoFolder.exists()) {
                String zipUrl = UPDATES_URL + "versions/" + neoVersion + ".zip";
                File zipFile = new File(appdata, ".minecraft/versions/" + neoVersion + ".zip");
                if (progressBar != null) progressBar.setValue(87);
                // The result is ignored. A failed download deletes the zip, so unzip throws
                // FileNotFoundException, which the catch below handles.
                downloadFile(zipUrl, zipFile, null);
                File versionsFolder = new File(appdata, ".minecraft/versions");
                if (progressBar != null) progressBar.setValue(89);
                unzip(zipFile, versionsFolder);
                zipFile.delete();
                if (!neoFolder.exists()) throw new IOException("NeoForge n'a pas pu \u00eatre install\u00e9 depuis " + zipUrl);
                if (progressBar != null) progressBar.setValue(90);
            } else {
                if (progressBar != null) progressBar.setValue(90);
            }
        } catch (Exception ex) {
            if (progressBar != null) progressBar.setValue(0);
            throw ex;
        }
    }

    /**
     * Any read or parse error yields false. An empty file parses to null without throwing, so it
     * counts as valid.
     */
    private static boolean isValidJson(File jsonFile) {
        try (Reader reader = new FileReader(jsonFile)) {
            new Gson().fromJson(reader, Object.class);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
