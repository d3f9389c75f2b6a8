package com.calderen.moadian.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.RSASSAVerifier;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.interfaces.RSAPublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SigningKeyTest {

    @TempDir
    Path dir;

    @Test
    void generatedKeyAndCertificateSignAndPassTheValidator() throws Exception {
        MoadianSigningKeyGenerator.GeneratedSigningMaterial m = MoadianSigningKeyGenerator.generate(dir,
                new MoadianSigningKeyGenerator.SubjectFields("Shop", "Org", "", "Tehran", ""));
        assertTrue(Files.readString(m.privateKeyPath()).startsWith("-----BEGIN RSA PRIVATE KEY-----"));

        String jws = new MoadianPemSignatoryFactory()
                .create(m.privateKeyPath().toString(), m.certificatePath().toString())
                .sign("{\"a\":1}");
        X509Certificate cert = PemKeyLoader.loadCertificate(m.certificatePath());
        JWSObject parsed = JWSObject.parse(jws);
        assertTrue(parsed.verify(new RSASSAVerifier((RSAPublicKey) cert.getPublicKey())));
        assertEquals("{\"a\":1}", parsed.getPayload().toString());

        assertNull(SigningMaterialValidator.validatePrivateKeyPath(m.privateKeyPath().toString()));
        assertNull(SigningMaterialValidator.validateCertificatePath(m.certificatePath().toString()));
        assertTrue(SigningMaterialValidator.validateCertificatePath(m.csrPath().toString()).contains("CSR"));
        Path csrAsCrt = Files.copy(m.csrPath(), dir.resolve("request.crt"));
        assertTrue(SigningMaterialValidator.validateCertificatePath(csrAsCrt.toString()).contains("CSR"));
        assertTrue(SigningMaterialValidator.validateCertificatePath(m.publicKeyPath().toString())
                .contains("کلید عمومی"));
    }

    @Test
    void pkcs8KeysLoadAndOtherPemFilesAreRefused() throws Exception {
        MoadianSigningKeyGenerator.GeneratedSigningMaterial m = MoadianSigningKeyGenerator.generate(dir,
                new MoadianSigningKeyGenerator.SubjectFields("Shop", "", "", "", ""));
        PEMKeyPair pair;
        try (PEMParser parser = new PEMParser(Files.newBufferedReader(m.privateKeyPath()))) {
            pair = (PEMKeyPair) parser.readObject();
        }
        Path pkcs8 = dir.resolve("key8.pem");
        Files.writeString(pkcs8, "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(pair.getPrivateKeyInfo().getEncoded())
                + "\n-----END PRIVATE KEY-----\n");
        assertNotNull(PemKeyLoader.loadPrivateKey(pkcs8));
        assertThrows(IOException.class, () -> PemKeyLoader.loadPrivateKey(m.certificatePath()));
    }
}
