/*
 * Asks the workbench service for the current status of sent invoices and writes the answers back
 * into their send results. refreshWorkbenchStatuses picks the results that have a tax ID and sends
 * their distinct normalized IDs in one signed inquiry. It parses the JSON array reply into DTOs
 * and copies each DTO onto every result with a matching ID. IDs are compared trimmed and
 * upper-cased on both sides, and failures are rewrapped with an explanation taken from the last
 * recorded HTTP error.
 */
package com.calderen.moadian.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.calderen.moadian.config.AppConfig;
import com.calderen.moadian.net.MoadianLastHttpError;
import com.calderen.moadian.service.workbench.InvoiceWorkbenchStatusDto;
import com.calderen.moadian.service.workbench.WorkbenchStatusLabels;
import com.calderen.moadian.util.MoadianAuthErrorMessages;

import ir.gov.gartevex.tpis.sdk.cryptography.Signatory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** استعلام وضعیت صورتحساب‌ها از کارپوشه و به‌روزرسانی نتیجه ارسال. */
public class InvoiceWorkbenchStatusService {
    private final AppConfig config;

    public InvoiceWorkbenchStatusService(AppConfig config) {
        this.config = config;
    }

    /**
     * Checks the configuration first, so nothing is signed or sent when it is invalid. Returns the
     * number of results updated, not distinct IDs: two results sharing one tax ID count as 2.
     */
    public int refreshWorkbenchStatuses(
            List<SendResult> results,
            String tokenPassword,
            Consumer<String> logger)
            throws Exception {
        if (config.validationError() != null) {
            throw new IllegalStateException(config.validationError());
        }
        List<SendResult> targets = results.stream()
                .filter(r -> r.getTaxId() != null && !r.getTaxId().isBlank())
                .collect(Collectors.toList());
        if (targets.isEmpty()) {
            logger.accept("شناسه مالیاتی برای استعلام کارپوشه وجود ندارد.");
            return 0;
        }
        // Normalizing before distinct merges variants such as " abc1 " and "ABC1" into one queried
        // ID.
        List<String> taxIds = targets.stream()
                .map(r -> normalizeTaxId(r.getTaxId()))
                .distinct()
                .collect(Collectors.toList());
        logger.accept("استعلام وضعیت کارپوشه برای " + taxIds.size() + " شناسه مالیاتی…");

        Signatory signatory = MoadianSignatorySupport.build(config, tokenPassword);
        List<InvoiceWorkbenchStatusDto> response;
        try {
            // Parsing sits inside the try, so a reply with an unexpected shape also passes through
            // explainFailure.
            JsonNode root = MoadianAuthHttp.runWorkbenchWithFallback(
                    config, signatory, http -> http.inquiryInvoiceStatus(taxIds));
            response = parseWorkbenchResponse(root);
        } catch (Exception e) {
            throw explainFailure(e);
        }
        if (response.isEmpty()) {
            logger.accept("پاسخی از سرویس کارپوشه دریافت نشد.");
            return 0;
        }

        // If the reply repeats a tax ID, the later DTO replaces the earlier one.
        Map<String, InvoiceWorkbenchStatusDto> byTaxId = new HashMap<>();
        for (InvoiceWorkbenchStatusDto dto : response) {
            if (dto.getTaxId() != null) {
                byTaxId.put(normalizeTaxId(dto.getTaxId()), dto);
            }
        }
        int matched = 0;
        // Results with no matching DTO keep their previous workbench fields.
        for (SendResult result : targets) {
            InvoiceWorkbenchStatusDto dto = byTaxId.get(normalizeTaxId(result.getTaxId()));
            if (dto == null) {
                continue;
            }
            apply(result, dto);
            matched++;
        }
        logger.accept("وضعیت کارپوشه برای " + matched + " صورتحساب به‌روز شد.");
        return matched;
    }

    /**
     * A null or JSON-null root gives an empty list. Any other non-array root throws, with the text
     * cut to 400 characters plus "…", so a 1000-character error body shows only its first 400.
     * Fields missing from an element become null.
     */
    static List<InvoiceWorkbenchStatusDto> parseWorkbenchResponse(JsonNode root) {
        if (root == null || root.isNull()) {
            return List.of();
        }
        if (!root.isArray()) {
            String preview = root.isTextual() ? root.asText() : root.toString();
            if (preview.length() > 400) {
                preview = preview.substring(0, 400) + "…";
            }
            throw new IllegalStateException("پاسخ غیرمنتظره از سرویس کارپوشه: " + preview);
        }
        List<InvoiceWorkbenchStatusDto> out = new ArrayList<>(root.size());
        for (JsonNode node : root) {
            InvoiceWorkbenchStatusDto dto = new InvoiceWorkbenchStatusDto();
            dto.setTaxId(text(node, "taxId"));
            dto.setInvoiceStatus(text(node, "invoiceStatus"));
            dto.setArticle6Status(text(node, "article6Status"));
            dto.setError(text(node, "error"));
            out.add(dto);
        }
        return out;
    }

    /**
     * Overwrites all three raw fields even with null, so an error that is no longer reported is
     * cleared locally. The display text comes from WorkbenchStatusLabels.summary.
     */
    public static void apply(SendResult result, InvoiceWorkbenchStatusDto dto) {
        result.setWorkbenchInvoiceStatus(dto.getInvoiceStatus());
        result.setWorkbenchArticle6Status(dto.getArticle6Status());
        result.setWorkbenchError(dto.getError());
        result.setWorkbenchStatusDisplay(WorkbenchStatusLabels.summary(dto));
    }

    /**
     * When an HTTP error entry is available, returns a new exception whose message is built from
     * it, with the original as its cause. Otherwise the original is returned unchanged.
     */
    private static Exception explainFailure(Exception e) {
        MoadianLastHttpError.Entry http = MoadianLastHttpError.poll();
        if (http != null) {
            return new IllegalStateException(MoadianAuthErrorMessages.explainHttpFailure(http), e);
        }
        return e;
    }

    /**
     * A missing, null or blank value gives null, and anything else is trimmed. Jackson's asText
     * gives "" for object and array nodes, so those also give null.
     */
    private static String text(JsonNode node, String field) {
        JsonNode value = node.get(field);
        if (value == null || value.isNull()) {
            return null;
        }
        String text = value.asText();
        return text == null || text.isBlank() ? null : text.trim();
    }

    /**
     * Maps null to "" instead of throwing, so a DTO with a null taxId still normalizes safely.
     */
    private static String normalizeTaxId(String taxId) {
        return taxId == null ? "" : taxId.trim().toUpperCase(Locale.ROOT);
    }
}
