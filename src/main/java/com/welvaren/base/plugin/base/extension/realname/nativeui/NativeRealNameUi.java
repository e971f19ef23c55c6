/*
 * Builds a dialog form for name and ID number in code and posts the values, with the common
 * request params, to the server's native submit url. It reports the outcome through a listener.
 * Only a successful parse closes the dialog and calls onSuccess; each failed attempt records an
 * abnormal count and leaves the form open for another try. Cancelling, by the Cancel or Skip
 * button or by back when the form is cancelable, calls onCancel through the dialog's cancel
 * listener. The count recorded on failure also feeds the skip-button rule, so repeated failures
 * can unlock Skip.
 */
package com.welvaren.base.plugin.base.extension.realname.nativeui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.welvaren.base.plugin.base.extension.realname.RealNameManager;
import com.welvaren.base.plugin.base.extension.realname.SkipButtonConfig;
import com.welvaren.base.plugin.base.init.data.AppInfo;
import com.welvaren.base.plugin.base.init.net.NetUrls;
import com.welvaren.utils.business.ResponseParser;
import com.welvaren.utils.business.common.CommonParams;
import com.welvaren.utils.http.HttpHelper;
import com.welvaren.utils.http.HttpOptions;
import com.welvaren.utils.http.core.bean.HttpInfo;
import com.welvaren.utils.http.core.bean.HttpResult;
import com.welvaren.utils.http.core.error.HttpError;

import org.json.JSONObject;

/**
 * 原生实名表单（姓名、证件号），提交到 SDK 服务端
 */
public class NativeRealNameUi {

    /**
     * onSuccess runs after the server accepts the form; onCancel runs when the dialog is
     * cancelled.
     */
    public interface NativeRealNameListener {
        void onSuccess();

        void onCancel();
    }

    public static void show(final Activity activity, boolean cancelable, SkipButtonConfig skipConfig,
                            final NativeRealNameListener listener) {
        final Dialog dialog = new Dialog(activity);
        dialog.setCancelable(cancelable);
        // Both the back key and the Cancel or Skip button reach this listener, because the button
        // calls dialog.cancel rather than dismiss.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                listener.onCancel();
            }
        });

        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText name = new EditText(activity);
        name.setHint("Name");
        form.addView(name);
        final EditText idNumber = new EditText(activity);
        idNumber.setHint("ID number");
        form.addView(idNumber);

        Button submit = new Button(activity);
        submit.setText("Submit");
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String n = name.getText().toString().trim();
                String id = idNumber.getText().toString().trim();
                // Text is trimmed first, so a name of only spaces counts as empty and is rejected
                // before any request.
                if (n.isEmpty() || id.isEmpty()) {
                    Toast.makeText(activity, "Please enter your name and ID number", Toast.LENGTH_SHORT).show();
                    return;
                }
                submit(activity, n, id, dialog, listener);
            }
        });
        form.addView(submit);

        // The same rule as the web screen: never on a cancelable form, at once for a threshold of
        // 0 or less, else once today's count has reached the threshold.
        boolean showSkip = !cancelable && skipConfig != null && skipConfig.isEnabled()
                && (skipConfig.getThreshold() <= 0
                || RealNameManager.getInstance().getAbnormalCount(activity) >= skipConfig.getThreshold());
        // A cancelable form shows Cancel. A non-cancelable form shows Skip only under the rule
        // above, so otherwise the user can leave only by succeeding. For example, with a threshold
        // of 3 and a count of 2, Skip stays hidden; after a third failed submit, the next form
        // shows it.
        if (cancelable || showSkip) {
            Button cancel = new Button(activity);
            cancel.setText(cancelable ? "Cancel" : "Skip");
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            form.addView(cancel);
        }

        dialog.setContentView(form);
        dialog.show();
    }

    private static void submit(final Activity activity, String name, String idNumber, final Dialog dialog,
                               final NativeRealNameListener listener) {
        // An empty uid makes the common params carry the logged-in user's uid and token.
        CommonParams params = AppInfo.getInstance().getCommonHttpRequestInfo("");
        HttpInfo requestInfo = new HttpInfo.Builder()
                .method(HttpInfo.HttpMethod.POST)
                .url(NetUrls.sRealNameNativeSubmitUrl)
                .addHead(params.getHeaders())
                .param(params.getParams())
                .param("real_name", name)
                .param("id_number", idNumber)
                .build();
        HttpHelper.getInstance().request(requestInfo, new HttpOptions() {
            @Override
            public void onSuccess(HttpResult result) {
                ResponseParser.parse(result.getBody(), new ResponseParser.ParseCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        // Uses dismiss rather than cancel, so the cancel listener does not also
                        // report onCancel.
                        dialog.dismiss();
                        listener.onSuccess();
                    }

                    @Override
                    public void onFailed(String msg, JSONObject json) {
                        // A refusal shows the server's own message; network and parse errors show
                        // a generic one.
                        refused(activity, msg);
                    }

                    @Override
                    public void onException(Exception e) {
                        refused(activity, "Verification failed, please try again");
                    }
                });
            }

            @Override
            public void onFailure(HttpError error) {
                refused(activity, "Verification failed, please try again");
            }
        });
    }

    private static void refused(Activity activity, String msg) {
        // Every failure, whether refused, unparsable or a network error, raises the count that the
        // skip rule reads.
        RealNameManager.getInstance().recordAbnormalCount(activity);
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }
}
