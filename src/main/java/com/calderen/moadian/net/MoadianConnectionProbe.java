/*
 * Sends one GET to the configured API's nonce endpoint through the same OkHttp client the app
 * uses, and turns any failure into an IOException whose message names the host.
 */
package com.calderen.moadian.net;

import com.calderen.moadian.config.AppConfig;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Checks that the Moadian API is reachable and reports failures as readable errors. */
public final class MoadianConnectionProbe {
    private static final Logger log = LoggerFactory.getLogger(MoadianConnectionProbe.class);

    private MoadianConnectionProbe() {
    }

    public static void verifyReachable(AppConfig config) throws IOException {
        OkHttpClient client = MoadianOkHttpClients.create(config);
        String base = config.getApiUrl().replaceAll("/+$", "");
        probe(client, base + "/api/v2/nonce?timeToLive=20");
    }

    private static void probe(OkHttpClient client, String url) throws IOException {
        HttpUrl httpUrl = HttpUrl.parse(url);
        // HttpUrl.parse returns null for a URL it cannot parse, such as one without an http or
        // https scheme.
        if (httpUrl == null) {
            throw new IOException("آدرس نامعتبر: " + url);
        }
        Request request = new Request.Builder().url(httpUrl).get().build();
        log.info("Probe GET {}", httpUrl);
        try (Response response = client.newCall(request).execute()) {
            // The body is read in full so that a failing status can quote it, flattened to one
            // line and cut to 200 characters by abbreviate.
            String body = response.body() != null ? response.body().string() : "";
            log.info("Probe {} -> HTTP {} ({} bytes)", httpUrl, response.code(), body.length());
            if (!response.isSuccessful()) {
                throw new IOException(
                        "HTTP " + response.code() + " برای " + httpUrl
                                + (body.isBlank() ? "" : ": " + abbreviate(body)));
            }
        } catch (IOException ex) {
            // This catch also wraps the IOException thrown for a bad status, so that message gets
            // a second prefix naming the host.
            throw new IOException("اتصال به " + httpUrl.host() + " ناموفق بود: " + ex.getMessage(), ex);
        }
    }

    private static String abbreviate(String body) {
        String oneLine = body.replace('\n', ' ').trim();
        return oneLine.length() <= 200 ? oneLine : oneLine.substring(0, 200) + "…";
    }
}
