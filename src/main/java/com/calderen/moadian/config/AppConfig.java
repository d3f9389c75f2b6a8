/*
 * Settings bean that Jackson reads and writes through its getters and setters. The setters
 * normalise input (null becomes "", paths are trimmed, the memory ID is also upper-cased, and a
 * blank API URL falls back to the default). validationError checks the fields needed for the
 * chosen sign mode in a fixed order and returns the first failing message, or null when the
 * settings are usable. Extra properties in the JSON are skipped rather than failing the load.
 */
package com.calderen.moadian.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.calderen.moadian.crypto.SigningMaterialValidator;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppConfig {

    /**
     * Used as the initial value and whenever setApiUrl receives null or blank text.
     */
    public static final String DEFAULT_API_URL = "https://tp.gartevex.gov.ir/requestsmanager";

    /** Base URL for the workbench API. */
    public static final String DEFAULT_WORKBENCH_API_URL = "https://tp.gartevex.gov.ir/workbench";

    /**
     * String fields start as "" so a fresh instance never returns null from these getters.
     */
    private String memoryId = "";
    private String apiUrl = DEFAULT_API_URL;
    private SignMode signMode = SignMode.FILE;

    private String privateKeyPath = "";
    private String certificatePath = "";

    private String pkcs11LibraryPath = "";
    private String certAlias = "";
    private String hostOverrideIp = "";
    private String lastJsonImportDirectory = "";

    public String getMemoryId() {
        return memoryId;
    }

    public void setMemoryId(String memoryId) {
        // Example: " ab12 " is stored as "AB12"; null is stored as "".
        this.memoryId = memoryId == null ? "" : memoryId.trim().toUpperCase();
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl == null || apiUrl.isBlank() ? DEFAULT_API_URL : apiUrl.trim();
    }

    public SignMode getSignMode() {
        // A null mode, set explicitly or read from the file, is treated as FILE everywhere the
        // getter is used.
        return signMode == null ? SignMode.FILE : signMode;
    }

    public void setSignMode(SignMode signMode) {
        this.signMode = signMode;
    }

    public String getPrivateKeyPath() {
        return privateKeyPath;
    }

    public void setPrivateKeyPath(String privateKeyPath) {
        this.privateKeyPath = privateKeyPath == null ? "" : privateKeyPath.trim();
    }

    public String getCertificatePath() {
        return certificatePath;
    }

    public void setCertificatePath(String certificatePath) {
        this.certificatePath = certificatePath == null ? "" : certificatePath.trim();
    }

    public String getPkcs11LibraryPath() {
        return pkcs11LibraryPath;
    }

    public void setPkcs11LibraryPath(String pkcs11LibraryPath) {
        this.pkcs11LibraryPath = pkcs11LibraryPath == null ? "" : pkcs11LibraryPath.trim();
    }

    public String getCertAlias() {
        return certAlias;
    }

    public void setCertAlias(String certAlias) {
        this.certAlias = certAlias == null ? "" : certAlias.trim();
    }

    public String getHostOverrideIp() {
        return hostOverrideIp;
    }

    public void setHostOverrideIp(String hostOverrideIp) {
        this.hostOverrideIp = hostOverrideIp == null ? "" : hostOverrideIp.trim();
    }

    public String getLastJsonImportDirectory() {
        return lastJsonImportDirectory;
    }

    public void setLastJsonImportDirectory(String lastJsonImportDirectory) {
        this.lastJsonImportDirectory = lastJsonImportDirectory == null ? "" : lastJsonImportDirectory.trim();
    }

    /**
     * Order matters for the message shown: memory ID, then URL, then mode-specific fields,
     * stopping at the first problem.
     */
    public String validationError() {
        if (memoryId == null || memoryId.isBlank()) {
            return "شناسه‌ی یکتای حافظه‌ی مالیاتی (Memory ID) وارد نشده است.";
        }
        if (apiUrl == null || apiUrl.isBlank()) {
            return "آدرس وب‌سرویس سامانه مودیان وارد نشده است.";
        }
        // Goes through getSignMode so a null mode is validated as FILE.
        if (getSignMode() == SignMode.FILE) {
            if (privateKeyPath == null || privateKeyPath.isBlank()) {
                return "مسیر فایل کلید خصوصی انتخاب نشده است.";
            }
            if (certificatePath == null || certificatePath.isBlank()) {
                return "مسیر فایل گواهی امضا انتخاب نشده است.";
            }
            // File content checks run only after both paths are non-blank, and the key is checked
            // before the certificate.
            String keyErr = SigningMaterialValidator.validatePrivateKeyPath(privateKeyPath);
            if (keyErr != null) {
                return keyErr;
            }
            String certErr = SigningMaterialValidator.validateCertificatePath(certificatePath);
            if (certErr != null) {
                return certErr;
            }
        } else {
            // TOKEN mode needs only the library path and alias here, because the PIN is requested
            // at use time and never stored.
            if (pkcs11LibraryPath == null || pkcs11LibraryPath.isBlank()) {
                return "مسیر کتابخانه‌ی توکن (PKCS#11) انتخاب نشده است.";
            }
            if (certAlias == null || certAlias.isBlank()) {
                return "نام گواهی (Alias) روی توکن وارد نشده است.";
            }
        }
        return null;
    }
}
