/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.models;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The server's receipt for one packet. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InvoiceResponseModel {
    private String uid;
    private String referenceNumber;
    private String taxId;
}
