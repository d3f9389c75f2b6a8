package com.calderen.moadian.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ir.gov.gartevex.tpis.sdk.dto.HeaderDto;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The header rules the payments screen rests on. */
class InvoiceRulesTest {

    private static ParsedInvoice parsed(HeaderDto header) {
        return TestInvoices.parsed(Path.of("x.json"), header, "1", null);
    }

    @Test
    void buyerHintsFollowTheBuyerType() {
        assertTrue(InvoiceBuyerHints.analyze(TestInvoices.header("1").insp(100L).build()).isEmpty());
        List<String> natural = InvoiceBuyerHints.analyze(TestInvoices.header("1").insp(100L).tob(1).bid("0012345678")
                .tinb("0012345678").bpc(null).build());
        assertEquals(3, natural.size());
        assertTrue(InvoiceBuyerHints.analyze(TestInvoices.header("1").insp(100L).tob(1).bid("0012345678")
                .tinb("00123456780001").build()).isEmpty());
        assertEquals(1, InvoiceBuyerHints.analyze(TestInvoices.header("1").insp(100L).bid("0012345678").build())
                .size());
        assertEquals(1, InvoiceBuyerHints.analyze(TestInvoices.header("1").insp(0L).build()).size());

        assertTrue(InvoiceBuyerHints.hasBuyerMismatchWarnings(List.of("x", "[1301201] buyer")));
        assertFalse(InvoiceBuyerHints.hasBuyerMismatchWarnings(List.of("[0300101] serial")));
    }

    @Test
    void installmentAndSuggestedAmountFollowTheHeader() {
        assertTrue(InvoicePaymentService.isInstallmentInvoice(parsed(TestInvoices.header("1").build())));
        assertFalse(InvoicePaymentService.isInstallmentInvoice(parsed(TestInvoices.header("1").setm(1).build())));
        assertFalse(InvoicePaymentService.isInstallmentInvoice(parsed(TestInvoices.header("1").setm(null).build())));

        assertEquals(700L, InvoicePaymentService.suggestedPaidAmountRial(parsed(TestInvoices.header("1").insp(700L)
                .build())));
        assertEquals(5_000_000L, InvoicePaymentService.suggestedPaidAmountRial(parsed(TestInvoices.header("1")
                .insp(0L).build())));
    }
}
