/*
 * Builds invoice fixtures in memory for the tests. header() returns a filled header builder that a
 * caller changes before build(). parsed() wraps a built header in an InvoiceDto and a
 * ParsedInvoice.
 */
package com.calderen.moadian.service;

import ir.gov.gartevex.tpis.sdk.dto.HeaderDto;
import ir.gov.gartevex.tpis.sdk.dto.InvoiceDto;

import java.nio.file.Path;

/** Invoices built directly: the import check accepts only vendor-signed files. */
public final class TestInvoices {

    private TestInvoices() {
    }

    public static HeaderDto.HeaderDtoBuilder header(String inno) {
        return HeaderDto.builder().inno(inno).inty(1).ins(1).tob(2).bid("10100000000").tinb("10100000000")
                .bpc("1111111111").tbill(5_000_000L).setm(2);
    }

    public static ParsedInvoice parsed(Path file, HeaderDto header, String sourceNumber, String transactionId) {
        InvoiceDto invoice = InvoiceDto.builder().header(header).build();
        // The total handed to ParsedInvoice is read from the header's tbill, so setting tbill on
        // the builder sets both.
        return new ParsedInvoice(file, sourceNumber, transactionId, header.getTbill(), invoice);
    }
}
