// Stand-in for the Alicom fusion auth SDK's AlicomFusionAuthToken (no registry here serves the SDK):
// holds the auth token that the stand-in AlicomFusionBusiness checks.
package com.alicom.fusion.auth.token;

public class AlicomFusionAuthToken {
    private String authToken;

    public void setAuthToken(String authToken) { this.authToken = authToken; }
    public String getAuthToken() { return authToken; }
}
