/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.models;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** An invoice's outcome. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InquiryResultModel {
    private String uid;
    private String referenceNumber;
    private String status;
    private InvoiceValidationResponseModel data;
}
