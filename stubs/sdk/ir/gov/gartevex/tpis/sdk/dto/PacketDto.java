/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One invoice on the wire: its UID, the sender's memory ID and the encrypted, signed invoice. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PacketDto {
    private String uid;
    private String fiscalId;
    private String data;
}
