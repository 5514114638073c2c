/*
 * Tests KeystoreCleanup.main end to end on real keystore files. generateEntries runs keytool once
 * to fill a shared keystore with key pairs of differing validity, and each test copies chosen
 * entries from it into a fresh trust.p12. Each test then runs main and checks which aliases
 * survive, whether the file bytes changed, and which backups beside it start with trust.p12-. The
 * source keystore must be loaded before any test calls keystore, because that helper copies keys
 * and certificates from it.
 */
package de.quadavo.keystorecleanup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeystoreCleanupTest {

    private static final String PASSWORD = "secret";

    /**
     * Static, so gen.p12 lasts for the whole class while the keytool setup runs only once.
     */
    @TempDir
    static Path generated;

    private static KeyStore source;

    /**
     * A new directory per test, so backups() sees only files written by the current test.
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void generateEntries() throws Exception {
        Path gen = generated.resolve("gen.p12");
        genkeypair(gen, "ca");
        // The leaf certificate is signed by ca and stored alone as a trusted entry; the first test
        // expects cleanup to drop it.
        genkeypair(gen, "leaf", "-signer", "ca");
        // Starts two years back and is valid for 30 days, so it is already expired.
        genkeypair(gen, "old", "-startdate", "-2y", "-validity", "30");
        // Not yet valid, yet the first test expects it to be kept.
        genkeypair(gen, "future", "-startdate", "+1y");
        genkeypair(gen, "mykey");
        source = load(gen, PASSWORD);
    }

    @Test
    void removesCertificatesThatFailVerificationOrHaveExpiredAndKeepsABackup() throws Exception {
        Path file = keystore(PASSWORD, "leaf", "ca", "old", "future", "mykey");

        KeystoreCleanup.main(new String[] {file.toString(), PASSWORD});

        assertEquals(Set.of("ca", "future", "mykey"), aliases(file, PASSWORD));
        // Exactly one backup, and it still holds all five original aliases.
        assertEquals(1, backups().size());
        assertEquals(Set.of("leaf", "ca", "old", "future", "mykey"), aliases(backups().get(0), PASSWORD));
    }

    @Test
    void writesNothingWhenNothingFailsOrThePasswordIsWrong() throws Exception {
        // The first run has nothing to remove. The second holds the expired old entry but passes a
        // wrong password, so the file cannot be loaded. Both runs must leave the bytes and the
        // directory untouched.
        for (String[] run : new String[][] {{"ca", PASSWORD}, {"old", "wrong"}}) {
            Path file = keystore(PASSWORD, run[0], "future", "mykey");
            byte[] before = Files.readAllBytes(file);

            KeystoreCleanup.main(new String[] {file.toString(), run[1]});

            assertArrayEquals(before, Files.readAllBytes(file));
            assertEquals(List.of(), backups());
        }
    }

    @Test
    void usesTheFixedDefaultPasswordWithOnlyAPath() throws Exception {
        String defaultPassword = "KEYSTORE_PASSWORD_PLACEHOLDER";
        Path file = keystore(defaultPassword, "old", "ca");

        KeystoreCleanup.main(new String[] {file.toString()});

        assertEquals(Set.of("ca"), aliases(file, defaultPassword));
    }

    @Test
    void printsTheUsageLineWithoutArguments() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        // Autoflush is on so that the usage line reaches the buffer before System.out is restored.
        System.setOut(new PrintStream(out, true));
        try {
            KeystoreCleanup.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        assertTrue(out.toString().startsWith(
                "Usage: java -jar KeystoreCleanup.jar PATH_TO_KEYSTORE_FILE PASSWORD_OF_KEYSTORE_FILE"));
    }

    /** Adds a key pair under alias to the given keystore with the JDK's keytool. */
    private static void genkeypair(Path keystore, String alias, String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-keystore", keystore.toString(), "-storepass", PASSWORD, "-keyalg", "EC",
                "-alias", alias, "-dname", "CN=" + alias));
        Collections.addAll(command, options);
        // Asserting exit code 0 stops setup as soon as any keytool call fails. inheritIO shows
        // keytool's output in the test log.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    /** Writes trust.p12 of the default type with the aliases in order: mykey as a key entry, the others as trusted certificates. */
    private Path keystore(String password, String... aliases) throws Exception {
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates an empty keystore, which must happen before any entry is set.
        keystore.load(null, null);
        for (String alias : aliases) {
            if (alias.equals("mykey")) {
                // The key is read with the shared password but stored under the given one, so key
                // and store passwords match.
                keystore.setKeyEntry(alias, source.getKey(alias, PASSWORD.toCharArray()),
                        password.toCharArray(), source.getCertificateChain(alias));
            } else {
                keystore.setCertificateEntry(alias, source.getCertificate(alias));
            }
        }
        // Each call overwrites the same name, so later loop runs replace the earlier file.
        Path file = dir.resolve("trust.p12");
        try (OutputStream out = Files.newOutputStream(file)) {
            keystore.store(out, password.toCharArray());
        }
        return file;
    }

    private static KeyStore load(Path file, String password) throws Exception {
        KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = Files.newInputStream(file)) {
            keystore.load(in, password.toCharArray());
        }
        return keystore;
    }

    private static Set<String> aliases(Path file, String password) throws Exception {
        return new TreeSet<>(Collections.list(load(file, password).aliases()));
    }

    private List<Path> backups() throws Exception {
        // The stream is closed here because Files.list holds the directory open.
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> f.getFileName().toString().startsWith("trust.p12-")).collect(Collectors.toList());
        }
    }
}
