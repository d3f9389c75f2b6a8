/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.properties;

import java.util.Map;
import java.util.UUID;

/** A new trace ID and the current time for each request. */
public class DefaultHttpHeadersProperties implements HttpHeadersProperties {
    @Override
    public Map<String, String> getHeaders() {
        return Map.of("requestTraceId", UUID.randomUUID().toString(),
                "timestamp", String.valueOf(System.currentTimeMillis()));
    }
}
