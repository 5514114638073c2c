/*
 * Removes certificate entries from a keystore file when they fail a signature check against their
 * own public key or have expired. main loads the keystore, collects the failing aliases into a set
 * while walking the entries, then backs up the original file, deletes those aliases and overwrites
 * the file. Nothing is written when no alias failed.
 */
package de.quadavo.keystorecleanup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class KeystoreCleanup {

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // With no arguments, main prints usage and returns before touching any file.
        if (args == null || args.length < 1) {
            System.out.println("Usage: java -jar KeystoreCleanup.jar "
                    + "PATH_TO_KEYSTORE_FILE PASSWORD_OF_KEYSTORE_FILE");

            return;
        }

        Path path = Path.of(args[0]);
        File keystoreFile = path.toFile();

        String password = "KEYSTORE_PASSWORD_PLACEHOLDER";
        // The second argument replaces the default password only when exactly two arguments are
        // given; with three or more, the default is used.
        if (args.length == 2) {
            password = args[1];
        }

        KeyStore keystore = null;
        Set<String> failedAliases = new HashSet<>();

        try (FileInputStream is = new FileInputStream(keystoreFile)) {
            keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            keystore.load(is, password.toCharArray());

            Enumeration<String> iter = keystore.aliases();

            while (iter.hasMoreElements()) {
                String alias = iter.nextElement();

                // Only non-key entries are checked, so private-key entries are never removed.
                if (!keystore.isKeyEntry(alias)) {
                    Certificate certificate = keystore.getCertificate(alias);

                    try {
                        // Verifying against the certificate's own public key checks a
                        // self-signature, so a certificate signed by a different key throws here
                        // and is marked for removal.
                        certificate.verify(certificate.getPublicKey());
                    } catch (CertificateException | NoSuchAlgorithmException | InvalidKeyException | NoSuchProviderException | SignatureException ex) {
                        Logger.getLogger(KeystoreCleanup.class.getName()).
                                log(Level.SEVERE, "Certificate "
                                        + alias + " will be removed from keystore because it failed validation!", ex);

                        failedAliases.add(alias);
                    }

                    // The expiry check runs even if verification already failed; the set keeps an
                    // alias listed once when both checks fail.
                    if (certificate instanceof X509Certificate) {
                        X509Certificate x509Certificate = (X509Certificate) certificate;

                        try {
                            x509Certificate.checkValidity();
                        } catch (CertificateExpiredException ex) {
                            System.out.println("Certificate "
                                    + alias + " will be removed from keystore because it has expired!");

                            failedAliases.add(alias);
                        } catch (CertificateNotYetValidException e) {
                            // certificates that are not yet valid are kept
                        }
                    }
                }
            }
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException ex) {
            // Failures are only logged, and main goes on to the write step.
            Logger.getLogger(KeystoreCleanup.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Aliases are added only after load succeeds, so a non-empty set means the keystore holds
        // loaded data; a keystore that failed to load is never written.
        if (keystore != null && !failedAliases.isEmpty()) {
            // The backup sits next to the original and is named with its file name plus "-" and
            // the ISO-8601 Instant string, so runs at different instants get different names.
            try {
                // backup file with current datetime
                Files.copy(path, path.
                        resolveSibling(path.getFileName().toString() + "-" + Instant.now().toString()),
                        StandardCopyOption.COPY_ATTRIBUTES);

                // Deletions happen only after the backup copy succeeds, since a copy failure jumps
                // straight to the catch.
                for (String alias : failedAliases) {
                    keystore.deleteEntry(alias);
                }

                try (FileOutputStream os = new FileOutputStream(keystoreFile)) {
                    // The updated keystore overwrites the original file, protected by the same
                    // password used to load it.
                    keystore.store(os, password.toCharArray());
                }
            } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException ex) {
                Logger.getLogger(KeystoreCleanup.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
}
