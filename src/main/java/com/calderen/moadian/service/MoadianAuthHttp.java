/*
 * Sends signed requests to the tax API through the SDK's HttpClient, on either the configured base
 * URL or the fixed workbench base. The static factories build, for each instance, a fresh mapper,
 * URL properties, request provider and client. Instance methods turn a relative path into an
 * OkHttp request and pass it to the client together with a nonce request from the request
 * provider. runWorkbenchWithFallback retries an operation once on the workbench base when the last
 * HTTP error recorded in MoadianLastHttpError is 404 or 405. That holder is the only state shared
 * between calls.
 */
package com.calderen.moadian.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calderen.moadian.config.AppConfig;
import com.calderen.moadian.net.MoadianLastHttpError;
import com.calderen.moadian.net.MoadianTaxApiSupport;
import com.calderen.moadian.service.payment.InvoicePaymentRequestDto;
import com.calderen.moadian.service.payment.InvoicePaymentResponseDto;
import com.calderen.moadian.util.TaxIdSupport;

import ir.gov.gartevex.tpis.sdk.clients.HttpClient;
import ir.gov.gartevex.tpis.sdk.cryptography.Signatory;
import ir.gov.gartevex.tpis.sdk.properties.DefaultHttpHeadersProperties;
import ir.gov.gartevex.tpis.sdk.properties.DefaultUrlProperties;
import ir.gov.gartevex.tpis.sdk.properties.TaxProperties;
import ir.gov.gartevex.tpis.sdk.providers.HttpUrlProvider;
import ir.gov.gartevex.tpis.sdk.providers.HttpUrlProviderImpl;
import ir.gov.gartevex.tpis.sdk.providers.RequestProvider;
import ir.gov.gartevex.tpis.sdk.providers.RequestProviderImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ارسال درخواست‌های امضاشده با {@link ir.gov.gartevex.tpis.sdk.clients.HttpClient} روی یک پایهٔ قابل انتخاب.
 */
final class MoadianAuthHttp {

    private static final Logger log = LoggerFactory.getLogger(MoadianAuthHttp.class);

    /**
     * Media type of every POST body built by postJson.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final String INVOICE_PAYMENT_PATH = "invoice-payment";
    private static final String INQUIRY_INVOICE_STATUS_PATH = "inquiry-invoice-status";

    private final HttpClient httpClient;
    private final RequestProvider requestProvider;
    private final DefaultUrlProperties urlProperties;
    private final ObjectMapper mapper;
    /**
     * Kept only for callers through baseLabel(); it plays no part in building or sending requests.
     */
    private final String baseLabel;

    private MoadianAuthHttp(
            HttpClient httpClient,
            RequestProvider requestProvider,
            DefaultUrlProperties urlProperties,
            ObjectMapper mapper,
            String baseLabel
    ) {
        this.httpClient = httpClient;
        this.requestProvider = requestProvider;
        this.urlProperties = urlProperties;
        this.mapper = mapper;
        this.baseLabel = baseLabel;
    }

    /** پایهٔ اصلی از تنظیمات ({@code requestsmanager}) */
    static MoadianAuthHttp create(AppConfig config, Signatory signatory) {
        return createWithBase(config, signatory, config.getApiUrl(), "requestsmanager");
    }

    /** پایهٔ کارپوشه مالیاتی ({@code workbench}) */
    static MoadianAuthHttp createForWorkbench(AppConfig config, Signatory signatory) {
        return createWithBase(config, signatory, AppConfig.DEFAULT_WORKBENCH_API_URL, "workbench");
    }

    /**
     * Every call builds a new mapper, URL provider, request provider and client, so instances made
     * for the two bases share no objects.
     */
    private static MoadianAuthHttp createWithBase(
            AppConfig config,
            Signatory signatory,
            String baseUrl,
            String baseLabel
    ) {
        // Unknown JSON properties are ignored, so response fields missing from the DTOs do not
        // fail deserialization.
        ObjectMapper mapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        DefaultUrlProperties urlProperties = new DefaultUrlProperties(baseUrl);
        HttpUrlProvider httpUrlProvider = new HttpUrlProviderImpl(urlProperties);
        RequestProvider requestProvider = new RequestProviderImpl(mapper, httpUrlProvider);
        // The configured memory id goes through TaxIdSupport.normalizeMemoryId before it reaches
        // the client's tax properties.
        TaxProperties taxProperties = new TaxProperties(TaxIdSupport.normalizeMemoryId(config.getMemoryId()));
        HttpClient httpClient = MoadianTaxApiSupport.createHttpClient(
                config,
                signatory,
                taxProperties,
                new DefaultHttpHeadersProperties()
        );
        return new MoadianAuthHttp(httpClient, requestProvider, urlProperties, mapper, baseLabel);
    }

    @FunctionalInterface
    interface WorkbenchOperation<T> {
        /**
         * Declared to throw Exception so that runWorkbenchWithFallback can catch any failure of
         * the first attempt and inspect the recorded HTTP error.
         */
        T run(MoadianAuthHttp http) throws Exception;
    }

    /**
     * اجرای عملیات کارپوشه روی <b>requestsmanager</b>؛ در صورت <b>404 / 405</b> روی همان مسیر،
     * یک بار پایهٔ {@code https://tp.gartevex.gov.ir/workbench} با عملیات جایگزین می‌شود.
     */
    static <T> T runWorkbenchWithFallback(
            AppConfig config,
            Signatory signatory,
            WorkbenchOperation<T> op
    ) throws Exception {
        // The first attempt always uses the configured base; any exception from it leads to the
        // recorded-error check.
        try {
            return op.run(create(config, signatory));
        } catch (Exception primaryEx) {
            // The recorded entry decides between a retry and a rethrow. For example, status 404 or
            // 405 retries on workbench, status 500 rethrows, and no entry at all rethrows.
            MoadianLastHttpError.Entry http = MoadianLastHttpError.poll();
            if (!shouldFallbackToWorkbench(http)) {
                // When there is no fallback, the polled entry is recorded again before the
                // original exception is rethrown.
                if (http != null) {
                    MoadianLastHttpError.record(
                            http.statusCode(), http.method(), http.url(), http.body());
                }
                throw primaryEx;
            }
            // The entry cannot be null here, because shouldFallbackToWorkbench returns false for
            // null.
            log.info(
                    "تلاش مجدد API کارپوشه از workbench پس از HTTP {} ({})",
                    http.statusCode(),
                    abbreviate(http.url()));
            // Only one retry happens, and any exception from it propagates unchanged.
            return op.run(createForWorkbench(config, signatory));
        }
    }

    /**
     * Always posts on the configured base, without the workbench fallback.
     */
    static InvoicePaymentResponseDto postInvoicePayment(
            AppConfig config,
            Signatory signatory,
            InvoicePaymentRequestDto dto
    ) throws Exception {
        MoadianAuthHttp http = create(config, signatory);
        return http.postJson(http.invoicePaymentPath(), dto, InvoicePaymentResponseDto.class);
    }

    private static boolean shouldFallbackToWorkbench(MoadianLastHttpError.Entry http) {
        if (http == null) {
            return false;
        }
        int code = http.statusCode();
        return code == 404 || code == 405;
    }

    private static String abbreviate(String url) {
        if (url == null || url.isBlank()) {
            return "";
        }
        int q = url.indexOf('?');
        return q > 0 ? url.substring(0, q) + "?…" : url;
    }

    /**
     * GET {@code inquiry-invoice-status} — پارامترهای تکراری {@code taxIds}.
     */
    JsonNode inquiryInvoiceStatus(List<String> taxIds) throws Exception {
        // The list is normalized before the request is built, and the response is returned as a
        // raw JsonNode tree.
        Request request = buildInquiryRequest(taxIds);
        return httpClient.sendRequest(request, requestProvider.getNonceRequest(), JsonNode.class);
    }

    /**
     * POST JSON به مسیر نسبی با همان امضای {@link HttpClient}.
     */
    <T> T postJson(String relativePath, Object body, Class<T> responseType) throws Exception {
        // The body is serialized with the same mapper as the request provider, so both share the
        // unknown-property setting.
        String json = mapper.writeValueAsString(body);
        RequestBody requestBody = RequestBody.create(json, JSON);
        // The relative path is resolved against this instance's base. An unparseable result throws
        // IllegalStateException before anything is sent.
        HttpUrl url = HttpUrl.parse(urlProperties.getUrl(relativePath));
        if (url == null) {
            throw new IllegalStateException("آدرس وب‌سرویس نامعتبر است: " + relativePath);
        }
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .header("Content-Type", "application/json; charset=utf-8")
                .build();
        return httpClient.sendRequest(request, requestProvider.getNonceRequest(), responseType);
    }

    /**
     * GET نسبی با پارامترهای تکراری {@code queryParamName}، مشابه
     * {@link #inquiryInvoiceStatus} برای {@code taxIds}.
     */
    <T> T get(String relativePath, List<String> repeatedQueryValues, String queryParamName, TypeReference<T> typeRef) throws Exception {
        Request request = buildGetRequest(relativePath, repeatedQueryValues, queryParamName);
        return httpClient.sendRequest(request, requestProvider.getNonceRequest(), typeRef);
    }

    <T> T get(String relativePath, List<String> repeatedQueryValues, String queryParamName, Class<T> responseType) throws Exception {
        Request request = buildGetRequest(relativePath, repeatedQueryValues, queryParamName);
        return httpClient.sendRequest(request, requestProvider.getNonceRequest(), responseType);
    }

    /**
     * Blank and null ids are dropped, and the rest are trimmed and upper-cased with Locale.ROOT so
     * the result does not depend on the default locale. For example, [" ab12 ", null, ""] becomes
     * ["AB12"]. A null list yields a request with no taxIds parameter.
     */
    private Request buildInquiryRequest(List<String> taxIds) {
        List<String> normalized = new ArrayList<>();
        if (taxIds != null) {
            for (String s : taxIds) {
                if (s == null || s.isBlank()) {
                    continue;
                }
                normalized.add(s.trim().toUpperCase(Locale.ROOT));
            }
        }
        return buildGetRequest(INQUIRY_INVOICE_STATUS_PATH, normalized, "taxIds");
    }

    /**
     * Each non-blank value becomes its own parameter with the same name. For example, ["A", "B"]
     * gives ?taxIds=A&taxIds=B. Values are trimmed but not upper-cased here, and a null or
     * all-blank list gives the bare URL.
     */
    private Request buildGetRequest(String relativePath, List<String> repeatedQueryValues, String queryParamName) {
        String url = urlProperties.getUrl(relativePath);
        HttpUrl parsed = HttpUrl.parse(url);
        if (parsed == null) {
            throw new IllegalStateException("آدرس وب‌سرویس نامعتبر است: " + url);
        }

        HttpUrl.Builder builder = parsed.newBuilder();
        if (repeatedQueryValues != null) {
            for (String v : repeatedQueryValues) {
                if (v == null || v.isBlank()) {
                    continue;
                }
                builder.addQueryParameter(queryParamName, v.trim());
            }
        }

        return new Request.Builder().url(builder.build()).get().build();
    }

    /**
     * Relative path used by postInvoicePayment, resolved against the instance's base.
     */
    String invoicePaymentPath() {
        return INVOICE_PAYMENT_PATH;
    }

    /**
     * Relative path that inquiryInvoiceStatus queries.
     */
    String inquiryInvoiceStatusPath() {
        return INQUIRY_INVOICE_STATUS_PATH;
    }

    /** {@code requestsmanager} یا {@code workbench} */
    String baseLabel() {
        // Set by the factory that built this instance.
        return baseLabel;
    }
}
