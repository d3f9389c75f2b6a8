/*
 * Adapts one parsed invoice and its latest send result into JavaFX string properties that a table
 * can bind to, with Persian display labels. The constructor sets the invoice-derived columns once
 * and then calls applyResult, which can be called again later to refresh the result-driven
 * columns. Identifier columns keep their earlier text when a newer result lacks a value. The stage
 * and subject-type label helpers are public static.
 */
package com.calderen.moadian.ui;

import com.calderen.moadian.service.ParsedInvoice;
import com.calderen.moadian.service.SendResult;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/** Row model for the invoice list table. */
public class InvoiceRow {
    /**
     * Locale.US fixes comma digit grouping whatever the default locale is, e.g. 1234567 formats as
     * "1,234,567".
     */
    private static final NumberFormat NF = NumberFormat.getInstance(Locale.US);
    private final ParsedInvoice parsed;
    private SendResult result;
    /**
     * Defaults to the wall-clock time when the row is built; setAddedAtMs can replace it.
     */
    private long addedAtMs = System.currentTimeMillis();

    private final StringProperty fileName = new SimpleStringProperty();
    private final StringProperty invoiceNumber = new SimpleStringProperty();
    private final StringProperty total = new SimpleStringProperty();
    /**
     * The dash placeholders stay until a result supplies a value; the status default is the same
     * text persianStage gives for PENDING, and the subject default matches
     * persianSubjectType(null).
     */
    private final StringProperty taxId = new SimpleStringProperty("—");
    private final StringProperty uid = new SimpleStringProperty("—");
    private final StringProperty subjectType = new SimpleStringProperty("اصلی");
    private final StringProperty referenceNumber = new SimpleStringProperty("—");
    private final StringProperty status = new SimpleStringProperty("در صف");
    private final StringProperty workbenchStatus = new SimpleStringProperty("—");
    private final StringProperty warnings = new SimpleStringProperty("—");
    private final StringProperty message = new SimpleStringProperty("");

    public InvoiceRow(ParsedInvoice parsed) {
        // Pairs the row with a new SendResult built from the same invoice.
        this(parsed, new SendResult(parsed));
    }

    public InvoiceRow(ParsedInvoice parsed, SendResult result) {
        this.parsed = parsed;
        this.result = result;
        this.fileName.set(parsed.getSourceFile().getFileName().toString());
        this.invoiceNumber.set(parsed.getInvoiceNumber());
        // Integer division turns rial into toman and drops the remainder, e.g. 12,345 rial becomes
        // 1,234 and shows as "1,234 تومان".
        long toman = parsed.getTotalRial() / 10L;
        this.total.set(NF.format(toman) + " تومان");
        this.subjectType.set(persianSubjectType(parsed.getInvoiceSubject()));
        // Runs after the invoice-derived columns are set.
        applyResult(result);
    }

    public static InvoiceRow from(ParsedInvoice parsed, SendResult result) {
        return new InvoiceRow(parsed, result);
    }

    /** Replaces the file column text when a non-blank name is given. */
    public void setDisplayFileName(String name) {
        // Null or whitespace-only names are ignored, so the name taken from the source path
        // remains.
        if (name != null && !name.isBlank()) {
            fileName.set(name);
        }
    }

    public long getAddedAtMs() {
        return addedAtMs;
    }

    public void setAddedAtMs(long addedAtMs) {
        this.addedAtMs = addedAtMs;
    }

    public ParsedInvoice getParsed() {
        return parsed;
    }

    public SendResult getResult() {
        return result;
    }

    public void applyResult(SendResult r) {
        // The stored result is always replaced, even when some of its fields leave the columns
        // unchanged.
        this.result = r;
        // A null tax id, a null reference number, or a null or blank uid keeps the earlier text,
        // so a later result without an id does not erase one already shown.
        if (r.getTaxId() != null) {
            taxId.set(r.getTaxId());
        }
        if (r.getUid() != null && !r.getUid().isBlank()) {
            uid.set(r.getUid());
        }
        if (r.getReferenceNumber() != null) {
            referenceNumber.set(r.getReferenceNumber());
        }
        // Status, workbench status, warnings and message are overwritten on every call; having
        // warnings only changes the label for SUCCESS.
        status.set(persianStage(r.getStage(), !r.getWarnings().isEmpty()));
        workbenchStatus.set(r.getWorkbenchStatusDisplay());
        warnings.set(formatWarnings(r.getWarnings()));
        message.set(r.getMessage());
    }

    public boolean hasWarnings() {
        return result != null && !result.getWarnings().isEmpty();
    }

    private static String formatWarnings(List<String> items) {
        if (items == null || items.isEmpty()) {
            return "—";
        }
        // Joins with " | ", e.g. ["a", "b"] gives "a | b".
        return String.join(" | ", items);
    }

    public static String persianStage(SendResult.Stage stage) {
        return persianStage(stage, false);
    }

    public static String persianStage(SendResult.Stage stage, boolean hasWarnings) {
        // A null stage makes the switch throw NullPointerException; any constant not listed gets
        // the dash.
        return switch (stage) {
            case PENDING -> "در صف";
            case SENT -> "ارسال شد";
            case SUCCESS -> hasWarnings ? "موفق (هشدار)" : "موفق";
            case FAILED -> "رد شد";
            case IN_PROGRESS -> "در حال بررسی";
            case TIMEOUT -> "وقفه (Timeout)";
            case NOT_FOUND -> "یافت نشد";
            case ERROR -> "خطا";
            default -> "—";
        };
    }

    /**
     * Null and code 1 give the same label; other unlisted codes show the raw value, e.g. 7 gives
     * "ins=7".
     */
    public static String persianSubjectType(Integer ins) {
        if (ins == null) {
            return "اصلی";
        }
        return switch (ins) {
            case 1 -> "اصلی";
            case 2 -> "اصلاحی";
            case 3 -> "ابطالی";
            case 4 -> "برگشت";
            default -> "ins=" + ins;
        };
    }

    /**
     * The live property objects are returned, so table cells bound to them update when applyResult
     * or setDisplayFileName sets new text.
     */
    public StringProperty fileNameProperty() {
        return fileName;
    }

    public StringProperty invoiceNumberProperty() {
        return invoiceNumber;
    }

    public StringProperty totalProperty() {
        return total;
    }

    public StringProperty taxIdProperty() {
        return taxId;
    }

    public StringProperty uidProperty() {
        return uid;
    }

    public StringProperty subjectTypeProperty() {
        return subjectType;
    }

    public StringProperty referenceNumberProperty() {
        return referenceNumber;
    }

    public StringProperty statusProperty() {
        return status;
    }

    public StringProperty workbenchStatusProperty() {
        return workbenchStatus;
    }

    public StringProperty warningsProperty() {
        return warnings;
    }

    public StringProperty messageProperty() {
        return message;
    }

    /**
     * These getters read the properties' current text.
     */
    public String getFileName() {
        return fileName.get();
    }

    public String getInvoiceNumberDisplay() {
        return invoiceNumber.get();
    }

    public String getTotalDisplay() {
        return total.get();
    }

    public String getTaxIdDisplay() {
        return taxId.get();
    }

    public String getUidDisplay() {
        return uid.get();
    }

    public String getSubjectTypeDisplay() {
        return subjectType.get();
    }

    public String getReferenceNumberDisplay() {
        return referenceNumber.get();
    }

    public String getStatusDisplay() {
        return status.get();
    }

    public String getWorkbenchStatusDisplay() {
        return workbenchStatus.get();
    }

    public String getWarningsDisplay() {
        return warnings.get();
    }

    public String getMessageDisplay() {
        return message.get();
    }
}
