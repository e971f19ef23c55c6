/*
 * Wraps Play Games Services for a plugin host: init stores the context and builds a sign-in
 * client, and the other methods call Play Games clients for sign-in, achievements, leaderboards,
 * events and friends. The context and signInClient set by init are shared, and several paths cast
 * the context to Activity. signInSilently runs an authentication check, then gets a server auth
 * code, then a recall session id, and reports through a callback guarded by a ten-second timeout.
 * UI methods start screens with fixed request codes. Loaders freeze buffer entries into a DataMap
 * and then release the buffer.
 */
package com.welvaren.third.google.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.FriendsResolutionRequiredException;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.PlayerBuffer;
import com.google.android.gms.games.RecallAccess;
import com.google.android.gms.games.event.Event;
import com.google.android.gms.games.event.EventBuffer;
import com.google.android.gms.games.gamessignin.AuthResponse;
import com.google.android.gms.games.gamessignin.AuthScope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.welvaren.third.data.DataMap;
import com.welvaren.third.callback.ResultCallback;
import com.welvaren.third.base.interfaces.ThirdPartyPlugin;
import com.welvaren.utils.Ut;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Google Play Games Services 集成实现类
 * 提供Android平台的Google游戏服务功能，包括：
 * 1. 游戏登录和用户信息获取
 * 2. 成就系统和排行榜功能
 * 3. 游戏事件提交和玩家资料展示
 * 4. 登录状态管理和Intent处理
 */
public class GooglePGSImpl implements ThirdPartyPlugin {
    /**
     * Set by init and reused later; startSignInIntent and requestSessionId cast it to Activity, so
     * those paths need init to have received an Activity.
     */
    private Context context;
    /**
     * Null until init succeeds; startSignInIntent, checkIfAutomaticallySignedIn and signInSilently
     * return early when it is null.
     */
    private GamesSignInClient signInClient;
    
    /**
     * 接收登入流程的回调
     */
    public interface PGSLoginCallback {
        /**
         * authCode is the value returned by requestServerSideAccess; sessionId is the empty string
         * when the recall request fails or throws.
         */
        void onSuccess(String authCode, String sessionId);
        /**
         * Receives a readable reason: client not initialized, not authenticated, client id
         * missing, auth code failure, or the ten-second timeout.
         */
        void onFailure(String message);
    }
    
    /**
     * 包装 PGSLoginCallback，添加10秒超时保护
     */
    private PGSLoginCallback wrapCallback(PGSLoginCallback callback) {
        // A null callback gets no timer and stays null, so callers must null-check the returned
        // value, as signInSilently does.
        if (callback == null) {
            return null;
        }
        
        // 使用 AtomicBoolean 确保 callback 只调用一次
        final AtomicBoolean completed = new AtomicBoolean(false);
        // Posting to the main looper means the timeout runs on the UI thread, whatever thread
        // called wrapCallback.
        final Handler handler = new Handler(Looper.getMainLooper());
        
        // 添加10秒超时
        final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                // Whichever of timeout, success or failure flips the flag first wins; for example,
                // a sign-in that finishes at 12 s finds the flag already set by the 10 s timeout
                // and is only logged as a warning.
                if (completed.compareAndSet(false, true)) {
                    Ut.logBaseE("PGS signInSilently timeout after 10000ms");
                    callback.onFailure("PGS sign in timeout (10s)");
                }
            }
        };
        // The 10000 ms clock starts here, and signInSilently calls this before isAuthenticated, so
        // it covers the whole chain of authentication check, auth code and session id.
        handler.postDelayed(timeoutRunnable, 10000);
        
        return new PGSLoginCallback() {
            @Override
            public void onSuccess(String authCode, String sessionId) {
                // Once the flag is taken, removing the timer keeps the main handler from running a
                // runnable that could now do nothing.
                if (completed.compareAndSet(false, true)) {
                    // 成功了，取消超时
                    handler.removeCallbacks(timeoutRunnable);
                    callback.onSuccess(authCode, sessionId);
                } else {
                    Ut.logBaseW("PGS signInSilently onSuccess ignored, already finished (likely timeout)");
                }
            }
            
            @Override
            public void onFailure(String errorMsg) {
                if (completed.compareAndSet(false, true)) {
                    // 失败了，取消超时
                    handler.removeCallbacks(timeoutRunnable);
                    callback.onFailure(errorMsg);
                } else {
                    Ut.logBaseW("PGS signInSilently onFailure ignored, already finished (likely timeout): " + errorMsg);
                }
            }
        };
    }
    
    /**
     * Stores the context, initializes the SDK and builds the sign-in client from the context cast
     * to Activity; a non-Activity context makes the cast throw, which is logged, and false is
     * returned with signInClient left null.
     */
    @Override
    public boolean init(Context context, DataMap datamap, ResultCallback callback) {
        try {
            this.context = context;

            // The SDK is initialized before the client is built, so if the cast on the next line
            // throws, the SDK stays initialized while signInClient stays null.
            PlayGamesSdk.initialize(context);
            signInClient = PlayGames.getGamesSignInClient((Activity) this.context);

            return true;
        } catch (Exception e) {
            Ut.logBaseException(e);
        }

        return false;
    }

    /*********************************************************************************************
     * Google Play Games Services API - 以下方法需要在Activity中调用
     *
     * 基础功能:
     * void signInPGS(Activity activity)                                     - 授权登录PGS
     * void startSignInIntent()                                              - 启动登录流程
     * void checkIfAutomaticallySignedIn()                                   - 检查登录状态
     * void signInSilently()                                                  - 静默登录
     * void signInSilently(PGSLoginCallback callback)                         - 静默登录并返回回调
     *
     * 成就系统:
     * void unlockAchievements(Activity activity, String achievementsId)     - 解锁成就
     * void unlockIncrementAchievements(Activity activity, String achievementsID, int step) - 阶段性成就解锁
     * void showAchievements(Activity activity)                               - 显示成就列表界面
     *
     * 社交功能:
     * void getPGSPlayFriends(Activity activity, int maxResults, ResultCallback resultCallback) - 获取PGS玩家好友列表
     * void leaderBoardSubmitScore(Activity activity, String leaderboardId, long score) - 提交排行榜分数
     * void showLeaderBoard(Activity activity, String leaderboardId)          - 显示排行榜界面
     * void showPlayerProfile(Activity activity, String playerId)             - 显示好友资料界面
     *
     * 事件系统:
     * void loadEvents(Activity activity, ResultCallback callback)            - 获取游戏事件信息
     * void submitEvent(Activity activity, String eventId, int incrementAmount) - 提交游戏事件
     ***********************************************************************************************/

    /**
     * 授权登录PGS
     * @param activity Activity实例
     */
    public void signInPGS(final Activity activity){
        // Reads the server client id from manifest meta-data under this key, which is not the key
        // signInSilently reads.
        String serverClientId = Ut.getMetaDataString(activity, "com.welvaren.google.android.oauthclientid");
        List<AuthScope> scopesList = new ArrayList<>();
        scopesList.add(AuthScope.EMAIL);
        // Requests an auth code with the EMAIL scope; the result is only logged, so this method
        // hands nothing back to its caller.
        signInClient.requestServerSideAccess(serverClientId,false, scopesList).addOnCompleteListener(new OnCompleteListener<AuthResponse>() {
            @Override
            public void onComplete(Task<AuthResponse> task) {
                // A failed task is logged and dropped before getResult, which would throw on it.
                if (!task.isSuccessful()) {
                    Ut.logBaseE("PGS requestServerSideAccess failed");
                    return;
                }
                AuthResponse result = task.getResult();
                Ut.logBaseI("code:" + result.getAuthCode()+","+result.toString());
            }
        });
    }

    /**
     * 启动登录流程
     */
    public void startSignInIntent(){
        if (signInClient == null) {
            return;
        }

        // signIn runs the interactive sign-in; a failed task counts as not authenticated, and on
        // success the recall session id is requested and only logged, with no callback to the
        // caller.
        signInClient.signIn().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                    @Override
                    public void onComplete(Task<AuthenticationResult> task) {
                        boolean isAuthenticated = false;
                        if (task.isSuccessful()) {
                            isAuthenticated = task.getResult().isAuthenticated();
                        }
                        if(isAuthenticated){
                            Ut.logBaseI("pgs登陆成功");
                            // Uses the stored context, not a parameter, so this path relies on
                            // init having been given an Activity.
                            PlayGames.getRecallClient((Activity) GooglePGSImpl.this.context)
                                    .requestRecallAccess().addOnSuccessListener(new OnSuccessListener<RecallAccess>() {
                                        @Override
                                        public void onSuccess(RecallAccess recallAccess) {
                                            Ut.logBaseI("pgs获取到的sessionId：" + recallAccess.getSessionId());
                                        }
                                    });
                        } else {
                            Ut.logBaseI("pgs登陆失败:");
                        }
                    }
                }
        );
    }

    /**
     * 检查登录状态
     */
    public void checkIfAutomaticallySignedIn() {
        // Make sure the client is initialized.
        if (signInClient == null) {
            // Not properly initialized, you'll need to
            // call initialize from an Activity first.
            return;
        }

        signInClient.isAuthenticated().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(Task<AuthenticationResult> task) {
                // The short-circuit skips getResult on a failed task, where it would throw.
                boolean didAuthenticate =
                        task.isSuccessful() && task.getResult().isAuthenticated();

                if (didAuthenticate) {
                }
            }
        });
    }

    /**
     * 静默登录
     */
    public void signInSilently() {
        // Passes null, so wrapCallback starts no timer and the outcome is only logged.
        signInSilently(null);
    }
    
    /**
     * 静默登录并返回回调
     * @param callback 登录回调，传入null则不返回结果
     */
    public void signInSilently(final PGSLoginCallback callback) {
        // Reports the missing client straight to the raw callback, before any timer has started.
        if (signInClient == null) {
            Ut.logBaseE("PGS signInSilently failed: GamesSignInClient not initialized");
            if (callback != null) {
                callback.onFailure("GamesSignInClient not initialized");
            }
            return;
        }
        
        Ut.logBaseI("PGS signInSilently start...");
        
        // 包装callback以添加10秒超时保护
        final PGSLoginCallback wrappedCallback = wrapCallback(callback);
        
        // Every exit from this chain goes through wrappedCallback, so only the first outcome
        // within ten seconds reaches the caller.
        signInClient.isAuthenticated().addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
            @Override
            public void onComplete(Task<AuthenticationResult> task) {
                boolean didAuthenticate = task.isSuccessful() && task.getResult().isAuthenticated();

                if (didAuthenticate) {
                    Ut.logBaseI("PGS isAuthenticated success, get authCode...");
                    
                    // Step 1: 获取 authCode
                    String androidClientId = Ut.getMetaDataString(context, "com.welvaren.google.oauthclientid");
                    // A client id that Ut.isStringEmpty rejects ends the chain before any server
                    // request is made.
                    if (Ut.isStringEmpty(androidClientId)) {
                        Ut.logBaseE("PGS androidClientId is empty");
                        if (wrappedCallback != null) {
                            wrappedCallback.onFailure("Android Client ID not configured");
                        }
                        return;
                    }
                    
                    List<AuthScope> scopesList = new ArrayList<>();
                    scopesList.add(AuthScope.EMAIL);
                    
                    signInClient.requestServerSideAccess(androidClientId, false, scopesList)
                            .addOnCompleteListener(new OnCompleteListener<AuthResponse>() {
                                @Override
                                public void onComplete(Task<AuthResponse> authTask) {
                                    // A successful task with a null result is treated as a failure
                                    // too; the message falls back to "Unknown error" when no
                                    // exception is attached.
                                    if (!authTask.isSuccessful() || authTask.getResult() == null) {
                                        String error = authTask.getException() != null ? 
                                            authTask.getException().getMessage() : "Unknown error";
                                        Ut.logBaseE("PGS get authCode failed: " + error);
                                        if (wrappedCallback != null) {
                                            wrappedCallback.onFailure("Failed to get auth code: " + error);
                                        }
                                        return;
                                    }
                                    
                                    // From here the chain has an auth code, and requestSessionId
                                    // never reports failure, so the caller gets onSuccess with
                                    // this code if it comes in before the timeout.
                                    String authCode = authTask.getResult().getAuthCode();
                                    Ut.logBaseI("PGS get authCode success");
                                    
                                    // Step 2: 获取 sessionId
                                    requestSessionId(authCode, wrappedCallback);
                                }
                            });
                } else {
                    // A failed check task counts the same as signed out.
                    Ut.logBaseI("PGS isAuthenticated failed");
                    if (wrappedCallback != null) {
                        wrappedCallback.onFailure("Not authenticated");
                    }
                }
            }
        });
    }
    
    /**
     * 请求并获取 sessionId
     */
    private void requestSessionId(final String authCode, final PGSLoginCallback callback) {
        // Never calls onFailure: the callback gets onSuccess with authCode and the real session
        // id, or an empty string when recall access fails asynchronously or the call throws at
        // once, for example when context is not an Activity.
        try {
            PlayGames.getRecallClient((Activity) context)
                    .requestRecallAccess()
                    .addOnSuccessListener(new OnSuccessListener<RecallAccess>() {
                        @Override
                        public void onSuccess(RecallAccess recallAccess) {
                            String sessionId = recallAccess.getSessionId();
                            Ut.logBaseI("PGS get sessionId success: " + sessionId);
                            
                            if (callback != null) {
                                callback.onSuccess(authCode, sessionId);
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Ut.logBaseW("PGS get sessionId failed: " + e.getMessage() + ", continue with empty sessionId");
                            
                            // 即使获取 sessionId 失败，但有 authCode 也继续
                            if (callback != null) {
                                callback.onSuccess(authCode, "");
                            }
                        }
                    });
        } catch (Exception e) {
            Ut.logBaseException(e);
            
            // 异常情况下，仍然返回 authCode，但 sessionId 为空
            if (callback != null) {
                callback.onSuccess(authCode, "");
            }
        }
    }

    /**
     * 执行成就解锁
     * @param activity Activity实例
     * @param achievementsID 成就ID（固定成就）
     */
    public void unlockAchievements(Activity activity, String achievementsID) {
        // The unlock outcome is not observed, and nothing here catches an exception from the
        // client call, so it reaches the caller.
        Ut.logBaseI("执行成就解锁：" + achievementsID);
        PlayGames.getAchievementsClient(activity).unlock(achievementsID);
    }

    /**
     * 阶段性成就解锁
     * @param activity Activity实例
     * @param achievement 成就ID
     * @param numSteps 解锁步数
     */
    public void unlockIncrementAchievements(Activity activity, String achievement, int numSteps) {
        Ut.logBaseI("执行阶段性成就解锁：" + achievement + ",step:" + numSteps);
        // Adds numSteps to the incremental achievement; as with unlock, the outcome is not
        // observed.
        PlayGames.getAchievementsClient(activity).increment(achievement, numSteps);
    }

    /**
     * 显示成就列表界面
     * @param activity Activity实例
     */
    public void showAchievements(final Activity activity){
        Ut.logBaseI("显示成就列表界面");
        try {
            // The intent arrives asynchronously and is started under request code 9003, which the
            // host's onActivityResult receives; the try covers only errors thrown while the
            // request is built.
            PlayGames.getAchievementsClient(activity)
                    .getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            activity.startActivityForResult(intent, 9003);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Ut.logBaseE("显示成就列表失败：" + e.getMessage());
                        }
                    });
        } catch (Exception e) {
            Ut.logBaseException(e);
        }
    }

    /**
     * 提交排行榜分数
     * @param activity Activity实例
     * @param leaderboardId 排行榜ID
     * @param score 分数
     */
    public void leaderBoardSubmitScore(final Activity activity, final String leaderboardId, final long score) {
        // Each call starts a new thread; the submit result is not observed, and the catch covers
        // only exceptions thrown on that thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Ut.logBaseI("排行版分数提交：" + leaderboardId + ",score:" + score);
                try {
                    PlayGames.getLeaderboardsClient(activity).submitScore(leaderboardId, score);
                } catch (Exception e) {
                    Ut.logBaseException(e);
                }
            }
        }).start();
    }

    /**
     * 显示排行榜界面
     * @param activity Activity实例
     * @param leaderboardId 排行榜ID
     */
    public void showLeaderBoard(final Activity activity, final String leaderboardId){
        Ut.logBaseI("显示排行版");
        try {
            // Same flow as showAchievements, but the leaderboard screen is started under request
            // code 9004.
            PlayGames.getLeaderboardsClient(activity)
                    .getLeaderboardIntent(leaderboardId)
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            activity.startActivityForResult(intent, 9004);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Ut.logBaseE("显示排行版失败：" + e.getMessage());
                        }
                    });
        } catch (Exception e) {
            Ut.logBaseException(e);
        }
    }

    /**
     * 提交游戏事件
     * @param activity Activity实例
     * @param eventID 事件ID
     * @param increment 事件增量
     */
    public void submitEvent(final Activity activity, final String eventID, final int increment){
        Ut.logBaseI("提交事件："+eventID);
        try {
            // Adds increment to the event's count; exceptions thrown at once are logged, and the
            // outcome is not observed.
            PlayGames.getEventsClient(activity).increment(eventID, increment);
        } catch (Exception e) {
            Ut.logBaseException(e);
        }
    }

    /**
     * 显示好友资料界面
     * @param activity Activity实例
     * @param buddyPlayerId 好友玩家ID
     */
    public void showPlayerProfile(final Activity activity, final String buddyPlayerId){
        // Starts the compare-profile screen under request code 9005; with no surrounding try here,
        // an exception thrown at once reaches the caller.
        PlayGames.getPlayersClient(activity).getCompareProfileIntent(buddyPlayerId).addOnSuccessListener(new OnSuccessListener<Intent>() {
            @Override
            public void onSuccess(Intent intent) {
                activity.startActivityForResult(intent, 9005);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Ut.logBaseE("显示好友资料界面失败：" + e.getMessage());
            }
        });
    }

    /**
     * 获取游戏事件信息
     * @param activity Activity实例
     * @param resultCallback 结果回调
     */
    public void loadEvents(final Activity activity,final ResultCallback resultCallback) {
        // load(true) asks for fresh data; success returns code 0 with a map of event name to
        // frozen event, failure returns code 1 with a message and an empty map.
        PlayGames.getEventsClient(activity)
                .load(true)
                .addOnCompleteListener(new OnCompleteListener<AnnotatedData<EventBuffer>>() {
                    @Override
                    public void onComplete(Task<AnnotatedData<EventBuffer>> task) {
                        if (task.isSuccessful()) {
                            EventBuffer eventBuffer = task.getResult().get();
                            DataMap dataMap = new DataMap();
                            for (Event event : eventBuffer) {
                                // Events are keyed by name, so when two events share a name only
                                // the last one read is kept. Frozen copies outlive the released buffer.
                                dataMap.put(event.getName(), event.freeze());
                            }
                            // Released only after every entry is frozen, since the loop reads
                            // entries from the buffer.
                            eventBuffer.release();

                            if(resultCallback != null){
                                resultCallback.onCallback(0, "", dataMap);
                            }
                        } else {
                            // Stays 10 with "Unknown error" when the exception is not an
                            // ApiException, and that case is not logged.
                            int statusCode = 10;
                            String msg = "Unknown error";
                            Exception e = task.getException();
                            if (e instanceof ApiException) {
                                ApiException apiException = (ApiException) e;
                                msg = apiException.getMessage();
                                statusCode = apiException.getStatusCode();
                                Ut.logBaseE("Failed to load events: " + msg + ", code = " + statusCode);
                            }

                            if(resultCallback != null){
                                resultCallback.onCallback(1, "Failed to load events: msg = " + msg + ", code = " + statusCode, new DataMap());
                            }
                        }
                    }
                });
    }

    /**
     * 获取PGS玩家好友列表
     * @param activity Activity实例
     * @param maxResults 最大结果数
     * @param resultCallback 结果回调
     */
    public void getPGSPlayFriends(final Activity activity, final int maxResults, final ResultCallback resultCallback) {
        // maxResults is passed as the page size, and false allows cached data; success returns
        // code 0 with the map.
        PlayGames.getPlayersClient(activity)
                .loadFriends(maxResults, false)
                .addOnSuccessListener(new OnSuccessListener<AnnotatedData<PlayerBuffer>>() {
                    @Override
                    public void onSuccess(AnnotatedData<PlayerBuffer> bufferAnnotatedData) {
                        PlayerBuffer buffer = bufferAnnotatedData.get();
                        // Friends are keyed by player id, as loadEvents keys events by name.
                        DataMap dataMap = new DataMap();
                        for (Player player : buffer) {
                            dataMap.put(player.getPlayerId(), player.freeze());
                        }
                        // Released after freezing, as in loadEvents.
                        buffer.release();
                        if (resultCallback != null) {
                            resultCallback.onCallback(0, "", dataMap);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        // Missing friends-list consent opens the consent screen under request code
                        // 9006. Any other failure reaches the callback with 1, as in loadEvents.
                        if (exception instanceof FriendsResolutionRequiredException) {
                            PendingIntent pendingIntent =
                                    ((FriendsResolutionRequiredException) exception).getResolution();
                            try {
                                // No resultCallback call happens on this path; a failure to start
                                // the consent screen is only printed.
                                activity.startIntentSenderForResult(
                                        pendingIntent.getIntentSender(),
                                        9006, null, 0, 0, 0, null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (resultCallback != null) {
                            resultCallback.onCallback(1, "Failed to load friends: " + exception.getMessage(), new DataMap());
                        }
                    }
                });
    }

    /**
     * Returns false for every key.
     */
    public boolean invoke(String key, DataMap map, ResultCallback callback) {
        return false;
    }

}
