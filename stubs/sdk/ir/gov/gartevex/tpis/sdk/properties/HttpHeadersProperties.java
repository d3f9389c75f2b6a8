/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.properties;

import java.util.Map;

/** Headers put on every signed request. */
public interface HttpHeadersProperties {
    Map<String, String> getHeaders();
}
