/*
 * Sets up the application process by installing MultiDex and initializing EBAds with a default ad
 * unit. The class implements the EBAds GDPR, ad-listener and Adjust-id interfaces. Accepted
 * consent switches the ad listener to the LorraFenWrapper singleton, and the other callbacks only
 * log or do nothing.
 */
package com.lorrafen.pixel.art.build;

import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.lorrafen.ads.AdListener;
import com.lorrafen.ads.AdjustIdGetter;
import com.lorrafen.ads.EBAds;
import com.lorrafen.ads.OnGDPRRespondCallback;
import com.my.LorraFenWrapper;

import io.fabric.unity.android.FabricApplication;

import java.util.Map;

public class PixelApplication extends FabricApplication implements OnGDPRRespondCallback, AdListener, AdjustIdGetter {

    @Override
    public void onCreate() {
        super.onCreate();

        // In a process EBAds identifies as Yandex Metrica's, ad setup is skipped entirely.
        if (EBAds.isYandexMetricaProcess(this)) {
            return;
        }
        EBAds.setDefaultAdUnitId("YOUR_AD_UNIT_ID");
        EBAds.init(this, this);
        Log.d("My","PixelApplication.onCreate");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before any class in a secondary dex file is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onInitComplete() {

    }

    @Override
    public void onConsentTerms() {
        EBAds.setAdListener(LorraFenWrapper.GetInstance());
        Log.d("My","PixelApplication.onConsentTerms");
    }

    @Override
    public void onRejectTerms() {
        Log.d("My","PixelApplication.onRejectTerms");
    }

    @Override
    public String getAdjustId() {
        return "";
    }

    @Override
    public void onAdEvent(String event, Map<String, String> params, String target) {
        Log.d("My","Log event: " + event + " " + params);
    }
}
