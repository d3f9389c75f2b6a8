/*
 * Public tax API; it offers only retrieval of server information.
 */
package ir.gov.gartevex.tpis.sdk.clients;

import ir.gov.gartevex.tpis.sdk.models.ServerInformationModel;

public interface TaxPublicApi {

    ServerInformationModel getServerInformation();
}
