/*
 * Build step, run by exec-maven-plugin in generate-sources. Maven puts no AAR on a class path, so
 * this explodes each AAR that maven-dependency-plugin copied to target/aar (its classes.jar and
 * libs/*.jar) into target/classes, or into target/test-classes for test-only AARs, merging
 * META-INF/services. It then links the app's resources with the AARs' through Debian's aapt into
 * target/resources.ap_, writing R.java for the library packages only (the app's own R.java is
 * kept), and tells Robolectric where the manifest and resources are.
 */
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class Prepare {
    static final Path TARGET = Path.of("target").toAbsolutePath();
    static final Map<Path, Map<String, String>> SERVICES = new HashMap<>();
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    public static void main(String[] args) throws Exception {
        Path resRoot = TARGET.resolve("aar-res");
        if (Files.exists(resRoot)) {
            try (Stream<Path> old = Files.walk(resRoot)) {
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml",
                "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-J", TARGET.resolve("generated-sources/r").toString(),
                "-F", TARGET.resolve("resources.ap_").toString(), "-S", "src/main/res"));
        Files.createDirectories(TARGET.resolve("generated-sources/r"));
        List<String> packages = new ArrayList<>();
        List<Path> aars;
        try (Stream<Path> s = Files.list(TARGET.resolve("aar/test"))) {
            aars = s.sorted().toList();
        }
        for (Path aar : aars) {
            String name = aar.getFileName().toString();
            boolean main = Files.exists(TARGET.resolve("aar/main").resolve(name));
            Path out = TARGET.resolve(main ? "classes" : "test-classes");
            Path res = resRoot.resolve(name);
            String pkg = null;
            boolean hasR = false;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : zip.stream().toList()) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    if (n.equals("classes.jar") || n.matches("libs/[^/]+\\.jar")) {
                        explode(data, out);
                    } else if (n.startsWith("res/")) {
                        Path f = res.resolve(n);
                        Files.createDirectories(f.getParent());
                        if (n.startsWith("res/values")) {
                            // aapt v1 knows neither the <id name=".."/> shorthand nor API 31's lStar.
                            String text = new String(data, StandardCharsets.UTF_8)
                                    .replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item name=\"$1\" type=\"id\"/>")
                                    .replaceAll("\\s*<attr name=\"android:lStar\"\\s*/>", "");
                            data = text.getBytes(StandardCharsets.UTF_8);
                        }
                        Files.write(f, data);
                    } else if (n.equals("AndroidManifest.xml")) {
                        Matcher m = PACKAGE.matcher(new String(data, StandardCharsets.UTF_8));
                        if (m.find()) pkg = m.group(1);
                    } else if (n.equals("R.txt")) {
                        hasR = !new String(data, StandardCharsets.UTF_8).isBlank();
                    }
                }
            }
            if (Files.exists(res.resolve("res"))) {
                cmd.add("-S");
                cmd.add(res.resolve("res").toString());
            }
            if (hasR && pkg != null && !packages.contains(pkg)) packages.add(pkg);
        }
        for (Map.Entry<Path, Map<String, String>> dir : SERVICES.entrySet()) {
            for (Map.Entry<String, String> s : dir.getValue().entrySet()) {
                Path f = dir.getKey().resolve(s.getKey());
                Files.createDirectories(f.getParent());
                Files.writeString(f, s.getValue());
            }
        }
        cmd.addAll(List.of("--custom-package", packages.get(0),
                "--extra-packages", String.join(":", packages.subList(1, packages.size()))));
        int rc = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (rc != 0) throw new IllegalStateException("aapt failed: " + rc);

        Path config = TARGET.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
                "android_merged_manifest=" + Path.of("src/main/AndroidManifest.xml").toAbsolutePath() + "\n"
                        + "android_resource_apk=" + TARGET.resolve("resources.ap_") + "\n"
                        + "android_custom_package=rs.mivivo.obavestenja\n");
    }

    /** Unpacks one jar into dir; service files are gathered and written once, merged. */
    static void explode(byte[] jar, Path dir) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new java.io.ByteArrayInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                byte[] data = in.readAllBytes();
                if (e.getName().startsWith("META-INF/services/")) {
                    SERVICES.computeIfAbsent(dir, k -> new HashMap<>())
                            .merge(e.getName(), new String(data, StandardCharsets.UTF_8) + "\n", String::concat);
                    continue;
                }
                Path f = dir.resolve(e.getName());
                Files.createDirectories(f.getParent());
                Files.write(f, data);
            }
        }
    }
}
