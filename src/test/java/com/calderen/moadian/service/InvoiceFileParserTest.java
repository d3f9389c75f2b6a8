package com.calderen.moadian.service;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Only files signed by the vendor key are accepted, and no such key is at hand: every file here is refused. */
class InvoiceFileParserTest {

    @TempDir
    Path dir;

    private String refusal(String json) throws IOException {
        Path file = Files.writeString(dir.resolve("invoice.json"), json);
        return assertThrows(IOException.class, () -> new InvoiceFileParser().parse(file)).getMessage();
    }

    @Test
    void unsignedForgedAndBrokenFilesAreRefused() throws Exception {
        assertTrue(refusal("{\"header\":{\"inno\":\"1\"}}").contains("امضای دیجیتال"));
        String payload = Base64.getEncoder().encodeToString("{\"header\":{\"inno\":\"1\"}}".getBytes());
        String sig = Base64.getEncoder().encodeToString(new byte[64]);
        assertTrue(refusal("{\"zh\":{\"payload\":\"" + payload + "\",\"sig\":\"" + sig + "\"}}")
                .contains("معتبر نیست"));
        assertTrue(refusal("{\"zh\":{\"payload\":\"%%%\",\"sig\":\"" + sig + "\"}}").contains("خراب"));
    }
}
