/*
 * Sets JVM-wide networking properties so that calls go direct over IPv4, using TLS 1.2 unless a
 * client protocol list is already set, and clears any proxy properties.
 */
package com.calderen.moadian.net;

/** Call once at startup before any HTTP calls to Moadian. */
public final class MoadianNetworkBootstrap {
    private MoadianNetworkBootstrap() {
    }

    public static void apply() {
        // java.net.preferIPv4Stack is read when networking first initialises, which is why apply
        // has to run before any connection is made.
        System.setProperty("java.net.useSystemProxies", "false");
        System.setProperty("java.net.preferIPv4Stack", "true");
        if (System.getProperty("jdk.tls.client.protocols") == null) {
            System.setProperty("jdk.tls.client.protocols", "TLSv1.2");
        }
        clearIfSet("http.proxyHost");
        clearIfSet("http.proxyPort");
        clearIfSet("https.proxyHost");
        clearIfSet("https.proxyPort");
        clearIfSet("socksProxyHost");
        clearIfSet("socksProxyPort");
    }

    private static void clearIfSet(String key) {
        if (System.getProperty(key) != null) {
            System.clearProperty(key);
        }
    }
}
