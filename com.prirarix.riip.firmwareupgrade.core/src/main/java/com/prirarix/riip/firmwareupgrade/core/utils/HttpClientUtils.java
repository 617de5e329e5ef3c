package com.prirarix.riip.firmwareupgrade.core.utils;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * 固件下载用的https客户端，校验服务器证书
 */
public class HttpClientUtils {

    public static CloseableHttpClient createSSLClient() {
        // createSystem takes proxy and trust store settings from the JVM system properties.
        return HttpClients.createSystem();
    }
}
