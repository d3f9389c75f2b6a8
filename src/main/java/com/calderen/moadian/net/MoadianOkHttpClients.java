/*
 * Builds OkHttp clients for the tax API with direct connections, TLS 1.2 for https, no connection
 * reuse, long timeouts and browser-like headers. Each create call makes a new client with its own
 * DNS chain, and ChainedDns tries those resolvers in a fixed order. Every resolver signals "not
 * mine" or "not found" by throwing UnknownHostException. For a failed response the body is peeked,
 * logged and stored in MoadianLastHttpError's per-thread slot, so later code can poll it.
 */
package com.calderen.moadian.net;

import com.calderen.moadian.config.AppConfig;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;
import okhttp3.dnsoverhttps.DnsOverHttps;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OkHttp client for Moadian TLS to {@code tp.gartevex.gov.ir}.
 */
public final class MoadianOkHttpClients {
    private static final Logger log = LoggerFactory.getLogger(MoadianOkHttpClients.class);

    private MoadianOkHttpClients() {
    }

    /**
     * The client is built with no config, so no host override IP is used.
     */
    public static OkHttpClient create() {
        return create(null);
    }

    public static OkHttpClient create(AppConfig config) {
        // Starts from the MODERN_TLS cipher suites but allows only TLS 1.2, and CLEARTEXT keeps
        // plain http URLs usable.
        ConnectionSpec tls12 = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                .tlsVersions(TlsVersion.TLS_1_2)
                .build();
        // Zero idle connections together with the Connection: close header make every request open
        // a new connection.
        return new OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .dns(buildResolvingDns(config))
                .connectionSpecs(Arrays.asList(tls12, ConnectionSpec.CLEARTEXT))
                // keep no idle connections for reuse
                .connectionPool(new ConnectionPool(0, 1, TimeUnit.MILLISECONDS))
                .retryOnConnectionFailure(true)
                .addInterceptor(MoadianOkHttpClients::applyBrowserHeaders)
                .connectTimeout(45, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Application interceptor that replaces any User-Agent, Accept and Connection headers the
     * caller set on each outgoing request.
     */
    private static Response applyBrowserHeaders(Interceptor.Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .header(
                        "User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) "
                                + "Chrome/131.0.0.0 Safari/537.36")
                .header("Accept", "application/json, text/plain, */*")
                .header("Connection", "close")
                .build();
        Response response = chain.proceed(request);
        if (!response.isSuccessful()) {
            // peekBody copies up to 8192 bytes without consuming the body, so the caller can still
            // read the full error response.
            String body = response.peekBody(8192).string();
            // This overwrites the thread's previous entry, and poll reads and clears it.
            MoadianLastHttpError.record(response.code(), request.method(), request.url().toString(), body);
            log.warn(
                    "HTTP {} {} for {} — body: {}",
                    response.code(),
                    request.method(),
                    request.url(),
                    body.isBlank() ? "(empty)" : body);
        }
        return response;
    }

    private static Dns buildResolvingDns(AppConfig config) {
        // A separate small client with 8-second timeouts, used only by the DNS-over-HTTPS
        // resolvers, which finds those servers through OkHttp's default system DNS.
        OkHttpClient bootstrap = new OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .build();
        List<Dns> chain = new ArrayList<>();
        // A missing or blank override adds nothing, and one that fails to parse is logged and
        // skipped instead of failing client creation.
        if (config != null && config.getHostOverrideIp() != null && !config.getHostOverrideIp().isBlank()) {
            try {
                chain.add(FixedHostDns.forMoadian(config.getHostOverrideIp().trim()));
            } catch (UnknownHostException ex) {
                log.warn("Invalid host override IP: {}", config.getHostOverrideIp());
            }
        }
        // Order matters: the override, then the hosts file, the UDP servers, the system resolver
        // and two public DNS-over-HTTPS services, and the first that returns addresses wins.
        chain.add(HostsFileDns.INSTANCE);
        chain.add(IranianUdpDns.INSTANCE);
        chain.add(PreferIpv4Dns.INSTANCE);
        chain.add(doh(bootstrap, "https://cloudflare-dns.com/dns-query"));
        chain.add(doh(bootstrap, "https://dns.google/dns-query"));
        return new ChainedDns(chain);
    }

    private static Dns doh(OkHttpClient bootstrap, String url) {
        // Asks for A records only, sent through the bootstrap client.
        return new DnsOverHttps.Builder()
                .client(bootstrap)
                .url(HttpUrl.get(url))
                .includeIPv6(false)
                .build();
    }

    /**
     * Tries each resolver in order and returns the first non-empty list. An UnknownHostException
     * moves on to the next resolver, and the last one is rethrown if all fail; other exceptions
     * are not caught and end the lookup.
     */
    private static final class ChainedDns implements Dns {
        private final List<Dns> chain;

        ChainedDns(List<Dns> chain) {
            // List.copyOf makes an unmodifiable copy and rejects null entries.
            this.chain = List.copyOf(chain);
        }

        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            UnknownHostException last = null;
            for (Dns dns : chain) {
                try {
                    List<InetAddress> result = dns.lookup(hostname);
                    if (result != null && !result.isEmpty()) {
                        log.debug("DNS resolved {} via {}", hostname, dns.getClass().getSimpleName());
                        return result;
                    }
                } catch (UnknownHostException ex) {
                    last = ex;
                    log.debug("DNS lookup failed via {} for {}: {}", dns.getClass().getSimpleName(), hostname, ex.getMessage());
                }
            }
            if (last != null) {
                throw last;
            }
            throw new UnknownHostException(hostname);
        }
    }

    /**
     * Uses the JVM's system resolver and puts IPv4 first: [v6, v4a, v4b] becomes [v4a, v4b, v6],
     * keeping the order within each group.
     */
    private static final class PreferIpv4Dns implements Dns {
        static final PreferIpv4Dns INSTANCE = new PreferIpv4Dns();

        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            // getAllByName throws UnknownHostException when the name does not resolve.
            InetAddress[] all = InetAddress.getAllByName(hostname);
            List<InetAddress> ordered = new ArrayList<>(all.length);
            for (InetAddress address : all) {
                if (address instanceof Inet4Address) {
                    ordered.add(address);
                }
            }
            for (InetAddress address : all) {
                if (!(address instanceof Inet4Address)) {
                    ordered.add(address);
                }
            }
            if (ordered.isEmpty()) {
                throw new UnknownHostException(hostname);
            }
            return ordered;
        }
    }

    /** Resolves {@code tp.gartevex.gov.ir} to a manually configured IP. */
    private static final class FixedHostDns implements Dns {
        /**
         * Maps only tp.gartevex.gov.ir; any other name throws so the chain moves on.
         */
        private final Map<String, List<InetAddress>> fixed = new HashMap<>();

        /**
         * getByName returns a literal IP as it is, while any other string is resolved; a failure
         * throws to buildResolvingDns, which then skips the override.
         */
        static FixedHostDns forMoadian(String ip) throws UnknownHostException {
            FixedHostDns dns = new FixedHostDns();
            InetAddress address = InetAddress.getByName(ip);
            List<InetAddress> list = List.of(address);
            dns.fixed.put("tp.gartevex.gov.ir", list);
            return dns;
        }

        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            // The name is lowercased and a trailing dot stripped, so "TP.gartevex.gov.ir." matches too.
            String key = hostname == null ? "" : hostname.toLowerCase(Locale.ROOT);
            if (key.endsWith(".")) {
                key = key.substring(0, key.length() - 1);
            }
            List<InetAddress> hit = fixed.get(key);
            if (hit != null) {
                return hit;
            }
            throw new UnknownHostException(hostname);
        }
    }

    /** Resolves names from the Windows hosts file. */
    private static final class HostsFileDns implements Dns {
        static final HostsFileDns INSTANCE = new HostsFileDns();

        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            // The hosts file is read again on every lookup, so edits take effect at once, at the
            // cost of one file read per resolution.
            Map<String, List<InetAddress>> entries = loadHostsFile();
            String key = hostname == null ? "" : hostname.toLowerCase(Locale.ROOT);
            if (key.endsWith(".")) {
                key = key.substring(0, key.length() - 1);
            }
            List<InetAddress> hit = entries.get(key);
            if (hit != null && !hit.isEmpty()) {
                return hit;
            }
            throw new UnknownHostException(hostname);
        }

        private static Map<String, List<InetAddress>> loadHostsFile() {
            Map<String, List<InetAddress>> map = new HashMap<>();
            // The path comes from the SystemRoot environment variable, falling back to C:\Windows;
            // where that file is absent the map stays empty and every lookup misses.
            Path hosts = Path.of(
                    System.getenv("SystemRoot") != null ? System.getenv("SystemRoot") : "C:\\Windows",
                    "System32", "drivers", "etc", "hosts");
            if (!Files.isRegularFile(hosts)) {
                return map;
            }
            try {
                for (String line : Files.readAllLines(hosts, StandardCharsets.UTF_8)) {
                    String trimmed = line.trim();
                    if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                        continue;
                    }
                    int comment = trimmed.indexOf('#');
                    if (comment >= 0) {
                        trimmed = trimmed.substring(0, comment).trim();
                    }
                    String[] parts = trimmed.split("\\s+");
                    if (parts.length < 2) {
                        continue;
                    }
                    // The first token is the address and every later token a name, and a name
                    // listed twice collects both addresses in file order. An address that fails to
                    // parse throws, which ends the read and keeps the entries gathered so far.
                    InetAddress ip = InetAddress.getByName(parts[0]);
                    for (int i = 1; i < parts.length; i++) {
                        String host = parts[i].toLowerCase(Locale.ROOT);
                        map.computeIfAbsent(host, k -> new ArrayList<>()).add(ip);
                    }
                }
            } catch (Exception ex) {
                log.debug("Could not read hosts file {}: {}", hosts, ex.getMessage());
            }
            return map;
        }
    }
}
