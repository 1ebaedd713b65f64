package dev.jalrelor.fitconnect.zbp;

import dev.jalrelor.fitconnect.core.http.api.HttpService;
import dev.jalrelor.fitconnect.core.http.config.HttpConfig;
import dev.jalrelor.fitconnect.core.http.impl.DefaultHttpService;
import dev.jalrelor.fitconnect.core.http.impl.HttpClientSSLContext;
import dev.jalrelor.fitconnect.zbp.internal.SSLContextBuilder;
import dev.jalrelor.fitconnect.zbp.internal.ZBPApiService;
import dev.jalrelor.fitconnect.zbp.internal.ZBPServiceAdapter;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory class to initialize the ZBP client.
 */
public class ZBPClientFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(ZBPClientFactory.class);

    /**
     * Create a new ZBP client with default HTTP config.
     * @param certConfig The certificates needed
     * @param environment The ZBP environment to use as endpoint
     * @return A new initialized ZBPClient
     */
    public static ZBPClient createZBPClient(ZBPCertConfig certConfig, ZBPEnvironment environment) {
        // An empty builder yields the default HTTP settings.
        return createZBPClient(certConfig, environment, HttpConfig.builder().build());
    }

    /**
     * Create a new ZBP Client with a specific HTTP config
     * @param certConfig The certificates needed
     * @param environment The ZBP environment to use as endpoint
     * @param httpConfig The HTTP configuration to use
     * @return A new initialized ZBPClient
     */
    public static ZBPClient createZBPClient(ZBPCertConfig certConfig, ZBPEnvironment environment, HttpConfig httpConfig) {
        LOGGER.info("Initializing ZBP client ...");
        // The HTTP client is built first because the API service holds it for all requests.
        HttpService httpClient = createHttpClient(httpConfig, certConfig, environment);
        ZBPApiService apiService = new ZBPApiService(httpClient, environment, certConfig);

        return new ZBPClient(new ZBPServiceAdapter(apiService, certConfig));
    }

    private static HttpService createHttpClient(HttpConfig httpConfig, ZBPCertConfig zbpCertConfig, ZBPEnvironment zbpEnvironment) {
        // Mutual TLS through a custom SSL context is used only when the certificate is not sent as
        // a cookie. In cookie mode, or when the config or environment is null, the default HTTP
        // service is built and ZBPApiService adds the certificate cookie instead.
        if (zbpCertConfig != null && zbpEnvironment != null && !zbpEnvironment.isSendCertAsCookie()) {
            HttpClientSSLContext sslContext = SSLContextBuilder.build(zbpCertConfig);
            return new DefaultHttpService(httpConfig, null, List.of(), sslContext);
        } else {
            return new DefaultHttpService(httpConfig);
        }
    }
}
