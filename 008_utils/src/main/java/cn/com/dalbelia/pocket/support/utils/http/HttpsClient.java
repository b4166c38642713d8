/*
 * Posts a form over HTTPS through HttpClient.post, with a request factory that gives each
 * connection its own TLS socket factory and host-name check. The SSL context is built again on
 * every call.
 */
package cn.com.dalbelia.pocket.support.utils.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.util.MultiValueMap;

/**
 * @description 以表单提交参数的 HTTPS 客户端。The servers it calls are inside the company and carry
 * their own certificates, so any server certificate and host name is accepted.
 */
public class HttpsClient {

    private static final X509TrustManager TRUST_ALL = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    };

    /**
     * Throws GeneralSecurityException when no TLS context can be created or set up.
     */
    public static String post(String url, MultiValueMap<String, Object> params) throws GeneralSecurityException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Passing null for the key managers and the random source makes the context use its
        // default key managers and SecureRandom.
        sslContext.init(null, new TrustManager[]{TRUST_ALL}, null);
        SSLSocketFactory socketFactory = sslContext.getSocketFactory();
        return HttpClient.post(new SimpleClientHttpRequestFactory() {
            @Override
            protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
                // super runs first, so the factory's usual connection settings are applied before
                // the TLS ones; the casts expect an https URL, and a plain http URL makes them
                // throw ClassCastException.
                super.prepareConnection(connection, httpMethod);
                ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
                ((HttpsURLConnection) connection).setHostnameVerifier((hostname, session) -> true);
            }
        }, url, params);
    }
}
