/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.clients;

import com.fasterxml.jackson.core.type.TypeReference;
import ir.gov.gartevex.tpis.sdk.dto.InquiryByReferenceNumberDto;
import ir.gov.gartevex.tpis.sdk.dto.InquiryByUidDto;
import ir.gov.gartevex.tpis.sdk.dto.PacketDto;
import ir.gov.gartevex.tpis.sdk.models.FiscalFullInformationModel;
import ir.gov.gartevex.tpis.sdk.models.InquiryResultModel;
import ir.gov.gartevex.tpis.sdk.models.InvoiceResponseModel;
import ir.gov.gartevex.tpis.sdk.models.ServerInformationModel;
import ir.gov.gartevex.tpis.sdk.providers.RequestProvider;

import java.util.List;

public class LowLevelTaxApiImpl implements LowLevelTaxApi {
    private static final TypeReference<List<InquiryResultModel>> INQUIRY_RESULTS = new TypeReference<>() { };

    private final HttpClient httpClient;
    private final RequestProvider requests;

    public LowLevelTaxApiImpl(HttpClient httpClient, RequestProvider requests) {
        this.httpClient = httpClient;
        this.requests = requests;
    }

    @Override
    public ServerInformationModel getServerInformation() {
        return httpClient.sendRequest(requests.getServerInformationRequest(), requests.getNonceRequest(),
                ServerInformationModel.class);
    }

    @Override
    public FiscalFullInformationModel getFiscalInformation(String memoryId) {
        return httpClient.sendRequest(requests.getFiscalInformationRequest(memoryId), requests.getNonceRequest(),
                FiscalFullInformationModel.class);
    }

    @Override
    public List<InvoiceResponseModel> sendInvoices(List<PacketDto> packets) {
        return httpClient.sendRequest(requests.getSendInvoicesRequest(packets), requests.getNonceRequest(),
                new TypeReference<List<InvoiceResponseModel>>() { });
    }

    @Override
    public List<InquiryResultModel> inquiryByUid(InquiryByUidDto dto) {
        return httpClient.sendRequest(requests.getInquiryByUidRequest(dto), requests.getNonceRequest(),
                INQUIRY_RESULTS);
    }

    @Override
    public List<InquiryResultModel> inquiryByReferenceId(InquiryByReferenceNumberDto dto) {
        return httpClient.sendRequest(requests.getInquiryByReferenceNumberRequest(dto), requests.getNonceRequest(),
                INQUIRY_RESULTS);
    }
}
