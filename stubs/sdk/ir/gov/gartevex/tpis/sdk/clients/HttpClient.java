/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.clients;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import ir.gov.gartevex.tpis.sdk.cryptography.Signatory;
import ir.gov.gartevex.tpis.sdk.properties.HttpHeadersProperties;
import ir.gov.gartevex.tpis.sdk.properties.TaxProperties;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends a request with a fresh token: asks the handed nonce request first, signs
 * {nonce, clientId} with the signatory and puts it in the Authorization header. A non-2xx answer
 * is an exception; a 2xx body is read with the handed mapper.
 */
public class HttpClient {
    private final Signatory signatory;
    private final ObjectMapper mapper;
    private final OkHttpClient client;
    private final TaxProperties taxProperties;
    private final HttpHeadersProperties headers;

    public HttpClient(Signatory signatory, ObjectMapper mapper, OkHttpClient client,
                      TaxProperties taxProperties, HttpHeadersProperties headers) {
        this.signatory = signatory;
        this.mapper = mapper;
        this.client = client;
        this.taxProperties = taxProperties;
        this.headers = headers;
    }

    public <T> T sendRequest(Request request, Request nonceRequest, Class<T> type) {
        return send(request, nonceRequest, mapper.constructType(type));
    }

    public <T> T sendRequest(Request request, Request nonceRequest, TypeReference<T> type) {
        return send(request, nonceRequest, mapper.constructType(type));
    }

    private <T> T send(Request request, Request nonceRequest, JavaType type) {
        try {
            String nonce = mapper.readTree(execute(nonceRequest)).path("nonce").asText();
            String token = signatory.sign(mapper.writeValueAsString(
                    Map.of("nonce", nonce, "clientId", taxProperties.getMemoryId())));
            Request.Builder signed = request.newBuilder().header("Authorization", "Bearer " + token);
            headers.getHeaders().forEach(signed::header);
            return mapper.readValue(execute(signed.build()), type);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private String execute(Request request) throws IOException {
        try (Response response = client.newCall(request).execute()) {
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) {
                throw new IllegalStateException("HTTP " + response.code() + " " + request.method() + " "
                        + request.url() + ": " + body);
            }
            return body;
        }
    }
}
