/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.models;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One error or warning. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class InvoiceErrorModel {
    private String code;
    private String message;
}
