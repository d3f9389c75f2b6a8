/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.providers;

import ir.gov.gartevex.tpis.sdk.properties.DefaultUrlProperties;

public class HttpUrlProviderImpl implements HttpUrlProvider {
    private final DefaultUrlProperties urlProperties;

    public HttpUrlProviderImpl(DefaultUrlProperties urlProperties) {
        this.urlProperties = urlProperties;
    }

    @Override
    public String getUrl(String relativePath) {
        return urlProperties.getUrl(relativePath);
    }
}
