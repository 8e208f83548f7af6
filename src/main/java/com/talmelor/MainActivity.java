/*
 * Runs one screen that plays a network audio stream, opens external profile pages and shows a
 * banner ad. Every button goes through onClick. The link buttons build a view intent aimed at an
 * app and fall back to a browser URL when launching it throws. The play/pause button drives one
 * shared MediaPlayer: the first play starts a Player task that sets the data source and begins
 * asynchronous preparation, and the prepared callback starts playback. The playPause and
 * initialStage flags are shared between the button handler and the media callbacks, and onDestroy
 * releases the player.
 */
package com.talmelor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.IOException;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageButton btnPlayPause;
    /**
     * True while the button shows the pause icon, meaning the user wants audio; onPrepared reads
     * it to decide whether to start playback once buffering ends.
     */
    private boolean playPause;
    /**
     * A single player, created in init and reused; onCompletion resets it to idle so a later
     * Player task can call setDataSource on it again.
     */
    private MediaPlayer mp;
    private Player player;
    private AdView adView;
    /**
     * True until the first preparation finishes, and again after playback completes; while it is
     * true a play tap starts a new Player task instead of resuming.
     */
    private boolean initialStage = true;
    private boolean toggleSeekbarLock = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        init();
    }

    private void init() {
        adView = findViewById(R.id.banner_ad_view);

        ImageButton yt, tw, fb, insta, website;
        yt = findViewById(R.id.img_btn_yt);
        tw = findViewById(R.id.img_btn_twitter);
        fb = findViewById(R.id.img_btn_fb);
        insta = findViewById(R.id.img_btn_insta);
        website = findViewById(R.id.img_btn_website);
        btnPlayPause = findViewById(R.id.img_btn_play_pause);

        yt.setOnClickListener(this);
        tw.setOnClickListener(this);
        fb.setOnClickListener(this);
        insta.setOnClickListener(this);
        website.setOnClickListener(this);
        btnPlayPause.setOnClickListener(this);

        mp = new MediaPlayer();
        // The stream type has to be set before preparation, which is why it is done here rather
        // than in the Player task.
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_btn_yt:
                youtube();
                break;

            case R.id.img_btn_insta:
                instagram();
                break;

            case R.id.img_btn_twitter:
                twitter();
                break;

            case R.id.img_btn_fb:
                facebook();
                break;

            case R.id.img_btn_website:
                website();
                break;

            case R.id.img_btn_play_pause:
                playPause();
                break;
        }
    }

    private void website() {
        startInBrowser(SocialMediaId.WEBSITE);
    }

    /**
     * A tap before buffering ends shows how the flags interact: the first tap sets the pause icon,
     * starts the task and sets playPause; a second tap restores the play icon and clears playPause
     * without calling pause, since nothing is playing yet; onPrepared then skips start.
     */
    private void playPause() {
        if (!playPause) {
            btnPlayPause.setImageResource(R.drawable.ic_pause);
            if (initialStage) {
                toggleSeekbarLock = false;
                player = new Player(this);
                player.execute(SocialMediaId.STREAM_URL);
            } else {
                // Reached only after a preparation has finished. The isPlaying check skips start
                // when audio is already running.
                if (!mp.isPlaying())
                    mp.start();
            }
            playPause = true;
        } else {
            btnPlayPause.setImageResource(R.drawable.ic_play);
            // pause is called only while audio is actually playing, so a tap during buffering just
            // clears the flag.
            if (mp.isPlaying()) {
                mp.pause();
            }
            playPause = false;
        }
    }

    private void youtube() {
        String youtubeURL = SocialMediaId.YOUTUBE;
        Intent youtubeIntent;
        try {
            youtubeIntent = new Intent(Intent.ACTION_VIEW);
            // setPackage limits the intent to that one app. If it is not installed, startActivity
            // throws and the same URL opens through any handler.
            youtubeIntent.setPackage("com.google.android.youtube");
            youtubeIntent.setData(Uri.parse(youtubeURL));
            startActivity(youtubeIntent);
        } catch (Exception e) {
            startInBrowser(youtubeURL);
        }
    }

    private void twitter() {
        try {
            // getPackageInfo throws when the app is not installed. That sends control to the web
            // fallback before the app-only URI is tried.
            getPackageManager().getPackageInfo("com.twitter.android", 0);
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("twitter://user?screen_name=" + SocialMediaId.TWITTER_ID));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

        } catch (Exception e) {
            String twitterURL = "https://www.twitter.com/" + SocialMediaId.TWITTER_ID;
            startInBrowser(twitterURL);
        }
    }

    private void facebook() {
        try {
            // No package check is made. If nothing handles the app URI scheme, startActivity
            // throws and the web page opens instead.
            Intent fbIntent =
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("fb://page/" + SocialMediaId.FACEBOOK_ID));
            startActivity(fbIntent);
        } catch (Exception e) {
            String fbURL = "https://facebook.com/" + SocialMediaId.FACEBOOK_ID;
            startInBrowser(fbURL);
        }
    }

    private void instagram() {
        Intent instaIntent;
        try {
            instaIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/_u/"
                    + SocialMediaId.INSTAGRAM_ID));
            // Combined with the "_u" path, this targets the installed app. The catch opens the
            // plain web profile.
            instaIntent.setPackage("com.instagram.android");
            startActivity(instaIntent);
        } catch (Exception e) {
            String instaURL = "http://instagram.com/" + SocialMediaId.INSTAGRAM_ID;
            startInBrowser(instaURL);
        }
    }

    /**
     * Each link method uses this as its fallback, and the website button calls it directly. It
     * sets no package, so any app that handles the URL may open it.
     */
    private void startInBrowser(String siteURL) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(siteURL));
        startActivity(intent);
    }

    /* Class Player
     * Prepares the stream on a background thread with AsyncTask
     * */
    class Player extends AsyncTask<String, Void, Boolean> {
        /**
         * The task owns this dialog. It is closed by onPrepared, by onPostExecute on failure, or
         * by onDestroy.
         */
        private ProgressDialog progress;

        public Player(Context context) {
            progress = new ProgressDialog(context);
        }

        /**
         * Progress Dialog will be show until the {@link Player} be prepared
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.progress.setMessage("Buffering");
            this.progress.show();
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            // Stays false if any of the caught exceptions is thrown; onPostExecute turns that back
            // into the play state.
            Boolean started = false;
            try {
                // Only the first URL is used. The player must be idle here, which holds for a new
                // player and after onCompletion's reset.
                mp.setDataSource(urls[0]);

                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Puts every flag back to its starting state, so the performClick below
                        // acts like a first tap: it starts a new Player task and buffers the
                        // stream again.
                        initialStage = true;
                        playPause = false;
                        btnPlayPause.setImageResource(R.drawable.ic_play);
                        toggleSeekbarLock = true;
                        // stop followed by reset returns the player to idle, so the next task's
                        // setDataSource is accepted.
                        mp.stop();
                        mp.reset();

                        btnPlayPause.performClick();
                    }
                });

                // prepareAsync returns at once. Here started means only that preparation began;
                // the outcome arrives through the listener set in onPostExecute.
                mp.prepareAsync();
                started = true;
            } catch (IllegalArgumentException e) {
                Log.d("IllegalArgument", e.getMessage());
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return started;
        }

        /**
         * Close {@link ProgressDialog} after {@link Player} prepared, or at once when it could not
         * be started
         *
         * @param started whether the asynchronous preparation was started
         */
        @Override
        protected void onPostExecute(Boolean started) {
            super.onPostExecute(started);
            if (!started) {
                progress.cancel();
                // Restores the play icon and flag. initialStage is still true, so the next tap
                // creates a fresh task and tries again.
                btnPlayPause.setImageResource(R.drawable.ic_play);
                playPause = false;
                return;
            }
            // onPrepared closes the dialog and starts playback unless a tap paused it meanwhile.
            // Clearing initialStage makes later taps resume instead of preparing again.
            mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    if (progress.isShowing()) {
                        progress.cancel();
                    }
                    if (playPause) {
                        mp.start();
                    }
                    initialStage = false;
                }
            });
        }
    }

    /**
     * Called from every onResume, so a new ad request goes out each time the activity returns to
     * the foreground. Both listener callbacks only defer to the base class.
     */
    public void loadAdMob() {
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                super.onAdFailedToLoad(errorCode);
            }
        });
    }

    @Override
    protected void onResume() {
        loadAdMob();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // player stays null until play is first tapped. Dismissing the dialog keeps it from
        // outliving the activity if it is destroyed while buffering.
        if (player != null) {
            player.progress.dismiss();
        }
        if (mp != null) {
            mp.release();
        }
        super.onDestroy();
    }
}
