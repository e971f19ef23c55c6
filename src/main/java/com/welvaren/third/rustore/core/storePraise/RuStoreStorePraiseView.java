/*
 * Builds the rating panel entirely in code: a handle, a store row with a close button, the app's
 * icon, name and version, five tappable stars and a submit button. The constructor picks landscape
 * or portrait once, and each orientation passes its own pixel sizes into shared builders.
 * Landscape sizes come from dp via dpToPx, while portrait sizes are scaled from a 1080 by 1920
 * design via sw and sh. The view sets its own layout params, which StorePraiseImpl reads to size
 * its PopupWindow. Tapping a star stores rating and enables submit, and submit and close report
 * through the StorePraiseCallback.
 */
package com.welvaren.third.rustore.core.storePraise;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvaren.utils.Ut;

import java.util.ArrayList;
import java.util.List;

/**
 * RuStore Store Praise view.
 */
public class RuStoreStorePraiseView extends LinearLayout {

    /**
     * Set after construction by create or setCallback. Every listener checks it for null at click
     * time, so clicks before a callback is set do nothing.
     */
    private StorePraiseCallback callback;
    /**
     * Zero until a star is tapped, then 1 to 5 (the tapped star's tag plus one). Submit reports
     * nothing while it is zero.
     */
    private int rating;
    /**
     * Fixed at construction. buildAppInfo reads it to shrink the version text in landscape.
     */
    private boolean landscape;

    /**
     * Reassigned each time addStarRow runs. The star listeners use their own list rather than
     * reading this row.
     */
    private LinearLayout starRow;
    /**
     * Held so enableSubmit can switch it on. It starts disabled at half alpha.
     */
    private Button submitButton;

    /**
     * Private, so instances come through create, which attaches the callback after the whole
     * layout has been built.
     */
    private RuStoreStorePraiseView(Context context) {
        super(context);
        setupLayout(context);
    }

    public static RuStoreStorePraiseView create(Context context, StorePraiseCallback cb) {
        RuStoreStorePraiseView view = new RuStoreStorePraiseView(context);
        view.setCallback(cb);
        return view;
    }

    /**
     * Falls back to plain white when StoreAssets returns no dialog background image.
     */
    private void applyBackground() {
        Drawable drawable = StoreAssets.getDrawable("store_praise_bg_rustore_dialog.png");
        if (drawable != null) {
            setBackground(drawable);
        } else {
            setBackgroundColor(Color.WHITE);
        }
    }

    /**
     * landscape must be set before the builders run, because buildAppInfo reads it. The layout is
     * chosen once here, and nothing in this class rebuilds it later.
     */
    private void setupLayout(Context context) {
        landscape = Ut.isScreenLandscape(context);
        setOrientation(VERTICAL);
        applyBackground();

        if (landscape) {
            setupLandscapeLayout(context);
        } else {
            setupPortraitLayout(context);
        }
    }

    // ================================================================
    //  Landscape layout
    // ================================================================

    private void setupLandscapeLayout(Context context) {
        // Uses the longer side so the width fits landscape whatever order the metrics report.
        // popupW leaves 72 dp on each side: for example, a 2400 px long side at density 3 gives
        // 2400 - 2 * 216 = 1968 px.
        int screenW = Math.max(context.getResources().getDisplayMetrics().widthPixels,
                                context.getResources().getDisplayMetrics().heightPixels);
        int popupW = screenW - dpToPx(context, 72) * 2;
        int popupH = dpToPx(context, 320);
        // These params double as the popup size that StorePraiseImpl.showPopup copies into its
        // window.
        setLayoutParams(new LinearLayout.LayoutParams(popupW, popupH));

        int margin = dpToPx(context, 24);
        int iconSize = dpToPx(context, 48);
        int starSize = dpToPx(context, 36);
        int btnH = dpToPx(context, 44);

        // Children stack top to bottom in call order, so this call order is the visual order.
        addLandscapeHandle(context);
        addLandscapeStoreRow(context, margin);
        addLandscapeAppInfoRow(context, margin, iconSize);
        // Landscape stars also get weight 1, so each is starSize plus an equal share of the row's
        // leftover width.
        addStarRow(context, starSize, starSize, false);
        addSubmitButton(context, btnH, false);
    }

    private void addLandscapeHandle(Context context) {
        ImageView handle = new ImageView(context);
        Drawable drawable = StoreAssets.getDrawable("store_praise_icon_rustore_handle.png");
        if (drawable != null) {
            handle.setImageDrawable(drawable);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dpToPx(context, 48), dpToPx(context, 6));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = dpToPx(context, 8);
        addView(handle, lp);
    }

    private void addLandscapeStoreRow(Context context, int margin) {
        int closeSize = dpToPx(context, 36);
        // Arguments in buildStoreRow order: 10 dp top margin, 36 dp close circle, 30 by 36 dp
        // store icon, 20 dp logo height, 6 dp icon gap and 18 dp close cross.
        buildStoreRow(context, margin, dpToPx(context, 10), closeSize,
                dpToPx(context, 30), dpToPx(context, 36), dpToPx(context, 20),
                dpToPx(context, 6), dpToPx(context, 18));
    }

    private void addLandscapeAppInfoRow(Context context, int margin, int iconSize) {
        // Top margin 12 dp, 12 dp between icon and text, 16 dp name text passed as px, and 2 dp
        // above the version line.
        buildAppInfo(context, margin, dpToPx(context, 12), iconSize,
                dpToPx(context, 12), dpToPx(context, 16), dpToPx(context, 2));
    }

    // ================================================================
    //  Portrait layout
    // ================================================================

    private void setupPortraitLayout(Context context) {
        // Scaled by screen height: 979.47 on a 2400 px tall screen gives 979.47 * 2400 / 1920 +
        // 0.5 = 1224.84, truncated to 1224 px.
        int popupH = sh(context, 979.47f);
        // The MATCH_PARENT width becomes the popup width in StorePraiseImpl, whose touch
        // interceptor treats it as unbounded.
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, popupH));

        // Horizontal sizes go through sw and vertical ones through sh, so each axis scales with
        // its own screen dimension.
        int margin = sw(context, 64);
        int iconSize = sw(context, 125);
        int starH = sh(context, 76.8f);
        int starW = sw(context, 80);
        int btnH = sh(context, 150);

        addPortraitHandle(context);
        addPortraitStoreRow(context, margin);
        addPortraitAppInfoRow(context, margin, iconSize);
        // Portrait stars keep a fixed width and use explicit gaps instead of weights.
        addStarRow(context, starW, starH, true);
        addSubmitButton(context, btnH, true);
    }

    private void addPortraitHandle(Context context) {
        ImageView handle = new ImageView(context);
        Drawable drawable = StoreAssets.getDrawable("store_praise_icon_rustore_handle.png");
        if (drawable != null) {
            handle.setImageDrawable(drawable);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sw(context, 101), sh(context, 14));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = sh(context, 12);
        addView(handle, lp);
    }

    private void addPortraitStoreRow(Context context, int margin) {
        // Portrait values for the same buildStoreRow slots. The store icon is 80 design px on both
        // axes but scaled by width and by height respectively.
        buildStoreRow(context, margin, sh(context, 93.47f), sw(context, 62.41f),
                sw(context, 80), sh(context, 80), sh(context, 36),
                sw(context, 8), sw(context, 24));
    }

    private void addPortraitAppInfoRow(Context context, int margin, int iconSize) {
        buildAppInfo(context, margin, sh(context, 108), iconSize,
                sw(context, 16), sw(context, 36), sh(context, 4));
    }

    // ================================================================
    //  Shared builders
    // ================================================================

    private void buildAppInfo(Context context, int margin, int topMargin, int iconSize,
                                int iconTextGap, float nameTextSize, float verTopMargin) {
        // Adds one row: the app icon at iconSize square, then a column with the app name above the
        // version name. Sizes arrive already in px and are applied with COMPLEX_UNIT_PX, so no
        // further scaling happens here.
        String appName = Ut.getAppName(context);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = topMargin;
        rowLp.leftMargin = margin;
        rowLp.rightMargin = margin;
        addView(row, rowLp);

        ImageView appIcon = new ImageView(context);
        // When no icon comes back, the ImageView is still added and its square stays empty.
        Drawable realIcon = Ut.getAppIcon(context);
        if (realIcon != null) {
            appIcon.setImageDrawable(realIcon);
        }
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(iconSize, iconSize);
        row.addView(appIcon, iconLp);

        LinearLayout textCol = new LinearLayout(context);
        textCol.setOrientation(VERTICAL);
        textCol.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 lets the text column take all the width left after the icon and
        // the gap.
        LinearLayout.LayoutParams textColLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textColLp.leftMargin = iconTextGap;
        row.addView(textCol, textColLp);

        TextView name = new TextView(context);
        name.setText(appName);
        name.setTextColor(Color.parseColor("#FF303030"));
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameTextSize);
        name.setTypeface(name.getTypeface(), Typeface.BOLD);
        // Both texts are limited to one line, so a long name cannot make the row taller.
        name.setMaxLines(1);
        textCol.addView(name, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView ver = new TextView(context);
        ver.setText(Ut.getAppVersionName(context));
        ver.setTextColor(Color.parseColor("#FF727679"));
        // Landscape version text is 85% of the name size: a 48 px name gives 40.8 px. Portrait
        // uses the same size for both.
        ver.setTextSize(TypedValue.COMPLEX_UNIT_PX, landscape ? nameTextSize * 0.85f : nameTextSize);
        ver.setMaxLines(1);
        LinearLayout.LayoutParams verLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        verLp.topMargin = (int) verTopMargin;
        textCol.addView(ver, verLp);
    }

    private void buildStoreRow(Context context, int margin, int topMargin,
                                 int closeSize, int storeIconW, int storeIconH,
                                 int logoH, int storeIconGap, int closeXSize) {
        // Lays out the store icon and logo on the left, taking the free width by weight, and a
        // closeSize square close button on the right built from a background image with a centred
        // cross.
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rowLp.topMargin = topMargin;
        rowLp.leftMargin = margin;
        rowLp.rightMargin = margin;
        addView(row, rowLp);

        LinearLayout logoCell = new LinearLayout(context);
        logoCell.setOrientation(HORIZONTAL);
        logoCell.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams logoCellLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        row.addView(logoCell, logoCellLp);

        ImageView storeIconView = new ImageView(context);
        Drawable storeIcon = StoreAssets.getDrawable("store_praise_icon_rustore_store_app.png");
        if (storeIcon != null) {
            storeIconView.setImageDrawable(storeIcon);
        }
        LinearLayout.LayoutParams storeIconLp = new LinearLayout.LayoutParams(storeIconW, storeIconH);
        storeIconLp.rightMargin = storeIconGap;
        logoCell.addView(storeIconView, storeIconLp);

        ImageView logoText = new ImageView(context);
        Drawable logoDrawable = StoreAssets.getDrawable("store_praise_icon_rustore_logo.png");
        // The logo is added only when its image exists. Its width wraps to the image at height
        // logoH, and adjustViewBounds keeps the aspect ratio.
        if (logoDrawable != null) {
            logoText.setImageDrawable(logoDrawable);
            logoText.setScaleType(ImageView.ScaleType.FIT_CENTER);
            logoText.setAdjustViewBounds(true);
            logoCell.addView(logoText, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, logoH));
        }

        // The FrameLayout holds the click listener rather than either image, so a tap anywhere in
        // the closeSize square counts as close.
        FrameLayout closeCircle = new FrameLayout(context);
        LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(closeSize, closeSize);
        row.addView(closeCircle, closeLp);

        ImageView closeBg = new ImageView(context);
        Drawable closeBgDrawable = StoreAssets.getDrawable("store_praise_bg_rustore_close.png");
        if (closeBgDrawable != null) {
            closeBg.setImageDrawable(closeBgDrawable);
        }
        closeCircle.addView(closeBg, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ImageView closeX = new ImageView(context);
        Drawable closeXDrawable = StoreAssets.getDrawable("store_praise_icon_rustore_close_x.png");
        if (closeXDrawable != null) {
            closeX.setImageDrawable(closeXDrawable);
        }
        FrameLayout.LayoutParams xLp = new FrameLayout.LayoutParams(closeXSize, closeXSize);
        xLp.gravity = Gravity.CENTER;
        closeCircle.addView(closeX, xLp);

        closeCircle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close goes straight to the callback; StorePraiseImpl's handler for it dismisses
                // the popup.
                if (callback != null) callback.onClose();
            }
        });
    }

    private void addStarRow(Context context, int starW, int starH, boolean isSw) {
        // The portrait gap is scaled from design height, and the landscape gap is 16 dp. It
        // becomes the row's top margin.
        int starGap = isSw ? sh(context, 84.130005f) : dpToPx(context, 16);

        starRow = new LinearLayout(context);
        starRow.setOrientation(HORIZONTAL);
        starRow.setGravity(Gravity.CENTER_VERTICAL);
        // The portrait row wraps its five fixed-width stars and is centred. The landscape row
        // spans the width minus 28 dp on each side and lets weights spread the stars.
        int layoutW = isSw ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(layoutW, starH);
        lp.topMargin = starGap;
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        if (!isSw) {
            lp.leftMargin = lp.rightMargin = dpToPx(context, 28);
        }
        addView(starRow, lp);
        addStars(context, starRow, starW, starH, isSw);
    }

    private void addSubmitButton(Context context, int btnH, boolean isSw) {
        int topMargin;
        int marginL, marginR, marginB;
        float textSize;

        // Portrait values come from the design scale and landscape values from dp. For example,
        // textSize sw(56) is 56 px on a 1080 px wide screen, and 37 px on a 720 px one (37.33 +
        // 0.5, truncated).
        if (isSw) {
            topMargin = sh(context, 218.06995f);
            marginL = sw(context, 59);
            marginR = sw(context, 50);
            marginB = sh(context, 23);
            textSize = sw(context, 56);
        } else {
            topMargin = dpToPx(context, 16);
            marginL = marginR = dpToPx(context, 28);
            marginB = dpToPx(context, 4);
            textSize = dpToPx(context, 16);
        }

        submitButton = new Button(context);
        // The label is looked up through StoreAssets.getString with this key.
        submitButton.setText(StoreAssets.getString("\u63d0\u4ea4"));
        submitButton.setTextColor(Color.WHITE);
        submitButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        submitButton.setAllCaps(false);
        // Stays disabled and half transparent until enableSubmit runs on the first star tap.
        submitButton.setEnabled(false);
        submitButton.setAlpha(0.5f);
        // Padding, both minimum heights and the state list animator are cleared, so the button is
        // exactly btnH tall and has no press elevation animation.
        submitButton.setPadding(0, 0, 0, 0);
        submitButton.setMinHeight(0);
        submitButton.setMinimumHeight(0);
        submitButton.setGravity(Gravity.CENTER);
        submitButton.setStateListAnimator(null);

        Drawable btnBg = StoreAssets.getDrawable("store_praise_bg_rustore_btn.png");
        if (btnBg != null) submitButton.setBackground(btnBg);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, btnH);
        lp.topMargin = topMargin;
        lp.leftMargin = marginL;
        lp.rightMargin = marginR;
        lp.bottomMargin = marginB;
        addView(submitButton, lp);

        submitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // rating > 0 guards the click on top of the disabled state. The rating is sent as
                // a decimal string from 1 to 5.
                if (callback != null && rating > 0) {
                    callback.onSubmit(String.valueOf(rating));
                }
            }
        });
    }

    // ================================================================
    //  Star row
    // ================================================================

    private void addStars(Context context, LinearLayout starRow, int size, int height, boolean isSw) {
        // Creates exactly five stars, each tagged with its index 0 to 4. The shared stars list
        // lets any star's listener repaint all five.
        final List<ImageView> stars = new ArrayList<>();
        // The gap is 70 design px scaled by width, which is 70 px on a 1080 px wide screen.
        final int gap = isSw ? sw(context, 592 - 522) : 0;

        for (int i = 0; i < 5; i++) {
            ImageView star = new ImageView(context);
            star.setTag(i);
            stars.add(star);
            star.setScaleType(ImageView.ScaleType.FIT_CENTER);
            star.setImageDrawable(StoreAssets.getDrawable("store_praise_icon_rustore_star_unrate.png"));

            star.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the third star (tag 2) sets rating 3, paints stars 0 to 2 rated and
                    // stars 3 and 4 unrated. Tapping a lower star later lowers the rating the same
                    // way.
                    int selected = (int) v.getTag();
                    rating = selected + 1;
                    enableSubmit();
                    for (int j = 0; j < 5; j++) {
                        if (j <= selected) {
                            stars.get(j).setImageDrawable(StoreAssets.getDrawable("store_praise_icon_rustore_star_rated.png"));
                        } else {
                            stars.get(j).setImageDrawable(StoreAssets.getDrawable("store_praise_icon_rustore_star_unrate.png"));
                        }
                    }
                }
            });

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, height);
            // In portrait each star has a fixed size plus a left gap, except the first. In
            // landscape weight 1 splits the row's spare width evenly among the five.
            if (isSw) {
                if (i > 0) lp.leftMargin = gap;
            } else {
                lp.weight = 1;
            }
            starRow.addView(star, lp);
        }
    }

    private void enableSubmit() {
        // submitButton is created after the stars in both layouts, hence the null check.
        if (submitButton != null) {
            submitButton.setEnabled(true);
            submitButton.setAlpha(1.0f);
        }
    }

    // ================================================================
    //  Util
    // ================================================================

    private static int dpToPx(Context context, float dp) {
        // Adds 0.5 before truncating to round to the nearest pixel: 24 dp at density 2.75 is 66 +
        // 0.5 = 66.5, giving 66.
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    // Scales a size given for a 1080 px wide design to the screen width.
    private static int sw(Context context, float px) {
        // Reads the current width, so results differ between orientations. For example, 64 on a
        // 720 px wide screen is 64 * 720 / 1080 + 0.5 = 43.17, giving 43.
        int totalW = context.getResources().getDisplayMetrics().widthPixels;
        return (int) (px * totalW / 1080.0f + 0.5f);
    }

    // Scales a size given for a 1920 px high design to the screen height.
    private static int sh(Context context, float px) {
        // For example, 12 on a 2400 px tall screen is 15 + 0.5 = 15.5, giving 15.
        int totalH = context.getResources().getDisplayMetrics().heightPixels;
        return (int) (px * totalH / 1920.0f + 0.5f);
    }

    /**
     * Replaces the listener used by the close and submit clicks; null turns both into no-ops.
     */
    public void setCallback(StorePraiseCallback callback) {
        this.callback = callback;
    }
}
