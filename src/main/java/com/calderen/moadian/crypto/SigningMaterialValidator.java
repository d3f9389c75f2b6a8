/*
 * Pre-checks user-chosen paths for the signing certificate and private key. Each check returns a
 * Persian message for the first problem found, or null when the path passes. Certificate checks go
 * from cheap file-name tests to reading the first PEM object, while the private key check looks
 * only at existence and file name and never parses content.
 */
package com.calderen.moadian.crypto;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * پیش‌بررسی مسیر فایل‌های کلید/گواهی امضا.
 */
public final class SigningMaterialValidator {

    private SigningMaterialValidator() {
    }

    /**
     * @return null اگر مسیر معتبر.
     */
    public static String validateCertificatePath(String certificatePath) {
        if (certificatePath == null || certificatePath.isBlank()) {
            return "مسیر فایل گواهی امضا انتخاب نشده است.";
        }
        // Name tests run before the existence check, so a file of the wrong kind is reported even
        // if it is missing; the patterns match the modian_request_ and modian_public_ names that
        // MoadianSigningKeyGenerator writes.
        String lower = certificatePath.trim().toLowerCase();
        if (lower.endsWith(".csr")) {
            return "فایل CSR (modian_request_*.csr) برای فیلد گواهی مناسب نیست. "
                    + "لطفاً فایل modian_certificate_*.crt را انتخاب کنید. "
                    + "CSR فقط برای بارگذاری در کارپوشه مودیان است.";
        }
        // These tests match the whole path, so "_public_" in a directory name also rejects the
        // file.
        if (lower.endsWith(".pub") || lower.contains("_public_") || lower.contains("modian_public")) {
            return "فایل کلید عمومی (modian_public_*.pem) برای فیلد گواهی مناسب نیست. "
                    + "فقط modian_certificate_*.crt را انتخاب کنید.";
        }
        Path path = Path.of(certificatePath.trim());
        if (!Files.isRegularFile(path)) {
            return "فایل گواهی یافت نشد: " + path;
        }
        // Only the first PEM object is read: a CSR is rejected, a null result (empty or non-PEM
        // file) is rejected, and any other object type passes.
        try (PEMParser parser = new PEMParser(Files.newBufferedReader(path))) {
            Object obj = parser.readObject();
            if (obj instanceof PKCS10CertificationRequest) {
                return "محتوای فایل یک CSR است، نه گواهی X.509. "
                        + "فایل modian_certificate_*.crt را انتخاب کنید.";
            }
            if (obj == null) {
                return "فایل گواهی خالی یا نامعتبر است.";
            }
        } catch (IOException e) {
            return "خواندن فایل گواهی ناموفق بود: " + e.getMessage();
        }
        return null;
    }

    /**
     * Unlike the certificate check, existence is tested before the name, and only the final
     * file-name component is matched, so directory names do not affect the result.
     */
    public static String validatePrivateKeyPath(String privateKeyPath) {
        if (privateKeyPath == null || privateKeyPath.isBlank()) {
            return "مسیر فایل کلید خصوصی انتخاب نشده است.";
        }
        Path path = Path.of(privateKeyPath.trim());
        if (!Files.isRegularFile(path)) {
            return "فایل کلید خصوصی یافت نشد: " + path;
        }
        String lower = path.getFileName().toString().toLowerCase();
        if (lower.endsWith(".csr") || lower.contains("_public_")) {
            return "فایل انتخاب\u200cشده کلید خصوصی نیست. modian_private_*.pem را انتخاب کنید.";
        }
        return null;
    }
}
