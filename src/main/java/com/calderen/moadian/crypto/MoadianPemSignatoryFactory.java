/*
 * Turns a PEM private key path and an X.509 certificate path into an SDK Signatory. Both files are
 * loaded through PemKeyLoader and passed to the one SignatoryFactory that each instance keeps.
 */
package com.calderen.moadian.crypto;

import ir.gov.gartevex.tpis.sdk.cryptography.Signatory;
import ir.gov.gartevex.tpis.sdk.factories.SignatoryFactory;
import ir.gov.gartevex.tpis.sdk.providers.CurrentDateProviderImpl;

import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Build SDK {@link Signatory} from PEM private key + X.509 certificate.
 */
public final class MoadianPemSignatoryFactory {

    private final SignatoryFactory signatoryFactory = new SignatoryFactory(new CurrentDateProviderImpl());

    /**
     * The key is loaded before the certificate, so a bad key path fails first; Path.of throws
     * InvalidPathException for path strings the file system cannot parse.
     */
    public Signatory create(String privateKeyPath, String certificatePath) throws Exception {
        PrivateKey privateKey = PemKeyLoader.loadPrivateKey(Path.of(privateKeyPath));
        X509Certificate certificate = PemKeyLoader.loadCertificate(Path.of(certificatePath));
        return signatoryFactory.create(privateKey, certificate);
    }
}
