/*
 * Holds a parsed invoice DTO together with its source file, invoice number, source transaction id
 * and rial total, all set once in the constructor.
 */
package com.calderen.moadian.service;

import ir.gov.gartevex.tpis.sdk.dto.InvoiceDto;

import java.nio.file.Path;

public class ParsedInvoice {

    private final Path sourceFile;
    private final String invoiceNumber;
    private final String sourceTransactionId;
    private final long totalRial;
    private final InvoiceDto invoice;

    /**
     * Values are stored exactly as passed, with no validation, so any object argument may be null;
     * the DTO reference is kept as given, not copied.
     */
    public ParsedInvoice(Path sourceFile, String invoiceNumber, String sourceTransactionId, long totalRial, InvoiceDto invoice) {
        this.sourceFile = sourceFile;
        this.invoiceNumber = invoiceNumber;
        this.sourceTransactionId = sourceTransactionId;
        this.totalRial = totalRial;
        this.invoice = invoice;
    }

    public Path getSourceFile() {
        return sourceFile;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public String getSourceTransactionId() {
        return sourceTransactionId;
    }

    public long getTotalRial() {
        return totalRial;
    }

    public InvoiceDto getInvoice() {
        return invoice;
    }

    /** Header {@code ins} value, or null when there is no invoice or header. */
    public Integer getInvoiceSubject() {
        // Both checks are needed because the DTO itself or its header may be absent; a present
        // header can still return a null ins.
        if (invoice == null || invoice.getHeader() == null) {
            return null;
        }
        return invoice.getHeader().getIns();
    }
}
