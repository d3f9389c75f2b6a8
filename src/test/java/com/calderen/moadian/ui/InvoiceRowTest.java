/*
 * Checks how InvoiceRow formats a parsed invoice for display and how it merges each later
 * SendResult into what it already shows.
 */
package com.calderen.moadian.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calderen.moadian.service.SendResult;
import com.calderen.moadian.service.TestInvoices;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class InvoiceRowTest {

    @Test
    void rowShowsTomanAndKeepsKnownValuesWhenALaterResultLacksThem() {
        InvoiceRow row = new InvoiceRow(TestInvoices.parsed(Path.of("a.json"),
                TestInvoices.header("1").tbill(12_345L).ins(3).build(), "INV-1", null));
        // tbill 12,345 is shown as 1,234 toman, so the row divides by ten, drops the remainder and
        // groups the digits with commas.
        assertEquals("1,234 تومان", row.getTotalDisplay());
        // ins 3 selects this subject-type label.
        assertEquals("ابطالی", row.getSubjectTypeDisplay());
        assertEquals("در صف", row.getStatusDisplay());

        SendResult sent = new SendResult(row.getParsed());
        sent.setTaxId("T1");
        sent.setUid("U1");
        sent.setStage(SendResult.Stage.SUCCESS);
        sent.getWarnings().add("[1301001] buyer");
        row.applyResult(sent);
        // A SUCCESS result that carries warnings is shown as success with a warning note.
        assertEquals("موفق (هشدار)", row.getStatusDisplay());
        assertEquals("[1301001] buyer", row.getWarningsDisplay());

        // This second result has no tax ID or UID, so T1 and U1 are kept. Its empty warning list
        // does replace the earlier one, which then shows as a dash.
        row.applyResult(new SendResult(row.getParsed()));
        assertEquals("T1", row.getTaxIdDisplay());
        assertEquals("U1", row.getUidDisplay());
        assertEquals("—", row.getWarningsDisplay());
    }
}
