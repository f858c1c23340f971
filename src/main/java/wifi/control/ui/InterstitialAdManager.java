/*
 * Shows full-screen interstitial ads and an optional rewarded video ad, gated by a "show_ads"
 * preference that defaults to on. The constructor starts loading the first interstitial and, on a
 * background thread, asks a remote status endpoint whether the rewarded ad may be offered; only a
 * true "show_remove_ads_button" value leads to loadRewardedAd on the main thread.
 * showInterstitialAd either shows the ad or calls AdCloseListener.onAdClosed at once, so
 * onAdClosed is where the caller resumes in every case. Music-stream audio is muted just before an
 * interstitial shows and unmuted when it closes.
 */
package wifi.control.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.cynolio.wifi.xbmc.HttpConnectionUtils;

import org.json.JSONObject;

import wifi.control.R;
import wifi.control.activity.DiscoveryActivity;

public class InterstitialAdManager
{
    private InterstitialAd mInterstitialAd;
    private RewardedVideoAd mRewardedAd;
    private AdCloseListener mListener;
    private RewardedAdListener mRewardedListener;
    // a setting, so that runs and tests point it at this machine
    private static final String STATUS_URL = System.getProperty("wifi.control.ads.status.url", "https://api.vendor.example/staging/ircodes/ads/status.php");

    private Activity mContext;
    private Handler mHandler;
    private SharedPreferences mPrefs;

    public InterstitialAdManager(final Activity context, SharedPreferences prefs, int adUnitId, final AdCloseListener listener, RewardedAdListener rewardedAdListener)
    {
        // mPrefs and mListener are set before the early return because adsEnabled reads mPrefs and
        // the disabled path of showInterstitialAd calls mListener; the other fields stay null when
        // ads are off.
        mPrefs = prefs;
        mListener = listener;
        if (!adsEnabled()) return;
        mHandler = new Handler(Looper.getMainLooper());
        mRewardedListener = rewardedAdListener;
        mContext = context;
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(context.getString(adUnitId));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed()
            {
                _unmuteSound();
                // An interstitial can be shown only once, so a new one is requested right after
                // closing, letting the next showInterstitialAd find isLoaded true; sound is
                // restored before the caller is told.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                listener.onAdClosed();
            }
        });
        mRewardedAd = MobileAds.getRewardedVideoAdInstance(context);
        // the rewarded ad is only loaded when the server allows the remove-ads button
        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    String remoteAdStatus = HttpConnectionUtils.readFromUrl(STATUS_URL + "?package=" + mContext.getPackageName());
                    JSONObject json = new JSONObject(remoteAdStatus);
                    // A missing key, a false value or any exception below leaves the rewarded ad
                    // unloaded, so RewardedAdListener.onAdLoaded is never called.
                    if (json.has("show_remove_ads_button") && json.getBoolean("show_remove_ads_button"))
                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                loadRewardedAd();
                            }
                        });
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void loadRewardedAd()
    {
        // The listener is set before loadAd so the loaded callback cannot be missed; only the
        // loaded and rewarded events reach mRewardedListener, all others are ignored.
        mRewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener()
        {
            @Override
            public void onRewardedVideoAdLoaded()
            {
                mRewardedListener.onAdLoaded();
            }

            @Override
            public void onRewardedVideoAdOpened()
            {

            }

            @Override
            public void onRewardedVideoStarted()
            {

            }

            @Override
            public void onRewardedVideoAdClosed()
            {

            }

            @Override
            public void onRewarded(RewardItem rewardItem)
            {
                mRewardedListener.onRewarded();
            }

            @Override
            public void onRewardedVideoAdLeftApplication()
            {

            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode)
            {
                toString();
            }
        });
        String adId = mContext.getString(R.string.rewarded_ad_unit_id);
        Log.d("AdManager", "using production ad id for rewarded ads");
        mRewardedAd.loadAd(adId, new AdRequest.Builder().build());
    }

    public boolean adsEnabled()
    {
        // Defaults to true, so ads show until something stores false under "show_ads".
        return mPrefs.getBoolean("show_ads", true);
    }

    public void showRewardedAd()
    {
        // With ads disabled no video plays and no reward callback runs.
        if (!adsEnabled()) return;
        mRewardedAd.setImmersiveMode(true);
        mRewardedAd.show();
    }

    /**
     * Each path that shows no ad calls onAdClosed straight away: ads disabled, no ad loaded yet,
     * or the activity finishing. When an ad does show, onAdClosed comes later from the
     * constructor's listener, after unmuting and reloading.
     */
    public void showInterstitialAd(Activity context)
    {
        if (!adsEnabled())
        {
            mListener.onAdClosed();
            return;
        }
        if (mInterstitialAd.isLoaded() && !context.isFinishing())
        {
            // A DiscoveryActivity shows the ad at once; any other activity first gets the splash
            // overlay.
            if (context instanceof DiscoveryActivity)
            {
                _muteSound();
                mInterstitialAd.show();
            }
            else
            {
                showInterstitialWithSplash(context);
            }
        }
        else
        {
            mListener.onAdClosed();
        }
    }

    private void showInterstitialWithSplash(Activity context)
    {
        // Inflated without a parent and added over the activity's content, filling it. Timeline:
        // at 700 ms the ad is shown, at 1700 ms the overlay is set to GONE behind the ad; it is
        // hidden, not removed.
        final View root = LayoutInflater.from(context).inflate(R.layout.activity_reconnect, null);
        context.addContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                root.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        root.setVisibility(View.GONE);
                    }
                }, 1000);
                _muteSound();
                mInterstitialAd.show();
            }
        }, 700);
    }

    private void _unmuteSound()
    {
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // ADJUST_MUTE and ADJUST_UNMUTE exist from API 23 (Android M); older versions fall back to
        // setStreamMute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
        }
        else
        {
            am.setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
    }

    /**
     * Called right before each show so the ad plays silently; _unmuteSound undoes it when the ad
     * closes.
     */
    private void _muteSound()
    {
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
        }
        else
        {
            am.setStreamMute(AudioManager.STREAM_MUSIC, true);
        }
    }

    public interface AdCloseListener
    {
        void onAdClosed();
    }

    public interface RewardedAdListener
    {
        void onAdLoaded();

        void onRewarded();
    }
}
