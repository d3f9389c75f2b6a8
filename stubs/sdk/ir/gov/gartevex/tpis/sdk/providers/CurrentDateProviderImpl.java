/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.providers;

import java.time.Instant;

/** The clock that stamps signatures. */
public class CurrentDateProviderImpl {
    public Instant getCurrentDate() {
        return Instant.now();
    }
}
