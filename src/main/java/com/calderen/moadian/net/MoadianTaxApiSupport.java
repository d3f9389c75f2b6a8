/*
 * Assembles the tax SDK's client objects around this package's OkHttp client. buildTaxApi wires,
 * in order, tax properties from the normalised memory ID, URL and header properties, and a
 * low-level API that sends HTTP requests. Next come a public API from which the encryptor is
 * created and a packet provider built from the signatory and that encryptor. TaxApiImpl then joins
 * the low-level API with the packet provider. createHttpClient gives the bare SDK HttpClient to
 * callers that already hold their own properties.
 */
package com.calderen.moadian.net;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calderen.moadian.config.AppConfig;
import com.calderen.moadian.util.TaxIdSupport;

import ir.gov.gartevex.tpis.sdk.clients.HttpClient;
import ir.gov.gartevex.tpis.sdk.clients.LowLevelTaxApi;
import ir.gov.gartevex.tpis.sdk.clients.LowLevelTaxApiImpl;
import ir.gov.gartevex.tpis.sdk.clients.TaxApi;
import ir.gov.gartevex.tpis.sdk.clients.TaxApiImpl;
import ir.gov.gartevex.tpis.sdk.clients.TaxPublicApi;
import ir.gov.gartevex.tpis.sdk.clients.TaxPublicApiImpl;
import ir.gov.gartevex.tpis.sdk.cryptography.Encryptor;
import ir.gov.gartevex.tpis.sdk.cryptography.Signatory;
import ir.gov.gartevex.tpis.sdk.factories.EncryptorFactory;
import ir.gov.gartevex.tpis.sdk.factories.PacketProviderFactory;
import ir.gov.gartevex.tpis.sdk.properties.DefaultHttpHeadersProperties;
import ir.gov.gartevex.tpis.sdk.properties.DefaultUrlProperties;
import ir.gov.gartevex.tpis.sdk.properties.HttpHeadersProperties;
import ir.gov.gartevex.tpis.sdk.properties.TaxProperties;
import ir.gov.gartevex.tpis.sdk.providers.HttpUrlProviderImpl;
import ir.gov.gartevex.tpis.sdk.providers.PacketProvider;
import ir.gov.gartevex.tpis.sdk.providers.RequestProviderImpl;

public final class MoadianTaxApiSupport {
    private MoadianTaxApiSupport() {
    }

    /**
     * Every call builds a new OkHttp client and with it a fresh DNS chain. The low-level API and
     * the packet provider share one ObjectMapper and one TaxProperties, so both see the same
     * memory ID and JSON setup.
     */
    public static TaxApi buildTaxApi(AppConfig config, Signatory signatory) throws Exception {
        TaxProperties properties = new TaxProperties(TaxIdSupport.normalizeMemoryId(config.getMemoryId()));
        DefaultUrlProperties urlProperties = new DefaultUrlProperties(config.getApiUrl());
        HttpHeadersProperties httpHeaders = new DefaultHttpHeadersProperties();
        // Unknown JSON fields in responses are ignored instead of failing deserialisation.
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        LowLevelTaxApi lowLevel = createLowLevelApi(config, signatory, mapper, properties, httpHeaders, urlProperties);
        TaxPublicApi publicApi = new TaxPublicApiImpl(lowLevel);
        // The encryptor depends on the public API, which shares the low-level API and its HTTP
        // client.
        Encryptor encryptor = new EncryptorFactory().create(publicApi);
        PacketProviderFactory packetFactory = new PacketProviderFactory(mapper, properties);
        PacketProvider packetProvider = packetFactory.createPacketProvider(signatory, encryptor);
        return new TaxApiImpl(lowLevel, packetProvider);
    }

    /**
     * Unlike buildTaxApi, the caller supplies the tax and header properties, and the mapper is new
     * on each call with the same lenient setting.
     */
    public static HttpClient createHttpClient(
            AppConfig config,
            Signatory signatory,
            TaxProperties taxProperties,
            HttpHeadersProperties httpHeaders) {
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return new HttpClient(signatory, mapper, MoadianOkHttpClients.create(config), taxProperties, httpHeaders);
    }

    private static LowLevelTaxApi createLowLevelApi(
            AppConfig config,
            Signatory signatory,
            ObjectMapper mapper,
            TaxProperties properties,
            HttpHeadersProperties httpHeaders,
            DefaultUrlProperties urlProperties) {
        HttpClient httpClient = new HttpClient(
                signatory,
                mapper,
                MoadianOkHttpClients.create(config),
                properties,
                httpHeaders);
        HttpUrlProviderImpl urlProvider = new HttpUrlProviderImpl(urlProperties);
        // The request provider gets the shared mapper and a URL provider built from the configured
        // API URL.
        RequestProviderImpl requestProvider = new RequestProviderImpl(mapper, urlProvider);
        return new LowLevelTaxApiImpl(httpClient, requestProvider);
    }
}
