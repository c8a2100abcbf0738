// Stand-in for the Alicom fusion auth SDK's AlicomFusionAuthCallBack (no registry here serves the
// SDK): the sign-in results the stand-in AlicomFusionBusiness reports, as YanxiFusionBridge overrides them.
package com.alicom.fusion.auth;

import com.alicom.fusion.auth.error.AlicomFusionEvent;
import com.alicom.fusion.auth.token.AlicomFusionAuthToken;

public interface AlicomFusionAuthCallBack {
    void onSDKTokenAuthSuccess();
    void onSDKTokenAuthFailure(AlicomFusionAuthToken token, AlicomFusionEvent event);
    void onVerifySuccess(String token, String nodeId, AlicomFusionEvent event);
    void onVerifyFailed(AlicomFusionEvent event, String nodeId);
    void onTemplateFinish(AlicomFusionEvent event);
    void onAuthEvent(AlicomFusionEvent event);
    void onVerifyInterrupt(AlicomFusionEvent event);
    void onHalfWayVerifySuccess(String nodeName, String result, AlicomFusionEvent event, HalfWayVerifyResult halfWay);
    String onGetPhoneNumberForVerification(String nodeId, AlicomFusionEvent event);
    AlicomFusionAuthToken onSDKTokenUpdate();
}
