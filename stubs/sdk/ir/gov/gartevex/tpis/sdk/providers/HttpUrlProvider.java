/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.providers;

public interface HttpUrlProvider {
    String getUrl(String relativePath);
}
