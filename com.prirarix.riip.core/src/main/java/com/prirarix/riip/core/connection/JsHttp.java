/*
 * Sends REST requests on behalf of the script SDK to a single base URI, prepending currentUri to
 * every path it is given. The get, getWithUid, post and postWithUid methods each build a request
 * with fixed timeouts and shared headers. Each opens a fresh client for that one call and passes
 * the response to handleResponse, or to buildFail on an exception. Callers get either the body of
 * an HTTP 200 or a small JSON object holding status and msg. login should run first when the
 * server needs a session, because the Set-Cookie values it stores in cookies are sent by every
 * request built afterwards. The single registered listener is told of every such result, tagged
 * with the url or uid and SPLITTER.
 */
package com.prirarix.riip.core.connection;

import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.prirarix.riip.core.scriptcontext.crt.event.StringReceivedEvent;
import com.prirarix.riip.core.scriptcontext.crt.event.StringReceivedListener;
import com.prirarix.riip.core.utils.HttpClientUtils;
import com.prirarix.riip.core.utils.RsaUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 给js-sdk的rest请求。
 *
 */
public class JsHttp {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(JsHttp.class);

    /**
     * Cookie text sent as the Cookie header on every built request. It starts empty, and login
     * appends to it without clearing it.
     */
    private String cookies = "";

    /**
     * Returned by getText on any exception and used as the default msg in buildFail. login looks
     * for it in the /login page text to detect a failed fetch.
     */
    private static final String FAIL = "访问失败";
    private static final String COOKIE_KEY = "Cookie";

    /**
     * Base prefix joined to each path by plain string concatenation, so no slash is inserted or
     * removed between the two.
     */
    private URI currentUri;
    private JsHttp() {
    }
    public JsHttp(URI uri) {
        this.currentUri = uri;
    }
    // 标准的请求，json头部
    public HttpGet buildGetRequest(String uri) {
        HttpGet httpGet = new HttpGet(currentUri + uri);
        // Socket (read) timeout of 5000 ms and connect timeout of 30000 ms; all three builders use
        // the same pair.
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(5000).setConnectTimeout(30000).build();
        httpGet.setConfig(requestConfig);
        setJsonHeader(httpGet);

        return httpGet;
    }
    // 返回text的get请求
    public HttpGet buildGetTextRequest(String uri) {
        HttpGet httpGet = new HttpGet(currentUri + uri);
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(5000).setConnectTimeout(30000).build();
        httpGet.setConfig(requestConfig);
        // Sends only the cookie and a text/html Content-Type. It omits the JSON Accept, User-Agent
        // and Accept-Encoding headers that setJsonHeader adds.
        httpGet.addHeader("Cookie", cookies);
        httpGet.addHeader("Content-Type", "text/html; charset=utf-8");

        return httpGet;
    }

    public HttpPost buildPostRequest(String uri, String body) {
        HttpPost httpPost = new HttpPost(currentUri + uri);
        RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(5000).setConnectTimeout(30000).build();
        httpPost.setConfig(requestConfig);

        // The body is encoded as UTF-8 explicitly, matching the charset declared in the
        // Content-Type header.
        StringEntity entity = new StringEntity(body, StandardCharsets.UTF_8);
        httpPost.setEntity(entity);
        setJsonHeader(httpPost);

        return httpPost;
    }

    /**
     * Headers are added rather than set, so a second call on the same request duplicates them. The
     * Cookie value is whatever cookies holds when the request is built.
     */
    public void setJsonHeader(HttpRequestBase httpRequest) {
        httpRequest.addHeader(COOKIE_KEY, cookies);
        httpRequest.addHeader("Content-Type", "application/json;charset=utf-8");
        httpRequest.addHeader("Accept", "application/json;charset=utf-8");
        httpRequest.addHeader("User-Agent",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/98.0.4758.102 Safari/537.36 Edg/98.0.1108.56");
        // Identity encoding asks for an uncompressed body, which readBuffer decodes directly as
        // UTF-8 text.
        httpRequest.addHeader("Accept-Encoding", "identity");
    }

    /**
     * A blank body is replaced with an empty JSON object before building. A non-200 status or any
     * exception yields the buildFail JSON; for an exception, status is -1 and msg is the exception
     * message. The listener event is tagged with url.
     */
    public String post(String url, String body) {
        LOGGER.info("======================JsHttp post({})===========================", url);
        LOGGER.info(BODY_LOG, body);
        if (StringUtils.isBlank(body)) {
            body = "{}";
        }
        HttpPost httpRequest = buildPostRequest(url, body);
        // A new client per call; try-with-resources closes both the client and the response after
        // handleResponse has read the body.
        try (CloseableHttpClient httpClient = HttpClientUtils.createSSLInsecureClient()) {
            try (CloseableHttpResponse httpResponse = httpClient.execute(httpRequest)) {
                return handleResponse(url, httpResponse);
            }
        } catch (Exception e) {
            LOGGER.error("post请求异常", e);
            return buildFail(url, null, e.getMessage());
        }
    }

    /**
     * Same flow as post, except that a 200 body reaches the listener tagged with uid instead of
     * url; failures are still tagged with url.
     */
    public String postWithUid(String url, String uid, String body) {
        LOGGER.info("======================JsHttp postWithUid({}, {})===========================", url, uid);
        LOGGER.info(BODY_LOG, body);
        if (StringUtils.isBlank(body)) {
            body = "{}";
        }
        HttpPost httpRequest = buildPostRequest(url, body);
        try (CloseableHttpClient httpClient = HttpClientUtils.createSSLInsecureClient()) {
            try (CloseableHttpResponse httpResponse = httpClient.execute(httpRequest)) {
                return handleResponse(uid, url, httpResponse);
            }
        } catch (Exception e) {
            LOGGER.error("post请求异常", e);
            return buildFail(url, null, e.getMessage());
        }
    }

    /**
     * Runs three steps in order: fetch the /login page as text, encrypt the credentials with RSA
     * if that page carries a public key, then POST the body to /logincheck. A blank or '{}' body
     * returns false at once. Cookies are stored only on a 200 that carries Set-Cookie headers.
     * Once the /logincheck response arrives, true is returned whatever its status, and any
     * exception along the way gives false.
     */
    public Boolean login(String body) {
        LOGGER.info("======================JsHttp login===========================");
        if (StringUtils.isBlank(body) || "{}".equals(body)) {
            LOGGER.info("restful登录设备缺少必要参数, 参数:{}", body);
            return false;
        }

        AtomicReference<Boolean> flag = new AtomicReference<>(false);
        try {
            String text = getText("/login");
            // getText returns FAIL on any exception, so a failed page fetch ends the login here,
            // as does a page whose own text contains it.
            if (text.contains(FAIL)) {
                return false;
            }

            body = getPublicKeyAndEncode(text, body);
            
            HttpPost httpPost = buildPostRequest("/logincheck", body);
            try (CloseableHttpClient httpClient = HttpClientUtils.createSSLInsecureClient()) {
                try (CloseableHttpResponse httpResponse = httpClient.execute(httpPost)) {
                    if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
                        LOGGER.info("restful登录设备返回200");

                        // HttpClient matches header names case-insensitively, so this also finds
                        // 'Set-Cookie'.
                        Header[] cookieArr = httpResponse.getHeaders("set-cookie");
                        if (null != cookieArr && cookieArr.length > 0) {
                            flag.set(true);
                            for (Header cookie : cookieArr) {
                                // Each whole header value, attributes included, is appended with a
                                // ';' after it. Starting from empty, the headers 'a=1; Path=/' and
                                // 'b=2' give 'a=1; Path=/;b=2;'.
                                this.cookies = this.cookies + cookie.getValue() + ";";
                            }
                        } else {
                            LOGGER.info("restful登录设备后没有cookie");
                        }
                    } else {
                        LOGGER.info("restful登录设备失败, 返回状态:{}", httpResponse.getStatusLine().getStatusCode());
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            LOGGER.error("登录失败", e);
            return false;
        }
    }

    /**
     * Looks in the page text for a PEM public key block. If the text between the markers is not
     * blank, username and secretkey in the JSON body are encrypted with that key through RsaUtils.
     * They are then replaced by encusername and encsecretkey, and other fields are kept. Otherwise
     * the body comes back unchanged.
     */
    private String getPublicKeyAndEncode(String text, String body) throws Exception {
        String beginStr = "-----BEGIN PUBLIC KEY-----";
        String endStr = "-----END PUBLIC KEY-----";
        String publicKey;
        //判断有RSA公钥
        if (text.contains(beginStr)) {
            LOGGER.info("存在RSA公钥起始字符串");
            // Takes the trimmed text between the first BEGIN marker and the first END marker. If
            // END is absent, indexOf gives -1 and substring throws, which login turns into false.
            publicKey = text.substring(text.indexOf(beginStr) + beginStr.length(), text.indexOf(endStr)).trim();
            //通过RSA公钥加密
            if(StringUtils.isNotBlank(publicKey)) {
                LOGGER.info("存在RSA公钥");
                // Line breaks inside the PEM block are removed so the key reaches RsaUtils as one
                // continuous base64 string.
                publicKey = publicKey.replace("\n","");
                Gson gson = new Gson();
                // Gson parses into a raw Map, so username and secretkey are expected to be JSON
                // strings in the body.
                Map<String, String> bodyMap = gson.fromJson(body, Map.class);
                String encusername = RsaUtils.encryptByPublicKey(bodyMap.get("username"), publicKey);
                String encsecretkey = RsaUtils.encryptByPublicKey(bodyMap.get("secretkey"), publicKey);
                bodyMap.put("encusername", encusername);
                bodyMap.put("encsecretkey", encsecretkey);
                bodyMap.remove("username");
                bodyMap.remove("secretkey");
                body = gson.toJson(bodyMap);
                return body;
            } else {
                LOGGER.info("不存在RSA公钥");
                return body;
            }
        } else {
            LOGGER.info("不存在RSA公钥起始字符串");
            return body;
        }
    }
    
    /**
     * Only builds the URL text and sends nothing. The JSON body becomes a query string on url,
     * while a null, empty or '{}' body leaves url unchanged because Gson then yields null or an
     * empty map.
     */
    public String buildUrlWithParams(String url, String body) {
        Gson gson = new Gson();
        Map<String, String> bodyMap = gson.fromJson(body, Map.class);
        URI uri = buildRequestUrl(url, bodyMap);
        return uri.toString();
    }

    public static URI buildRequestUrl(String urlWithoutParams, Map<String, ?> params) {
        // A null or empty map returns url as is; otherwise '?' and the buildParams output are
        // appended. URI.create throws IllegalArgumentException when the result is not a valid URI.
        return params == null || params.isEmpty() ? URI.create(urlWithoutParams) : URI.create(urlWithoutParams + '?' + buildParams(params));
    }

    /**
     * Writes each non-null entry as key=value, URL-encoded in UTF-8 and joined with '&'. If every
     * value is a Collection, each element becomes its own pair, so {tag:[a,b]} gives
     * 'tag=a&tag=b'. Otherwise each value makes one pair. Null values and null elements are
     * skipped.
     */
    public static String buildParams(Map<String, ?> params) {
        StringBuilder builder = new StringBuilder();
        Gson gson = new Gson();
        BiConsumer<String, Object> action = (k, v) -> {
            try {
                if (v != null) {
                    builder.append(URLEncoder.encode(k, StandardCharsets.UTF_8.toString())).append('=');
                    // Strings are encoded directly. Any other value is turned into text and then
                    // into a quoted JSON string, so a JSON number 5, which Gson parses as the
                    // Double 5.0, is sent as %225.0%22.
                    if (v instanceof String || ClassUtils.primitiveToWrapper(v.getClass()).isPrimitive()) {
                        builder.append(URLEncoder.encode(v.toString(), StandardCharsets.UTF_8.toString()));
                    } else {
                    	builder.append(URLEncoder.encode(gson.toJson(v.toString()), StandardCharsets.UTF_8.toString()));
                    }
                    builder.append('&');
                }
            } catch (UnsupportedEncodingException e) {
                LOGGER.error("拼装url参数失败", e);
            }
        };
        // allMatch is also true for an empty map, where the loop visits nothing anyway.
        boolean isMultiMap = params.entrySet().stream().allMatch(it -> it.getValue() instanceof Collection);
        for (Iterator<? extends Map.Entry<String, ?>> iterator = params.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, ?> entry = iterator.next();
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value != null) {
                if (isMultiMap) {
                    ((Collection) value).forEach(it -> action.accept(key, it));
                } else {
                    action.accept(key, value);
                }
            }
        }
        // Every pair ends with '&', so the last character is cut off; if nothing was appended, the
        // result is an empty string.
        if (builder.length() < 1) {
            return "";
        }
        return builder.substring(0, builder.length() - 1);
    }

    /**
     * Turns the JSON body into query parameters on url and sends a GET with JSON headers,
     * reporting a 200 body under uid. Parsing happens before the try block, so malformed JSON
     * throws to the caller instead of producing buildFail JSON.
     */
    public String getWithUid(String url, String uid, String body) {
        LOGGER.info(GET_UID_LOG, url, uid);
        LOGGER.info("======================params:{}===========================", body);

        Gson gson = new Gson();
        Map<String, String> bodyMap = gson.fromJson(body, Map.class);
        URI uri = buildRequestUrl(url, bodyMap);
        // The path, with its query, goes to buildGetRequest, which prefixes it with currentUri.
        HttpGet httpRequest = buildGetRequest(uri.toString());
        try (CloseableHttpClient httpClient = HttpClientUtils.createSSLInsecureClient()) {
            try (CloseableHttpResponse httpResponse = httpClient.execute(httpRequest)) {
                return handleResponse(uid, url, httpResponse);
            }
        } catch (Exception e) {
            LOGGER.error("get携带参数请求异常", e);
            return buildFail(url, null, e.getMessage());
        }
    }

    /**
     * Same as getWithUid with a body, except that the listener event is tagged with url.
     */
    public String get(String url, String body) {
        LOGGER.info(GET_LOG, url);
        LOGGER.info("======================params:{}===========================", body);

        Gson gson = new Gson();
        Map<String, String> bodyMap = gson.fromJson(body, Map.class);
        URI uri = buildRequestUrl(url, bodyMap);
        HttpGet httpRequest = buildGetRequest(uri.toString());
        try (CloseableHttpClient httpClient = HttpClientUtils.createSSLInsecureClient()) {
            try (CloseableHttpResponse httpResponse = httpClient.execute(httpRequest)) {
                return handleResponse(url, httpResponse);
            }
        } catch (Exception e) {
            LOGGER.error("get携带参数请求异常", e);
            return buildFail(url, null, e.getMessage());
        }
    }

    /**
     * GET of url relative to currentUri with no query parameters; a 200 body is reported to the
     * listener under url.
     */
    public String get(String url) {
        LOGGER.info(GET_LOG, url);
        HttpGet httpRequest = buildGetRequest(url);
        try (CloseableHttpClient httpClient = HttpClientUtils.createSSLInsecureClient()) {
            try (CloseableHttpResponse httpResponse = httpClient.execute(httpRequest)) {
                return handleResponse(url, httpResponse);
            }
        } catch (Exception e) {
            LOGGER.error("get请求异常", e);
            return buildFail(url, null, e.getMessage());
        }
    }

    /**
     * GET without parameters whose 200 body is reported under uid, while failures are tagged with
     * url.
     */
    public String getWithUid(String url, String uid) {
        LOGGER.info(GET_UID_LOG, url, uid);
        HttpGet httpRequest = buildGetRequest(url);
        try (CloseableHttpClient httpClient = HttpClientUtils.createSSLInsecureClient()) {
            try (CloseableHttpResponse httpResponse = httpClient.execute(httpRequest)) {
                return handleResponse(uid, url, httpResponse);
            }
        } catch (Exception e) {
            LOGGER.error("get请求异常", e);
            return buildFail(url, null, e.getMessage());
        }
    }

    /**
     * Returns the raw entity text for any status code and sends no listener event. Any exception
     * yields the bare FAIL text rather than buildFail JSON, and login reads the key page this way.
     */
    public String getText(String url) {
        LOGGER.info(GET_LOG, url);
        HttpGet httpRequest = buildGetTextRequest(url);
        try (CloseableHttpClient httpClient = HttpClientUtils.createSSLInsecureClient()) {
            try (CloseableHttpResponse httpResponse = httpClient.execute(httpRequest)) {
                // EntityUtils.toString decodes with the charset named in the response
                // Content-Type, falling back to ISO-8859-1 when none is given.
                return EntityUtils.toString(httpResponse.getEntity());
            }
        } catch (Exception e) {
            LOGGER.error("getText异常", e);
            return FAIL;
        }
    }

    /**
     * Only HTTP 200 counts as success; any other status, other 2xx codes included, goes to
     * buildFail with that code. On success the listener receives url, SPLITTER and the body joined
     * into one string.
     */
    private String handleResponse(String url, CloseableHttpResponse response) throws IOException {
        if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
            String resp = readBuffer(response);
            if (null != stringReceivedListener) {
                stringReceivedListener.handle(new StringReceivedEvent(this, url + SPLITTER + resp));
            }
            return resp;
        } else {
            return buildFail(url, response, null);
        }
    }

    /**
     * Reads the whole entity as UTF-8 in chunks of 4096 chars. A read error is logged and the text
     * read so far is returned, so a broken stream gives a partial or empty body. The response is
     * closed in finally before returning.
     */
    private String readBuffer(CloseableHttpResponse response) throws IOException {
        StringBuilder builder = new StringBuilder();
        char[] chs = new char[4096];
        int len = 0;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8))) {
            while ((len = br.read(chs)) != -1) {
                builder.append(chs, 0, len);
            }
        } catch (Exception e) {
            LOGGER.error("jshttp读取响应失败", e);
        } finally {
            response.close();
        }
        return builder.toString();
    }

    /**
     * Same as the url form, except that the success event is tagged with uid; failures still go to
     * buildFail under url.
     */
    private String handleResponse(String uid, String url, CloseableHttpResponse response) throws IOException {
        if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
            String resp = readBuffer(response);
            if (null != stringReceivedListener) {
                stringReceivedListener.handle(new StringReceivedEvent(this, uid + SPLITTER + resp));
            }
            return resp;
        } else {
            return buildFail(url, response, null);
        }
    }

    /**
     * Builds JSON with status and msg. status is the HTTP code, or -1 when there is no response
     * because an exception occurred. msg is the given message, or FAIL when that is blank, so a
     * 404 gives status 404 and msg FAIL. The listener also receives the result tagged with url.
     */
    public String buildFail(String url, CloseableHttpResponse response, String message) {
        Gson gson = new Gson();
        Map<String, Object> fail = Maps.newHashMapWithExpectedSize(2);
        fail.put("status", null == response ? -1 : response.getStatusLine().getStatusCode());
        fail.put("msg", StringUtils.isBlank(message) ? FAIL : message);
        String result = gson.toJson(fail);
        if (null != stringReceivedListener) {
            stringReceivedListener.handle(new StringReceivedEvent(this, url + SPLITTER + result));
        }
        return result;
    }

    /**
     * Holds at most one listener: a later addStringReceviedListener call replaces the earlier one,
     * and null stops all events.
     */
    private StringReceivedListener stringReceivedListener;

    public void addStringReceviedListener(StringReceivedListener stringReceivedListener) {
        this.stringReceivedListener = stringReceivedListener;
    }

    /**
     * Sits between the url or uid tag and the payload in every listener event string.
     */
    public static final String SPLITTER = "splitter:!---cmd ";
    /**
     * Shared log templates whose placeholders take url, or url followed by uid.
     */
    public static final String GET_LOG = "======================JsHttp get({})===========================";
    public static final String GET_UID_LOG = "======================JsHttp getWithUid({}, {})===========================";
    public static final String BODY_LOG = "======================body:{}===========================";

}
