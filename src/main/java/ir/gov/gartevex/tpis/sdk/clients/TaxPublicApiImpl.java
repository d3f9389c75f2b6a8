/*
 * Implements the public API by passing the server information request straight to a
 * LowLevelTaxApi.
 */
package ir.gov.gartevex.tpis.sdk.clients;

import ir.gov.gartevex.tpis.sdk.models.ServerInformationModel;

public class TaxPublicApiImpl implements TaxPublicApi {
    /**
     * Target of the delegated call, fixed at construction.
     */
    private final LowLevelTaxApi sender;

    public TaxPublicApiImpl(LowLevelTaxApi sender) {
        this.sender = sender;
    }

    @Override
    public ServerInformationModel getServerInformation() {
        return sender.getServerInformation();
    }
}
