/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.cryptography;

/** Signs a text as a compact RS256 JWS carrying the signer's certificate in x5c. */
public interface Signatory {
    String sign(String payload);
}
