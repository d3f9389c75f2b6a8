package com.calderen.moadian.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calderen.moadian.security.InvoiceSignatureVerifier;

import ir.gov.gartevex.tpis.sdk.dto.InvoiceDto;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;

/**
 * Parses a signed invoice file and returns the parsed invoice object
 * together with a tracking number and source metadata.
 *
 * The file MUST contain a `zh` envelope with a valid Ed25519 signature.
 * Any other file - raw JSON, an unsigned invoice, or a tampered signed
 * file - is rejected.
 */
public class InvoiceFileParser {

    /**
     * Unknown properties are ignored, so payload fields that InvoiceDto lacks do not fail
     * deserialization.
     */
    private final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final InvoiceSignatureVerifier verifier = new InvoiceSignatureVerifier();

    /**
     * Parse and verify an invoice file.
     *
     * @throws IOException if the file is not validly signed or is unreadable
     */
    public ParsedInvoice parse(Path file) throws IOException {
        JsonNode root = mapper.readTree(file.toFile());
        if (root == null || root.isNull()) {
            throw new IOException("فایل JSON خالی یا نامعتبر است.");
        }

        JsonNode zh = root.get("zh");
        if (zh == null || !zh.has("payload") || !zh.has("sig")) {
            throw new IOException("این فایل امضای دیجیتال کاوان را ندارد. "
                    + "فقط فاکتورهای دانلودشده از پنل کاوان قابل ارسال‌اند.");
        }

        byte[] payloadBytes;
        byte[] sigBytes;
        // A Base64 decode failure is rethrown as IOException, so callers handle one exception type
        // for every rejection.
        try {
            payloadBytes = Base64.getDecoder().decode(zh.get("payload").asText());
            sigBytes = Base64.getDecoder().decode(zh.get("sig").asText());
        } catch (IllegalArgumentException ex) {
            throw new IOException("بلوک امضای فایل خراب است.");
        }

        // The signature is checked over the decoded payload bytes before anything is deserialized
        // from them.
        if (!verifier.verify(payloadBytes, sigBytes)) {
            throw new IOException("امضای دیجیتال فایل معتبر نیست (فایل دستکاری شده یا متعلق به کاوان نیست). "
                    + "ارسال مجاز نیست.");
        }

        InvoiceDto invoice = mapper.readValue(payloadBytes, InvoiceDto.class);
        if (invoice.getHeader() == null) {
            throw new IOException("سرآمد (header) صورتحساب نامعتبر است.");
        }

        // The payload is parsed again as a tree to read header fields by their JSON names (inno,
        // tbill), independent of the DTO mapping.
        JsonNode payloadNode = mapper.readTree(new String(payloadBytes, StandardCharsets.UTF_8));
        JsonNode header = payloadNode.get("header");
        // The number falls back in order: sourceInvoiceNumber from the outer document (outside the
        // signed payload), then header inno, then the file name. Blank values count as absent.
        String invoiceNumber = textOrNull(root, "sourceInvoiceNumber");
        if (invoiceNumber == null) {
            invoiceNumber = textOrNull(header, "inno");
        }
        if (invoiceNumber == null) {
            invoiceNumber = file.getFileName().toString();
        }
        String sourceTransactionId = textOrNull(root, "sourceTransactionId");

        // Stays 0 when tbill is missing, JSON null or text that does not parse as a number.
        long totalRial = 0L;
        if (header != null && header.has("tbill") && !header.get("tbill").isNull()) {
            totalRial = header.get("tbill").asLong(0);
        }

        return new ParsedInvoice(file, invoiceNumber, sourceTransactionId, totalRial, invoice);
    }

    /** Read a string field from a node, returning null when absent or blank. */
    private static String textOrNull(JsonNode node, String field) {
        if (node == null) {
            return null;
        }
        JsonNode v = node.get(field);
        if (v == null || v.isNull()) {
            return null;
        }
        String s = v.asText();
        return s == null || s.isBlank() ? null : s;
    }
}
