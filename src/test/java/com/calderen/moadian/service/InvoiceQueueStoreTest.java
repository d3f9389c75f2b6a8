package com.calderen.moadian.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calderen.moadian.ui.InvoiceRow;
import com.calderen.moadian.util.AppPaths;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InvoiceQueueStoreTest {

    @TempDir
    Path home;
    private String before;

    @BeforeEach
    void pointHomeAtTempFolder() {
        before = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", before);
    }

    private static InvoiceRow row(Path file) {
        return new InvoiceRow(TestInvoices.parsed(file, TestInvoices.header("1").build(), "INV-1", null));
    }

    @Test
    void onlyStoredRowsAreSavedAndGoneOrRefusedFilesAreDroppedOnLoad() throws Exception {
        Path outside = Files.writeString(home.resolve("picked.json"), "{}");
        Path refused = InvoiceQueueStore.storeUploadedJson(outside);
        Path gone = InvoiceQueueStore.storeUploadedJson(outside);
        InvoiceRow kept = row(refused);
        kept.getResult().setStage(SendResult.Stage.SUCCESS);
        InvoiceQueueStore.saveRows(List.of(row(outside), kept, row(gone)));

        ObjectMapper mapper = new ObjectMapper();
        JsonNode entries = mapper.readTree(AppPaths.invoiceQueueFile().toFile()).get("entries");
        assertEquals(2, entries.size());
        assertEquals(refused.getFileName().toString(), entries.get(0).get("storedFile").asText());
        assertEquals("SUCCESS", entries.get(0).get("result").get("stage").asText());

        Files.delete(gone);
        assertTrue(InvoiceQueueStore.load().isEmpty());
        assertEquals(0, mapper.readTree(AppPaths.invoiceQueueFile().toFile()).get("entries").size());
    }
}
