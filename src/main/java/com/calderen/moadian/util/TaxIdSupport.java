/*
 * Builds the tax id for an invoice just before it is sent. It first picks a serial: a hash of the
 * source invoice number and transaction id when ins is null or 1 and both are non-blank, or else
 * the hexadecimal inno already in the header. The TaxIdProvider then turns the normalized memory
 * id, that serial and the current time into a tax id. The result is a rebuilt invoice whose header
 * has the new inno, indatim and taxid, with indati2m cleared.
 */
package com.calderen.moadian.util;

import ir.gov.gartevex.tpis.sdk.dto.HeaderDto;
import ir.gov.gartevex.tpis.sdk.dto.InvoiceDto;
import ir.gov.gartevex.tpis.sdk.providers.TaxIdProvider;

import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TaxIdSupport {

    private static final Logger log = LoggerFactory.getLogger(TaxIdSupport.class);

    private TaxIdSupport() {
    }

    public static String normalizeMemoryId(String memoryId) {
        // Null becomes an empty string, which the caller rejects. Trimming and upper-casing make "
        // abc " and "ABC" the same id.
        return memoryId == null ? "" : memoryId.trim().toUpperCase();
    }

    public static long parseInnoSerial(String inno) {
        if (inno == null || inno.isBlank()) {
            throw new IllegalArgumentException("شماره داخلی صورتحساب (inno) در فایل موجود نیست.");
        }
        // Reads inno as hexadecimal, so "00000000FF" gives 255. Non-hex text, or a value past the
        // long range, throws NumberFormatException.
        return Long.parseLong(inno.trim(), 16);
    }

    /**
     * Stable serial per transaction: 32-bit FNV-1a hash of invoice number and transaction id,
     * mapped into the range 1..999999999999.
     */
    public static long moadianSerialForTransaction(String invoiceNumber, String transactionId) {
        String seed = invoiceNumber + "|" + transactionId;
        long h = 0x811c9dc5L;
        for (int i = 0; i < seed.length(); i++) {
            h ^= seed.charAt(i);
            // The mask keeps h within unsigned 32 bits. The product stays below 2^57, so the long
            // never overflows.
            h = (h * 0x01000193L) & 0xffffffffL;
        }
        // After masking, h is at most 2^32-1, far below the modulus, so the result is simply h+1,
        // in 1..4294967296.
        return (h % 999_999_999_999L) + 1L;
    }

    public static String serialToInno(long serial) {
        // Zero-pads to at least ten uppercase hex digits, so 255 becomes "00000000FF".
        // parseInnoSerial reverses this.
        return String.format("%010X", serial);
    }

    /**
     * Recompute taxid + timestamps at send time (never trust stored/imported taxid).
     */
    public static InvoiceDto prepareTaxIdForSend(
            InvoiceDto invoice,
            String memoryId,
            TaxIdProvider taxIdProvider,
            String sourceInvoiceNumber,
            String sourceTransactionId) {
        HeaderDto header = invoice.getHeader();
        if (header == null) {
            throw new IllegalArgumentException("سرآمد صورتحساب نامعتبر است.");
        }
        String mem = normalizeMemoryId(memoryId);
        if (mem.isEmpty()) {
            throw new IllegalArgumentException(
                    "شناسه حافظه مالیاتی در تنظیمات اپ وارد نشده است.");
        }
        Integer ins = header.getIns();
        boolean originalInvoice = (ins == null || ins == 1);
        long serial;
        String inno;
        // The derived serial is used only for ins null or 1 with both source ids present. Every
        // other case requires inno in the header.
        if (originalInvoice && sourceTransactionId != null && !sourceTransactionId.isBlank()
                && sourceInvoiceNumber != null && !sourceInvoiceNumber.isBlank()) {
            serial = moadianSerialForTransaction(sourceInvoiceNumber, sourceTransactionId);
            inno = serialToInno(serial);
        } else {
            inno = header.getInno();
            if (inno == null || inno.isBlank()) {
                throw new IllegalArgumentException(
                        "برای تولید شناسه مالیاتی، فیلد inno در فایل الزامی است.");
            }
            serial = parseInnoSerial(inno);
        }
        // One millisecond value feeds both the tax id and the new indatim, so the two match.
        long issueMillis = System.currentTimeMillis();
        Instant createDate = Instant.ofEpochMilli(issueMillis);
        String taxId = taxIdProvider.generateTaxId(mem, serial, createDate);
        String fileInno = header.getInno();
        Long fileIndatim = header.getIndatim();
        log.info("taxid: memoryId={} fileInno={} sendInno={} serial={} fileIndatim={} sendIndatim={} taxid={}",
                mem, fileInno, inno, serial, fileIndatim, issueMillis, taxId);

        HeaderDto newHeader = header.toBuilder()
                .inno(inno)
                .indatim(issueMillis)
                .indati2m(null)
                .taxid(taxId)
                .build();
        // For inty 2, setm is also cleared in the rebuilt header.
        if (header.getInty() != null && header.getInty() == 2) {
            newHeader = newHeader.toBuilder().setm(null).build();
        }
        return invoice.toBuilder().header(newHeader).build();
    }
}
