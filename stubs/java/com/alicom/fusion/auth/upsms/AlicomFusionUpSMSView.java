// Stand-in for the Alicom fusion auth SDK's AlicomFusionUpSMSView (no registry here serves the
// SDK): only the type AlicomFusionAuthUICallBack names; the stand-in shows no upstream-SMS page.
package com.alicom.fusion.auth.upsms;

public class AlicomFusionUpSMSView {}
