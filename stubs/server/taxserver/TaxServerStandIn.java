/*
 * Stand-in for the tax authority's server (not the real server), for tests and tries only.
 * It speaks the protocol of the SDK stand-in in stubs/sdk: nonces and signed tokens, packets
 * signed by the sender and encrypted to this server's key, invoice outcomes decided from the
 * invoice itself, inquiries, workbench status and payment registration. See README.
 */
package taxserver;

import com.calderen.moadian.service.payment.InvoicePaymentRequestDto;
import com.calderen.moadian.service.payment.InvoicePaymentResponseDto;
import com.calderen.moadian.service.workbench.InvoiceWorkbenchStatusDto;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.util.Base64;
import com.nimbusds.jose.util.X509CertUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import ir.gov.gartevex.tpis.sdk.algorithms.VerhoeffAlgorithm;
import ir.gov.gartevex.tpis.sdk.dto.HeaderDto;
import ir.gov.gartevex.tpis.sdk.dto.InquiryByReferenceNumberDto;
import ir.gov.gartevex.tpis.sdk.dto.InquiryByUidDto;
import ir.gov.gartevex.tpis.sdk.dto.InvoiceDto;
import ir.gov.gartevex.tpis.sdk.dto.PacketDto;
import ir.gov.gartevex.tpis.sdk.models.FiscalFullInformationModel;
import ir.gov.gartevex.tpis.sdk.models.InquiryResultModel;
import ir.gov.gartevex.tpis.sdk.models.InvoiceErrorModel;
import ir.gov.gartevex.tpis.sdk.models.InvoiceResponseModel;
import ir.gov.gartevex.tpis.sdk.models.InvoiceValidationResponseModel;
import ir.gov.gartevex.tpis.sdk.models.ServerInformationModel;
import ir.gov.gartevex.tpis.sdk.providers.TaxIdProvider;
import ir.gov.gartevex.tpis.sdk.providers.TaxIdProviderImpl;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public class TaxServerStandIn {

    private static final Set<String> PAYABLE = Set.of("APPROVED", "SYSTEMIC_APPROVED", "AWAITING_REACTION");

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpServer server;
    private final KeyPair keys;
    private final String keyId = UUID.randomUUID().toString();
    private final Map<String, FiscalFullInformationModel> taxpayers;
    private final TaxIdProvider taxIds = new TaxIdProviderImpl(new VerhoeffAlgorithm());
    /** Issued nonces and their expiry; a nonce is removed when a token uses it. */
    private final Map<String, Instant> nonces = new HashMap<>();
    /**
     * Invoices, like the nonces and accepted serials beside them, are kept only in memory, so all
     * of them are lost when the process stops, whereas the tax authority's own server keeps what
     * it has received.
     */
    private final List<Invoice> invoices = new ArrayList<>();
    private final Set<String> acceptedSerials = new HashSet<>();

    /** One received invoice: its sender, header, outcome, and the payments made against it. */
    private static final class Invoice {
        String memoryId;
        HeaderDto header;
        InquiryResultModel result;
        long paid;
    }

    /** An HTTP error answer. */
    private static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public TaxServerStandIn(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        try (InputStream in = TaxServerStandIn.class.getResourceAsStream("taxpayers.json")) {
            taxpayers = mapper.readValue(in, new TypeReference<Map<String, FiscalFullInformationModel>>() { });
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the port given as the first argument, 8765 by default, and runs until stopped. */
    public static void main(String[] args) throws Exception {
        TaxServerStandIn standIn = new TaxServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Tax server stand-in: " + standIn.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/requestsmanager";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            int api = path.indexOf("/api/v2/");
            String op = api < 0 ? "" : path.substring(api + "/api/v2/".length());
            Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            Object answer;
            try {
                if (op.equals("nonce")) {
                    answer = nonce(query);
                } else {
                    answer = answer(op, authenticate(exchange.getRequestHeaders().getFirst("Authorization")),
                            query, body);
                }
                reply(exchange, 200, answer);
            } catch (Refusal r) {
                reply(exchange, r.status, Map.of("error", r.getMessage()));
            } catch (Exception e) {
                reply(exchange, 400, Map.of("error", String.valueOf(e.getMessage())));
            }
        }
    }

    private Object answer(String op, String clientId, Map<String, List<String>> query, byte[] body)
            throws Exception {
        switch (op) {
            case "server-information":
                return new ServerInformationModel(Base64.encode(keys.getPublic().getEncoded()).toString(), keyId);
            case "fiscal-information":
                if (!clientId.equals(first(query, "memoryId"))) {
                    throw new Refusal(403, "memoryId is not the token's clientId");
                }
                return taxpayers.get(clientId);
            case "invoice":
                List<InvoiceResponseModel> receipts = new ArrayList<>();
                for (PacketDto packet : mapper.readValue(body, new TypeReference<List<PacketDto>>() { })) {
                    receipts.add(receive(clientId, packet));
                }
                return receipts;
            case "inquiry-by-uid":
                List<InquiryResultModel> byUid = new ArrayList<>();
                for (String uid : mapper.readValue(body, InquiryByUidDto.class).getUidList()) {
                    byUid.add(find(clientId, i -> uid.equals(i.result.getUid()), uid, null));
                }
                return byUid;
            case "inquiry-by-reference-number":
                List<InquiryResultModel> byRef = new ArrayList<>();
                for (String ref : mapper.readValue(body, InquiryByReferenceNumberDto.class).getReferenceNumbers()) {
                    byRef.add(find(clientId, i -> ref.equals(i.result.getReferenceNumber()), null, ref));
                }
                return byRef;
            case "inquiry-invoice-status":
                List<InvoiceWorkbenchStatusDto> statuses = new ArrayList<>();
                for (String taxId : query.getOrDefault("taxIds", List.of())) {
                    statuses.add(workbenchStatus(clientId, taxId, accepted(taxId)));
                }
                return statuses;
            case "invoice-payment":
                return pay(clientId, mapper.readValue(body, InvoicePaymentRequestDto.class));
            default:
                throw new Refusal(404, "no such path: " + op);
        }
    }

    private Map<String, Object> nonce(Map<String, List<String>> query) {
        String ttl = first(query, "timeToLive");
        Instant expiry = Instant.now().plusSeconds(ttl == null ? 20 : Long.parseLong(ttl));
        String nonce = UUID.randomUUID().toString();
        nonces.put(nonce, expiry);
        return Map.of("nonce", nonce, "expDate", expiry.toEpochMilli());
    }

    /** Checks the bearer token and returns its clientId, or refuses with 401. */
    private String authenticate(String authorization) throws Exception {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            throw new Refusal(401, "missing bearer token");
        }
        JWSObject token = verified(JWSObject.parse(authorization.substring("Bearer ".length())));
        JsonNode claims = mapper.readTree(token.getPayload().toString());
        Instant expiry = nonces.remove(claims.path("nonce").asText());
        if (expiry == null || expiry.isBefore(Instant.now())) {
            throw new Refusal(401, "nonce unknown, used or expired");
        }
        String clientId = claims.path("clientId").asText();
        if (!taxpayers.containsKey(clientId)) {
            throw new Refusal(401, "unknown clientId: " + clientId);
        }
        return clientId;
    }

    /** The signature must verify with the x5c certificate, and that certificate be valid now. */
    private static JWSObject verified(JWSObject jws) throws Exception {
        List<Base64> chain = jws.getHeader().getX509CertChain();
        if (chain == null || chain.isEmpty()) {
            throw new Refusal(401, "no x5c certificate");
        }
        X509Certificate certificate = X509CertUtils.parse(chain.get(0).decode());
        try {
            certificate.checkValidity();
        } catch (CertificateException e) {
            throw new Refusal(401, "certificate not valid now");
        }
        if (!jws.verify(new RSASSAVerifier((RSAPublicKey) certificate.getPublicKey()))) {
            throw new Refusal(401, "signature does not verify");
        }
        return jws;
    }

    private InvoiceResponseModel receive(String clientId, PacketDto packet) throws Exception {
        JWEObject jwe = JWEObject.parse(packet.getData());
        if (!keyId.equals(jwe.getHeader().getKeyID())) {
            throw new Refusal(400, "packet not encrypted to the current server key");
        }
        jwe.decrypt(new RSADecrypter(keys.getPrivate()));
        JWSObject signed = verified(JWSObject.parse(jwe.getPayload().toString()));
        Invoice invoice = new Invoice();
        invoice.memoryId = clientId;
        invoice.header = mapper.readValue(signed.getPayload().toString(), InvoiceDto.class).getHeader();
        invoice.result = judge(clientId, invoice.header);
        invoice.result.setUid(packet.getUid());
        invoices.add(invoice);
        return new InvoiceResponseModel(packet.getUid(), invoice.result.getReferenceNumber(),
                invoice.header.getTaxid());
    }

    /** Decides the outcome from the invoice itself. */
    private InquiryResultModel judge(String clientId, HeaderDto header) {
        // The outcome is decided at once, from three checks only. The tax ID must equal one
        // rebuilt from the memory ID, the hex serial and the date. The memory ID and serial pair
        // must be new. For tob 1, tinb must be bid followed by "0001", and a mismatch gives only a
        // warning. The tax authority's server checks far more of an invoice than this.
        List<InvoiceErrorModel> errors = new ArrayList<>();
        List<InvoiceErrorModel> warnings = new ArrayList<>();
        String expected = header.getInno() == null || header.getIndatim() == null ? null
                : taxIds.generateTaxId(clientId, Long.parseLong(header.getInno(), 16),
                        Instant.ofEpochMilli(header.getIndatim()));
        String serial = clientId + "/" + header.getInno();
        if (expected == null || !expected.equals(header.getTaxid())) {
            errors.add(new InvoiceErrorModel("0100101",
                    "شناسه مالیاتی با شناسه حافظه، سریال و تاریخ صورتحساب همخوانی ندارد"));
        } else if (!acceptedSerials.add(serial)) {
            errors.add(new InvoiceErrorModel("0300101", "صورتحسابی با این سریال قبلاً ثبت شده است"));
        } else if (Objects.equals(header.getTob(), 1) && !Objects.equals(header.getTinb(), header.getBid() + "0001")) {
            warnings.add(new InvoiceErrorModel("1301001", "اطلاعات خریدار با اطلاعات ثبت‌شده همخوانی ندارد"));
        }
        return new InquiryResultModel(null, UUID.randomUUID().toString(), errors.isEmpty() ? "SUCCESS" : "FAILED",
                new InvoiceValidationResponseModel(errors, warnings));
    }

    private InquiryResultModel find(String clientId, Predicate<Invoice> match,
                                    String uid, String referenceNumber) {
        return invoices.stream().filter(i -> i.memoryId.equals(clientId)).filter(match)
                .map(i -> i.result).findFirst()
                .orElse(new InquiryResultModel(uid, referenceNumber, "NOT_FOUND", null));
    }

    /** The invoice with this tax ID that was accepted, or null. */
    private Invoice accepted(String taxId) {
        return invoices.stream().filter(i -> "SUCCESS".equals(i.result.getStatus()))
                .filter(i -> i.header.getTaxid().equalsIgnoreCase(taxId)).findFirst().orElse(null);
    }

    /** The workbench status of the accepted invoice found for this tax ID (null when none). */
    private InvoiceWorkbenchStatusDto workbenchStatus(String clientId, String taxId, Invoice invoice) {
        InvoiceWorkbenchStatusDto dto = new InvoiceWorkbenchStatusDto();
        dto.setTaxId(taxId);
        if (invoice == null) {
            dto.setError("NOT_FOUND");
        } else if (!invoice.memoryId.equals(clientId)) {
            dto.setError("ACCESS_DENIED");
        } else {
            boolean noReaction = Objects.equals(invoice.header.getInty(), 2)
                    || invoice.result.getData().getWarning().stream().anyMatch(w -> w.getCode().equals("1301001"));
            dto.setInvoiceStatus(noReaction ? "NO_NEED_REACTION" : "AWAITING_REACTION");
            dto.setArticle6Status("NOT_EXCEEDED");
        }
        return dto;
    }

    private InvoicePaymentResponseDto pay(String clientId, InvoicePaymentRequestDto request) {
        Invoice invoice = accepted(request.getTaxId());
        InvoiceWorkbenchStatusDto status = workbenchStatus(clientId, request.getTaxId(), invoice);
        if (status.getError() != null) {
            return failed("10001", "صورتحساب با این شناسه مالیاتی یافت نشد");
        }
        if (!PAYABLE.contains(status.getInvoiceStatus())) {
            return failed("10006", "وضعیت صورتحساب در کارپوشه «عدم نیاز به واکنش» است");
        }
        if (invoice.paid + request.getPaidAmount() > invoice.header.getTbill()) {
            return failed("10007", "مجموع پرداخت‌ها از مبلغ صورتحساب بیشتر است");
        }
        invoice.paid += request.getPaidAmount();
        InvoicePaymentResponseDto response = new InvoicePaymentResponseDto();
        response.setRequestStatus("SUCCESS");
        return response;
    }

    private static InvoicePaymentResponseDto failed(String code, String message) {
        InvoicePaymentResponseDto.InvoicePaymentErrorDto error = new InvoicePaymentResponseDto.InvoicePaymentErrorDto();
        error.setCode(code);
        error.setMessage(message);
        InvoicePaymentResponseDto response = new InvoicePaymentResponseDto();
        response.setRequestStatus("FAILED");
        response.setError(List.of(error));
        return response;
    }

    private void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = mapper.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                params.computeIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                        .add(kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null ? null : values.get(0);
    }
}
