/*
 * Builds a new Apache HttpClient on each call, using a custom SSLContext and socket factory. The
 * caller owns the returned client and must close it.
 */
package com.prirarix.riip.core.utils;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;

/**
 * HttpClient工具
 */
public class HttpClientUtils {

    /**
     * 创建不校验证书和主机名的https客户端（设备多为自签名证书），也可访问http
     * 
     * @return CloseableHttpClient
     */
    public static CloseableHttpClient createSSLInsecureClient() {
        try {
            SSLContext sslContext = new SSLContextBuilder()
                    .loadTrustMaterial(null, (X509Certificate[] chain, String authType) -> true).build();
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext,
                    NoopHostnameVerifier.INSTANCE);
            // Only https connections go through this socket factory; plain http uses the builder's
            // default.
            return HttpClients.custom().setSSLSocketFactory(sslsf).build();
        } catch (Exception e) {
            throw new IllegalStateException("创建https客户端失败", e);
        }
    }
}
