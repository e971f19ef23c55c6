/*
 * Robolectric tests that drive StorePraiseManager through the in-app review, the store page and
 * the star-rating popup. Every ResultCallback and StorePraiseCallback event is appended to one
 * shared `results` list as a string, and each test compares that list whole against the expected
 * order. RuStore is made present or absent by adding or removing its package in the shadow package
 * manager. The "shown once" flag that switches the manager from review to store page persists
 * through Ut and is reset by hand where a test needs the review path again.
 */
package com.welvaren.third.rustore.core.storePraise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvaren.testing.Views;
import com.welvaren.third.callback.ResultCallback;
import com.welvaren.utils.Ut;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import ru.rustore.sdk.review.RuStoreReviewManager;

@RunWith(RobolectricTestRunner.class)
public class StorePraiseTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    /**
     * Records `type:message`, so `0:review finished` means the callback got type 0 with that
     * message.
     */
    private final ResultCallback callback = (type, message, data) -> results.add(type + ":" + message);
    /**
     * Records `submit:<rating>` or `close`, so the popup tests can check which exit was taken and
     * with what rating.
     */
    private final StorePraiseCallback praise = new StorePraiseCallback() {
        @Override
        public void onSubmit(String rating) {
            results.add("submit:" + rating);
        }

        @Override
        public void onClose() {
            results.add("close");
        }
    };

    /**
     * A PackageInfo carrying only the package name is enough for the manager to see RuStore as
     * installed. The later `1:RuStore is not installed` after removePackage shows that the check
     * follows this shadow state.
     */
    private void installRuStore() {
        PackageInfo rustore = new PackageInfo();
        rustore.packageName = RuStoreReviewManager.RUSTORE_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(rustore);
    }

    /**
     * Resets the persisted flag that a successful first review sets, so the next showStorePraise
     * goes to the in-app review again instead of the store page.
     */
    private void clearGuideFlag() {
        Ut.setBooleanParam(app, "store_priase", "key_rustore_internal_show", false);
    }

    /**
     * Trace: the first call reviews and finishes (`0:review finished`, flag set). The second sees
     * the flag and opens the RuStore page (`0:open store suc`). After a reset, the third reviews
     * without a prepared rating (`2:Review cancelled`). With the package removed and the flag
     * reset, the fourth fails (`1:RuStore is not installed`).
     */
    @Test
    public void firstPraiseRunsTheInAppReviewThenTheStorePage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StorePraiseManager manager = new StorePraiseManager();
        installRuStore();
        // Without this call the review ends cancelled, as the third showStorePraise below shows;
        // so this prepares only the next review.
        RuStoreReviewManager.playerRatesNextReview();
        manager.showStorePraise(activity, callback);
        assertTrue(Ut.getBooleanParam(app, "store_priase", "key_rustore_internal_show", false));
        manager.showStorePraise(activity, callback);
        assertEquals(RuStoreReviewManager.RUSTORE_PACKAGE, shadowOf(activity).getNextStartedActivity().getPackage());

        clearGuideFlag();
        manager.showStorePraise(activity, callback);
        shadowOf(app.getPackageManager()).removePackage(RuStoreReviewManager.RUSTORE_PACKAGE);
        clearGuideFlag();
        manager.showStorePraise(activity, callback);
        assertEquals(List.of("0:review finished", "0:open store suc", "2:Review cancelled",
                "1:RuStore is not installed"), results);
        List<String> reports = new ArrayList<>();
        // Collects, in order, the messages logged under the ReportManager tag, one per reported
        // outcome.
        ShadowLog.getLogsForTag("ReportManager").forEach(l -> reports.add(l.msg));
        assertEquals("event:event_store_praise_result, value:{\"store\":\"RUSTORE\",\"result\":\"succeed\","
                + "\"msg\":\"review finished\"}", reports.get(0));
        // Index 1 is the cancel report, so opening the store page on the second call logged no
        // ReportManager event; only the three review outcomes (succeed, cancel, failed) are
        // reported.
        assertTrue(reports.get(1).contains("\"result\":\"cancel\"") && reports.get(2).contains("\"result\":\"failed\""));
    }

    @Test
    public void storePageOpensInRuStoreElseOnTheWeb() {
        new StorePraiseManager().showStorePraise(app, callback);
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(RuStoreReviewManager.RUSTORE_PACKAGE, page.getPackage());
        assertEquals("https://www.rustore.ru/catalog/app/" + app.getPackageName(), page.getDataString());

        // From here, startActivity throws ActivityNotFoundException for intents that nothing
        // resolves, so the package-bound RuStore intent fails and the manager must fall back.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getDataString()));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "com.browser.Main";
        // Only a plain VIEW intent for the same catalogue URL resolves, to a made-up browser
        // activity, so only the fallback can start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        new StorePraiseManager().showStorePraise(app, callback);
        Intent fallback = shadowOf(app).getNextStartedActivity();
        // The fallback carries no package, so whichever browser resolves the URL can take it.
        assertNull(fallback.getPackage());
        assertEquals(page.getDataString(), fallback.getDataString());
        // Both routes report the same success message, so callers can't tell the RuStore app from
        // the web fallback by the callback.
        assertEquals(List.of("0:open store suc", "0:open store suc"), results);
    }

    @Test
    public void praiseDialogNeedsAStarThenSubmitsOrCloses() {
        assertNull(StoreAssets.getDrawable("missing.png"));
        assertNotNull(StoreAssets.getDrawable("store_praise_icon_rustore_star_rated.png"));
        // With an Application instead of an Activity, no popup is shown and onClose fires at once,
        // giving the lone `close`.
        new StorePraiseManager().showPraiseDialog(app, praise);
        assertEquals(List.of("close"), results);

        // Sets the app's own versionName so the popup has a known version string to display and
        // the test can find it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.5.1";
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StorePraiseManager manager = new StorePraiseManager();
        manager.showPraiseDialog(activity, praise);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertNotNull(Views.find(popup.getContentView(), TextView.class, "2.5.1"));
        // In portrait the popup spans the full width (MATCH_PARENT); the landscape case below
        // expects a positive pixel width instead.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, popup.getWidth());
        Button submit = Views.find(popup.getContentView(), Button.class, null);
        assertEquals("Submit", submit.getText().toString());
        assertFalse(submit.isEnabled());
        submit.performClick();
        // The star tagged 2 yields rating "3", so star tags are zero-based and the submitted
        // rating is the tag plus one.
        popup.getContentView().findViewWithTag(2).performClick();
        assertTrue(submit.isEnabled());
        submit.performClick();
        assertEquals(List.of("close", "submit:3"), results);
        assertFalse(popup.isShowing());

        RuntimeEnvironment.setQualifiers("+land");
        Activity landscape = Robolectric.buildActivity(Activity.class).setup().get();
        manager.showPraiseDialog(landscape, new StorePraiseCallback() {
            @Override
            public void onSubmit(String rating) {
            }

            @Override
            public void onClose() {
                results.add("second close");
            }
        });
        PopupWindow wide = shadowOf(app).getLatestPopupWindow();
        assertTrue(wide.isShowing());
        // MATCH_PARENT is negative, so a width above zero means landscape sizes the popup to a
        // fixed pixel width.
        assertTrue(wide.getWidth() > 0);
        // Clicking the first FrameLayout in the content dismisses the popup and reaches only the
        // new callback's onClose.
        Views.find(wide.getContentView(), FrameLayout.class, null).performClick();
        assertFalse(wide.isShowing());
        assertEquals(List.of("close", "submit:3", "second close"), results);
        // After dismissal, the activity window's alpha is fully opaque (1.0).
        assertEquals(1.0f, landscape.getWindow().getAttributes().alpha, 0f);
    }
}
