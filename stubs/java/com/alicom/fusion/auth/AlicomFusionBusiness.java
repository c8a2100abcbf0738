// Stand-in for the Alicom fusion auth SDK's AlicomFusionBusiness (one-tap sign-in), which no
// registry here serves. It acts as a phone whose carrier cannot confirm its number: a non-empty
// token passes token auth, every sign-in scene ends in a failed verification, and stopping a
// running scene finishes its template. No sign-in ever succeeds. Answers reach the callbacks
// later on the main looper, as the real SDK's would.
package com.alicom.fusion.auth;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alicom.fusion.auth.error.AlicomFusionEvent;
import com.alicom.fusion.auth.numberauth.FusionNumberAuthModel;
import com.alicom.fusion.auth.token.AlicomFusionAuthToken;

public class AlicomFusionBusiness {
    private static final String NODE = "number_auth";

    private final Handler main = new Handler(Looper.getMainLooper());
    private AlicomFusionAuthCallBack callBack;
    private String scene;   // template id of the running scene, null when none

    /** The stand-in has no analytics components to switch. */
    public static void useSDKSupplyUMSDK(boolean use, String channel) {}

    public AlicomFusionBusiness() {}

    /** Only opens the session; the token is checked by updateToken. */
    public void initWithToken(Context context, String scheme, AlicomFusionAuthToken token) {}

    public void setAlicomFusionAuthCallBack(AlicomFusionAuthCallBack cb) { callBack = cb; }

    public void updateToken(final AlicomFusionAuthToken token) {
        main.post(() -> {
            if (callBack == null) return;
            String t = token == null ? null : token.getAuthToken();
            if (t != null && !t.isEmpty()) callBack.onSDKTokenAuthSuccess();
            else callBack.onSDKTokenAuthFailure(token, new AlicomFusionEvent("TOKEN_EMPTY", "鉴权 token 为空"));
        });
    }

    /** Lets the app lay out the number page, then reports that the carrier could not confirm the number. */
    public void startSceneWithTemplateId(Activity activity, final String templateId, final AlicomFusionAuthUICallBack ui) {
        scene = templateId;
        main.post(() -> {
            if (ui != null) ui.onPhoneNumberVerifyUICustomView(templateId, NODE, new FusionNumberAuthModel());
            if (callBack != null) callBack.onVerifyFailed(new AlicomFusionEvent("NUMBER_UNCONFIRMED", "运营商无法确认本机号码"), NODE);
        });
    }

    public void stopSceneWithTemplateId(final String templateId) {
        if (scene == null || !scene.equals(templateId)) return;
        scene = null;
        main.post(() -> {
            if (callBack != null) callBack.onTemplateFinish(new AlicomFusionEvent("TEMPLATE_STOPPED", "授权页已关闭"));
        });
    }
}
