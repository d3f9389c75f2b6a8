/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.clients;

import ir.gov.gartevex.tpis.sdk.dto.InquiryByReferenceNumberDto;
import ir.gov.gartevex.tpis.sdk.dto.InquiryByUidDto;
import ir.gov.gartevex.tpis.sdk.dto.InvoiceDto;
import ir.gov.gartevex.tpis.sdk.models.FiscalFullInformationModel;
import ir.gov.gartevex.tpis.sdk.models.InquiryResultModel;
import ir.gov.gartevex.tpis.sdk.models.InvoiceResponseModel;

import java.util.List;

public interface TaxApi {
    FiscalFullInformationModel getFiscalInformation(String memoryId);

    List<InvoiceResponseModel> sendInvoices(List<InvoiceDto> invoices);

    List<InquiryResultModel> inquiryByUid(InquiryByUidDto dto);

    List<InquiryResultModel> inquiryByReferenceId(InquiryByReferenceNumberDto dto);
}
