/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.models;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** Errors and warnings of one invoice. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InvoiceValidationResponseModel {
    private List<InvoiceErrorModel> error;
    private List<InvoiceErrorModel> warning;
}
