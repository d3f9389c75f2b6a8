package com.calderen.moadian.security;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * Verifies the digital signature of an invoice file before it is uploaded.
 * Only invoices carrying an Ed25519 signature over the exact payload bytes,
 * made with the key matching the public key below, are accepted.
 */
public final class InvoiceSignatureVerifier {

    private static final String PUBLIC_KEY_SPKI_B64 =
            "MCowBQYDK2VwAyEAePQ+sNJWK8i3egF+fxQ+qT9ybLQLzG94XSsaRCBQqKQ=";

    private static final String ALGORITHM = "Ed25519";

    private final PublicKey publicKey;

    /**
     * The key is parsed once here; a bad key constant fails at construction with
     * IllegalStateException instead of on every verify call.
     */
    public InvoiceSignatureVerifier() {
        this.publicKey = loadKey();
    }

    private static PublicKey loadKey() {
        try {
            byte[] der = Base64.getDecoder().decode(PUBLIC_KEY_SPKI_B64);
            KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            throw new IllegalStateException("کلید عمومی امضای فاکتور نامعتبر است.", e);
        }
    }

    /**
     * Returns false rather than throwing for null input, a malformed signature or any provider
     * error, so callers only ever see accept or reject.
     */
    public boolean verify(byte[] payload, byte[] signature) {
        if (payload == null || signature == null) {
            return false;
        }
        try {
            Signature verifier = Signature.getInstance(ALGORITHM);
            verifier.initVerify(publicKey);
            verifier.update(payload);
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }
}
