/*
 * Robolectric unit tests of the request and response beans. They cover HttpInfo.Builder's URL
 * building and its checks for a URL and a method, and convertToEncryptedFormat's wrapping and
 * signing. They also cover shallow copy against deepCopy, RequestParams.toJson escaping,
 * UploadBuilder returning null for incomplete input, and HttpResult's success rule and error
 * message.
 */
package com.welvaren.utils.http.core.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.welvaren.testing.MetaData;
import com.welvaren.utils.Ut;
import com.welvaren.utils.business.device.DeviceInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class HttpInfoTest {

    @Test
    public void builderPutsGetParamsInTheQueryAndChecksUrlAndMethod() {
        HttpInfo get = new HttpInfo.Builder().url("http://h//a").method(HttpInfo.HttpMethod.GET)
                .param("k", "a b").param("x", "1").build();
        assertEquals("http://h/a?k=a+b&x=1", get.getReqUrl());
        HttpInfo query = new HttpInfo.Builder().url("http://h/a?z=1").method(HttpInfo.HttpMethod.GET)
                .param("k", "v").build();
        // An existing query is kept and the params follow after '&' rather than a second '?'.
        assertEquals("http://h/a?z=1&k=v", query.getReqUrl());
        HttpInfo post = new HttpInfo.Builder().url("http://h/a").method(HttpInfo.HttpMethod.POST)
                .param("k", "v").build();
        // POST leaves the URL untouched; its params stay in RequestParams for the body.
        assertEquals("http://h/a", post.getReqUrl());
        assertEquals("v", post.getParam().getParam("k"));

        // build() throws IllegalStateException when the URL is missing and likewise when the
        // method is missing.
        assertThrows(IllegalStateException.class,
                () -> new HttpInfo.Builder().method(HttpInfo.HttpMethod.GET).build());
        assertThrows(IllegalStateException.class, () -> new HttpInfo.Builder().url("http://h/a").build());
        // A download or upload entry builds without a separate URL or method, since each entry
        // carries its own URL.
        assertNotNull(new HttpInfo.Builder().addDownLoadFile("http://h/f", "f", "/tmp/f.txt", null).build());
        assertNotNull(new HttpInfo.Builder().addUploadFile("file", "http://h/u", "x", null).build());
    }

    @Test
    public void convertToEncryptedFormatWrapsAndSignsOnce() {
        // Sanity check that Ut.md5 returns a lowercase hex digest, on a known input.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Ut.md5("abc"));
        // The sign key comes from manifest metadata; DeviceInfo.init reads it, so it must run
        // after MetaData.put and before signing.
        MetaData.put(DeviceInfo.META_SIGN_KEY, "key1");
        DeviceInfo.getInstance().init(RuntimeEnvironment.getApplication());
        HttpInfo info = new HttpInfo.Builder().url("http://h/a").method(HttpInfo.HttpMethod.POST)
                .param("a", "1").param("b", "x").paramObj("o", 2).addHead("Timestamp", "123").build();

        info.convertToEncryptedFormat();
        String json = "{\"a\":\"1\",\"b\":\"x\",\"o\":2}";
        // All params, string and object alike, become one JSON string stored under a single fixed
        // key. The object param keeps its number type ("o":2).
        assertEquals(Collections.singletonMap("c3lkYXRh", json), info.getParam().getParams());
        assertTrue(info.getParam().getObjectParams().isEmpty());
        String signature = info.getHeads().get("Signature");
        String decoded = new String(Base64.decode(signature, Base64.NO_WRAP));
        // The part of the decoded Signature after its first 8 characters is md5(json + Timestamp
        // header + sign key), here md5 of the JSON text followed by "123key1".
        assertEquals(Ut.md5(json + "123key1"), decoded.substring(8));

        // A second call changes neither the params nor the signature, so converting twice is
        // harmless.
        info.convertToEncryptedFormat();
        assertEquals(Collections.singletonMap("c3lkYXRh", json), info.getParam().getParams());
        assertEquals(signature, info.getHeads().get("Signature"));
    }

    @Test
    public void copiesShareOrOwnTheirMaps() {
        HttpInfo a = new HttpInfo.Builder().url("http://h/a").method(HttpInfo.HttpMethod.POST)
                .param("k", "v").paramObj("n", 5).addHead("H", "1").isLoadHtml(true).isWebViewRequest(true)
                .addUploadFile("file", "http://h/u", "x", null).build();
        HttpInfo copy = a.copy(a, "http://h/b");
        assertEquals("http://h/b", copy.getReqUrl());
        // copy(a, url) shares the very same RequestParams object, so a param change on one shows
        // on the other. Only the URL differs.
        assertSame(a.getParam(), copy.getParam());
        assertTrue(copy.isLoadHtml() && copy.isWebViewRequest());
        assertEquals(1, copy.getUpLoadList().size());
        // copy(a) without a URL keeps the source's URL.
        assertEquals("http://h/a", a.copy(a).getReqUrl());

        HttpInfo deep = a.deepCopy();
        // The deep copy owns separate params and heads maps, so these edits leave `a` unchanged,
        // while method, flags and uploads are carried over.
        deep.getParam().putParam("k", "w");
        deep.getHeads().put("H", "2");
        assertEquals("v", a.getParam().getParam("k"));
        assertEquals("1", a.getHeads().get("H"));
        assertEquals(HttpInfo.HttpMethod.POST, deep.getMethod());
        // toJson quotes string values but writes object params as raw numbers ("n":5).
        assertEquals("{\"k\":\"w\",\"n\":5}", deep.getParam().toJson());
        assertTrue(deep.isLoadHtml() && deep.isWebViewRequest());
        assertEquals(1, deep.getUpLoadList().size());
    }

    @Test
    public void toJsonEscapesAndUploadBuilderRefusesMissingParts() {
        RequestParams params = new RequestParams();
        params.putParam("q", "a\"b\\c\nd");
        params.putParam("n", null);
        // Quote, backslash and newline are escaped, and a null value is written as an empty
        // string.
        assertEquals("{\"q\":\"a\\\"b\\\\c\\nd\",\"n\":\"\"}", params.toJson());

        // UploadBuilder.build returns null, not throws, for an empty URL, an empty key or a
        // missing value.
        assertNull(new UploadFile.UploadBuilder("k", "").setValue("x").build());
        assertNull(new UploadFile.UploadBuilder("", "http://h/u").setValue("x").build());
        assertNull(new UploadFile.UploadBuilder("k", "http://h/u").build());
        assertNotNull(new UploadFile.UploadBuilder("k", "http://h/u").setValue("x").build());
    }

    @Test
    public void resultSuccessIsTwoHundredsOnlyAndErrorCarriesTheAnswer() {
        // 204 counts as success and 302 does not.
        assertTrue(new HttpResult.ResultBuilder().setStatusCode(204).build().isSuccess());
        assertFalse(new HttpResult.ResultBuilder().setStatusCode(302).build().isSuccess());
        HttpResult bad = new HttpResult.ResultBuilder().setStatusCode(500).setBody("boom").setException(null).build();
        assertFalse(bad.isSuccess());
        // A failed result's error carries the status code as its code and the body as its message.
        assertEquals(500, bad.getError().getCode());
        assertEquals("boom", bad.getError().getMessage());
        // With nothing set, the error message is the fixed text "network result is empty!".
        assertEquals("network result is empty!", new HttpResult.ResultBuilder().build().getError().getMessage());
    }
}
