package com.calderen.moadian.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/** Reads the signing key and certificate from PEM files. */
public final class PemKeyLoader {

    private PemKeyLoader() {
    }

    /**
     * Accepts PKCS#1 ("RSA PRIVATE KEY", as MoadianSigningKeyGenerator writes it) and unencrypted
     * PKCS#8 ("PRIVATE KEY"). Anything else is rejected with a Persian message.
     */
    public static PrivateKey loadPrivateKey(Path path) throws IOException {
        try (Reader reader = Files.newBufferedReader(path); PEMParser parser = new PEMParser(reader)) {
            Object obj = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            if (obj instanceof PEMKeyPair pair) {
                return converter.getPrivateKey(pair.getPrivateKeyInfo());
            }
            if (obj instanceof PrivateKeyInfo info) {
                return converter.getPrivateKey(info);
            }
            throw new IOException("فایل کلید خصوصی PEM معتبر (PKCS#1 یا PKCS#8 بدون رمز) نیست: " + path);
        }
    }

    public static X509Certificate loadCertificate(Path path) throws Exception {
        try (InputStream in = Files.newInputStream(path)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
