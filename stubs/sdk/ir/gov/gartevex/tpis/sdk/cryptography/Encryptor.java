/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.cryptography;

/** Encrypts a text to the tax server's public key as a compact JWE. */
public interface Encryptor {
    String encrypt(String payload);
}
