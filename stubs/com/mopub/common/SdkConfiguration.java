// Stand-in for the MoPub SDK class SdkConfiguration: a plain stand-in that lets the app's code
// run; no ads are fetched. Holds what MoPub.initializeSdk is started with.
package com.mopub.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SdkConfiguration {
    final String adUnitId;
    final List<String> networksToInit;
    final List<MediationSettings> mediationSettings;

    private SdkConfiguration(Builder builder) {
        this.adUnitId = builder.adUnitId;
        this.networksToInit = builder.networksToInit;
        this.mediationSettings = builder.mediationSettings;
    }

    public static class Builder {
        private final String adUnitId;
        private List<String> networksToInit = new ArrayList<>();
        private List<MediationSettings> mediationSettings = new ArrayList<>();

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder withNetworksToInit(List<String> networksToInit) {
            this.networksToInit = new ArrayList<>(networksToInit);
            return this;
        }

        public Builder withMediationSettings(MediationSettings... mediationSettings) {
            this.mediationSettings = new ArrayList<>(Arrays.asList(mediationSettings));
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(this);
        }
    }
}
