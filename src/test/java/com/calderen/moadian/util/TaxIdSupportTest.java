/*
 * Tests how TaxIdSupport.prepareTaxIdForSend fills an invoice header before sending: which invoice
 * number (inno) it uses, the 22-character tax ID it builds from the memory ID, and when the
 * settlement method is cleared. Each case builds a header with TestInvoices and reads the header
 * back from the returned invoice. The last case rebuilds the decimal string that the tax ID's
 * check character covers and validates it with the Verhoeff algorithm.
 */
package com.calderen.moadian.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calderen.moadian.service.TestInvoices;

import ir.gov.gartevex.tpis.sdk.algorithms.VerhoeffAlgorithm;
import ir.gov.gartevex.tpis.sdk.dto.HeaderDto;
import ir.gov.gartevex.tpis.sdk.dto.InvoiceDto;
import ir.gov.gartevex.tpis.sdk.providers.TaxIdProvider;
import ir.gov.gartevex.tpis.sdk.providers.TaxIdProviderImpl;

import org.junit.jupiter.api.Test;

class TaxIdSupportTest {

    /**
     * The same algorithm that this provider uses to make check digits is used later to validate
     * the result of decimalOf.
     */
    private final TaxIdProvider provider = new TaxIdProviderImpl(new VerhoeffAlgorithm());

    private static InvoiceDto invoice(HeaderDto header) {
        return InvoiceDto.builder().header(header).build();
    }

    @Test
    void originalInvoiceWithSourceIdsGetsTheDerivedSerial() {
        // The memory ID is passed padded and in lower case, yet the tax ID starts with "A11216",
        // so it is trimmed and upper-cased.
        HeaderDto h = TaxIdSupport.prepareTaxIdForSend(invoice(TestInvoices.header("00000000AB").build()),
                " a11216 ", provider, "INV-7", "TX-9").getHeader();
        // Recomputing the serial from the same source number and transaction ID gives the inno
        // that was set, so the file's 00000000AB is replaced.
        long serial = TaxIdSupport.moadianSerialForTransaction("INV-7", "TX-9");
        assertEquals(TaxIdSupport.serialToInno(serial), h.getInno());
        assertEquals(22, h.getTaxid().length());
        assertTrue(h.getTaxid().startsWith("A11216"));
        // The tax ID is six memory-ID characters, then five more, then the first ten inno
        // characters at indexes 11 to 20, then one check character at index 21.
        assertTrue(h.getTaxid().endsWith(h.getInno().substring(0, 10) + h.getTaxid().charAt(21)));
        assertNotNull(h.getIndatim());
        // A type-one invoice keeps setm 2 from the header.
        assertEquals(2, h.getSetm());
    }

    @Test
    void otherwiseTheFileInnoIsUsedAndRequired() {
        // With ins 2 the source IDs are ignored and the file's inno is kept, even though both IDs
        // are given.
        HeaderDto corrective = TestInvoices.header("00000000AB").ins(2).build();
        assertEquals("00000000AB", TaxIdSupport.prepareTaxIdForSend(invoice(corrective), "A11216", provider,
                "INV-7", "TX-9").getHeader().getInno());
        // An original invoice without a transaction ID also keeps the file's inno.
        assertEquals("00000000AB", TaxIdSupport.prepareTaxIdForSend(invoice(TestInvoices.header("00000000AB")
                .build()), "A11216", provider, "INV-7", null).getHeader().getInno());

        // No inno in the file and no source IDs to derive one from is refused.
        assertThrows(IllegalArgumentException.class, () -> TaxIdSupport.prepareTaxIdForSend(
                invoice(TestInvoices.header(null).build()), "A11216", provider, null, null));
        // A blank memory ID is refused, even when the inno is present.
        assertThrows(IllegalArgumentException.class, () -> TaxIdSupport.prepareTaxIdForSend(
                invoice(TestInvoices.header("1").build()), " ", provider, null, null));
    }

    @Test
    void typeTwoInvoicesLoseTheirSettlementMethod() {
        // inty 2 clears setm to null.
        HeaderDto h = TaxIdSupport.prepareTaxIdForSend(invoice(TestInvoices.header("1").inty(2).build()),
                "A11216", provider, null, null).getHeader();
        assertNull(h.getSetm());
        assertTrue(new VerhoeffAlgorithm().validateCheckDigit(decimalOf(h.getTaxid())));
    }

    /** The decimal form the check digit covers, followed by the digit itself. */
    private static String decimalOf(String taxId) {
        StringBuilder s = new StringBuilder();
        // Each memory-ID character is written as its decimal character code, for example 'A' as 65
        // and '1' as 49.
        taxId.substring(0, 6).chars().forEach(s::append);
        // The five characters at indexes 6 to 10 are read as hex and zero-padded to at least six
        // digits, so 0000A becomes 000010.
        s.append(String.format("%06d", Long.parseLong(taxId.substring(6, 11), 16)));
        // The ten inno characters are read as hex and padded to at least twelve digits, so
        // 00000000AB (171) becomes 000000000171.
        s.append(String.format("%012d", Long.parseLong(taxId.substring(11, 21), 16)));
        // The check character goes last, because validateCheckDigit reads the final digit as the
        // check digit.
        return s.append(taxId.charAt(21)).toString();
    }
}
