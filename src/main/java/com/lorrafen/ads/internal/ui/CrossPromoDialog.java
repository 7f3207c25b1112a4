/*
 * Builds a full screen cross promo in code: a black RelativeLayout holding the promo picture,
 * chosen by screen orientation, and a close button placed and sized from the arguments. The
 * impression is reported once in onCreate. A tap on the picture reports the click and opens the
 * store page. Both the close button and a cancel report the close through CrossPromoManager's
 * event tracker. All state lives in the arguments Bundle, which must be set before the dialog is
 * created.
 */
package com.lorrafen.ads.internal.ui;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrafen.ads.R;
import com.lorrafen.ads.internal.AdsLogger;
import com.lorrafen.ads.internal.AssetReader;
import com.lorrafen.ads.internal.CrossPromoManager;
import com.lorrafen.ads.internal.LogCategory;

import java.io.InputStream;

/**
 * Full screen cross promo. Its arguments are filled by CrossPromoManager: the image arguments are
 * names of files in app-private storage ("" when the promo has no such image). A tap on the
 * picture opens the promoted app's store page; the close button dismisses the dialog.
 */
public class CrossPromoDialog extends DialogFragment {

    private static final String ARG_PROMO_ID = "promo_id";

    /**
     * The market scheme goes to an installed store app; the https page is the fallback when no
     * activity handles the market link.
     */
    private static final String MARKET_URL = "market://details?id=";
    private static final String WEB_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Close button size in dp.
     */
    private static final int CLOSE_BUTTON_SIZE = 40;

    public CrossPromoDialog() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen);

        // Recreated after a configuration change, the dialog is not counted again.
        if (savedInstanceState == null) {
            AdsLogger.logInfo(LogCategory.CROSS_PROMO, "Show promo " + getArguments().getString(ARG_PROMO_ID));
            // The impression URL is sent with EVENT_WITH_CODE; the click in onPromoClick uses
            // EVENT_COMPLETE instead.
            CrossPromoManager.getInstance().sendEvent(getArguments().getString(CrossPromoManager.impressionUrlKey),
                    CrossPromoManager.EVENT_WITH_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        Bundle arguments = getArguments();

        RelativeLayout root = new RelativeLayout(context);
        root.setBackgroundColor(Color.BLACK);

        ImageView promoImage = new ImageView(context);
        promoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        promoImage.setContentDescription(arguments.getString(CrossPromoManager.toolbarTitleKey));
        // readImage may return null, which leaves the ImageView empty over the black background
        // while it still takes taps.
        promoImage.setImageBitmap(readImage(context, getOrientationImage(arguments)));
        promoImage.setOnClickListener(v -> onPromoClick());
        // The picture is added first, so the close button added after it is drawn on top.
        root.addView(promoImage, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView closeButton = new TextView(context);
        Bitmap closeImage = readImage(context, arguments.getString(CrossPromoManager.imgUrlCloseKey));
        // Without a readable close image, the button falls back to the bundled drawable with a
        // small white text label.
        if (closeImage != null) {
            closeButton.setBackground(new BitmapDrawable(context.getResources(), closeImage));
        } else {
            closeButton.setBackgroundResource(R.drawable.close_button);
            closeButton.setText(R.string.close);
            closeButton.setTextColor(Color.WHITE);
            closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            closeButton.setGravity(Gravity.CENTER);
        }
        closeButton.setContentDescription(getString(R.string.close));
        closeButton.setOnClickListener(v -> onCloseClick());
        root.addView(closeButton, getCloseButtonParams(arguments));

        return root;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // The back key cancels the dialog, which counts as a close. dismissAllowingStateLoss in
        // onCloseClick does not pass through onCancel, so each close is tracked once.
        CrossPromoManager.getInstance().getEventTracker().trackClose();
    }

    private void onPromoClick() {
        Bundle arguments = getArguments();
        CrossPromoManager.getInstance().sendEvent(arguments.getString(CrossPromoManager.clickUrlKey),
                CrossPromoManager.EVENT_COMPLETE);
        openStore(arguments.getString(CrossPromoManager.appPackageNameKey));
    }

    private void onCloseClick() {
        CrossPromoManager.getInstance().getEventTracker().trackClose();
        // Allowing state loss lets the tap dismiss the dialog even after the activity has saved
        // its state.
        dismissAllowingStateLoss();
    }

    private void openStore(String packageName) {
        AdsLogger.logInfo(LogCategory.CROSS_PROMO, "Open store page of " + packageName);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL + packageName));
        try {
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            // Only an ActivityNotFoundException from the market URI leads to the web URL; the same
            // intent is reused with new data.
            marketIntent.setData(Uri.parse(WEB_URL + packageName));
            startActivity(marketIntent);
        }
    }

    /**
     * The landscape image in landscape, the portrait one otherwise; when the promo has only one of
     * them, that one.
     */
    private String getOrientationImage(Bundle arguments) {
        String portrait = arguments.getString(CrossPromoManager.imgUrlPortraitKey);
        String landscape = arguments.getString(CrossPromoManager.imgUrlLandscapeKey);
        // Example: in landscape, with a landscape name of "" and a portrait name of p.png, this
        // returns p.png.
        boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (isLandscape) {
            return TextUtils.isEmpty(landscape) ? portrait : landscape;
        }
        return TextUtils.isEmpty(portrait) ? landscape : portrait;
    }

    /**
     * @return the picture in the app-private file, or null when there is no name or no readable file
     */
    @Nullable
    private static Bitmap readImage(Context context, @Nullable String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }

        InputStream input = null;
        try {
            input = context.openFileInput(fileName);
            // decodeStream returns null for data it cannot decode, so null also covers a file that
            // is not an image.
            return BitmapFactory.decodeStream(input);
        } catch (Exception e) {
            AdsLogger.logError(LogCategory.CROSS_PROMO, "Can not read promo image " + fileName, e);
            return null;
        } finally {
            // Closes the stream on every path, after decodeStream has already read it.
            AssetReader.closeQuietly(input);
        }
    }

    /**
     * Top and end unless the promo says "false" or "0"; the margin is in dp.
     */
    private RelativeLayout.LayoutParams getCloseButtonParams(Bundle arguments) {
        int size = dpToPx(CLOSE_BUTTON_SIZE);
        // The button is square: both sides are the same 40 dp converted to pixels.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);

        boolean alignTop = isSet(arguments.getString(CrossPromoManager.closeBtnAlignParentTopKey));
        boolean alignEnd = isSet(arguments.getString(CrossPromoManager.closeBtnAlignParentEndKey));
        params.addRule(alignTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Example: an end value of "0" with no top value gives top and start; a top value of
        // "FALSE" gives bottom.
        params.addRule(alignEnd ? RelativeLayout.ALIGN_PARENT_END : RelativeLayout.ALIGN_PARENT_START);

        int margin = dpToPx(parseMargin(arguments.getString(CrossPromoManager.closeBtnLayoutMarginKey)));
        params.setMargins(margin, margin, margin, margin);
        // Relative start and end margins are set as well; all four sides share one value, so
        // layout direction does not change the spacing.
        params.setMarginStart(margin);
        params.setMarginEnd(margin);
        return params;
    }

    private static boolean isSet(@Nullable String value) {
        // Null or empty counts as set; only "false" in any letter case, or exactly "0", clears it,
        // so "no" still counts as set.
        return TextUtils.isEmpty(value) || !("false".equalsIgnoreCase(value) || "0".equals(value));
    }

    private static int parseMargin(@Nullable String value) {
        try {
            // Example: "12" gives 12 dp; null, "" and "12dp" all throw NumberFormatException and
            // give 0.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private int dpToPx(int dp) {
        // Example: 40 dp at density 2.0 gives 80 px; rounding turns a fractional result such as
        // 1.5 × 5 = 7.5 into 8 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }
}
