/*
 * Keeps the invoice queue across restarts. Uploaded JSON files are copied into the invoices
 * directory, and one queue file records, for each stored copy, its display name, when it was added
 * and its last send result. load reads that queue file, parses each stored invoice again and
 * rebuilds rows with their restored results. It drops entries whose files are missing or fail to
 * parse, and rewrites the queue if any were dropped. saveRows replaces the whole queue from the
 * current rows, but keeps only rows whose parsed source file lies inside the invoices directory,
 * so uploads must first go through storeUploadedJson.
 */
package com.calderen.moadian.service;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.calderen.moadian.ui.InvoiceRow;
import com.calderen.moadian.util.AppPaths;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** ذخیرهٔ صف صورتحساب‌ها تا ارسال معلق و نتایج بعد از ری‌استارت بماند. */
public final class InvoiceQueueStore {
    private static final Logger log = LoggerFactory.getLogger(InvoiceQueueStore.class);
    /**
     * One mapper serves every read and write, and INDENT_OUTPUT writes the queue file
     * pretty-printed.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);

    private InvoiceQueueStore() {}

    /**
     * Flat JSON form of a send result. The stage is stored as the enum name string, so
     * restoreResult can map an unrecognised name to PENDING instead of failing the whole queue
     * read; ignoreUnknown lets entries with extra properties still load.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PersistedResult {
        public String taxId;
        public String uid;
        public String referenceNumber;
        /**
         * An entry written without a stage restores as PENDING.
         */
        public String stage = SendResult.Stage.PENDING.name();
        public String message = "";
        public List<String> errors = new ArrayList<>();
        public List<String> warnings = new ArrayList<>();
        public String workbenchInvoiceStatus;
        public String workbenchArticle6Status;
        public String workbenchError;
        public String workbenchStatusDisplay;
    }

    /**
     * storedFile is a path relative to the invoices directory with '/' separators, and toEntry
     * writes the same value into id. addedAt is in epoch milliseconds; 0 or less makes load fall
     * back to the file's modification time.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PersistedEntry {
        public String id;
        public String storedFile;
        public String originalFileName;
        public long addedAt;
        public PersistedResult result = new PersistedResult();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class QueueDocument {
        public List<PersistedEntry> entries = new ArrayList<>();
    }

    /**
     * Copies the upload to "<random UUID>_<sanitized name>" so repeated uploads of the same name
     * get distinct files, e.g. "inv:1.json" becomes "<uuid>_inv_1.json". The returned path lies
     * inside the invoices directory, which toEntry requires before it will persist a row.
     */
    public static Path storeUploadedJson(Path sourceFile) throws IOException {
        String safeName = sanitizeFileName(sourceFile.getFileName().toString());
        Path dest = AppPaths.invoicesDir().resolve(UUID.randomUUID() + "_" + safeName);
        Files.copy(sourceFile, dest, StandardCopyOption.REPLACE_EXISTING);
        return dest;
    }

    /**
     * Returns an empty list when the queue file is absent, unreadable or has no entries, and logs
     * instead of throwing on read errors. The rows come back newest first.
     */
    public static List<InvoiceRow> load() {
        Path queueFile = AppPaths.invoiceQueueFile();
        if (!Files.exists(queueFile)) {
            return List.of();
        }
        QueueDocument doc;
        try {
            doc = MAPPER.readValue(queueFile.toFile(), QueueDocument.class);
        } catch (Exception e) {
            log.warn("خواندن صف صورتحساب‌ها ناموفق بود.", e);
            return List.of();
        }
        if (doc.entries == null || doc.entries.isEmpty()) {
            return List.of();
        }

        InvoiceFileParser parser = new InvoiceFileParser();
        List<InvoiceRow> rows = new ArrayList<>();
        List<PersistedEntry> surviving = new ArrayList<>();
        for (PersistedEntry entry : doc.entries) {
            if (entry == null || entry.storedFile == null || entry.storedFile.isBlank()) {
                continue;
            }
            // normalize plus startsWith compares whole path elements, so a stored name such as
            // "../x.json", which resolves outside the invoices directory, is skipped like a
            // missing file.
            Path stored = AppPaths.invoicesDir().resolve(entry.storedFile).normalize();
            if (!stored.startsWith(AppPaths.invoicesDir()) || !Files.isRegularFile(stored)) {
                log.warn("فایل صورتحساب ذخیره‌شده یافت نشد: {}", entry.storedFile);
                continue;
            }
            try {
                ParsedInvoice parsed = parser.parse(stored);
                SendResult result = restoreResult(parsed, entry.result);
                InvoiceRow row = InvoiceRow.from(parsed, result);
                // The stored file name carries the UUID prefix, so the name recorded at upload is
                // shown when there is one.
                if (entry.originalFileName != null && !entry.originalFileName.isBlank()) {
                    row.setDisplayFileName(entry.originalFileName);
                }
                // A non-positive addedAt means no time was recorded. The file's modification time
                // is used instead, or 0 if that cannot be read.
                if (entry.addedAt > 0) {
                    row.setAddedAtMs(entry.addedAt);
                } else {
                    try {
                        row.setAddedAtMs(Files.getLastModifiedTime(stored).toMillis());
                    } catch (IOException ignored) {
                        row.setAddedAtMs(0);
                    }
                }
                rows.add(row);
                surviving.add(entry);
            } catch (Exception e) {
                log.warn("بازیابی صورتحساب «{}» ناموفق بود.", entry.storedFile, e);
            }
        }
        // A null, missing or unparseable entry makes the counts differ, and the queue is rewritten
        // from the rebuilt rows so stale entries leave the file. This happens before sorting, so
        // the file keeps its original order.
        if (surviving.size() != doc.entries.size()) {
            saveRows(rows);
        }
        // List.sort is stable, so rows with equal times keep their queue order after the
        // newest-first sort.
        rows.sort(Comparator.comparingLong(InvoiceRow::getAddedAtMs).reversed());
        return rows;
    }

    /**
     * Overwrites the entire queue file, and an empty list writes an empty entries array. Rows
     * whose source lies outside the invoices directory are silently omitted. Write failures are
     * only logged, so the caller is not told.
     */
    public static void saveRows(List<InvoiceRow> rows) {
        QueueDocument doc = new QueueDocument();
        for (InvoiceRow row : rows) {
            PersistedEntry entry = toEntry(row);
            if (entry != null) {
                doc.entries.add(entry);
            }
        }
        try {
            Files.createDirectories(AppPaths.dataDir());
            MAPPER.writeValue(AppPaths.invoiceQueueFile().toFile(), doc);
        } catch (Exception e) {
            log.warn("ذخیرهٔ صف صورتحساب‌ها ناموفق بود.", e);
        }
    }

    /**
     * Only files inside the invoices directory are deleted, so a row parsed from a file elsewhere
     * is left alone, and a file that is already gone is not an error. The queue file is not
     * touched here: the entry disappears on the next saveRows without this row, or on load once
     * the file is missing.
     */
    public static void deleteStoredFile(InvoiceRow row) {
        if (row == null) {
            return;
        }
        Path path = row.getParsed().getSourceFile();
        if (path == null) {
            return;
        }
        Path invoicesDir = AppPaths.invoicesDir();
        if (!path.normalize().startsWith(invoicesDir)) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException e) {
            log.warn("حذف فایل صورتحساب ذخیره‌شده ناموفق بود: {}", path, e);
        }
    }

    /**
     * Returns null for rows not backed by a stored copy, which tells saveRows to skip them.
     */
    private static PersistedEntry toEntry(InvoiceRow row) {
        Path stored = row.getParsed().getSourceFile();
        Path invoicesDir = AppPaths.invoicesDir();
        if (stored == null || !stored.normalize().startsWith(invoicesDir)) {
            return null;
        }
        PersistedEntry entry = new PersistedEntry();
        // Relativizing makes the entry independent of where the data directory lives, and
        // replacing '\' keeps separators as '/'. For example, "<invoicesDir>\<uuid>_a.json"
        // becomes "<uuid>_a.json".
        entry.id = invoicesDir.relativize(stored.normalize()).toString().replace('\\', '/');
        entry.storedFile = entry.id;
        entry.originalFileName = row.getFileName();
        entry.addedAt = row.getAddedAtMs();
        entry.result = toPersistedResult(row.getResult());
        return entry;
    }

    /**
     * A null result yields the defaults: PENDING stage, empty message and empty lists. The error
     * and warning lists are copied into new ArrayLists.
     */
    private static PersistedResult toPersistedResult(SendResult result) {
        PersistedResult p = new PersistedResult();
        if (result == null) {
            return p;
        }
        p.taxId = result.getTaxId();
        p.uid = result.getUid();
        p.referenceNumber = result.getReferenceNumber();
        p.stage = result.getStage() == null ? SendResult.Stage.PENDING.name() : result.getStage().name();
        p.message = result.getMessage();
        p.errors = new ArrayList<>(result.getErrors());
        p.warnings = new ArrayList<>(result.getWarnings());
        p.workbenchInvoiceStatus = result.getWorkbenchInvoiceStatus();
        p.workbenchArticle6Status = result.getWorkbenchArticle6Status();
        p.workbenchError = result.getWorkbenchError();
        p.workbenchStatusDisplay = result.getWorkbenchStatusDisplay();
        return p;
    }

    /**
     * Starts from a fresh SendResult for the parsed invoice and overlays the saved fields. A blank
     * stage leaves that SendResult's own stage, and a name that is not a Stage constant becomes
     * PENDING. Errors and warnings are appended to the new result's lists, and the display text is
     * set only when it is non-blank.
     */
    private static SendResult restoreResult(ParsedInvoice parsed, PersistedResult p) {
        SendResult result = new SendResult(parsed);
        if (p == null) {
            return result;
        }
        result.setTaxId(p.taxId);
        result.setUid(p.uid);
        result.setReferenceNumber(p.referenceNumber);
        result.setMessage(p.message);
        try {
            if (p.stage != null && !p.stage.isBlank()) {
                result.setStage(SendResult.Stage.valueOf(p.stage));
            }
        } catch (IllegalArgumentException e) {
            result.setStage(SendResult.Stage.PENDING);
        }
        if (p.errors != null) {
            result.getErrors().addAll(p.errors);
        }
        if (p.warnings != null) {
            result.getWarnings().addAll(p.warnings);
        }
        result.setWorkbenchInvoiceStatus(p.workbenchInvoiceStatus);
        result.setWorkbenchArticle6Status(p.workbenchArticle6Status);
        result.setWorkbenchError(p.workbenchError);
        if (p.workbenchStatusDisplay != null && !p.workbenchStatusDisplay.isBlank()) {
            result.setWorkbenchStatusDisplay(p.workbenchStatusDisplay);
        }
        return result;
    }

    /**
     * Replaces \ / : * ? " < > | with '_', e.g. "a:b?.json" becomes "a_b_.json", and a blank name
     * becomes "invoice.json".
     */
    private static String sanitizeFileName(String name) {
        if (name == null || name.isBlank()) {
            return "invoice.json";
        }
        return name.replaceAll("[\\\\/:*?\"<>|]", "_");
    }

}
