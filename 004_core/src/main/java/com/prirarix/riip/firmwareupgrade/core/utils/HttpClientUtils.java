package com.prirarix.riip.firmwareupgrade.core.utils;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * 固件下载用的https客户端，与巡检引擎的相同
 */
public class HttpClientUtils {

    public static CloseableHttpClient createSSLInsecureClient() {
        return com.prirarix.riip.core.utils.HttpClientUtils.createSSLInsecureClient();
    }
}
