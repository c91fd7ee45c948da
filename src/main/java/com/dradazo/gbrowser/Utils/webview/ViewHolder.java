/*
 * Drives the browser screen. It finds the floating buttons and the WebView in the activity's
 * layout, configures each WebView, and treats the children of a frame layout as a stack of
 * WebViews whose last child is the page on screen. The constructor's steps must run in their set
 * order, because event binding, sub-item registration and WebView setup all read fields that the
 * view lookup fills. Navigation calls (loadPage, goHome, canGoBack) act on the topmost WebView and
 * pop and destroy the ones above the root as needed. Button taps and page events open dialogs for
 * app info, version updates, saved login data and connection failures, most of which read the
 * activity's project info or keystore helpers.
 */
package com.dradazo.gbrowser.Utils.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.adjust.sdk.webbridge.AdjustBridge;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dradazo.gbrowser.R;
import com.dradazo.gbrowser.Utils.Utils;
import com.dradazo.gbrowser.activities.GbrowserActivity;
import com.dradazo.gbrowser.misc.MovableFloatingActionButton;
import com.dradazo.gbrowser.misc.MovableFloatingActionSubButton;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.HashMap;
import java.util.Locale;

public class ViewHolder {
    private static final String TAG = ViewHolder.class.getSimpleName();
    private GbrowserActivity appBrowserActivity;
    private WebView wv;
    private HashMap<String, String> headers;
    private ProgressBar loadingProgressBar;
    /**
     * Its children are handled as a stack: the last child is the visible WebView, and navigation
     * pops back down to a single child.
     */
    private FrameLayout flHolder;
    /**
     * Main draggable button; the five sub buttons are attached to it in setAttrs and are closed
     * after any of them is tapped.
     */
    private MovableFloatingActionButton fab;
    private MovableFloatingActionSubButton fabHome;
    private MovableFloatingActionSubButton fabInfo;
    private MovableFloatingActionSubButton fabClearUser;
    private MovableFloatingActionSubButton fabVolume;
    private MovableFloatingActionSubButton fabService;
    private int reloadTime = 0;

    /**
     * The steps run in this order because bindEvents, setAttrs and initWebView all use views that
     * bindViews looks up. The root WebView is set up with session cookies cleared.
     */
    public ViewHolder(GbrowserActivity appBrowserActivity) {
        Log.d(TAG, "Create ViewHolder.");
        this.appBrowserActivity = appBrowserActivity;
        bindViews();
        bindEvents();
        setAttrs();
        initHeaders();
        initWebView(wv, true);
    }

    private void bindViews() {
        // A boolean resource picks which of two progress bars in the layout is used, so the other
        // one is never referenced here.
        if(appBrowserActivity.getCtx().getResources().getBoolean(R.bool.is_loading_gif)){
            loadingProgressBar = appBrowserActivity.findViewById(R.id.loading_progress_bar_gif);
        }else {
            loadingProgressBar = appBrowserActivity.findViewById(R.id.loading_progress_bar);
        }
        fab = appBrowserActivity.findViewById(R.id.moveable_fab);
        fab.setImageResource(R.mipmap.fab_main);

        fabHome = appBrowserActivity.findViewById(R.id.fab_home);
        fabHome.setImageDrawable(new IconicsDrawable(appBrowserActivity.getCtx()).icon(GoogleMaterial.Icon.gmd_home).color(Color.WHITE).sizeDp(24));
        fabHome.setSize(FloatingActionButton.SIZE_MINI);

        fabInfo = appBrowserActivity.findViewById(R.id.fab_info);
        fabInfo.setImageDrawable(new IconicsDrawable(appBrowserActivity.getCtx()).icon(GoogleMaterial.Icon.gmd_info).color(Color.WHITE).sizeDp(24));
        fabInfo.setSize(FloatingActionButton.SIZE_MINI);

        fabClearUser = appBrowserActivity.findViewById(R.id.fab_clear_user);
        fabClearUser.setImageDrawable(new IconicsDrawable(appBrowserActivity.getCtx()).icon(GoogleMaterial.Icon.gmd_delete).color(Color.WHITE).sizeDp(24));
        fabClearUser.setSize(FloatingActionButton.SIZE_MINI);

        fabVolume = appBrowserActivity.findViewById(R.id.fab_volume);
        // The volume icon starts at 20dp; the click handler later swaps it for 24dp icons that
        // show the play or pause state.
        fabVolume.setImageDrawable(new IconicsDrawable(appBrowserActivity.getCtx()).icon(GoogleMaterial.Icon.gmd_volume_up).color(Color.WHITE).sizeDp(20));
        fabVolume.setSize(FloatingActionButton.SIZE_MINI);

        fabService = appBrowserActivity.findViewById(R.id.fab_service);
        fabService.setImageResource(R.mipmap.service);
        fabService.setSize(FloatingActionButton.SIZE_MINI);

        flHolder = appBrowserActivity.findViewById(R.id.fl_holder);

        // Root WebView from the layout; getWebView returns this one, which is not necessarily the
        // topmost page.
        wv = appBrowserActivity.findViewById(R.id.webview);


    }

    /**
     * Clamps the main button back inside its parent. With a parent 1080 wide and a button 168
     * wide, maxX is 912, so x = 1000 moves to 912 and x = -20 moves to 0. Nothing moves when both
     * coordinates already fit.
     */
    public void resetFabXY() {
        // 獲取 fab 的父容器
        View parent = (View) fab.getParent();
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();

        // 獲取當前 fab 的位置和大小
        float x = fab.getX();
        float y = fab.getY();
        int fabWidth = fab.getWidth();
        int fabHeight = fab.getHeight();

        // 設置最大的 x 和 y 坐標
        float maxX = parentWidth - fabWidth;
        float maxY = parentHeight - fabHeight;

        // 檢查位置是否超出範圍並進行調整
        boolean needsMove = false;
        if (x > maxX || x < 0) {
            x = x < 0 ? 0 : maxX;
            needsMove = true;
        }
        if (y > maxY || y < 0) {
            y = y < 0 ? 0 : maxY;
            needsMove = true;
        }

        // 如果有需要調整位置，則應用動畫
        if (needsMove) {
            // A zero-length animation places the button at once, and the sub items are then moved
            // to match so they stay next to it.
            fab.animate()
                    .x(x)
                    .y(y)
                    .setDuration(0) // 設置動畫持續時間
                    .start();

            // 調整 SubItems 的位置
            fab.setSubItemsXY(x, y);
        }
    }

    private void bindEvents() {
        // set listeners
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.fab_home:
                        goHome();
                        break;
                    case R.id.fab_info:
                        showAboutUsDialog();
                        break;
                    case R.id.fab_clear_user:
                        showDeleteLoginInfoDialog();
                        break;
                    case R.id.fab_volume:
                        // With no media player nothing toggles. Otherwise a paused player is
                        // unmuted and started, a playing one is marked muted and paused, and the
                        // icon shows the new state; goHome reads this mute flag before it restarts
                        // playback.
                        if(appBrowserActivity.getAppMediaPlayer() != null) {
                            if (!appBrowserActivity.getAppMediaPlayer().isPlaying()) {
                                appBrowserActivity.setMuteVolume(false);
                                appBrowserActivity.getAppMediaPlayer().start();
                                fabVolume.setImageDrawable(new IconicsDrawable(appBrowserActivity.getCtx()).icon(GoogleMaterial.Icon.gmd_volume_up).color(Color.WHITE).sizeDp(24));
                            } else {
                                appBrowserActivity.setMuteVolume(true);
                                appBrowserActivity.getAppMediaPlayer().pause();
                                fabVolume.setImageDrawable(new IconicsDrawable(appBrowserActivity.getCtx()).icon(GoogleMaterial.Icon.gmd_volume_off).color(Color.WHITE).sizeDp(24));
                            }
                        }
                        break;
                    case R.id.fab_service:
                        // Loads the customer service URL into the topmost WebView, so it replaces
                        // that page rather than opening a new one.
                        Log.e("url",appBrowserActivity.getProjectInfo().getCustomerServiceUrl());
                        getLastWebView().loadUrl(appBrowserActivity.getProjectInfo().getCustomerServiceUrl());
                        break;

                }

                fab.closeFabSubItems();
            }
        };

        fabHome.setOnClickListener(onClickListener);
        fabInfo.setOnClickListener(onClickListener);
        fabClearUser.setOnClickListener(onClickListener);
        fabVolume.setOnClickListener(onClickListener);
        fabService.setOnClickListener(onClickListener);
        // The touch listener consumes nothing, so the WebView keeps handling its own touches.
        wv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false; // 返回 true 表示事件已被處理，不會傳遞到下一層
            }
        });
    }

    /**
     * Builds a fixed set of request headers, including a resolution cookie, and keeps them in the
     * headers field.
     */
    private void initHeaders() {
        headers = new HashMap<>();
        headers.put("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8");
        headers.put("Accept-Encoding","gzip, deflate, br");
        headers.put("Cache-Control","max-age=0");
        headers.put("Connection","keep-alive");
        headers.put("Upgrade-Insecure-Requests","1");
        headers.put("Cookie","resolution=1024x768;");
    }

    /**
     * Resets the app's loaded state. The WebView cache, which all WebViews in the app share and
     * which includes disk files, is cleared on the UI thread. Project info is queried again, and
     * the media player is stopped and set to null so that goHome will not restart it.
     */
    private void clearCache() {
        appBrowserActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wv.clearCache(true);
            }
        });
        appBrowserActivity.queryProjectInfo(true);
        if (appBrowserActivity.getAppMediaPlayer() != null){
            appBrowserActivity.getAppMediaPlayer().stop();
            appBrowserActivity.setAppMediaPlayer(null);
        }
    }


    /**
     * Registers the sub buttons with the main button, so its close, show and position calls act on
     * them.
     */
    private void setAttrs() {
        // set attributes
        fab.addSubItem(fabHome);
        fab.addSubItem(fabInfo);
        fab.addSubItem(fabClearUser);
        fab.addSubItem(fabVolume);
        fab.addSubItem(fabService);
    }

    /**
     * Applies one fixed configuration to a WebView. It is package-visible so that WebViews other
     * than the root can get the same settings, clients and script bridge. A null WebView is
     * ignored.
     */
    void initWebView(WebView wv, boolean clearSessionCookie) {
        if (wv == null)
            return;

        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);//是否允许执行js


        webSettings.setAllowFileAccess(true);

        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setLoadsImagesAutomatically(true);
        // Pages served over HTTPS may load HTTP subresources under this mode.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // With multiple-window support and script-opened windows both on, new-window requests go
        // to the chrome client set below instead of loading in place.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setNeedInitialFocus(true);

        webSettings.setUseWideViewPort(true);
        //影片播放前解除限制
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        webSettings.setLoadWithOverviewMode(true);

        webSettings.setBuiltInZoomControls(true);


        webSettings.setSupportZoom(true);
        webSettings.setDisplayZoomControls(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        webSettings.setSaveFormData(true);
        webSettings.setDefaultFontSize(12);
        webSettings.setDefaultFixedFontSize(12);

        wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        wv.setVerticalScrollBarEnabled(true); //Set vertical scrollbar
        wv.setHorizontalScrollBarEnabled(true); //Set horizontal scrollbar

        // Third-party cookie acceptance is set per WebView, so it is applied here for each view
        // that gets configured.
        setCookieManager(wv, clearSessionCookie);
        wv.requestFocusFromTouch();

        // Remote debugging is a static, process-wide switch, so this affects every WebView in the
        // app.
        WebView.setWebContentsDebuggingEnabled(true);

        // Page scripts can call WebAppInterface's @JavascriptInterface methods through the global
        // object named AndroidInterface.
        wv.addJavascriptInterface(new WebAppInterface(appBrowserActivity), "AndroidInterface");

        wv.setWebChromeClient(new AppWebChromeClient(appBrowserActivity));
        wv.setWebViewClient(new AppWebViewClient(appBrowserActivity));
    }
    /**
     * CookieManager is a process-wide singleton, so accepting cookies and clearing session cookies
     * apply to all WebViews, while third-party acceptance is set only for the given one.
     */
    private void setCookieManager(WebView wv, boolean clearSessionCookie){
        Log.d(TAG, String.format("setCookieManager(%b)", clearSessionCookie));
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setAcceptThirdPartyCookies(wv, true);

        if (clearSessionCookie) {
            cookieManager.removeSessionCookie();
        }
    }

    /**
     * Pops and destroys WebViews above the root until one child remains. The home URL is reloaded
     * only when the stack already held one child on entry, so a first tap returns to the root page
     * as it was and a second tap reloads it. When a media player exists, the volume sub button is
     * passed to setSubItemsShow and playback resumes unless the user muted it.
     */
    public void goHome() {
        Log.d(TAG, "goHome flHolder.getChildCount(): " + flHolder.getChildCount());

        // 判斷是否回到主頁
        boolean isHome = flHolder.getChildCount() == 1;

        // Each pass removes the topmost WebView; the count check stops the loop if the container
        // becomes empty.
        while (flHolder.getChildCount() != 1) {
            if (flHolder.getChildCount() > 1) {
                WebView lastWv = getLastWebView();
                flHolder.removeView(lastWv);
                // The WebView is destroyed only after it has been detached from the container, and
                // it must not be used afterwards.
                lastWv.destroy();
                Log.d(TAG, String.format("flHolder.childCount=%d", flHolder.getChildCount()));
            }
            if (flHolder.getChildCount() <= 0){
                break;
            }
        }

        if (isHome){

            appBrowserActivity.setAppOrientation();

            if (appBrowserActivity.getProjectInfo() != null && appBrowserActivity.getProjectInfo().getHomeUrl() != null){
                // Loading goes through the view holder's loadPage, so the user agent, the update
                // check and the Adjust bridge are applied to the home page too.
                appBrowserActivity.getViewHolder().loadPage(appBrowserActivity.getProjectInfo().getHomeUrl());
                Log.e("aim",appBrowserActivity.getProjectInfo().getHomeUrl());
            }
        }

        if(appBrowserActivity.getAppMediaPlayer() != null){
            fab.setSubItemsShow(fabVolume,true);
            if(appBrowserActivity.isNotAppMuteVolume()){
                if(!appBrowserActivity.getAppMediaPlayer().isPlaying()){
                    appBrowserActivity.getAppMediaPlayer().start();
                }
            }
        }
    }

    /**
     * Prepares the topmost WebView and loads url into it. The keyboard is hidden, the user agent
     * becomes the default agent plus a marker and the project's Adjust value, the update check
     * runs, and the Adjust web bridge is registered on that WebView. Both the project info and a
     * WebView on top of the stack are required, because both are dereferenced.
     */
    public void loadPage(String url){
        Log.d(TAG, String.format("loadPage: %s", url));
        Utils.hideKeyboard(appBrowserActivity, TAG + ".loadPage()");

        WebView lastWebView = getLastWebView();

        WebSettings webSettings = lastWebView.getSettings();
        String oldUA = WebSettings.getDefaultUserAgent(appBrowserActivity.getCtx());
        String newUA = oldUA + " agwv " + appBrowserActivity.getProjectInfo().getAdjust();
        Log.d(TAG, "userAgent:" + newUA);
        webSettings.setUserAgentString(newUA);

        // The update check runs on every page load, so the dialog can appear again on each load
        // for as long as an update is needed.
        showUpdateVersionDialog();
        // setup Adjust
        AdjustBridge.registerAndGetInstance(appBrowserActivity.getApplication(), lastWebView);


        // Exceptions thrown by loadUrl are only printed, and the method returns normally.
        try {
            lastWebView.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the topmost child when it is a WebView and null otherwise. With no children,
     * getChildAt(-1) yields null, so the result is null too.
     */
    public WebView getLastWebView() {
        int childCount = flHolder.getChildCount();
        View lastChildView = flHolder.getChildAt(childCount - 1);
        return lastChildView instanceof WebView ? (WebView) lastChildView : null;
    }

    /**
     * This call has side effects: WebViews that cannot go back are popped and destroyed from the
     * top until one can (true) or only the root is left (false). Example: a root with history
     * under one popup without history ends with the popup removed and returns true.
     */
    public boolean canGoBack() {
        Log.d(TAG, "canGoBack >>>Begin<<<");

        while (true) {
            WebView currentWebView = getLastWebView();

            if (currentWebView != null && currentWebView.canGoBack()) {
                //can Go Back WebView
                Log.d(TAG, "canGoBack <<<End>>>");
                return true;
            }

            if (flHolder.getChildCount() == 1)
                break;

            if (flHolder.getChildCount() > 1) {
                WebView lastWv = getLastWebView();
                flHolder.removeView(lastWv);
                lastWv.destroy();
                Log.d(TAG, String.format("flHolder.childCount=%d", flHolder.getChildCount()));
            }
            if (flHolder.getChildCount() <= 0)
                break;
        }

        Log.d(TAG, "canGoBack <<<End>>>");
        return false;
    }

    /**
     * Only when the given WebView has history does this reset the orientation and call goHome; the
     * page itself is not stepped back here. A WebView without history leaves everything unchanged.
     */
    public void goBack(WebView webView) {
        if (webView!= null && webView.canGoBack()) {
            appBrowserActivity.setAppOrientation();
            goHome();
        }
    }

    /**
     * Skips when the activity is destroyed or finishing. The version text is the name followed by
     * the code in parentheses, such as 1.4.0(14).
     */
    private void showAboutUsDialog() {
        if (!appBrowserActivity.isDestroyed() && !appBrowserActivity.isFinishing()) {
            LayoutInflater inflater = LayoutInflater.from(appBrowserActivity.getCtx());
            @SuppressLint("InflateParams")
            View dialogView = inflater.inflate(R.layout.about_us, null);
            String versionName = Utils.getAppVersionName(appBrowserActivity.getCtx());
            int versionCode = Utils.getAppVersionCode(appBrowserActivity.getCtx());

            String hostUrl = "da58c-02";
            String version = String.format(Locale.getDefault(), "%s(%d)", versionName, versionCode);

            TextView tvVersion = dialogView.findViewById(R.id.tv_version);
            tvVersion.setText(version);

            TextView tvHostUrl = dialogView.findViewById(R.id.iiv_hosturl);

            tvHostUrl.setText(hostUrl);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(appBrowserActivity.getCtx(), R.style.MyDialogTheme);
            dialogBuilder.setView(dialogView);

            final AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();

            // The reset button dismisses the dialog first, then clears the cache, re-queries
            // project info and returns home.
            final Button buttonResetApp = dialogView.findViewById(R.id.clear_bt);
            buttonResetApp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();

                    clearCache();

                    goHome();
                }
            });
        }
    }

    /**
     * Decides from the project info whether to prompt for an update; nothing happens without
     * project info or without an update URL. An update is needed when the published version code
     * is higher than the installed one, or when the two are equal and the build date value is
     * above a fixed threshold. Example: published 1.3.0 gives 1030000 and installed 1.2.5 gives
     * 1020500, so the dialog shows.
     */
    public void showUpdateVersionDialog () {
        String projectAppVersionName = getVersionName(appBrowserActivity.getCtx());
        long projectAppVersionCode = getVersionCode(appBrowserActivity.getCtx());
        Log.d(TAG, "get projectAppVersionCode: " + projectAppVersionCode);

        if (appBrowserActivity.getProjectInfo() == null){
            return;
        }
        Log.d(TAG, "SSR");
        String projectAppUpdateInfo = appBrowserActivity.getProjectInfo().getAppUpdateUrl();
        String projectAppBuildDate = appBrowserActivity.getProjectInfo().getAppBuildDate();
        // 首選比對projectAppUpdateInfo是否有內容，若內容為空則跳過比對直接return，反之則往下比對
        if (projectAppUpdateInfo == ""){
            return;
        }
        Log.d(TAG, "get projectAppUpdateInfo: " + projectAppUpdateInfo);
        // A missing update URL, including the literal text null, ends the check without a dialog.
        if (projectAppUpdateInfo == null || projectAppUpdateInfo.equals("") || projectAppUpdateInfo.equals("null")){
            computeVersionCode(projectAppVersionName,0);
            return;
        }


        boolean needUpdateByVersion = false;

        String appAndVersion = appBrowserActivity.getProjectInfo().getAppVersion();
        String appUpdateUrl = appBrowserActivity.getProjectInfo().getAppUpdateUrl();
        String updateMessage = appBrowserActivity.getProjectInfo().getAppUpdateMessage();
        Log.d(TAG, "get projectAppUpdate andVersion: " + appAndVersion);
        long updateVersionCode = computeVersionCode(appAndVersion,0);
        long projectVersionCode = computeVersionCode(getVersionName(appBrowserActivity.getCtx()),0);
        Log.d(TAG, "get projectAppUpdate updateVersionCode: " + updateVersionCode);

        // 比對version 是否更新
        if (!appAndVersion.equals("") && !appUpdateUrl.equals("")) {
            if (updateVersionCode > projectVersionCode) {
                needUpdateByVersion = true;
            }
        }
        // 版本相同時比對建置日期
        if (!appAndVersion.equals("") && !appUpdateUrl.equals("") && !projectAppBuildDate.equals("")){
            if (updateVersionCode == projectVersionCode){
                // The build date must be all digits and fit in an int, or parseInt throws.
                if (Integer.parseInt(projectAppBuildDate) > 20250815){
                    needUpdateByVersion = true;
                }
            }
        }

        if (needUpdateByVersion){
            // set the custom dialog components - text, image and button
            LayoutInflater inflater = LayoutInflater.from(appBrowserActivity.getCtx());
            View dialogView = inflater.inflate(R.layout.version_update, null);

            TextView textView = dialogView.findViewById(R.id.update_version_msg);
            textView.setText(updateMessage);

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(appBrowserActivity.getCtx(), R.style.MyDialogTheme);
            dialogBuilder.setView(dialogView);

            final AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();

            Button buttonUpdateLater = dialogView.findViewById(R.id.update_later_bt);
            buttonUpdateLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });

            Button buttonUpdateNow = dialogView.findViewById(R.id.update_now_bt);
            buttonUpdateNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the update URL in whatever app handles ACTION_VIEW; the dialog is left
                    // open.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appUpdateUrl));
                    appBrowserActivity.startActivity(intent);
                }
            });
        }
    }


    /**
     * Asks whether to keep the given login text. On confirm, the text is encrypted with the
     * keystore helper and the result replaces any stored value; cancel stores nothing.
     */
    public void showSaveLoginInfoDialog(String loginInfo) {
        LayoutInflater inflater = LayoutInflater.from(appBrowserActivity.getCtx());
        @SuppressLint("InflateParams")
        View dialogView = inflater.inflate(R.layout.save_user_login_info, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(appBrowserActivity.getCtx(), R.style.MyDialogTheme);
        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

        Button cancelButton = dialogView.findViewById(R.id.save_user_login_info_cancel_bt);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        Button confirmButton = dialogView.findViewById(R.id.save_user_login_info_confirm_bt);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "showSaveLoginInfoDialog do save");
                String encryption = appBrowserActivity.getKeyStoreUtil().encrypt(loginInfo);
                appBrowserActivity.getKeyStoreSpUtil().setInput(encryption);
                alertDialog.dismiss();
            }
        });
    }

    /**
     * On confirm this stores an empty string, which WebAppInterface treats as meaning no login is
     * saved.
     */
    public void showDeleteLoginInfoDialog() {
        LayoutInflater inflater = LayoutInflater.from(appBrowserActivity.getCtx());
        @SuppressLint("InflateParams")
        View dialogView = inflater.inflate(R.layout.delete_user_login_info, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(appBrowserActivity.getCtx(), R.style.MyDialogTheme);
        dialogBuilder.setView(dialogView);

        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

        Button cancelButton = dialogView.findViewById(R.id.delete_user_login_info_cancel_bt);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        Button confirmButton = dialogView.findViewById(R.id.delete_user_login_info_confirm_bt);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                appBrowserActivity.getKeyStoreSpUtil().setInput("");
                alertDialog.dismiss();
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so the retry button is the only way out. Retry clears the
     * cache, re-queries project info and goes home.
     */
    public void showConnectFailedDialog() {
        LayoutInflater inflater = LayoutInflater.from(appBrowserActivity.getCtx());
        @SuppressLint("InflateParams")
        View dialogView = inflater.inflate(R.layout.connect_failed, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(appBrowserActivity.getCtx(), R.style.MyDialogTheme);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();

        Button buttonTryAgain = dialogView.findViewById(R.id.try_reload_bt);
        buttonTryAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                clearCache();
                goHome();
            }
        });
    }

    /**
     * Returns the installed version name, or an empty string if the package lookup fails.
     */
    public String getVersionName(Context context){
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String versionName = "";

        try {
            PackageInfo packInfo = packageManager.getPackageInfo(packageName,0);
            versionName = packInfo.versionName;
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Returns the installed version code, using the long form on API 28 and newer, or 0 if the
     * package lookup fails.
     */
    public long getVersionCode(Context context){
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        long versionCode = 0;

        try {
            PackageInfo packInfo = packageManager.getPackageInfo(packageName, 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // VERSION_CODES.P = API 28
                versionCode = packInfo.getLongVersionCode(); // 適用於 API 28 及更新版本
            } else {
                versionCode = packInfo.versionCode; // 適用於 API 27 及更早版本
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private long computeVersionCode(String versionName, int number) {
        // parts left out count as 0, so "1.1" reads as 1.1.0 and "" as 0.0.0
        String[] ns = ("0" + versionName + ".0.0").split("\\.");
        return Integer.parseInt(ns[0]) * 1000000 + Integer.parseInt(ns[1]) * 10000 + Integer.parseInt(ns[2]) * 100 + number;
    }
    /**
     * Returns the root WebView from the layout, not the topmost one; getLastWebView gives the page
     * on screen.
     */
    public WebView getWebView() {
        return wv;
    }

    public ProgressBar getLoadingProgressBar() {
        return loadingProgressBar;
    }

    public FrameLayout getFlHolder() {
        return flHolder;
    }

    public MovableFloatingActionButton getFab() {
        return fab;
    }

    public MovableFloatingActionSubButton getFabVolume() {
        return fabVolume;
    }

}
