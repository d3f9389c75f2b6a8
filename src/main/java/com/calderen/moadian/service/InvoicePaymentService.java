/*
 * Registers a payment for an already-issued invoice with the Moadian tax system, and turns every
 * outcome into an InvoicePaymentResult rather than an exception. registerPayment validates the
 * input locally, then inside MoadianHttpRetry builds a Signatory, checks the invoice's workbench
 * status, builds the request DTO and posts it. interpretPaymentResponse and paymentErrorHint turn
 * the reply into readable messages. The static helpers read a ParsedInvoice header to detect
 * installment invoices and to suggest an amount to pay.
 */
package com.calderen.moadian.service;

import com.calderen.moadian.config.AppConfig;
import com.calderen.moadian.net.MoadianConnectionProbe;
import com.calderen.moadian.net.MoadianHttpRetry;
import com.calderen.moadian.net.MoadianLastHttpError;
import com.calderen.moadian.service.payment.InvoicePaymentInput;
import com.calderen.moadian.service.payment.InvoicePaymentRequestDto;
import com.calderen.moadian.service.payment.InvoicePaymentResponseDto;
import com.calderen.moadian.service.payment.InvoicePaymentResult;
import com.calderen.moadian.service.workbench.InvoiceWorkbenchStatusDto;
import com.calderen.moadian.service.workbench.WorkbenchStatusLabels;
import com.calderen.moadian.util.ExceptionMessages;
import com.calderen.moadian.util.MoadianAuthErrorMessages;

import ir.gov.gartevex.tpis.sdk.cryptography.Signatory;
import ir.gov.gartevex.tpis.sdk.dto.HeaderDto;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvoicePaymentService {

    private static final Logger log = LoggerFactory.getLogger(InvoicePaymentService.class);

    /**
     * Value of the header's setm field that isInstallmentInvoice treats as an installment invoice.
     */
    public static final int SETTLEMENT_INSTALLMENT = 2;

    private final AppConfig config;

    public InvoicePaymentService(AppConfig config) {
        this.config = config;
    }

    /**
     * ثبت پرداخت صورتحساب در سامانه مودیان، پس از بررسی وضعیت آن در کارپوشه.
     */
    public InvoicePaymentResult registerPayment(InvoicePaymentInput input, String tokenPassword) {
        // Local checks run once, before any network call or retry, so bad input never reaches the
        // server.
        String validation = validate(input);
        if (validation != null) {
            return InvoicePaymentResult.fail(validation);
        }
        try {
            // The lambda receives the attempt number. Any exception it throws escapes run and
            // lands in the catch below.
            return MoadianHttpRetry.run(attempt -> {
            // The connection probe runs only on the first attempt. A probe failure is only logged,
            // and the payment attempt continues.
            if (attempt == 1) {
                try {
                    MoadianConnectionProbe.verifyReachable(config);
                } catch (Exception probeEx) {
                    log.warn("پیش‌آزمایش اتصال قبل از ثبت پرداخت ناموفق بود: {}", probeEx.getMessage());
                }
            } else {
                log.info("تلاش مجدد ثبت پرداخت ({}/{})", attempt, MoadianHttpRetry.MAX_ATTEMPTS);
            }
            // The signatory is rebuilt on each attempt from the config and the token password.
            Signatory signatory = MoadianSignatorySupport.build(config, tokenPassword);
            // The tax ID is normalized before the workbench check and the request, so " a1b2 "
            // becomes "A1B2".
            String taxId = input.getTaxId() == null ? "" : input.getTaxId().trim().toUpperCase();
            // A non-null value is a blocking reason, returned as a failure without posting the
            // payment.
            String workbenchIssue = verifyWorkbenchReady(config, signatory, taxId);
            if (workbenchIssue != null) {
                return InvoicePaymentResult.fail(workbenchIssue);
            }

            InvoicePaymentRequestDto dto = new InvoicePaymentRequestDto();
            dto.setTaxId(taxId);
            dto.setPaidAmount(input.getPaidAmountRial());
            dto.setPaymentDate(input.getPaymentDateEpochMs());
            dto.setPaymentMethod(input.getPaymentMethod().apiValue());
            // The optional terminal and reference numbers are sent only when they are non-blank,
            // and trimmed.
            if (notBlank(input.getTerminalNumber())) {
                dto.setTerminalNumber(input.getTerminalNumber().trim());
            }
            if (notBlank(input.getPaymentReferenceNumber())) {
                dto.setReferenceNumber(input.getPaymentReferenceNumber().trim());
            }

            log.info("ارسال invoice-payment: taxId={} amount={} method={}",
                    taxId, dto.getPaidAmount(), dto.getPaymentMethod());
            InvoicePaymentResponseDto response = MoadianAuthHttp.postInvoicePayment(config, signatory, dto);
            return interpretPaymentResponse(response);
            });
        } catch (Exception e) {
            // If an HTTP error was recorded, its explanation replaces the generic exception-chain
            // message.
            MoadianLastHttpError.Entry http = MoadianLastHttpError.poll();
            if (http != null) {
                String explained = MoadianAuthErrorMessages.explainHttpFailure(http);
                log.error("ثبت پرداخت صورتحساب ناموفق بود: {}", explained, e);
                return InvoicePaymentResult.fail(explained);
            }
            log.error("ثبت پرداخت صورتحساب ناموفق بود", e);
            return InvoicePaymentResult.fail("خطا در ثبت پرداخت: " + ExceptionMessages.fullChain(e));
        }
    }

    /**
     * A null reply fails. A requestStatus of "SUCCESS" in any letter case succeeds. Anything else
     * fails with the server's errors joined into the message.
     */
    private InvoicePaymentResult interpretPaymentResponse(InvoicePaymentResponseDto response) {
        if (response == null) {
            return InvoicePaymentResult.fail("پاسخ خالی از سامانه مودیان دریافت شد.");
        }
        if ("SUCCESS".equalsIgnoreCase(response.getRequestStatus())) {
            return InvoicePaymentResult.ok(
                    "پرداخت با موفقیت در سامانه مودیان ثبت شد.");
        }
        // This generic failure message is returned only when the reply carries no usable error
        // entries.
        InvoicePaymentResult result = new InvoicePaymentResult(false, "ثبت پرداخت ناموفق بود.");
        if (response.getError() != null) {
            for (InvoicePaymentResponseDto.InvoicePaymentErrorDto e : response.getError()) {
                if (e == null) {
                    continue;
                }
                String code = e.getCode() == null ? "" : e.getCode();
                String msg = e.getMessage() == null ? "" : e.getMessage();
                // An error with code "10006" and message "x" becomes "[10006] x", with the hint
                // appended after " — ".
                String line = code.isBlank() ? msg : "[" + code + "] " + msg;
                String hint = paymentErrorHint(code, msg);
                result.addError(hint == null ? line : line + " — " + hint);
            }
        }
        // With two errors "[1] a" and "[2] b", the message becomes "[1] a | [2] b".
        if (!result.getErrors().isEmpty()) {
            return new InvoicePaymentResult(false,
                    String.join(" | ", result.getErrors()));
        }
        return result;
    }

    /**
     * Returns extra advice for code "10006" or for a message containing the quoted workbench
     * phrase, and null otherwise.
     */
    private static String paymentErrorHint(String code, String message) {
        if ("10006".equals(code)) {
            return "این صورتحساب در کارپوشه «عدم نیاز به واکنش» یا وضعیت مشابه دارد. "
                    + "API فقط «تأیید شده»، «تأیید سیستمی» و «در انتظار واکنش» را می‌پذیرد. "
                    + "اطلاعات خریدار (شناسه/کد اقتصادی، کد ملی، کد پستی) و نوع صورتحساب را بررسی کنید.";
        }
        if (message != null && message.contains("عدم نیاز به واکنش")) {
            return "اطلاعات خریدار یا نوع صورتحساب را بررسی کنید.";
        }
        return null;
    }

    /**
     * Returns null when payment may proceed, or a user-facing reason when the workbench state
     * blocks it.
     */
    private String verifyWorkbenchReady(AppConfig config, Signatory signatory, String taxId) {
        // A blank tax ID skips the check. validate already rejects blank IDs before this is
        // reached.
        if (taxId.isBlank()) {
            return null;
        }
        try {
            List<InvoiceWorkbenchStatusDto> statuses = InvoiceWorkbenchStatusService.parseWorkbenchResponse(
                    MoadianAuthHttp.runWorkbenchWithFallback(config, signatory,
                            http -> http.inquiryInvoiceStatus(List.of(taxId))));
            // Only the first status entry is examined, because the inquiry asks about a single tax
            // ID.
            if (statuses.isEmpty()) {
                return "صورتحساب در کارپوشه مودیان یافت نشد. ابتدا ارسال را کامل کنید و در تب صورتحساب‌ها «استعلام وضعیت کارپوشه» بزنید.";
            }
            InvoiceWorkbenchStatusDto dto = statuses.get(0);
            if (dto.getError() != null && !dto.getError().isBlank()) {
                // The error code is matched after trimming and upper-casing. Codes other than
                // ACCESS_DENIED and NOT_FOUND fall through to the status check.
                String err = dto.getError().trim().toUpperCase();
                if ("ACCESS_DENIED".equals(err)) {
                    return "دسترسی به کارپوشه برای این شناسه مالیاتی رد شد. Memory ID اپ باید با صادرکننده صورتحساب یکی باشد.";
                }
                if ("NOT_FOUND".equals(err)) {
                    return "شناسه مالیاتی در کارپوشه مودیان یافت نشد.";
                }
            }
            String status = dto.getInvoiceStatus() == null ? "" : dto.getInvoiceStatus().trim().toUpperCase();
            // A missing or blank status counts as ready, so payment is not blocked on absent data.
            if (status.isBlank() || WorkbenchStatusLabels.isReadyForPayment(status)) {
                return null;
            }
            // The raw, un-normalized status is passed on to build the blocking message.
            return WorkbenchStatusLabels.paymentBlockedReason(dto.getInvoiceStatus());
        } catch (Exception e) {
            // Any failure of the inquiry itself does not block payment. A 401 is only logged with
            // its explanation.
            MoadianLastHttpError.Entry http = MoadianLastHttpError.poll();
            if (http != null && http.statusCode() == 401) {
                log.warn("استعلام کارپوشه قبل از پرداخت با 401 ناموفق بود — ادامه ثبت پرداخت: {}",
                        MoadianAuthErrorMessages.explainHttpFailure(http));
                return null;
            }
            log.warn("استعلام کارپوشه قبل از پرداخت ناموفق بود (ادامه ثبت پرداخت): {}", e.getMessage());
            return null;
        }
    }

    /**
     * Returns false on any null link in the parsed → invoice → header chain.
     */
    public static boolean isInstallmentInvoice(ParsedInvoice parsed) {
        if (parsed == null || parsed.getInvoice() == null || parsed.getInvoice().getHeader() == null) {
            return false;
        }
        HeaderDto header = parsed.getInvoice().getHeader();
        Integer setm = header.getSetm();
        return setm != null && setm == SETTLEMENT_INSTALLMENT;
    }

    /**
     * The first positive value wins: insp, then tbill, then the parsed total. With insp 0 and
     * tbill 5000, the result is 5000. The caller must supply a parsed invoice with a non-null
     * header.
     */
    public static long suggestedPaidAmountRial(ParsedInvoice parsed) {
        HeaderDto header = parsed.getInvoice().getHeader();
        if (header.getInsp() != null && header.getInsp() > 0) {
            return header.getInsp();
        }
        if (header.getTbill() != null && header.getTbill() > 0) {
            return header.getTbill();
        }
        return parsed.getTotalRial();
    }

    /**
     * Returns the first failing rule's message, or null when all pass. The config check comes
     * first, so a broken connection setup is reported before field errors.
     */
    private String validate(InvoicePaymentInput input) {
        if (config.validationError() != null) {
            return "تنظیمات اتصال کامل نیست: " + config.validationError();
        }
        if (input.getTaxId() == null || input.getTaxId().isBlank()) {
            return "شناسه مالیاتی صورتحساب الزامی است.";
        }
        // Zero or negative amounts and dates are rejected. Only positive values are sent.
        if (input.getPaidAmountRial() <= 0) {
            return "مبلغ پرداخت باید بزرگ‌تر از صفر باشد.";
        }
        if (input.getPaymentDateEpochMs() <= 0) {
            return "تاریخ پرداخت نامعتبر است.";
        }
        if (input.getPaymentMethod() == null) {
            return "روش پرداخت را انتخاب کنید.";
        }
        return null;
    }

    private static boolean notBlank(String s) {
        return s != null && !s.isBlank();
    }
}
