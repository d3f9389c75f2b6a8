/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.properties;

/** The API base URL; relative paths are resolved under its /api/v2/. */
public class DefaultUrlProperties {
    private final String baseUrl;

    public DefaultUrlProperties(String baseUrl) {
        this.baseUrl = baseUrl.replaceAll("/+$", "");
    }

    public String getUrl(String relativePath) {
        return baseUrl + "/api/v2/" + relativePath;
    }
}
