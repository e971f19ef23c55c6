/*
 * Robolectric tests that run HttpHelper against a LocalServer on the loopback. Each test checks
 * two things: what reached the server (method, URI, headers, body) and which callback, onSuccess
 * or onFailure, got the answer. Requests complete asynchronously, so send() blocks by polling
 * until the Answer records one of the two. The server is closed after every test.
 */
package com.welvaren.utils.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvaren.testing.LocalServer;
import com.welvaren.utils.http.core.bean.DownloadFile;
import com.welvaren.utils.http.core.bean.HttpInfo;
import com.welvaren.utils.http.core.bean.HttpResult;
import com.welvaren.utils.http.core.bean.UploadFile;
import com.welvaren.utils.http.core.error.HttpError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

    private final LocalServer server = new LocalServer();

    /**
     * Java requires every constructor to declare the checked exceptions a field initialiser can
     * throw, which is why this declares `throws Exception` for the LocalServer field.
     */
    public HttpHelperTest() throws Exception {
    }

    /**
     * Captures whichever callback fires. The fields are volatile so writes from the request's
     * thread are seen by the test thread polling in LocalServer.await.
     */
    static class Answer extends HttpOptions {
        volatile HttpResult result;
        volatile HttpError error;

        @Override
        public void onSuccess(HttpResult result) {
            this.result = result;
        }

        @Override
        public void onFailure(HttpError error) {
            this.error = error;
        }
    }

    /**
     * Returns once either field is set, so callers must check which one; the other stays null.
     */
    private Answer send(HttpInfo info) {
        Answer answer = new Answer();
        HttpHelper.getInstance().request(info, answer);
        LocalServer.await(() -> answer.result != null || answer.error != null);
        return answer;
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void sendsGetQueryFormAndJson() {
        server.answer("/api", 200, "ok");
        Answer get = send(new HttpInfo.Builder().url(server.url("/api")).method(HttpInfo.HttpMethod.GET)
                .param("q", "a b").addHead("X-Test", "1").build());
        assertTrue(get.result.isSuccess());
        assertEquals("ok", get.result.getBody());
        // GET params go into the query form-encoded, so the space in "a b" arrives as '+'.
        assertEquals("/api?q=a+b", server.last().uri);
        assertEquals("1", server.last().headers.getFirst("X-Test"));

        send(new HttpInfo.Builder().url(server.url("/api")).method(HttpInfo.HttpMethod.POST)
                .param("a", "1").param("b", "x&y").build());
        assertEquals("POST", server.last().method);
        // POST params become a form body; '&' inside a value is escaped to %26 so it can't split
        // the pair.
        assertEquals("a=1&b=x%26y", server.last().body);
        assertTrue(server.last().headers.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));

        send(new HttpInfo.Builder().url(server.url("/api")).method(HttpInfo.HttpMethod.POST)
                .contentType(HttpInfo.ContentType.JSON).param("a", "1").build());
        // With the JSON content type, the same params are sent as a JSON object whose values are
        // strings.
        assertEquals("{\"a\":\"1\"}", server.last().body);
        assertTrue(server.last().headers.getFirst("Content-Type").startsWith("application/json"));
    }

    @Test
    public void errorStatusReachesOnSuccessAndRefusedPortOnFailure() throws Exception {
        server.answer("/fail", 500, "broken");
        Answer failed = send(new HttpInfo.Builder().url(server.url("/fail")).method(HttpInfo.HttpMethod.GET).build());
        assertFalse(failed.result.isSuccess());
        assertEquals(500, failed.result.getError().getCode());
        assertEquals("broken", failed.result.getBody());

        int port;
        // Binding port 0 takes a free port and closing it leaves nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Answer refused = send(new HttpInfo.Builder().url("http://127.0.0.1:" + port + "/x")
                .method(HttpInfo.HttpMethod.GET).build());
        assertNull(refused.result);
        // A transport failure reports code -1 and never sets a result.
        assertEquals(-1, refused.error.getCode());
    }

    @Test
    public void downloadsToThePathAndUploadsMultipart() throws Exception {
        server.answer("/file", 200, "hello file").answer("/up", 200, "stored");
        File target = new File(Files.createTempDirectory("dl").toFile(), "sub/f.txt");
        Answer fileAnswer = new Answer();
        // The target sits in a "sub" folder that doesn't exist yet, so the download must create
        // parent directories. The download's own Answer, not request's second argument, receives
        // completion.
        HttpInfo download = new HttpInfo.Builder()
                .addDownLoadFile(server.url("/file"), "f.txt", target.getPath(), fileAnswer).build();
        HttpHelper.getInstance().request(download, null);
        LocalServer.await(() -> fileAnswer.result != null);
        DownloadFile file = download.getDownLoadList().get(0);
        assertEquals("hello file", new String(Files.readAllBytes(target.toPath())));
        // 10 is the byte length of "hello file"; the DownloadFile records the size and ends in
        // state DONE.
        assertEquals(10, file.getSize());
        assertEquals("DONE", file.getState());

        File upload = new File(target.getParentFile(), "photo.png");
        Files.write(upload.toPath(), "PNGDATA".getBytes());
        // A plain param plus a file make a multipart body: the param is a form field and the file
        // part takes its filename from the File's name.
        Answer up = send(new HttpInfo.Builder().param("uid", "7")
                .addUploadFile("file", server.url("/up"), upload, null).build());
        assertEquals("stored", up.result.getBody());
        String body = server.last().body;
        assertTrue(server.last().headers.getFirst("Content-Type").startsWith("multipart/form-data; boundary="));
        assertTrue(body.contains("name=\"uid\"\r\n\r\n7\r\n"));
        assertTrue(body.contains("name=\"file\"; filename=\"photo.png\""));
        assertTrue(body.contains("\r\n\r\nPNGDATA\r\n--"));

        send(new HttpInfo.Builder().addUploadFile(new UploadFile.UploadBuilder("avatar", server.url("/up"))
                .setValue("GIF".getBytes()).setFileName("a.gif").setContentType("image/gif").build()).build());
        // An UploadFile built from bytes carries its explicit filename and content type into the
        // part header.
        assertTrue(server.last().body.contains("name=\"avatar\"; filename=\"a.gif\"\r\nContent-Type: image/gif\r\n\r\nGIF"));
    }
}
