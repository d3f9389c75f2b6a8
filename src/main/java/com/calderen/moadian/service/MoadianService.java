/*
 * Sends batches of tax invoices to the tax system and tracks their validation status through a
 * TaxApi client. Each public entry point builds a Signatory from the configured signing mode (a
 * PKCS#11 token or PEM key and certificate files), wraps it in a TaxApi, and then runs its calls.
 * sendAndInquire computes a taxid for each invoice, submits the valid ones in one batch, waits,
 * and then polls by UID with retries. refreshStatuses re-queries existing results by UID or
 * reference number. Every path writes its outcome into SendResult records through applyInquiry,
 * which maps server statuses to stages and messages.
 */
package com.calderen.moadian.service;

import com.calderen.moadian.config.AppConfig;
import com.calderen.moadian.config.SignMode;
import com.calderen.moadian.crypto.MoadianPemSignatoryFactory;
import com.calderen.moadian.crypto.SigningMaterialValidator;
import com.calderen.moadian.net.MoadianConnectionProbe;
import com.calderen.moadian.net.MoadianLastHttpError;
import com.calderen.moadian.net.MoadianTaxApiSupport;
import com.calderen.moadian.util.ExceptionMessages;
import com.calderen.moadian.util.MoadianAuthErrorMessages;
import com.calderen.moadian.util.TaxIdSupport;

import ir.gov.gartevex.tpis.sdk.algorithms.VerhoeffAlgorithm;
import ir.gov.gartevex.tpis.sdk.clients.TaxApi;
import ir.gov.gartevex.tpis.sdk.cryptography.Signatory;
import ir.gov.gartevex.tpis.sdk.dto.InquiryByReferenceNumberDto;
import ir.gov.gartevex.tpis.sdk.dto.InquiryByUidDto;
import ir.gov.gartevex.tpis.sdk.dto.InvoiceDto;
import ir.gov.gartevex.tpis.sdk.factories.Pkcs11SignatoryFactory;
import ir.gov.gartevex.tpis.sdk.models.FiscalFullInformationModel;
import ir.gov.gartevex.tpis.sdk.models.InquiryResultModel;
import ir.gov.gartevex.tpis.sdk.models.InvoiceErrorModel;
import ir.gov.gartevex.tpis.sdk.models.InvoiceResponseModel;
import ir.gov.gartevex.tpis.sdk.models.InvoiceValidationResponseModel;
import ir.gov.gartevex.tpis.sdk.providers.TaxIdProvider;
import ir.gov.gartevex.tpis.sdk.providers.TaxIdProviderImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * رابط اصلی برای ارسال صورتحساب‌ها به سامانه مودیان و استعلام وضعیت آن‌ها.
 *
 * یک {@link Signatory} (از توکن یا فایل PEM) ساخته و برای ساخت {@link TaxApi} استفاده می‌شود.
 */
public class MoadianService {

    private static final Logger log = LoggerFactory.getLogger(MoadianService.class);

    /** پس از ارسال، قبل از استعلام UID صبر می‌شود. */
    private static final long INQUIRY_DELAY_MILLIS = 12_000L;
    /** حداکثر تعداد تلاش استعلام پس از ارسال. */
    private static final int MAX_INQUIRY_ATTEMPTS = 4;

    /** فاصله بین تلاش‌های استعلام پس از ارسال. */
    private static final long INQUIRY_RETRY_MILLIS = 8_000L;

    private final AppConfig config;
    /**
     * A single provider backed by the Verhoeff check-digit algorithm is shared by every
     * prepareInvoiceForSend call on this service.
     */
    private final TaxIdProvider taxIdProvider = new TaxIdProviderImpl(new VerhoeffAlgorithm());

    /**
     * Only the reference is kept, and each method reads its settings from it at call time, so
     * nothing from the config is cached in this class.
     */
    public MoadianService(AppConfig config) {
        this.config = config;
    }

    /** ساخت Signatory بر اساس مدل امضای انتخاب‌شده در تنظیمات. */
    private Signatory buildSignatory(String tokenPassword) throws Exception {
        // Only the TOKEN branch uses tokenPassword. The PEM branch ignores it and validates both
        // paths first, key before certificate.
        if (config.getSignMode() == SignMode.TOKEN) {
            Pkcs11SignatoryFactory factory = new Pkcs11SignatoryFactory();
            return factory.create(config.getCertAlias(), tokenPassword, config.getPkcs11LibraryPath());
        }
        // Each validator returns null when the path is acceptable and a readable message
        // otherwise. That message becomes the IllegalArgumentException text, so the user sees it
        // before the factory is ever called.
        String keyErr = SigningMaterialValidator.validatePrivateKeyPath(config.getPrivateKeyPath());
        if (keyErr != null) {
            throw new IllegalArgumentException(keyErr);
        }
        String certErr = SigningMaterialValidator.validateCertificatePath(config.getCertificatePath());
        if (certErr != null) {
            throw new IllegalArgumentException(certErr);
        }
        MoadianPemSignatoryFactory factory = new MoadianPemSignatoryFactory();
        return factory.create(config.getPrivateKeyPath(), config.getCertificatePath());
    }

    /** ساخت TaxApi از روی Signatory ساخته‌شده و تنظیمات. */
    public TaxApi buildTaxApi(String tokenPassword) throws Exception {
        // Each call builds a new Signatory and TaxApi. Callers that need several requests reuse
        // the returned instance instead of calling this again.
        Signatory signatory = buildSignatory(tokenPassword);
        return MoadianTaxApiSupport.buildTaxApi(config, signatory);
    }

    /** استعلام اطلاعات مالیاتی برای تست اتصال. */
    public FiscalFullInformationModel testConnection(String tokenPassword) throws Exception {
        try {
            // The reachability probe runs before any signing material is loaded, so a network
            // problem is reported even when the key or token setup is also broken.
            MoadianConnectionProbe.verifyReachable(config);
            TaxApi taxApi = buildTaxApi(tokenPassword);
            return taxApi.getFiscalInformation(config.getMemoryId());
        } catch (Exception e) {
            // When an HTTP failure was recorded, its explained text is thrown as an
            // IllegalStateException that keeps the original as its cause. Otherwise the original
            // exception is rethrown unchanged after its full cause chain is logged.
            MoadianLastHttpError.Entry http = MoadianLastHttpError.poll();
            if (http != null) {
                String explained = MoadianAuthErrorMessages.explainHttpFailure(http);
                log.error("تست اتصال به مودیان ناموفق بود: {}", explained, e);
                throw new IllegalStateException(explained, e);
            }
            log.error("تست اتصال به مودیان ناموفق بود: {}", ExceptionMessages.fullChain(e), e);
            throw e;
        }
    }

    /** آماده‌سازی taxid صورتحساب پیش از ارسال. */
    public InvoiceDto prepareInvoiceForSend(ParsedInvoice parsed) {
        // sendAndInquire treats an IllegalArgumentException from this call as the failure of that
        // one record, not of the whole batch.
        return TaxIdSupport.prepareTaxIdForSend(parsed.getInvoice(), config.getMemoryId(), taxIdProvider,
                parsed.getInvoiceNumber(), parsed.getSourceTransactionId());
    }

    /**
     * ارسال دسته صورتحساب‌ها و سپس استعلام وضعیت‌ها.
     *
     * @param invoices لیست صورتحساب‌ها
     * @param tokenPassword رمز PIN توکن در حالت امضا با توکن
     * @param logger پیام‌های پیشرفت برای نمایش در گزارش
     * @param sleeper تأخیر قبل از استعلام و بین تلاش‌ها
     * @return نتایج هر صورتحساب
     */
    public List<SendResult> sendAndInquire(List<ParsedInvoice> invoices, String tokenPassword,
            Consumer<String> logger, Sleeper sleeper) throws Exception {
        // There is one result per input invoice, in the same order, and it is returned on every
        // early exit. An empty input returns an empty list before any TaxApi is built, so no PIN
        // or key is needed.
        List<SendResult> results = new ArrayList<>();
        for (ParsedInvoice p : invoices) {
            results.add(new SendResult(p));
        }
        if (invoices.isEmpty()) {
            return results;
        }

        logger.accept("در حال آماده‌سازی اتصال به سامانه مودیان…");
        TaxApi taxApi;
        try {
            // A failure here is rethrown, and no result record has been updated yet.
            taxApi = buildTaxApi(tokenPassword);
        } catch (Exception e) {
            log.error("آماده‌سازی اتصال به مودیان ناموفق بود: {}", ExceptionMessages.fullChain(e), e);
            throw e;
        }

        // محاسبه taxid برای هر صورتحساب؛ شکست آماده‌سازی فقط همان رکورد را علامت می‌زند
        List<InvoiceDto> toSend = new ArrayList<>();
        // This list runs in parallel with toSend, index by index. It is how positional server
        // responses are matched back to records, because records that failed preparation are
        // absent from both lists.
        List<SendResult> sendableResults = new ArrayList<>();
        for (SendResult r : results) {
            try {
                InvoiceDto fixed = prepareInvoiceForSend(r.getSource());
                String taxId = fixed.getHeader().getTaxid();
                r.setTaxId(taxId);
                log.info("taxid for {}: {}", r.getSource().getInvoiceNumber(), taxId);
                toSend.add(fixed);
                sendableResults.add(r);
            } catch (IllegalArgumentException e) {
                r.setStage(SendResult.Stage.ERROR);
                r.setMessage(e.getMessage());
            }
        }

        if (toSend.isEmpty()) {
            logger.accept("هیچ صورتحساب معتبری برای ارسال باقی نماند.");
            return results;
        }

        logger.accept("ارسال " + toSend.size() + " صورتحساب به سامانه…");
        List<InvoiceResponseModel> responses;
        try {
            // All valid invoices go out in one call. On failure, every sendable record becomes
            // ERROR with the root message, while records that already failed preparation keep
            // their own message.
            responses = taxApi.sendInvoices(toSend);
        } catch (Exception e) {
            log.error("ارسال صورتحساب‌ها ناموفق بود", e);
            for (SendResult r : sendableResults) {
                r.setStage(SendResult.Stage.ERROR);
                r.setMessage("خطای ارسال: " + ExceptionMessages.rootMessage(e));
            }
            return results;
        }

        // نگاشت پاسخ‌ها به رکوردهای معتبر ارسالی
        for (int i = 0; i < sendableResults.size() && i < responses.size(); i++) {
            InvoiceResponseModel resp = responses.get(i);
            SendResult r = sendableResults.get(i);
            r.setUid(resp.getUid());
            r.setReferenceNumber(resp.getReferenceNumber());
            // The taxid returned by the server replaces the locally computed one only when the
            // server supplies it.
            if (resp.getTaxId() != null) {
                r.setTaxId(resp.getTaxId());
            }
            r.setStage(SendResult.Stage.SENT);
            r.setMessage("ارسال شد؛ در انتظار نتیجه‌ی اعتبارسنجی…");
        }

        logger.accept("ارسال انجام شد. انتظار برای اعتبارسنجی سامانه…");
        // This wait happens once, before the first inquiry.
        sleeper.sleep(INQUIRY_DELAY_MILLIS);

        // Only records that received a non-blank UID from the send response are queried.
        List<String> uids = results.stream()
                .map(SendResult::getUid)
                .filter(uid -> uid != null && !uid.isBlank())
                .collect(Collectors.toList());
        if (uids.isEmpty()) {
            logger.accept("شناسه UID معتبری برای استعلام وجود ندارد.");
            return results;
        }

        // At most 4 attempts are made, with 8000 ms between them. Together with the initial 12000
        // ms wait, a run that stays in progress sleeps 12000 + 3 × 8000 = 36000 ms in total.
        for (int attempt = 1; attempt <= MAX_INQUIRY_ATTEMPTS; attempt++) {
            logger.accept("استعلام نتیجه با UID (تلاش " + attempt + ")…");
            Map<String, InquiryResultModel> byUid;
            try {
                byUid = inquireByUid(taxApi, uids);
            } catch (Exception e) {
                String msg = explainApiFailure(e);
                log.warn("استعلام با UID ناموفق (تلاش {}): {}", attempt, msg, e);
                logger.accept("خطا در استعلام (تلاش " + attempt + "): " + msg);
                // A failed attempt changes no stages. It only puts a retry hint on records that
                // are still SENT or IN_PROGRESS, then always moves on to the next attempt until
                // the limit is reached.
                for (SendResult r : results) {
                    if (r.getStage() != SendResult.Stage.SENT && r.getStage() != SendResult.Stage.IN_PROGRESS) {
                        continue;
                    }
                    r.setMessage("ارسال شد؛ استعلام موقت ناموفق — بعداً «استعلام با UID» را بزنید.");
                }
                if (attempt < MAX_INQUIRY_ATTEMPTS) {
                    logger.accept("تلاش مجدد استعلام پس از چند ثانیه…");
                    sleeper.sleep(INQUIRY_RETRY_MILLIS);
                }
                continue;
            }

            // A record whose UID is missing from the response keeps its current stage. Only
            // records that are IN_PROGRESS after applyInquiry keep the loop going.
            boolean anyInProgress = false;
            for (SendResult r : results) {
                if (r.getUid() == null || r.getUid().isBlank()) {
                    continue;
                }
                InquiryResultModel res = byUid.get(r.getUid());
                if (res == null) {
                    continue;
                }
                applyInquiry(r, res);
                if (r.getStage() == SendResult.Stage.IN_PROGRESS) {
                    anyInProgress = true;
                }
            }

            // The loop stops early once no record applied in this attempt is still in progress.
            if (!anyInProgress) {
                break;
            }
            if (attempt < MAX_INQUIRY_ATTEMPTS) {
                logger.accept("برخی صورتحساب‌ها هنوز در حال بررسی‌اند؛ تلاش مجدد…");
                sleeper.sleep(INQUIRY_RETRY_MILLIS);
            }
        }

        logger.accept("عملیات به پایان رسید.");
        return results;
    }

    /** واکشی وضعیت دستی همه صورتحساب‌های ارسال‌شده. */
    public void refreshStatuses(List<SendResult> results, String tokenPassword, Consumer<String> logger)
            throws Exception {
        // Records are split so that each one is queried only once: by UID when it has one, and by
        // reference number only when its UID is null or blank.
        List<SendResult> withUid = results.stream()
                .filter(r -> r.getUid() != null && !r.getUid().isBlank())
                .collect(Collectors.toList());
        List<SendResult> refOnly = results.stream()
                .filter(r -> r.getUid() == null || r.getUid().isBlank())
                .filter(r -> r.getReferenceNumber() != null && !r.getReferenceNumber().isBlank())
                .collect(Collectors.toList());
        if (withUid.isEmpty() && refOnly.isEmpty()) {
            logger.accept("صورتحساب ارسال‌شده‌ای برای استعلام وجود ندارد.");
            return;
        }
        // The API client is built only after confirming there is something to query.
        TaxApi taxApi = buildTaxApi(tokenPassword);
        if (!withUid.isEmpty()) {
            // Duplicate UIDs are removed from the request, and the map lookup then applies the
            // same result to every record that shares a UID.
            List<String> uids = withUid.stream().map(SendResult::getUid).distinct().collect(Collectors.toList());
            logger.accept("استعلام با UID برای " + uids.size() + " صورتحساب…");
            try {
                Map<String, InquiryResultModel> byUid = inquireByUid(taxApi, uids);
                for (SendResult r : withUid) {
                    InquiryResultModel res = byUid.get(r.getUid());
                    if (res != null) {
                        applyInquiry(r, res);
                    }
                }
            } catch (Exception e) {
                // Unlike sendAndInquire, a failure here aborts the refresh with an
                // IllegalStateException. If the UID query fails, the reference-number query is not
                // run.
                String msg = explainApiFailure(e);
                log.warn("استعلام دستی با UID ناموفق: {}", msg, e);
                throw new IllegalStateException(msg, e);
            }
        }
        if (!refOnly.isEmpty()) {
            List<String> referenceNumbers = refOnly.stream()
                    .map(SendResult::getReferenceNumber)
                    .distinct()
                    .collect(Collectors.toList());
            logger.accept("استعلام با شماره پیگیری برای " + referenceNumbers.size() + " صورتحساب…");
            try {
                Map<String, InquiryResultModel> byRef = inquireByReference(taxApi, referenceNumbers);
                for (SendResult r : refOnly) {
                    InquiryResultModel res = byRef.get(r.getReferenceNumber());
                    if (res != null) {
                        applyInquiry(r, res);
                    }
                }
            } catch (Exception e) {
                String msg = explainApiFailure(e);
                log.warn("استعلام با شماره پیگیری ناموفق: {}", msg, e);
                throw new IllegalStateException(msg, e);
            }
        }
        logger.accept("استعلام به پایان رسید.");
    }

    /** استعلام با fiscalId و لیست UID؛ کلید نقشه همان uid است. */
    private Map<String, InquiryResultModel> inquireByUid(TaxApi taxApi, List<String> uids) {
        // The fiscal id is the normalized memory id. Result models without a UID are dropped, and
        // if two models share a UID, the later one wins.
        InquiryByUidDto dto = InquiryByUidDto.builder()
                .fiscalId(TaxIdSupport.normalizeMemoryId(config.getMemoryId()))
                .uidList(uids)
                .build();
        List<InquiryResultModel> models = taxApi.inquiryByUid(dto);
        Map<String, InquiryResultModel> map = new HashMap<>();
        for (InquiryResultModel m : models) {
            if (m.getUid() != null) {
                map.put(m.getUid(), m);
            }
        }
        return map;
    }

    private Map<String, InquiryResultModel> inquireByReference(TaxApi taxApi, List<String> referenceNumbers) {
        InquiryByReferenceNumberDto dto = InquiryByReferenceNumberDto.builder()
                .referenceNumbers(referenceNumbers)
                .build();
        // This request carries only the reference numbers, with no fiscal id. Models without a
        // reference number are dropped, and the last duplicate wins.
        List<InquiryResultModel> models = taxApi.inquiryByReferenceId(dto);
        Map<String, InquiryResultModel> map = new HashMap<>();
        for (InquiryResultModel m : models) {
            if (m.getReferenceNumber() != null) {
                map.put(m.getReferenceNumber(), m);
            }
        }
        return map;
    }

    /** اعمال وضعیت و خطاها از آخرین پاسخ استعلام روی رکورد نتیجه. */
    private void applyInquiry(SendResult r, InquiryResultModel res) {
        // The lists are cleared first so that repeated inquiries on the same record replace
        // earlier errors and warnings instead of adding to them.
        r.getErrors().clear();
        r.getWarnings().clear();
        String status = res.getStatus();
        // The stage is set before the message switch below, which reads it.
        r.setStage(mapStage(status));

        InvoiceValidationResponseModel data = res.getData();
        if (data != null) {
            if (data.getError() != null) {
                for (InvoiceErrorModel e : data.getError()) {
                    r.getErrors().add(format(e));
                }
            }
            if (data.getWarning() != null) {
                for (InvoiceErrorModel w : data.getWarning()) {
                    r.getWarnings().add(format(w));
                }
            }
        }
        switch (r.getStage()) {
            case SUCCESS -> {
                if (!r.getWarnings().isEmpty()) {
                    r.setMessage("با موفقیت ثبت شد (با هشدار): " + String.join(" | ", r.getWarnings()));
                } else {
                    r.setMessage("با موفقیت در کارپوشه ثبت شد.");
                }
            }
            case FAILED -> r.setMessage("رد شد: " + formatFailedMessage(r));
            case IN_PROGRESS -> r.setMessage("در صف بررسی سامانه است.");
            case TIMEOUT -> r.setMessage("پردازش بیش از حد طول کشید (TIMEOUT).");
            case NOT_FOUND -> r.setMessage("شماره پیگیری در سامانه یافت نشد.");
            default -> r.setMessage("وضعیت: " + status);
        }
    }

    /**
     * A null status or any unrecognized status maps to IN_PROGRESS, which keeps the retry loop in
     * sendAndInquire polling. Matching ignores case, so "pending" becomes "PENDING" and maps to
     * IN_PROGRESS.
     */
    private static SendResult.Stage mapStage(String status) {
        if (status == null) {
            return SendResult.Stage.IN_PROGRESS;
        }
        return switch (status.toUpperCase()) {
            case "SUCCESS" -> SendResult.Stage.SUCCESS;
            case "FAILED" -> SendResult.Stage.FAILED;
            case "TIMEOUT" -> SendResult.Stage.TIMEOUT;
            case "NOT_FOUND" -> SendResult.Stage.NOT_FOUND;
            case "IN_PROGRESS", "PENDING" -> SendResult.Stage.IN_PROGRESS;
            default -> SendResult.Stage.IN_PROGRESS;
        };
    }

    /**
     * A null model gives an empty string, and missing parts count as empty. For example, code "E1"
     * with message "bad" gives "[E1] bad", while a blank code gives just "bad".
     */
    private static String format(InvoiceErrorModel e) {
        if (e == null) {
            return "";
        }
        String code = e.getCode() == null ? "" : e.getCode();
        String msg = e.getMessage() == null ? "" : e.getMessage();
        return code.isBlank() ? msg : "[" + code + "] " + msg;
    }

    /** برای خطای 0300101 راهنمای اضافه می‌افزاید؛ در غیر این صورت فقط خطاهای سامانه. */
    private static String formatFailedMessage(SendResult r) {
        // When there are no errors, a generic text is used; otherwise the errors are joined with "
        // | ". The code is searched for in the joined string, so it triggers the hint whether it
        // appears in an error's code or in its message text.
        String errors = r.getErrors().isEmpty() ? "خطای نامشخص" : String.join(" | ", r.getErrors());
        if (errors.contains("0300101")) {
            return errors
                    + " — کارپوشه مودیان را برای همین سریال (inno) بررسی کنید؛ اگر قبلاً ارسال شده، فایل JSON را دوباره از سایت بگیرید (سریال جدید) یا شناسه مالیاتی ثبت‌شده در کارپوشه را در اپ استعلام کنید.";
        }
        return errors;
    }

    /**
     * A recorded HTTP failure explanation is preferred over the exception's root message.
     */
    private static String explainApiFailure(Exception e) {
        MoadianLastHttpError.Entry http = MoadianLastHttpError.poll();
        if (http != null) {
            return MoadianAuthErrorMessages.explainHttpFailure(http);
        }
        return ExceptionMessages.rootMessage(e);
    }

    /**
     * Follows getCause until it reaches null or a cause that is its own cause. If the deepest
     * message is null, the class's simple name is returned instead. For example, a
     * RuntimeException wrapping an IOException("timeout") gives "timeout".
     */
    private static String rootMessage(Throwable t) {
        Throwable cur = t;
        while (cur.getCause() != null && cur.getCause() != cur) {
            cur = cur.getCause();
        }
        return cur.getMessage() == null ? cur.getClass().getSimpleName() : cur.getMessage();
    }

    /** تأخیر قابل جایگزینی بین مراحل ارسال و استعلام. */
    public interface Sleeper {
        /**
         * No call site in this class catches InterruptedException, so an interrupted sleep ends
         * sendAndInquire through its throws clause and returns no results.
         */
        void sleep(long millis) throws InterruptedException;
    }
}
