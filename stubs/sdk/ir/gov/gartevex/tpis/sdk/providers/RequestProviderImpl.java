/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.providers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import ir.gov.gartevex.tpis.sdk.dto.InquiryByReferenceNumberDto;
import ir.gov.gartevex.tpis.sdk.dto.InquiryByUidDto;
import ir.gov.gartevex.tpis.sdk.dto.PacketDto;

import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class RequestProviderImpl implements RequestProvider {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final ObjectMapper mapper;
    private final HttpUrlProvider urlProvider;

    public RequestProviderImpl(ObjectMapper mapper, HttpUrlProvider urlProvider) {
        this.mapper = mapper;
        this.urlProvider = urlProvider;
    }

    @Override
    public Request getNonceRequest() {
        return get("nonce?timeToLive=20");
    }

    @Override
    public Request getServerInformationRequest() {
        return get("server-information");
    }

    @Override
    public Request getFiscalInformationRequest(String memoryId) {
        HttpUrl url = HttpUrl.get(urlProvider.getUrl("fiscal-information")).newBuilder()
                .addQueryParameter("memoryId", memoryId).build();
        return new Request.Builder().url(url).get().build();
    }

    @Override
    public Request getSendInvoicesRequest(List<PacketDto> packets) {
        return post("invoice", packets);
    }

    @Override
    public Request getInquiryByUidRequest(InquiryByUidDto dto) {
        return post("inquiry-by-uid", dto);
    }

    @Override
    public Request getInquiryByReferenceNumberRequest(InquiryByReferenceNumberDto dto) {
        return post("inquiry-by-reference-number", dto);
    }

    private Request get(String path) {
        return new Request.Builder().url(urlProvider.getUrl(path)).get().build();
    }

    private Request post(String path, Object body) {
        try {
            RequestBody json = RequestBody.create(mapper.writeValueAsString(body), JSON);
            return new Request.Builder().url(urlProvider.getUrl(path)).post(json).build();
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Request body could not be written as JSON", e);
        }
    }
}
