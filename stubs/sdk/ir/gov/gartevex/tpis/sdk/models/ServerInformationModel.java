/* Stand-in for the tax SDK (not the real SDK): written from the app's calls; see README. */
package ir.gov.gartevex.tpis.sdk.models;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The server's public key (base64 X.509 DER) and its id. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ServerInformationModel {
    private String publicKey;
    private String keyId;
}
