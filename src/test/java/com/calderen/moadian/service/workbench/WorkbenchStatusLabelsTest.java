/*
 * Pins which workbench statuses WorkbenchStatusLabels treats as payable, and the Persian text it
 * produces for blocked payments and for status summaries.
 */
package com.calderen.moadian.service.workbench;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WorkbenchStatusLabelsTest {

    @Test
    void onlyApprovedOrAwaitingInvoicesArePayable() {
        // The status is trimmed and matched regardless of case, so " approved " counts as
        // APPROVED.
        assertTrue(WorkbenchStatusLabels.isReadyForPayment(" approved "));
        // A null status counts as payable, while a known status such as NO_NEED_REACTION does not.
        assertTrue(WorkbenchStatusLabels.isReadyForPayment(null));
        assertFalse(WorkbenchStatusLabels.isReadyForPayment("NO_NEED_REACTION"));
        assertTrue(WorkbenchStatusLabels.paymentBlockedReason("REJECTED").contains("رد شده"));
        // An unknown status still gets a reason, with the raw code in parentheses.
        assertTrue(WorkbenchStatusLabels.paymentBlockedReason("ODD").contains("(ODD)"));
    }

    @Test
    void summaryPrefersTheErrorThenJoinsBothStatuses() {
        InvoiceWorkbenchStatusDto dto = new InvoiceWorkbenchStatusDto();
        dto.setInvoiceStatus("APPROVED");
        assertEquals("تأیید شده", WorkbenchStatusLabels.summary(dto));
        dto.setArticle6Status("EXCEEDED");
        // Once an Article 6 status is set, its label follows the invoice label after an em dash.
        assertEquals("تأیید شده — عدول ماده ۶", WorkbenchStatusLabels.summary(dto));
        dto.setError("ACCESS_DENIED");
        // A set error replaces both status labels with the error's own label.
        assertEquals("دسترسی ندارید", WorkbenchStatusLabels.summary(dto));
        // A null dto gives a dash instead of throwing.
        assertEquals("—", WorkbenchStatusLabels.summary(null));
    }
}
