/*
 * Sends one multipart/form-data POST over HttpURLConnection and returns the response body as text.
 * The constructor opens the connection and its output stream, addFormField and addFilePart each
 * append one part delimited by the boundary, and finish writes the closing boundary, reads the
 * reply and disconnects. Calls must follow that order, and nothing can be added after finish
 * because the writer is closed. Text headers go through a PrintWriter while file bytes go straight
 * to the underlying stream, so the writer is flushed around every file.
 */
package com.prirarix.riip.plugin.tool.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * multipart/form-data 方式的 HTTP POST 请求：
 * 创建后依次 addFormField / addFilePart，最后 finish() 发送并取得服务器的返回内容
 */
public class MultipartRequest {
    private static final String LINE_FEED = "\r\n";

    /**
     * Separates the parts in the body and must match the value announced in the Content-Type
     * header, so it is fixed once in the constructor.
     */
    private final String boundary;
    private final String charset;
    private HttpURLConnection httpConn;
    private OutputStream outputStream;
    private PrintWriter writer;

    /**
     * 打开到服务器的连接
     *
     * @param requestUrl 请求地址
     * @param charset    表单字段和返回内容的字符集
     * @throws IOException 连接失败
     */
    public MultipartRequest(String requestUrl, String charset) throws IOException {
        this.charset = charset;
        // Derived from the current time in milliseconds; each part starts with "--" plus this
        // value, and the body ends with "--" plus it plus "--".
        this.boundary = "----RiipFormBoundary" + System.currentTimeMillis();

        URL url = new URL(requestUrl);
        httpConn = (HttpURLConnection) url.openConnection();
        httpConn.setUseCaches(false);
        httpConn.setDoOutput(true);
        httpConn.setDoInput(true);
        httpConn.setRequestMethod("POST");
        httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        // Obtaining the output stream starts the connection, so the method and the Content-Type
        // header have to be set before this call.
        outputStream = httpConn.getOutputStream();
        // Auto-flush applies only to println, printf and format, not to append, so each method
        // below calls flush itself.
        writer = new PrintWriter(new OutputStreamWriter(outputStream, charset), true);
    }

    /**
     * 添加表单字段
     *
     * @param name  字段名
     * @param value 字段值
     */
    public void addFormField(String name, String value) {
        // A text part is a boundary line, headers, an empty line, then the value; the empty line
        // is what ends the headers.
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
        writer.append("Content-Type: text/plain; charset=" + charset).append(LINE_FEED);
        writer.append(LINE_FEED);
        writer.append(value).append(LINE_FEED);
        writer.flush();
    }

    /**
     * 添加上传文件
     *
     * @param fieldName  字段名
     * @param uploadFile 要上传的文件
     * @throws IOException 读取文件或写入连接失败
     */
    public void addFilePart(String fieldName, File uploadFile) throws IOException {
        String fileName = uploadFile.getName();
        // Guesses a MIME type from the file extension and falls back to a generic binary type when
        // none is known.
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        if (contentType == null) {
            contentType = "application/octet-stream";
        }
        writer.append("--" + boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"")
                .append(LINE_FEED);
        writer.append("Content-Type: " + contentType).append(LINE_FEED);
        writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        writer.append(LINE_FEED);
        // The headers are still in the writer's buffer here; flushing them first keeps them ahead
        // of the raw file bytes written directly to outputStream.
        writer.flush();

        // Copies the file in 8 KB chunks, and try-with-resources closes the file even if a write
        // to the connection fails.
        try (InputStream inputStream = new FileInputStream(uploadFile)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
            outputStream.flush();
        }

        // Ends the file content with CRLF, so the next boundary starts on its own line.
        writer.append(LINE_FEED);
        writer.flush();
    }

    /**
     * 结束请求并读取服务器的返回内容
     *
     * @return 服务器返回的内容
     * @throws IOException 服务器返回的状态不是200，或读取失败
     */
    public String finish() throws IOException {
        writer.append("--" + boundary + "--").append(LINE_FEED);
        // Closing the writer flushes it and closes the request body stream, after which the
        // response can be read.
        writer.close();

        try {
            int status = httpConn.getResponseCode();
            // Any status other than 200, including other success codes such as 201 or 204, is
            // reported as an IOException.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("服务器返回异常状态: " + status);
            }
            try (InputStream inputStream = httpConn.getInputStream()) {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = inputStream.read(buffer)) != -1) {
                    result.write(buffer, 0, bytesRead);
                }
                // Buffers the whole body and decodes it with the charset given to the constructor,
                // not one the server may declare.
                return result.toString(charset);
            }
        } finally {
            // Runs whether reading succeeds or throws, releasing the connection in both cases.
            httpConn.disconnect();
        }
    }
}
