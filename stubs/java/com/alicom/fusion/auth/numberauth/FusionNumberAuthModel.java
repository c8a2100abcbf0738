// Stand-in for the Alicom fusion auth SDK's FusionNumberAuthModel and its Builder (no registry here
// serves the SDK): the number page's settings that YanxiFusionBridge fills in; the stand-in keeps
// them but draws no page.
package com.alicom.fusion.auth.numberauth;

public class FusionNumberAuthModel {
    private final Builder builder = new Builder();

    public Builder getBuilder() { return builder; }

    public static class Builder {
        String privacyOneName, privacyOneUrl, privacyTwoName, privacyTwoUrl, privacyBefore, privacyEnd;
        String privacyAlertTitle, privacyAlertBtn;
        boolean privacyState, privacyAlertShown, switchAccHidden;
        int privacyOneColor, privacyTwoColor, privacyAlertOneColor, privacyAlertTwoColor, privacyAlertThreeColor;

        public Builder setAppPrivacyOne(String name, String url) { privacyOneName = name; privacyOneUrl = url; return this; }
        public Builder setAppPrivacyTwo(String name, String url) { privacyTwoName = name; privacyTwoUrl = url; return this; }
        public Builder setPrivacyBefore(String text) { privacyBefore = text; return this; }
        public Builder setPrivacyEnd(String text) { privacyEnd = text; return this; }
        public Builder setPrivacyState(boolean checked) { privacyState = checked; return this; }
        public Builder setPrivacyAlertIsNeedShow(boolean show) { privacyAlertShown = show; return this; }
        public Builder setPrivacyAlertTitleContent(String title) { privacyAlertTitle = title; return this; }
        public Builder setPrivacyAlertBtnContent(String text) { privacyAlertBtn = text; return this; }
        public Builder setSwitchAccHidden(boolean hidden) { switchAccHidden = hidden; return this; }
        public Builder setPrivacyOneColor(int color) { privacyOneColor = color; return this; }
        public Builder setPrivacyTwoColor(int color) { privacyTwoColor = color; return this; }
        public Builder setPrivacyAlertOneColor(int color) { privacyAlertOneColor = color; return this; }
        public Builder setPrivacyAlertTwoColor(int color) { privacyAlertTwoColor = color; return this; }
        public Builder setPrivacyAlertThreeColor(int color) { privacyAlertThreeColor = color; return this; }
    }
}
