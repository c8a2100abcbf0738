// Stand-in for the Alicom fusion auth SDK's AlicomFusionVerifyCodeView (no registry here serves the
// SDK): only the type AlicomFusionAuthUICallBack names; the stand-in shows no SMS code page.
package com.alicom.fusion.auth.smsauth;

public class AlicomFusionVerifyCodeView {}
