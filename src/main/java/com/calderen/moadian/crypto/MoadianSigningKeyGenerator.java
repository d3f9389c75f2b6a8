/*
 * Creates a fresh 2048-bit RSA key pair and writes four files into one directory: the private key
 * as PKCS#1 PEM, the public key as SubjectPublicKeyInfo PEM, a PKCS#10 CSR, and a self-signed
 * X.509 certificate. generate() checks its input, derives date-stamped file names and builds the
 * subject from SubjectFields. It signs both the CSR and the certificate with SHA256withRSA through
 * the BouncyCastle provider that the static block registers. It returns the paths along with the
 * CSR and public key PEM text, which csrForPortal and publicKeyForPortal trim for pasting
 * elsewhere.
 */
package com.calderen.moadian.crypto;

import java.io.IOException;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * Generates RSA key pair, PKCS#10 CSR and a self-signed certificate for e-invoice signing.
 * The private key file is written as PKCS#1 PEM.
 */
public final class MoadianSigningKeyGenerator {

    /**
     * Formats a LocalDate as eight digits (year, month, day) with no separators, so file names
     * sort by day.
     */
    private static final DateTimeFormatter FILE_DATE = DateTimeFormatter.BASIC_ISO_DATE;

    static {
        // Registers BouncyCastle under the name "BC" only when it is absent, because the signer
        // builders and the certificate converter below request provider "BC" by name and would
        // fail without it.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private MoadianSigningKeyGenerator() {
    }

    /**
     * Distinguished-name input in which only commonName is required; null or blank values for the
     * other fields are left out of the subject.
     */
    public record SubjectFields(
            String commonName,
            String organization,
            String organizationalUnit,
            String locality,
            String province
    ) {
    }

    /**
     * Result of generate: the four written file paths, plus the CSR and public key PEM text as
     * read back from disk.
     */
    public record GeneratedSigningMaterial(
            Path privateKeyPath,
            Path publicKeyPath,
            Path csrPath,
            Path certificatePath,
            String csrPem,
            String publicPem
    ) {
    }

    public static GeneratedSigningMaterial generate(Path outputDir, SubjectFields fields) throws Exception {
        if (outputDir == null) {
            throw new IllegalArgumentException("پوشه ذخیره مشخص نشده است.");
        }
        // fields may be null, which gives an empty cn and fails here, so buildSubject never
        // dereferences a null fields.
        String cn = trim(fields == null ? null : fields.commonName());
        if (cn.isEmpty()) {
            throw new IllegalArgumentException("نام مشترک (CN) الزامی است.");
        }
        Files.createDirectories(outputDir);

        // Names depend only on the current day, and newBufferedWriter truncates existing files, so
        // a second run on the same day overwrites the earlier key, CSR and certificate.
        String stamp = LocalDate.now().format(FILE_DATE);
        Path privatePath = outputDir.resolve("modian_private_" + stamp + ".pem");
        Path publicPath = outputDir.resolve("modian_public_" + stamp + ".pem");
        Path csrPath = outputDir.resolve("modian_request_" + stamp + ".csr");
        Path certPath = outputDir.resolve("modian_certificate_" + stamp + ".crt");

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048, new SecureRandom());
        KeyPair keyPair = kpg.generateKeyPair();

        X500Name subject = buildSubject(fields, cn);
        // The CSR is signed with the new private key, which shows that the requester holds the key
        // matching the embedded public key.
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(keyPair.getPrivate());
        PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(subject, keyPair.getPublic())
                .build(signer);

        // Files are written one after another, so if a later write fails, the files already
        // written stay on disk.
        writePkcs1PrivateKeyPem(privatePath, keyPair);
        String publicPem = writePublicKeyPem(publicPath, keyPair);
        String csrPem = writeCsrPem(csrPath, csr);
        writeSelfSignedCertificate(certPath, subject, keyPair);

        return new GeneratedSigningMaterial(privatePath, publicPath, csrPath, certPath, csrPem, publicPem);
    }

    /**
     * Country is always IR; the optional RDNs are appended in the order O, OU, L, ST, and only
     * when their trimmed value is non-empty.
     */
    private static X500Name buildSubject(SubjectFields fields, String commonName) {
        X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
        builder.addRDN(BCStyle.CN, commonName);
        builder.addRDN(BCStyle.C, "IR");
        String org = trim(fields.organization());
        if (!org.isEmpty()) {
            builder.addRDN(BCStyle.O, org);
        }
        String ou = trim(fields.organizationalUnit());
        if (!ou.isEmpty()) {
            builder.addRDN(BCStyle.OU, ou);
        }
        String locality = trim(fields.locality());
        if (!locality.isEmpty()) {
            builder.addRDN(BCStyle.L, locality);
        }
        String province = trim(fields.province());
        if (!province.isEmpty()) {
            builder.addRDN(BCStyle.ST, province);
        }
        return builder.build();
    }

    /**
     * The JCA encoding is PKCS#8, so it is unwrapped to the inner PKCS#1 RSAPrivateKey structure,
     * which is why the label is "RSA PRIVATE KEY" rather than "PRIVATE KEY".
     */
    private static void writePkcs1PrivateKeyPem(Path path, KeyPair keyPair) throws IOException {
        PrivateKeyInfo pkInfo = PrivateKeyInfo.getInstance(keyPair.getPrivate().getEncoded());
        RSAPrivateKey rsa = RSAPrivateKey.getInstance(pkInfo.parsePrivateKey());
        try (Writer w = Files.newBufferedWriter(path, StandardCharsets.UTF_8);
             PemWriter pem = new PemWriter(w)) {
            pem.writeObject(new PemObject("RSA PRIVATE KEY", rsa.getEncoded()));
        }
    }

    private static String writePublicKeyPem(Path path, KeyPair keyPair) throws IOException {
        // The JCA public key encoding is already SubjectPublicKeyInfo DER; parsing it and
        // re-encoding it yields those bytes for the "PUBLIC KEY" block.
        byte[] encoded = SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()).getEncoded();
        try (Writer w = Files.newBufferedWriter(path, StandardCharsets.UTF_8);
             PemWriter pem = new PemWriter(w)) {
            pem.writeObject(new PemObject("PUBLIC KEY", encoded));
        }
        // Reads the file back so that the returned text is exactly what was written, including PEM
        // line wrapping.
        return Files.readString(path, StandardCharsets.UTF_8);
    }

    private static String writeCsrPem(Path path, PKCS10CertificationRequest csr) throws IOException {
        try (Writer w = Files.newBufferedWriter(path, StandardCharsets.UTF_8);
             JcaPEMWriter pem = new JcaPEMWriter(w)) {
            pem.writeObject(csr);
        }
        return Files.readString(path, StandardCharsets.UTF_8);
    }

    /**
     * Self-signed: the subject is also the issuer, and the same private key signs the certificate;
     * 3650 days from now is about ten years.
     */
    private static void writeSelfSignedCertificate(Path path, X500Name subject, KeyPair keyPair) throws Exception {
        Date notBefore = new Date();
        Date notAfter = new Date(notBefore.getTime() + TimeUnit.DAYS.toMillis(3650));
        // This constructor yields a uniform value from 0 to 2^64-1, so the serial is never
        // negative.
        BigInteger serial = new BigInteger(64, new SecureRandom());
        JcaX509v3CertificateBuilder certBuilder = new JcaX509v3CertificateBuilder(
                subject, serial, notBefore, notAfter, subject, keyPair.getPublic());
        ContentSigner certSigner = new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC")
                .build(keyPair.getPrivate());
        X509CertificateHolder holder = certBuilder.build(certSigner);
        // Converts to a JCA X509Certificate so that JcaPEMWriter emits a CERTIFICATE block.
        X509Certificate cert = new JcaX509CertificateConverter().setProvider("BC").getCertificate(holder);
        try (Writer w = Files.newBufferedWriter(path, StandardCharsets.UTF_8);
             JcaPEMWriter pem = new JcaPEMWriter(w)) {
            pem.writeObject(cert);
        }
    }

    /** Trimmed PEM text, or empty when null. */
    public static String csrForPortal(String csrPem) {
        return csrPem == null ? "" : csrPem.trim();
    }

    /**
     * Same as csrForPortal, applied to the public key PEM text.
     */
    public static String publicKeyForPortal(String publicPem) {
        return publicPem == null ? "" : publicPem.trim();
    }

    /**
     * Null-tolerant trim, so absent subject fields behave the same as blank ones.
     */
    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
