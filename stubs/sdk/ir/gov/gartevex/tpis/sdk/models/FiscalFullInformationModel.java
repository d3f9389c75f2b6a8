/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.models;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** A taxpayer's details. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FiscalFullInformationModel {
    private String nameTrade;
    private String fiscalStatus;
    private String economicCode;
}
