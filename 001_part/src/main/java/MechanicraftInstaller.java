/*
 * Makes sure a launcher jar exists in a folder under APPDATA, downloading it only when it is
 * absent, then starts it in a child Java process.
 */
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class MechanicraftInstaller {
    public static void main(String[] args) {
        try {
            String appdata = System.getenv("APPDATA");
            File dir = new File(appdata, ".mechanicraft");
            if (!dir.exists()) dir.mkdirs();

            File f = new File(dir, "MechanicraftLauncher.jar");

            // скачиваем лаунчер, если его нет
            if (!f.exists()) {
                // Writing to a .part file and moving it after the copy means an interrupted
                // download never leaves a partial jar that the exists check would accept.
                File part = new File(dir, "MechanicraftLauncher.jar.part");
                // MECHANICRAFT_UPDATER overrides the base URL; it needs a trailing slash because
                // launcher.jar is appended directly.
                try (InputStream in = new URL(System.getenv().getOrDefault("MECHANICRAFT_UPDATER", "https://updater.example/") + "launcher.jar").openStream()) {
                    Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                Files.move(part.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            // запускаем лаунчер
            ProcessBuilder pb = new ProcessBuilder("java", "-jar", f.getAbsolutePath());
            pb.inheritIO();
            pb.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
