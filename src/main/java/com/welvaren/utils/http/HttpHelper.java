/*
 * Runs HTTP work on a cached thread pool and posts every outcome to the main thread. request()
 * picks one of three paths: download each file in the download list, upload each file in the
 * upload list as multipart/form-data, or send the request to its url. Every path opens its
 * connection through open(), and answer() turns any HTTP status, successful or not, into an
 * HttpResult delivered to onSuccess. fail() delivers an HttpError with code -1 to onFailure when
 * an exception stops the transfer. A null HttpOptions means the outcome is only logged or dropped.
 */
package com.welvaren.utils.http;

import android.os.Handler;
import android.os.Looper;

import com.welvaren.utils.Ut;
import com.welvaren.utils.http.core.bean.DownloadFile;
import com.welvaren.utils.http.core.bean.HttpInfo;
import com.welvaren.utils.http.core.bean.HttpResult;
import com.welvaren.utils.http.core.bean.UploadFile;
import com.welvaren.utils.http.core.bean.UrlBuilder;
import com.welvaren.utils.http.core.error.HttpError;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 网络请求：在工作线程上用 HttpURLConnection 发送，在主线程回调
 */
public class HttpHelper {

    /**
     * Used for both the connect timeout and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT_MS = 15000;
    private static HttpHelper instance;

    /**
     * A cached pool reuses idle threads and creates new ones as needed, so one slow request does
     * not hold up later ones.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so both onSuccess and onFailure run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private HttpHelper() {
    }

    public static HttpHelper getInstance() {
        if (instance == null) {
            synchronized (HttpHelper.class) {
                if (instance == null) {
                    instance = new HttpHelper();
                }
            }
        }
        return instance;
    }

    /**
     * A request with a download list saves each file; one with an upload list sends each file as
     * multipart/form-data; any other request is sent to its url. Each download or upload answers
     * to its own options, or to the request's when it has none.
     */
    public void request(final HttpInfo info, final HttpOptions options) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Downloads are checked first. A request with both lists runs only its downloads.
                // The files in a list run one after another on the same worker thread, and each
                // reports its own result.
                if (!info.getDownLoadList().isEmpty()) {
                    for (DownloadFile file : info.getDownLoadList()) {
                        download(info, file, file.getOptions() != null ? file.getOptions() : options);
                    }
                } else if (!info.getUpLoadList().isEmpty()) {
                    for (UploadFile file : info.getUpLoadList()) {
                        upload(info, file, file.getOptions() != null ? file.getOptions() : options);
                    }
                } else {
                    send(info, options);
                }
            }
        });
    }

    private void send(HttpInfo info, HttpOptions options) {
        long start = System.currentTimeMillis();
        String url = info.getReqUrl();
        String charset = charset(info);
        HttpInfo.HttpMethod method = info.getMethod();
        try {
            HttpURLConnection conn = open(url, method.value(), info.getHeads());
            // Only POST and PUT write a body. Other methods send their params only in the url.
            if (method == HttpInfo.HttpMethod.POST || method == HttpInfo.HttpMethod.PUT) {
                // A JSON request sends the params as JSON text. Any other type sends them
                // url-encoded with the request's charset, for example "a=1&b=x+y".
                String body = info.getContentType() == HttpInfo.ContentType.JSON
                        ? info.getParam().toJson()
                        : UrlBuilder.encode(info.getParam().getParams(), charset);
                // The header must be set before getOutputStream, because that call connects and
                // the request headers can't be changed afterwards.
                conn.setRequestProperty("Content-Type", info.getContentType().value() + "; charset=" + charset);
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                // The body is encoded with the same charset named in the Content-Type header.
                out.write(body.getBytes(charset));
                out.close();
            }
            // Sends the request if it has not gone out yet, and blocks until the status line
            // arrives.
            int code = conn.getResponseCode();
            answer(info, options, url, code, readBody(conn, code, charset), start);
        } catch (Exception e) {
            // Malformed urls, refused connections, timeouts and unknown charsets all end here as
            // onFailure, with no HttpResult.
            fail(options, e);
        }
    }

    /**
     * Saves the file's url to its path. The size and state "DONE" are set once the whole body is
     * written; a non-2xx answer or a broken transfer sets "FAILED".
     */
    private void download(HttpInfo info, DownloadFile file, HttpOptions options) {
        long start = System.currentTimeMillis();
        // The state is set before connecting, so a file is DOWNLOADING for the whole transfer.
        file.setState("DOWNLOADING");
        try {
            HttpURLConnection conn = open(file.getUrl(), "GET", info.getHeads());
            int code = conn.getResponseCode();
            // On success the result body is the saved file's path, not the downloaded content.
            String body = file.getPath();
            if (code >= 200 && code < 300) {
                File target = new File(file.getPath());
                // getParentFile is null for a bare file name, and then there is no directory to
                // create.
                if (target.getParentFile() != null) {
                    target.getParentFile().mkdirs();
                }
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(target);
                // The size is the number of bytes actually copied, whatever Content-Length said.
                file.setSize(copy(in, out));
                out.close();
                in.close();
                file.setState("DONE");
            } else {
                // A non-2xx answer gets its error text as the body, and no file is written.
                body = readBody(conn, code, charset(info));
                file.setState("FAILED");
            }
            answer(info, options, file.getUrl(), code, body, start);
        } catch (Exception e) {
            file.setState("FAILED");
            fail(options, e);
        }
    }

    /**
     * One multipart/form-data POST to the file's url: the request's params as fields, then the
     * file under its key. A File is sent with its name and content, a byte[] as is, anything else
     * as its text.
     */
    private void upload(HttpInfo info, UploadFile file, HttpOptions options) {
        long start = System.currentTimeMillis();
        // A fresh UUID-based boundary for each upload keeps it from appearing in the fields or the
        // file.
        String boundary = "----" + UUID.randomUUID().toString();
        try {
            HttpURLConnection conn = open(file.getUrl(), "POST", info.getHeads());
            conn.setRequestProperty("Content-Type", HttpInfo.ContentType.FORM_DATA.value() + "; boundary=" + boundary);
            conn.setDoOutput(true);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            // Each param becomes one form-data part, encoded as UTF-8 whatever the request's
            // reqEncode is.
            for (Map.Entry<String, String> entry : info.getParam().getParams().entrySet()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            Object value = file.getValue();
            String fileName = file.getFileName();
            // A File sent with no explicit name takes its own name. A byte[] or text with no name
            // gets no filename attribute.
            if (value instanceof File && Ut.isStringEmpty(fileName)) {
                fileName = ((File) value).getName();
            }
            // The file part's header. Its Content-Type falls back to the stream type when the
            // upload gives none.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.getKey() + "\""
                    + (Ut.isStringEmpty(fileName) ? "" : "; filename=\"" + fileName + "\"")
                    + "\r\nContent-Type: " + (Ut.isStringEmpty(file.getContentType())
                    ? HttpInfo.ContentType.STREAM.value() : file.getContentType())
                    + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            if (value instanceof File) {
                InputStream in = new FileInputStream((File) value);
                copy(in, out);
                in.close();
            } else if (value instanceof byte[]) {
                out.write((byte[]) value);
            } else {
                out.write(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
            }
            // The closing boundary ends with "--", which marks the end of the multipart body.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            out.close();
            // Closing the stream finishes the body, and this call then waits for the server's
            // answer.
            int code = conn.getResponseCode();
            answer(info, options, file.getUrl(), code, readBody(conn, code, charset(info)), start);
        } catch (Exception e) {
            fail(options, e);
        }
    }

    private HttpURLConnection open(String url, String method, Map<String, String> heads) throws IOException {
        // A malformed url throws MalformedURLException, an IOException, which the callers route to
        // fail().
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        // Null heads means no extra headers. Each entry replaces any header of the same name set
        // earlier.
        if (heads != null) {
            for (Map.Entry<String, String> entry : heads.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        return conn;
    }

    private static String charset(HttpInfo info) {
        // A null or empty reqEncode falls back to UTF-8.
        return Ut.isStringEmpty(info.getReqEncode()) ? "UTF-8" : info.getReqEncode();
    }

    private static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        // read returns -1 at end of stream. Each chunk is counted, so the return value is the
        // total number of bytes moved.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    private static String readBody(HttpURLConnection conn, int code, String charset) throws IOException {
        // Statuses of 400 and above carry their body on the error stream. getErrorStream can be
        // null when there is no body, and that gives "".
        InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        in.close();
        // The collected bytes are decoded with the request's charset, the same one used to send
        // the body.
        return out.toString(charset);
    }

    /**
     * Every received status, 2xx or not, reaches onSuccess. The elapsed time counts from just
     * before the connection was opened.
     */
    private void answer(HttpInfo info, final HttpOptions options, String url, int code, String body, long start) {
        HttpResult.ResultBuilder builder = new HttpResult.ResultBuilder()
                .setStatusCode(code)
                .setBody(body)
                .setUrl(url)
                .setRequestTag(info.getRequestTag())
                .setParams(info.getParam())
                .setElapsedTime(System.currentTimeMillis() - start);
        if (code < 200 || code >= 300) {
            builder.setException(null);
        }
        final HttpResult result = builder.build();
        // With null options the result is built and then dropped.
        if (options != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    options.onSuccess(result);
                }
            });
        }
    }

    private void fail(final HttpOptions options, Exception e) {
        Ut.logBaseException("HttpHelper", e);
        // The code is always -1 here, and the message is the exception's toString.
        final HttpError error = HttpError.create(-1, e);
        if (options != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    options.onFailure(error);
                }
            });
        }
    }
}
