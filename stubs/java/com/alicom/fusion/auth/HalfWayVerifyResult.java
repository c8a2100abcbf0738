// Stand-in for the Alicom fusion auth SDK's HalfWayVerifyResult (no registry here serves the SDK):
// only the type that AlicomFusionAuthCallBack.onHalfWayVerifySuccess names; the stand-in never sends one.
package com.alicom.fusion.auth;

public class HalfWayVerifyResult {}
