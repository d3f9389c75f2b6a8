/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.factories;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import ir.gov.gartevex.tpis.sdk.cryptography.Encryptor;
import ir.gov.gartevex.tpis.sdk.cryptography.Signatory;
import ir.gov.gartevex.tpis.sdk.dto.InvoiceDto;
import ir.gov.gartevex.tpis.sdk.dto.PacketDto;
import ir.gov.gartevex.tpis.sdk.properties.TaxProperties;
import ir.gov.gartevex.tpis.sdk.providers.PacketProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Each invoice's JSON is signed, then encrypted, into a packet with a new UID. */
public class PacketProviderFactory {
    private final ObjectMapper mapper;
    private final TaxProperties properties;

    public PacketProviderFactory(ObjectMapper mapper, TaxProperties properties) {
        this.mapper = mapper;
        this.properties = properties;
    }

    public PacketProvider createPacketProvider(Signatory signatory, Encryptor encryptor) {
        return invoices -> {
            List<PacketDto> packets = new ArrayList<>();
            for (InvoiceDto invoice : invoices) {
                try {
                    String signed = signatory.sign(mapper.writeValueAsString(invoice));
                    packets.add(new PacketDto(UUID.randomUUID().toString(), properties.getMemoryId(),
                            encryptor.encrypt(signed)));
                } catch (JsonProcessingException e) {
                    throw new IllegalArgumentException("Invoice could not be written as JSON", e);
                }
            }
            return packets;
        };
    }
}
