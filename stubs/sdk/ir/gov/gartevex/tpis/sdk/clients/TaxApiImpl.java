/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.clients;

import ir.gov.gartevex.tpis.sdk.dto.InquiryByReferenceNumberDto;
import ir.gov.gartevex.tpis.sdk.dto.InquiryByUidDto;
import ir.gov.gartevex.tpis.sdk.dto.InvoiceDto;
import ir.gov.gartevex.tpis.sdk.models.FiscalFullInformationModel;
import ir.gov.gartevex.tpis.sdk.models.InquiryResultModel;
import ir.gov.gartevex.tpis.sdk.models.InvoiceResponseModel;
import ir.gov.gartevex.tpis.sdk.providers.PacketProvider;

import java.util.List;

/** Invoices become packets here; everything else goes straight to the low-level API. */
public class TaxApiImpl implements TaxApi {
    private final LowLevelTaxApi lowLevel;
    private final PacketProvider packetProvider;

    public TaxApiImpl(LowLevelTaxApi lowLevel, PacketProvider packetProvider) {
        this.lowLevel = lowLevel;
        this.packetProvider = packetProvider;
    }

    @Override
    public FiscalFullInformationModel getFiscalInformation(String memoryId) {
        return lowLevel.getFiscalInformation(memoryId);
    }

    @Override
    public List<InvoiceResponseModel> sendInvoices(List<InvoiceDto> invoices) {
        return lowLevel.sendInvoices(packetProvider.createInvoicePackets(invoices));
    }

    @Override
    public List<InquiryResultModel> inquiryByUid(InquiryByUidDto dto) {
        return lowLevel.inquiryByUid(dto);
    }

    @Override
    public List<InquiryResultModel> inquiryByReferenceId(InquiryByReferenceNumberDto dto) {
        return lowLevel.inquiryByReferenceId(dto);
    }
}
