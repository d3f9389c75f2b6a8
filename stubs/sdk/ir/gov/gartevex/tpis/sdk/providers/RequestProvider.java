/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.providers;

import ir.gov.gartevex.tpis.sdk.dto.InquiryByReferenceNumberDto;
import ir.gov.gartevex.tpis.sdk.dto.InquiryByUidDto;
import ir.gov.gartevex.tpis.sdk.dto.PacketDto;

import java.util.List;

import okhttp3.Request;

/** Builds the HTTP requests of the tax API. */
public interface RequestProvider {
    Request getNonceRequest();

    Request getServerInformationRequest();

    Request getFiscalInformationRequest(String memoryId);

    Request getSendInvoicesRequest(List<PacketDto> packets);

    Request getInquiryByUidRequest(InquiryByUidDto dto);

    Request getInquiryByReferenceNumberRequest(InquiryByReferenceNumberDto dto);
}
