/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.clients;

import ir.gov.gartevex.tpis.sdk.dto.InquiryByReferenceNumberDto;
import ir.gov.gartevex.tpis.sdk.dto.InquiryByUidDto;
import ir.gov.gartevex.tpis.sdk.dto.PacketDto;
import ir.gov.gartevex.tpis.sdk.models.FiscalFullInformationModel;
import ir.gov.gartevex.tpis.sdk.models.InquiryResultModel;
import ir.gov.gartevex.tpis.sdk.models.InvoiceResponseModel;
import ir.gov.gartevex.tpis.sdk.models.ServerInformationModel;

import java.util.List;

/** One call per API endpoint, with packets already built. */
public interface LowLevelTaxApi {
    ServerInformationModel getServerInformation();

    FiscalFullInformationModel getFiscalInformation(String memoryId);

    List<InvoiceResponseModel> sendInvoices(List<PacketDto> packets);

    List<InquiryResultModel> inquiryByUid(InquiryByUidDto dto);

    List<InquiryResultModel> inquiryByReferenceId(InquiryByReferenceNumberDto dto);
}
