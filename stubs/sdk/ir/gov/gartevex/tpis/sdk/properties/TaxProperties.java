/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.properties;

import lombok.Value;

/** The taxpayer's memory ID, sent as clientId in every token. */
@Value
public class TaxProperties {
    String memoryId;
}
