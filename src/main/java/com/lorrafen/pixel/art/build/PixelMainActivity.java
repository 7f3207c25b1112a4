/*
 * Acts as a launch screen that holds back the Unity activity until the EBAds terms dialog
 * responds. Each resume records the intent's data, starts Adjust once per instance, and shows the
 * dialog again. Either init completion or accepted consent calls StartActivityUnity, which starts
 * Flurry and, after 500 ms, opens PixelMainActivity1 with the same data. The shared
 * LorraFenWrapper.isGDPRisInit flag keeps that launch from happening twice.
 */
package com.lorrafen.pixel.art.build;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.lorrafen.ads.AdjustEventInfoHelper;
import com.lorrafen.ads.EBAds;
import com.lorrafen.ads.OnGDPRRespondCallback;
import com.flurry.android.FlurryAgent;
import com.my.LorraFenWrapper;

public class PixelMainActivity extends AppCompatActivity {

    /**
     * The deep link read on each resume, later forwarded to the Unity activity.
     */
    private Uri data = null;
    /**
     * Instance field, so a recreated activity starts Adjust again.
     */
    private boolean isAdjustInitialized = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AdjustEventInfoHelper.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        DeepLinkSendResult();

        if (!isAdjustInitialized) {
            isAdjustInitialized = true;
            // Adjust
            Adjust.onCreate(new AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", AdjustConfig.ENVIRONMENT_PRODUCTION));
            // Adjust.onCreate runs inside onResume here, so this resume is reported to the SDK
            // right after creating it.
            Adjust.onResume();
            EBAds.setAdListener(LorraFenWrapper.GetInstance());
        }
        Log.d("MY", "GDPR onResume");
        EBAds.showTermsDialog(this, new OnGDPRRespondCallback() {
            @Override
            public void onInitComplete() {
                if (!LorraFenWrapper.isGDPRisInit) {
                    StartActivityUnity();
                }
            }

            @Override
            public void onConsentTerms() {
                Log.d("My", "GDPR ConsentTerms");
                // Only an accepted consent continues to the Unity activity, and only if onInitComplete
                // has not started it already. A rejection only logs.
                if (EBAds.isTermsConsented() && !LorraFenWrapper.isGDPRisInit) {
                    StartActivityUnity();
                }
            }

            @Override
            public void onRejectTerms() {
                Log.d("My", "GDPR RejectTerms");
            }
        });
    }

    public void DeepLinkSendResult() {
        data = getIntent().getData();
        Log.d("My", " Pixel onCreate new = " + data);
    }

    private void StartActivityUnity() {
        // Flurry
        new FlurryAgent.Builder()
                .withLogEnabled(false)
                .build(this, "YOUR_FLURRY_API_KEY");

        // start the Unity activity after a short delay
        LorraFenWrapper.isGDPRisInit = true;
        // A Handler created without a Looper posts to the calling thread, here the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent newActivity = new Intent(PixelMainActivity.this, PixelMainActivity1.class);
                newActivity.setData(data);
                PixelMainActivity.this.startActivity(newActivity);
            }
        }, 500);
    }

}
