package com.calderen.moadian.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calderen.moadian.config.AppConfig;
import com.calderen.moadian.crypto.MoadianSigningKeyGenerator;
import com.calderen.moadian.service.payment.InvoicePaymentInput;
import com.calderen.moadian.service.payment.InvoicePaymentMethod;
import com.calderen.moadian.service.payment.InvoicePaymentResult;
import com.calderen.moadian.service.workbench.WorkbenchStatusLabels;
import com.calderen.moadian.util.TaxIdSupport;

import ir.gov.gartevex.tpis.sdk.dto.HeaderDto;
import ir.gov.gartevex.tpis.sdk.models.FiscalFullInformationModel;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import taxserver.TaxServerStandIn;

/** The app's network jobs against the tax-server stand-in on a free port of 127.0.0.1. */
class TaxServerJobsTest {

    private static final AtomicLong SERIALS = new AtomicLong(System.nanoTime() % 1_000_000);

    @TempDir
    static Path keys;
    static TaxServerStandIn server;
    static MoadianSigningKeyGenerator.GeneratedSigningMaterial material;
    static AppConfig config;

    @BeforeAll
    static void startServer() throws Exception {
        server = new TaxServerStandIn(0);
        material = MoadianSigningKeyGenerator.generate(keys,
                new MoadianSigningKeyGenerator.SubjectFields("Test shop", "", "", "", ""));
        config = config("A11216");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    static AppConfig config(String memoryId) {
        AppConfig c = new AppConfig();
        c.setMemoryId(memoryId);
        c.setApiUrl(server.url());
        c.setHostOverrideIp("127.0.0.1");
        c.setPrivateKeyPath(material.privateKeyPath().toString());
        c.setCertificatePath(material.certificatePath().toString());
        return c;
    }

    private static ParsedInvoice invoice(HeaderDto.HeaderDtoBuilder header) {
        return TestInvoices.parsed(Path.of("invoice.json"), header.build(), "INV", null);
    }

    private static HeaderDto.HeaderDtoBuilder fresh() {
        return TestInvoices.header(TaxIdSupport.serialToInno(SERIALS.incrementAndGet()));
    }

    private static List<SendResult> send(ParsedInvoice... invoices) throws Exception {
        List<String> log = new ArrayList<>();
        List<SendResult> results = new MoadianService(config).sendAndInquire(List.of(invoices), "", log::add,
                millis -> { });
        assertFalse(log.isEmpty());
        return results;
    }

    @Test
    void testConnectionReturnsTheTaxpayerOrExplainsTheRefusal() throws Exception {
        FiscalFullInformationModel info = new MoadianService(config).testConnection("");
        assertEquals("فروشگاه نمونه", info.getNameTrade());
        assertEquals("ACTIVE", info.getFiscalStatus());
        assertEquals("10100000000", info.getEconomicCode());

        Exception e = assertThrows(IllegalStateException.class,
                () -> new MoadianService(config("Z99999")).testConnection(""));
        assertTrue(e.getMessage().contains("HTTP 401"), e.getMessage());
        assertTrue(e.getMessage().contains("unknown clientId"), e.getMessage());

        AppConfig closed = config("A11216");
        closed.setApiUrl("http://127.0.0.1:1/requestsmanager");
        Exception unreachable = assertThrows(IOException.class, () -> new MoadianService(closed).testConnection(""));
        assertTrue(unreachable.getMessage().startsWith("اتصال به 127.0.0.1 ناموفق بود"), unreachable.getMessage());
    }

    @Test
    void sendAndInquireDecidesEachInvoiceOfTheBatch() throws Exception {
        HeaderDto.HeaderDtoBuilder valid = fresh();
        List<SendResult> r = send(invoice(valid), invoice(valid),
                invoice(fresh().tob(1).bid("0012345678").tinb("00123456789999")), invoice(fresh().inno(null)));

        assertEquals(SendResult.Stage.SUCCESS, r.get(0).getStage());
        assertEquals(22, r.get(0).getTaxId().length());
        assertNotNull(r.get(0).getUid());
        assertNotNull(r.get(0).getReferenceNumber());
        assertEquals(SendResult.Stage.FAILED, r.get(1).getStage());
        assertTrue(r.get(1).getMessage().contains("0300101") && r.get(1).getMessage().contains("کارپوشه مودیان"));
        assertEquals(SendResult.Stage.SUCCESS, r.get(2).getStage());
        assertTrue(r.get(2).getWarnings().get(0).startsWith("[1301001]"));
        assertEquals(SendResult.Stage.ERROR, r.get(3).getStage());
        assertTrue(r.get(3).getMessage().contains("inno"));
        assertTrue(r.get(3).getUid() == null);
    }

    @Test
    void refreshStatusesInquiresByUidAndByReferenceNumber() throws Exception {
        SendResult sent = send(invoice(fresh())).get(0);
        SendResult byUid = new SendResult(sent.getSource());
        byUid.setUid(sent.getUid());
        SendResult byRef = new SendResult(sent.getSource());
        byRef.setReferenceNumber(sent.getReferenceNumber());
        SendResult unknown = new SendResult(sent.getSource());
        unknown.setReferenceNumber("no-such-reference");

        new MoadianService(config).refreshStatuses(List.of(byUid, byRef, unknown), "", m -> { });
        assertEquals(SendResult.Stage.SUCCESS, byUid.getStage());
        assertEquals(SendResult.Stage.SUCCESS, byRef.getStage());
        assertEquals(SendResult.Stage.NOT_FOUND, unknown.getStage());
    }

    @Test
    void workbenchStatusesAreShownWithTheirLabels() throws Exception {
        List<SendResult> r = send(invoice(fresh()), invoice(fresh().inty(2)));
        SendResult unknown = new SendResult(r.get(0).getSource());
        unknown.setTaxId("A11216000000000000000X");
        List<SendResult> all = List.of(r.get(0), r.get(1), unknown);

        assertEquals(3, new InvoiceWorkbenchStatusService(config).refreshWorkbenchStatuses(all, "", m -> { }));
        assertEquals("AWAITING_REACTION", r.get(0).getWorkbenchInvoiceStatus());
        assertEquals(WorkbenchStatusLabels.invoiceStatusFa("AWAITING_REACTION") + " — "
                + WorkbenchStatusLabels.article6StatusFa("NOT_EXCEEDED"), r.get(0).getWorkbenchStatusDisplay());
        assertEquals("NO_NEED_REACTION", r.get(1).getWorkbenchInvoiceStatus());
        assertEquals(WorkbenchStatusLabels.errorFa("NOT_FOUND"), unknown.getWorkbenchStatusDisplay());
    }

    @Test
    void paymentsAreRegisteredOnlyWhereTheWorkbenchAllows() throws Exception {
        List<SendResult> r = send(invoice(fresh()), invoice(fresh().tob(1).bid("0012345678").tinb("1")));
        InvoicePaymentService service = new InvoicePaymentService(config);

        InvoicePaymentResult paid = service.registerPayment(payment(r.get(0).getTaxId(), 2_000_000), "");
        assertTrue(paid.isSuccess(), paid.getMessage());
        InvoicePaymentResult over = service.registerPayment(payment(r.get(0).getTaxId(), 3_500_000), "");
        assertFalse(over.isSuccess());
        assertTrue(over.getMessage().startsWith("[10007]"), over.getMessage());

        InvoicePaymentResult blocked = service.registerPayment(payment(r.get(1).getTaxId(), 1_000), "");
        assertEquals(WorkbenchStatusLabels.paymentBlockedReason("NO_NEED_REACTION"), blocked.getMessage());

        assertEquals("شناسه مالیاتی صورتحساب الزامی است.", service.registerPayment(payment(" ", 1_000), "")
                .getMessage());
    }

    private static InvoicePaymentInput payment(String taxId, long rial) {
        return new InvoicePaymentInput(taxId, rial, System.currentTimeMillis(), InvoicePaymentMethod.CASH, null,
                null);
    }
}
