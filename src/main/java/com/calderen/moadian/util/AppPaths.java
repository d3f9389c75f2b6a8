package com.calderen.moadian.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Where the app keeps its settings, imported invoices, queue and keys: one folder under the
 * user's home. Paths are absolute and normalised, so prefix checks with startsWith hold.
 */
public final class AppPaths {

    private AppPaths() {
    }

    /** Read on every call, so a changed user.home applies at once. Not created here. */
    public static Path dataDir() {
        return Path.of(System.getProperty("user.home"), ".moadian").toAbsolutePath().normalize();
    }

    /** The settings file; its folder exists once this returns. */
    public static Path configFile() {
        return ensureDir(dataDir()).resolve("config.json");
    }

    /** Copies of the imported invoice files; created when asked for. */
    public static Path invoicesDir() {
        return ensureDir(dataDir().resolve("invoices"));
    }

    public static Path invoiceQueueFile() {
        return dataDir().resolve("invoice-queue.json");
    }

    /** Default folder for generated signing keys; created when asked for. */
    public static Path keysDir() {
        return ensureDir(dataDir().resolve("keys"));
    }

    private static Path ensureDir(Path dir) {
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException("ساخت پوشه ناموفق بود: " + dir, e);
        }
    }
}
