/*
 * Robolectric tests of RealNameManager, run against a local HTTP server. They cover how the config
 * decides whether real-name is needed and which page or form opens, and how web-page finishes,
 * check and verify calls map to listener codes. They also cover the daily opening count behind the
 * skip button, and the native form's submit, skip and cancel buttons. From the assertions, the
 * listener code is 0 for verified, 1 for failure or limit, and 2 for skip, back or cancel.
 */
package com.welvaren.base.plugin.base.extension.realname;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.welvaren.base.plugin.base.SdkManager;
import com.welvaren.base.plugin.base.extension.realname.webview.RealNameWebViewActivity;
import com.welvaren.base.plugin.base.init.data.AppInfo;
import com.welvaren.base.plugin.base.init.net.NetUrls;
import com.welvaren.base.plugin.base.login.user.data.UserInfo;
import com.welvaren.net.SsjjHaiWaiListener;
import com.welvaren.net.SsjjHaiWaiParams;
import com.welvaren.testing.LocalServer;
import com.welvaren.testing.MetaData;
import com.welvaren.testing.Views;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class RealNameManagerTest {

    /**
     * A fresh local server for each test, closed in tearDown. It records requests and serves the
     * answers queued with answer().
     */
    private LocalServer server;
    private Activity activity;
    private RealNameManager manager;
    /**
     * Volatile because the listener can set it on a thread other than the one polling it in
     * LocalServer.await.
     */
    private volatile Integer code;
    /**
     * Keeps only the code of the latest callback. Tests reset it to null before each step they
     * check.
     */
    private final SsjjHaiWaiListener listener = (c, msg, params) -> code = c;

    @Before
    public void setUp() throws Exception {
        // Singletons are reset so config, user and counters don't leak from one test into the
        // next.
        Views.resetSingletons(RealNameManager.class, SdkManager.class, AppInfo.class);
        server = new LocalServer();
        // Both meta-data values are put before SdkManager.init runs, so anything init reads from
        // meta-data already finds the local server's url and the app id.
        MetaData.put(NetUrls.META_SERVER_URL, server.url(""));
        MetaData.put(AppInfo.META_APP_ID, "app1");
        SdkManager.getInstance().init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = RealNameManager.getInstance();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds the config object that updateConfig takes. check_url points at the local server, and
     * the skip button's enable and threshold come from the arguments.
     */
    private JSONObject config(int enable, String type, String scope, int skipEnable, int threshold) throws Exception {
        return new JSONObject().put("realname", new JSONObject()
                .put("enable", enable).put("type", type).put("scope", scope)
                .put("check_url", server.url("/check")).put("token", "tk")
                .put("launch_url", "https://page/launch").put("manual_url", "https://page/manual")
                .put("extra_info", "extra")
                .put("skip_button", new JSONObject().put("enable", skipEnable).put("threshold", threshold)));
    }

    /**
     * isNewUser is the text "1" for a new user, as the launch test uses it.
     */
    private void login(String isNewUser, boolean realName) {
        UserInfo user = new UserInfo();
        user.uid = "u1";
        user.token = "t1";
        user.isNewUser = isNewUser;
        user.realName = realName;
        SdkManager.getInstance().setUserInfo(user);
    }

    /**
     * Pops the next started activity, so each call sees a page only once. It is null when none was
     * started.
     */
    private Intent nextPage() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private RealNameWebViewActivity open(Intent page) {
        return Robolectric.buildActivity(RealNameWebViewActivity.class, page).setup().get();
    }

    private static WebView webView(Activity page) {
        return Views.find(page.getWindow().getDecorView(), WebView.class, null);
    }

    /**
     * Calls the page bridge's finish method through reflection, as the page's script would.
     * setAccessible lets the call through even when the bridge class is not public.
     */
    private static void pageFinished(Activity page) throws Exception {
        Object bridge = shadowOf(webView(page)).getJavascriptInterface(RealNameWebViewActivity.JS_BRIDGE);
        Method finish = bridge.getClass().getMethod("finish");
        finish.setAccessible(true);
        finish.invoke(bridge);
    }

    /**
     * Waits until the listener has a code or a new page is queued, whichever comes first. It
     * peeks, so the page stays for nextPage.
     */
    private void awaitPageOrCode() {
        LocalServer.await(() -> code != null || shadowOf(activity).peekNextStartedActivity() != null);
    }

    @Test
    public void updateConfigAnswersNeedsRealNameAndExtraInfo() throws Exception {
        // Before any config, the extra info is "false" and real-name is not needed.
        assertEquals("false", manager.getRealNameExtraInfo());
        assertFalse(manager.needsRealName());
        manager.updateConfig(config(1, "funtap", "all", 0, 0));
        // Type funtap does not count as needing real-name, even when enabled.
        assertFalse(manager.needsRealName());
        assertEquals("extra", manager.getRealNameExtraInfo());
        manager.updateConfig(config(1, "travellet", "all", 0, 0));
        assertTrue(manager.needsRealName());
        manager.updateConfig(config(0, "travellet", "all", 0, 0));
        assertFalse(manager.needsRealName());
        // An empty config turns real-name off and clears the extra info to "".
        manager.updateConfig(new JSONObject());
        assertFalse(manager.needsRealName());
        assertEquals("", manager.getRealNameExtraInfo());
    }

    @Test
    public void checkOnLaunchFollowsUserAndScope() throws Exception {
        login("0", false);
        // enable 0 starts no page.
        manager.updateConfig(config(0, "funtap", "all", 0, 0));
        manager.checkRealNameOnLaunch(activity);
        assertNull(nextPage());

        // Scope "newly" skips a user whose isNewUser is "0" and opens the launch page for "1".
        manager.updateConfig(config(1, "funtap", "newly", 0, 0));
        manager.checkRealNameOnLaunch(activity);
        assertNull(nextPage());
        login("1", false);
        manager.checkRealNameOnLaunch(activity);
        assertEquals("https://page/launch", nextPage().getStringExtra(RealNameWebViewActivity.EXTRA_URL));

        // A user who already has real-name gets no page, even with scope "all".
        login("0", true);
        manager.updateConfig(config(1, "funtap", "all", 0, 0));
        manager.checkRealNameOnLaunch(activity);
        assertNull(nextPage());
        login("0", false);
        manager.checkRealNameOnLaunch(activity);
        Intent page = nextPage();
        assertEquals("https://page/launch", page.getStringExtra(RealNameWebViewActivity.EXTRA_URL));
        // The launch page is opened as not cancelable.
        assertFalse(page.getBooleanExtra(RealNameWebViewActivity.EXTRA_CANCELABLE, true));

        // Type travellet shows a native form dialog instead of a web page.
        manager.updateConfig(config(1, "travellet", "all", 0, 0));
        manager.checkRealNameOnLaunch(activity);
        Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        assertNotNull(Views.find(form.getWindow().getDecorView(), EditText.class, "ID number"));
    }

    @Test
    public void pageFinishChecksThenVerifies() throws Exception {
        manager.updateConfig(config(1, "funtap", "all", 0, 0));
        // With no user logged in yet, opening ends at once with code 1.
        manager.openRealNameSimple(activity, false, listener);
        assertEquals(Integer.valueOf(1), code);

        login("0", false);
        code = null;
        // The check answers complete, and verify answers "no" the first time.
        server.answer("/check", 200, "{\"data\":{\"is_complete\":1}}")
                .answer("/realname/verify", 200, "{\"code\":0,\"data\":{\"rns_status\":\"no\"}}");
        SsjjHaiWaiParams params = new SsjjHaiWaiParams();
        params.add("role", "r 1");
        manager.openRealName(activity, params, false, listener);
        Intent page = nextPage();
        // Extra params are appended to manual_url as a query, with the space encoded as "+".
        assertEquals("https://page/manual?role=r+1", page.getStringExtra(RealNameWebViewActivity.EXTRA_URL));
        pageFinished(open(page));
        awaitPageOrCode();
        // A verify answer of "no" gives no code. The wait ended because a new page was started,
        // which the next step opens.
        assertNull(code);

        server.answer("/realname/verify", 200, "{\"code\":0,\"data\":{\"rns_status\":\"yes\"}}");
        pageFinished(open(nextPage()));
        LocalServer.await(() -> code != null);
        assertEquals(Integer.valueOf(0), code);
        // The check request is second to last and verify is last. Check goes out as a GET with the
        // config's token as a Bearer header.
        LocalServer.Request check = server.requests.get(server.requests.size() - 2);
        assertEquals("GET", check.method);
        assertEquals("Bearer tk", check.headers.getFirst("Authorization"));
        assertEquals("POST", server.last().method);
        // Verify posts the app id, uid and token as form fields, with a Timestamp header.
        assertTrue(server.last().body.contains("app_id=app1"));
        assertTrue(server.last().body.contains("uid=u1&token=t1"));
        assertNotNull(server.last().headers.getFirst("Timestamp"));
    }

    @Test
    public void unverifiedReopensUntilTheLimitThenBackAndLoadErrorEnd() throws Exception {
        login("0", false);
        manager.updateConfig(config(1, "funtap", "all", 0, 0));
        // Each check answers incomplete, so each finished page leads to another opening until the
        // limit.
        server.answer("/check", 200, "{\"data\":{\"is_complete\":0}}");
        manager.openRealNameSimple(activity, false, listener);
        int pages = 0;
        while (code == null) {
            pages++;
            pageFinished(open(nextPage()));
            awaitPageOrCode();
        }
        // Four pages open before the manager gives up with code 1.
        assertEquals(4, pages);
        assertEquals(Integer.valueOf(1), code);

        code = null;
        manager.openRealNameSimple(activity, true, listener);
        // On a cancelable page, back ends with code 2.
        open(nextPage()).onBackPressed();
        assertEquals(Integer.valueOf(2), code);

        code = null;
        manager.openRealNameSimple(activity, false, listener);
        RealNameWebViewActivity page = open(nextPage());
        // On a page that isn't cancelable, back is ignored and no code arrives.
        page.onBackPressed();
        assertNull(code);
        WebView webView = webView(page);
        // A load error on that page ends it with code 1 and finishes the activity.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", "https://page/launch");
        assertEquals(Integer.valueOf(1), code);
        assertTrue(page.isFinishing());
    }

    @Test
    public void skipButtonShowsAfterThresholdOpeningsOfTheDay() throws Exception {
        login("0", false);
        Context app = RuntimeEnvironment.getApplication();
        // Skip enabled with threshold 2: the first two openings of the day show no skip button,
        // and the third does.
        manager.updateConfig(config(1, "funtap", "all", 1, 2));
        boolean[] shown = new boolean[3];
        for (int i = 0; i < 3; i++) {
            manager.openRealNameSimple(activity, false, listener);
            shown[i] = nextPage().getBooleanExtra(RealNameWebViewActivity.EXTRA_SHOW_SKIP_BUTTON, false);
        }
        assertFalse(shown[0] || shown[1]);
        assertTrue(shown[2]);
        // Each opening adds one to the day's count, and recordAbnormalCount adds one more.
        assertEquals(3, manager.getAbnormalCount(app));
        manager.recordAbnormalCount(app);
        assertEquals(4, manager.getAbnormalCount(app));

        // Moving the stored date to an old day makes the count read 0, and the next opening again
        // shows no skip button.
        app.getSharedPreferences("welvaren_real_name_window", Context.MODE_PRIVATE).edit()
                .putString("skip_button_count_date", "20000101").apply();
        assertEquals(0, manager.getAbnormalCount(app));
        manager.openRealNameSimple(activity, false, listener);
        assertFalse(nextPage().getBooleanExtra(RealNameWebViewActivity.EXTRA_SHOW_SKIP_BUTTON, true));

        // With threshold 0 the first opening shows Skip, and pressing it ends with code 2.
        manager.updateConfig(config(1, "funtap", "all", 1, 0));
        manager.openRealNameSimple(activity, false, listener);
        RealNameWebViewActivity page = open(nextPage());
        Views.find(page.getWindow().getDecorView(), Button.class, "Skip").performClick();
        assertEquals(Integer.valueOf(2), code);
    }

    @Test
    public void nativeFormRefusesEmptySubmitsAndCancels() throws Exception {
        login("0", false);
        // A form with skip enabled and threshold 1: its first opening shows no Skip button.
        manager.updateConfig(config(1, "travellet", "all", 1, 1));
        manager.openRealNameSimple(activity, false, listener);
        Dialog form = ShadowDialog.getLatestDialog();
        assertNull(Views.find(form.getWindow().getDecorView(), Button.class, "Skip"));
        // Submitting empty fields shows a toast and sends no request.
        Views.find(form.getWindow().getDecorView(), Button.class, "Submit").performClick();
        assertEquals("Please enter your name and ID number", ShadowToast.getTextOfLatestToast());
        assertTrue(server.requests.isEmpty());

        // A submit answer with a nonzero code shows its msg as a toast and keeps the form open.
        server.answer("/realname/submit", 200, "{\"code\":1,\"msg\":\"bad id\"}");
        Views.find(form.getWindow().getDecorView(), EditText.class, "Name").setText("Le Van A");
        Views.find(form.getWindow().getDecorView(), EditText.class, "ID number").setText("123");
        Views.find(form.getWindow().getDecorView(), Button.class, "Submit").performClick();
        LocalServer.await(() -> "bad id".equals(ShadowToast.getTextOfLatestToast()));
        // The name and ID go as url-encoded form fields, and the day's count is 1 at this point.
        assertTrue(server.last().body.contains("real_name=Le+Van+A&id_number=123"));
        assertEquals(1, manager.getAbnormalCount(activity));

        // A code 0 answer ends with code 0 and closes the form.
        server.answer("/realname/submit", 200, "{\"code\":0,\"data\":{}}");
        Views.find(form.getWindow().getDecorView(), Button.class, "Submit").performClick();
        LocalServer.await(() -> code != null);
        assertEquals(Integer.valueOf(0), code);
        assertFalse(form.isShowing());

        code = null;
        manager.openRealNameSimple(activity, false, listener);
        Dialog skippable = ShadowDialog.getLatestDialog();
        // The second opening of the day shows Skip on the form, which ends with code 2.
        Views.find(skippable.getWindow().getDecorView(), Button.class, "Skip").performClick();
        LocalServer.await(() -> code != null);
        assertEquals(Integer.valueOf(2), code);
        code = null;
        manager.openRealNameSimple(activity, true, listener);
        // A cancelable form has a Cancel button, which also ends with code 2.
        Views.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, "Cancel").performClick();
        LocalServer.await(() -> code != null);
        assertEquals(Integer.valueOf(2), code);
    }
}
