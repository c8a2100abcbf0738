// Stand-in for the Alicom fusion auth SDK's FusionNumberAuthModel and its Builder (no registry here
// serves the SDK): the number page's settings that YanxiFusionBridge fills in; the stand-in draws
// no page, so it takes them and keeps none.
package com.alicom.fusion.auth.numberauth;

public class FusionNumberAuthModel {
    private final Builder builder = new Builder();

    public Builder getBuilder() { return builder; }

    public static class Builder {
        public Builder setAppPrivacyOne(String name, String url) { return this; }
        public Builder setAppPrivacyTwo(String name, String url) { return this; }
        public Builder setPrivacyBefore(String text) { return this; }
        public Builder setPrivacyEnd(String text) { return this; }
        public Builder setPrivacyState(boolean checked) { return this; }
        public Builder setPrivacyAlertIsNeedShow(boolean show) { return this; }
        public Builder setPrivacyAlertTitleContent(String title) { return this; }
        public Builder setPrivacyAlertBtnContent(String text) { return this; }
        public Builder setSwitchAccHidden(boolean hidden) { return this; }
        public Builder setPrivacyOneColor(int color) { return this; }
        public Builder setPrivacyTwoColor(int color) { return this; }
        public Builder setPrivacyAlertOneColor(int color) { return this; }
        public Builder setPrivacyAlertTwoColor(int color) { return this; }
        public Builder setPrivacyAlertThreeColor(int color) { return this; }
    }
}
