/*
 * Hosts the browser screen. onCreate sets up the encryption helpers and the ViewHolder that owns
 * the views, hides the volume sub-button, and asks the project-info service for data. When the
 * answer arrives it is kept as ProjectInfo, a looping background player is made once, and the home
 * page is loaded; with no answer, a connect-failed dialog is shown instead. ViewHolder and the
 * WebView clients reach this shared state through the getters and setters here.
 */
package com.dradazo.gbrowser.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.dradazo.gbrowser.R;
import com.dradazo.gbrowser.Utils.api.ProjectInfo;
import com.dradazo.gbrowser.Utils.api.ProjectInfoApi;
import com.dradazo.gbrowser.Utils.cryptor.KeyStoreSpUtil;
import com.dradazo.gbrowser.Utils.cryptor.KeyStoreUtil;
import com.dradazo.gbrowser.Utils.webview.ViewHolder;
import com.dradazo.gbrowser.interfaces.OnApiResponseListener;

import org.json.JSONObject;

public class GbrowserActivity extends AppCompatActivity {
    private static final String TAG = GbrowserActivity.class.getSimpleName();

    private ViewHolder viewHolder;
    private ProjectInfo projectInfo;
    private KeyStoreUtil keyStoreUtil;
    private KeyStoreSpUtil keyStoreSpUtil;
    private MediaPlayer appMediaPlayer;
    /**
     * Music mute flag, read inverted through isNotAppMuteVolume; it starts unmuted.
     */
    private boolean muteVolume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gbrowser);
        keyStoreUtil = new KeyStoreUtil();
        keyStoreSpUtil = new KeyStoreSpUtil(this);
        viewHolder = new ViewHolder(this);
        // the volume button is offered once there is music
        viewHolder.getFab().setSubItemsShow(viewHolder.getFabVolume(), false);
        queryProjectInfo(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // bring the FAB back on screen once the new layout is done
        viewHolder.getFab().post(new Runnable() {
            @Override
            public void run() {
                viewHolder.resetFabXY();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // When ViewHolder reports no page to go back to, default handling runs and the activity
        // finishes.
        if (viewHolder.canGoBack()) {
            viewHolder.goBack(viewHolder.getLastWebView());
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Asks the project-info service for this project's info, then goes home; isReset tells a query that a
     * reset of the app makes.
     */
    public void queryProjectInfo(boolean isReset) {
        Log.d(TAG, "queryProjectInfo isReset: " + isReset);
        ProjectInfoApi.newGetProjectInfo(this, 0, new OnApiResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                // Null means no host answered; projectInfo keeps its earlier value, which is null
                // on first launch.
                if (response == null) {
                    viewHolder.showConnectFailedDialog();
                    return;
                }
                projectInfo = new ProjectInfo(response);
                // The player is made only when none exists, so a repeated query keeps the same
                // music; a caller that wants a fresh player must call setAppMediaPlayer(null)
                // first.
                if (appMediaPlayer == null) {
                    appMediaPlayer = MediaPlayer.create(getCtx(), R.raw.background_music);
                    appMediaPlayer.setLooping(true);
                }
                viewHolder.goHome();
            }
        });
    }

    public void setAppOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public Context getCtx() {
        // Returns the activity itself as a Context, for anonymous listeners where this would mean
        // the listener.
        return this;
    }

    public ViewHolder getViewHolder() {
        return viewHolder;
    }

    public ProjectInfo getProjectInfo() {
        return projectInfo;
    }

    public KeyStoreUtil getKeyStoreUtil() {
        return keyStoreUtil;
    }

    public KeyStoreSpUtil getKeyStoreSpUtil() {
        return keyStoreSpUtil;
    }

    public MediaPlayer getAppMediaPlayer() {
        return appMediaPlayer;
    }

    public void setAppMediaPlayer(MediaPlayer appMediaPlayer) {
        this.appMediaPlayer = appMediaPlayer;
    }

    public void setMuteVolume(boolean muteVolume) {
        this.muteVolume = muteVolume;
    }

    public boolean isNotAppMuteVolume() {
        return !muteVolume;
    }
}
