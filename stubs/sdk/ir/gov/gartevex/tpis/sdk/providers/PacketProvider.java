/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.providers;

import ir.gov.gartevex.tpis.sdk.dto.InvoiceDto;
import ir.gov.gartevex.tpis.sdk.dto.PacketDto;

import java.util.List;

/** Turns invoices into signed and encrypted packets, one per invoice. */
public interface PacketProvider {
    List<PacketDto> createInvoicePackets(List<InvoiceDto> invoices);
}
