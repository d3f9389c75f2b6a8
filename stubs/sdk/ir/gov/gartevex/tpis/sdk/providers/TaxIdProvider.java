/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.providers;

import java.time.Instant;

public interface TaxIdProvider {
    String generateTaxId(String memoryId, long serial, Instant createDate);
}
