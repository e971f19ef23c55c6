/*
 * Robolectric tests that drive the `GoogleEntry` singleton with every module flag on. They check
 * what it reports through a shared ResultCallback, what it logs, and which activities it starts.
 * `setUp` clears the singleton, so each test gets a new entry holding its own `GoogleSdkInfo`.
 * Tests then flip fields of that same object and expect the entry to follow. `answers` collects
 * `{type, message, data}` triples in call order, and `last()` returns the newest. In these
 * assertions, type 0 marks success, 1 failure or a module not in use, and 2 a cancelled sign-in.
 */
package com.welvaren.third.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Base64;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.games.event.Event;
import com.welvaren.testing.LocalServer;
import com.welvaren.testing.MetaData;
import com.welvaren.testing.Views;
import com.welvaren.third.callback.ResultCallback;
import com.welvaren.third.data.DataMap;
import com.welvaren.third.google.core.GooglePGSImpl;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GoogleEntryTest {

    private Activity activity;
    private GoogleEntry entry;
    private GoogleSdkInfo info;
    private final List<Object[]> answers = new ArrayList<>();
    /**
     * Every answer is kept, so a test can count answers by type as well as read the last one.
     */
    private final ResultCallback callback = (type, message, data) -> answers.add(new Object[]{type, message, data});

    @Before
    public void setUp() throws Exception {
        // Clears the static `instance` so `getInstance()` builds a new entry rather than one
        // configured by an earlier test.
        Views.resetSingletons(GoogleEntry.class);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        info = new GoogleSdkInfo();
        // The chained assignment sets all seven flags to true.
        info.enabled = info.useLogin = info.usePurchase = info.useIntegrity = info.usePush = info.usePGS = info.useEvent = true;
        entry = GoogleEntry.getInstance();
        entry.setSdkInfo(info);
    }

    private Object[] last() {
        return answers.get(answers.size() - 1);
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void switchedOffModulesAnswerNotUsedAndMissingInfoIsLogged() {
        // The flags change after `setSdkInfo`, so the test relies on the entry reading them from
        // this same object when each call is made.
        info.usePush = info.usePurchase = info.useLogin = false;
        entry.firebasePushSubscribe("news", callback);
        assertEquals("push not available", last()[1]);
        entry.checkPurchaseInfo(activity, "gem", callback);
        assertEquals("不使用Google", last()[1]);
        entry.getBillingCountryCode(activity, callback);
        assertEquals("not use google purchase", last()[1]);
        entry.setLoginCallback(callback);
        entry.login(activity);
        assertEquals("google login not supported", last()[1]);
        // All four refusals must come back with type 1.
        assertEquals(4, answers.stream().filter(a -> (int) a[0] == 1).count());

        // With the whole SDK disabled, event calls must log nothing under the `FA` tag.
        info.enabled = false;
        entry.initEvent(activity);
        entry.logEvent(activity, "level_up", new DataMap());
        assertTrue(logs("FA").isEmpty());

        // With no SDK info, `init` logs the configuration hint under the `GoogleEntry` tag.
        entry.setSdkInfo(null);
        entry.init(activity);
        assertTrue(logs("GoogleEntry").contains("请检查第三方SDK清单是否有加入Google SDK"));
    }

    @Test
    public void eventsReachAnalytics() {
        entry.initEvent(activity);
        DataMap params = new DataMap();
        params.put("level", 5);
        params.put("hero", "ann");
        entry.logEvent(activity, "level_up", params);
        // The purchase JSON is expanded so each field becomes an event parameter.
        entry.logPurchaseEvent(activity, "purchase", "{\"value\":0.99,\"currency\":\"USD\"}");
        // Passing false must deny all four consent types.
        entry.setConsentMode(false);
        // Logs a screen view named by the activity's simple class name, with its full class name
        // as screen class.
        entry.initFireBasePredict(activity);
        assertEquals(List.of(
                "Logging event: name=level_up, params={hero=ann, level=5}",
                "Logging event: name=purchase, params={currency=USD, value=0.99}",
                "Setting consent: {AD_STORAGE=DENIED, ANALYTICS_STORAGE=DENIED, AD_USER_DATA=DENIED, AD_PERSONALIZATION=DENIED}",
                "Logging event: name=screen_view, params={screen_class=android.app.Activity, screen_name=Activity}"),
                logs("FA"));
    }

    @Test
    public void loginStartsSignInAndAnswersTheAccount() {
        entry.setGoogleClientIds("web-client", "android-client");
        entry.setLoginCallback(callback);
        entry.initLogin(activity);
        entry.login(activity);
        // The sign-in was started for result; its request code is fed back to `onActivityResult`
        // to simulate the user's choice.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent chosen = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@gmail.com");
        entry.onActivityResult(started.requestCode, Activity.RESULT_OK, chosen, null);
        assertEquals(0, last()[0]);
        DataMap account = (DataMap) last()[2];
        assertEquals("ann@gmail.com", account.get("email"));
        // The id token is a JWT: splitting on dots gives header, payload and signature, and the
        // payload is URL-safe Base64 JSON.
        String payload = ((String) account.get("idToken")).split("\\.")[1];
        assertTrue(new String(Base64.decode(payload, Base64.URL_SAFE)).contains("\"aud\":\"web-client\""));

        // The same request code with RESULT_CANCELED must report type 2.
        entry.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null, null);
        assertEquals(2, last()[0]);
        entry.logout();
    }

    @Test
    public void integrityAndPushAnswerThroughTheCallback() {
        entry.initIntegrity(activity);
        entry.getIntegrityToken(activity, callback);
        assertEquals(0, last()[0]);
        assertFalse(((String) ((DataMap) last()[2]).get("token")).isEmpty());

        entry.getFirebaseToken(callback);
        assertEquals(0, last()[0]);
        assertFalse(((String) ((DataMap) last()[2]).get("token")).isEmpty());
        entry.firebasePushSubscribe("news", callback);
        assertEquals(0, last()[0]);
        // FCM topic names allow only letters, digits and `-_.~%`, so the space and `!` make this
        // subscription fail.
        entry.firebasePushSubscribe("bad topic!", callback);
        assertEquals(1, last()[0]);
        entry.firebasePushUnsubscribe("news", callback);
        assertEquals(0, last()[0]);
    }

    @Test
    public void playGamesSignInAchievementsScoresEventsFriends() {
        // The OAuth client id comes from manifest meta-data, set before `initLogin` reads it.
        MetaData.put("com.welvaren.google.oauthclientid", "client-1");
        entry.initLogin(activity);
        String[] login = new String[2];
        GooglePGSImpl.PGSLoginCallback pgs = new GooglePGSImpl.PGSLoginCallback() {
            @Override
            public void onSuccess(String authCode, String sessionId) {
                login[0] = authCode;
                login[1] = sessionId;
            }

            @Override
            public void onFailure(String message) {
                login[0] = message;
            }
        };
        // Before any interactive sign-in, the silent one fails with "Not authenticated".
        entry.PGSSignInSilently(pgs);
        assertEquals("Not authenticated", login[0]);
        // After the interactive sign-in, the silent one succeeds, giving an auth code that starts
        // with "4/" and a non-empty session id.
        entry.PGSSignInIntent();
        entry.PGSSignInSilently(pgs);
        assertTrue(login[0].startsWith("4/"));
        assertFalse(login[1].isEmpty());

        entry.pgsUnlockAchievements(activity, "ach1");
        entry.pgsUnlockIncrementAchievements(activity, "ach2", 3);
        entry.pgsUnlockIncrementAchievements(activity, "ach2", 3);
        entry.pgsShowAchievements(activity);
        Intent achievements = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(List.of("ach1"), achievements.getStringArrayListExtra(AchievementsClient.EXTRA_UNLOCKED));
        assertEquals(6, ((java.util.Map<?, ?>) achievements.getSerializableExtra(AchievementsClient.EXTRA_STEPS)).get("ach2"));

        entry.pgsLeaderBoardSubmitScore(activity, "board", 120);
        // The score submission completes later, so the leaderboard is reopened on each pass until
        // the started intent shows 120.
        LocalServer.await(() -> {
            entry.pgsShowLeaderBoard(activity, "board");
            return shadowOf(activity).getNextStartedActivityForResult().intent
                    .getLongExtra(LeaderboardsClient.EXTRA_SCORE, -1) == 120;
        });

        entry.pgsSubmitEvent(activity, "boss", 2);
        // Event increments add up: 2 + 1 gives the value 3 checked below.
        entry.pgsSubmitEvent(activity, "boss", 1);
        entry.pgsLoadEvents(activity, callback);
        assertEquals(3, ((Event) ((DataMap) last()[2]).get("boss")).getValue());

        // Seeds a friend, so the friends query has a player to return.
        PlayGames.addFriend(activity, "p1", "Ann");
        entry.pgsGetPlayFriends(activity, 10, callback);
        assertEquals(0, last()[0]);
        assertEquals("Ann", ((Player) ((DataMap) last()[2]).get("p1")).getDisplayName());
        entry.pgsShowPlayerProfile(activity, "p1");
        assertEquals("p1", shadowOf(activity).getNextStartedActivityForResult().intent
                .getStringExtra(PlayersClient.EXTRA_PLAYER_ID));
    }

    @Test
    public void playServicesAvailableOnlyWithTheirPackage() {
        // Without the `com.google.android.gms` package installed, Play services counts as
        // unavailable.
        assertFalse(entry.IsPlayServicesAvailable(activity));
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(gms);
        assertTrue(entry.IsPlayServicesAvailable(activity));
    }
}
