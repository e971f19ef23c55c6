/*
 * Login module contract for a third-party SDK: login starts the flow, onLoginResult passes
 * activity results back, and logout ends the session.
 */
package com.welvaren.third.base.interfaces;

import android.app.Activity;
import android.content.Intent;

import com.welvaren.third.callback.ResultCallback;
import com.welvaren.third.data.DataMap;

public interface ILogin extends ThirdPartyPlugin {
    void login(Activity activity, DataMap map, ResultCallback callback);

    void onLoginResult(int requestCode, int resultCode, Intent data, ResultCallback callback);

    void logout();
}
