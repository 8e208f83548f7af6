/*
 * Drives MainActivity under Robolectric to check its play/pause button against a shadowed
 * MediaPlayer, its link buttons, its banner ad and the release of its player. setUp registers a
 * fake stream for the stream URL, installs a browser for http and https, and brings the activity
 * up to resumed. Each test then clicks views and advances the paused main looper with idle, so
 * that prepare, completion and dialog callbacks run at known simulated times. The helpers read
 * state through shadows and reflection: player() reads the activity's private field "mp", and
 * image() reads the resource a button's drawable came from.
 */
package com.talmelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageButton;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Package that setUp makes the handler of http and https VIEW intents, so every web fallback
     * resolves to it.
     */
    private static final String BROWSER = "com.android.browser";
    /**
     * Simulated delay between prepareAsync and onPrepared.
     */
    private static final int PREPARATION_MS = 2000;
    /**
     * Simulated length of the stream, so idling this long after playback starts reaches
     * completion.
     */
    private static final int STREAM_MS = 60000;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ImageButton playPause;

    @Before
    public void setUp() {
        // Runs any AsyncTask work synchronously on the calling thread, so only callbacks posted to
        // the looper wait for idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SocialMediaId.STREAM_URL),
                new ShadowMediaPlayer.MediaInfo(STREAM_MS, PREPARATION_MS));
        // With this on, startActivity throws when no installed activity resolves the intent, so
        // install decides what each click can open.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        install(BROWSER, "http", "https");
        // setup() runs create, start, resume and visible, so views exist and the first ad is
        // already requested.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        playPause = activity.findViewById(R.id.img_btn_play_pause);
    }

    @Test
    public void opensTheScreen() {
        assertNotNull(activity.getSupportActionBar());
        // Icons are compared by the drawable resource id they were created from, not by pixels.
        assertEquals(R.drawable.ic_play, image(playPause));
        int[] links = {R.id.img_btn_yt, R.id.img_btn_twitter, R.id.img_btn_fb,
                R.id.img_btn_insta, R.id.img_btn_website};
        int[] images = {R.drawable.ic_youtube, R.drawable.ic_twitter, R.drawable.ic_facebook,
                R.drawable.ic_instagram, R.drawable.ic_website};
        for (int i = 0; i < links.length; i++) {
            ImageButton button = activity.findViewById(links[i]);
            assertTrue(button.isShown());
            assertEquals(images[i], image(button));
        }
        assertTrue(activity.findViewById(R.id.banner_ad_view).isShown());
    }

    @Test
    public void playsTheStream() {
        playPause.performClick();
        // idle(0) runs only tasks already due, so the dialog is checked while the 2000 ms
        // preparation is still pending.
        idle(0);
        Dialog buffering = ShadowDialog.getLatestDialog();
        assertTrue(buffering.isShowing());
        assertEquals(State.PREPARING, player().getState());
        assertEquals(R.drawable.ic_pause, image(playPause));

        // Moving the clock 2000 ms fires onPrepared, which must hide the dialog and start
        // playback.
        idle(PREPARATION_MS);
        assertFalse(buffering.isShowing());
        assertEquals(State.STARTED, player().getState());
    }

    @Test
    public void pausesAndResumesTheSamePlayer() {
        playPause.performClick();
        // Cancelling the dialog and clicking again during preparation must leave the player
        // PREPARED but not started once the 2000 ms pass.
        ShadowDialog.getLatestDialog().cancel();
        playPause.performClick();
        idle(PREPARATION_MS);
        assertEquals(State.PREPARED, player().getState());
        assertEquals(R.drawable.ic_play, image(playPause));

        // On an already prepared player, clicks alternate start and pause without preparing again.
        playPause.performClick();
        idle(0);
        assertEquals(State.STARTED, player().getState());
        playPause.performClick();
        assertEquals(State.PAUSED, player().getState());
        assertEquals(R.drawable.ic_play, image(playPause));

        playPause.performClick();
        idle(0);
        assertEquals(State.STARTED, player().getState());
        assertEquals(R.drawable.ic_pause, image(playPause));
        // Only the first preparation may show a buffering dialog; resuming the same player shows
        // none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void restartsWhenTheStreamEnds() {
        playPause.performClick();
        idle(PREPARATION_MS);
        // 2000 ms to prepare, then 60000 ms of play reaches the end of the media; completion must
        // prepare again and show a second dialog.
        idle(STREAM_MS);
        assertEquals(State.PREPARING, player().getState());
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(R.drawable.ic_pause, image(playPause));

        idle(PREPARATION_MS);
        assertEquals(State.STARTED, player().getState());
    }

    @Test
    public void keepsRunningWhenTheStreamCannotBeOpened() {
        // Makes setDataSource throw this IOException for the stream URL, which the activity must
        // handle without finishing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(SocialMediaId.STREAM_URL),
                new IOException("unreachable"));
        playPause.performClick();
        idle(PREPARATION_MS);
        assertEquals(State.IDLE, player().getState());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(R.drawable.ic_play, image(playPause));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void opensYoutube() {
        // YouTube uses one URL for app and web; only the package the intent resolves to changes.
        assertOpens(R.id.img_btn_yt, "com.google.android.youtube", "https",
                SocialMediaId.YOUTUBE, SocialMediaId.YOUTUBE);
    }

    @Test
    public void opensTwitter() {
        assertOpens(R.id.img_btn_twitter, "com.twitter.android", "twitter",
                "twitter://user?screen_name=" + SocialMediaId.TWITTER_ID,
                "https://www.twitter.com/" + SocialMediaId.TWITTER_ID);
    }

    @Test
    public void opensFacebook() {
        assertOpens(R.id.img_btn_fb, "com.facebook.katana", "fb",
                "fb://page/" + SocialMediaId.FACEBOOK_ID,
                "https://facebook.com/" + SocialMediaId.FACEBOOK_ID);
    }

    @Test
    public void opensInstagram() {
        // The app URL is https with "_u/", while the web fallback uses plain http.
        assertOpens(R.id.img_btn_insta, "com.instagram.android", "https",
                "https://instagram.com/_u/" + SocialMediaId.INSTAGRAM_ID,
                "http://instagram.com/" + SocialMediaId.INSTAGRAM_ID);
    }

    @Test
    public void opensTheWebsite() {
        activity.findViewById(R.id.img_btn_website).performClick();
        assertStarted(SocialMediaId.WEBSITE, BROWSER);
    }

    @Test
    public void loadsAnAdOnEveryResume() {
        AdView banner = activity.findViewById(R.id.banner_ad_view);
        // The stub AdView stores the request passed to loadAd in this field, so non-null means
        // setup loaded an ad.
        Object first = ReflectionHelpers.getField(banner, "adRequest");
        assertNotNull(first);
        assertEquals(activity.getString(R.string.admob_app_id),
                ReflectionHelpers.getStaticField(MobileAds.class, "appId"));

        // assertNotSame compares identity, so resume must build a new AdRequest rather than reuse
        // the first one.
        controller.pause().resume();
        assertNotSame(first, ReflectionHelpers.getField(banner, "adRequest"));
    }

    @Test
    public void releasesThePlayerOnDestroy() {
        // Kept before teardown so the state checked is that of the player the activity was using.
        ShadowMediaPlayer player = player();
        controller.pause().stop().destroy();
        assertEquals(State.END, player.getState());
    }

    /**
     * The order matters: the first click runs with only the browser installed and must open webUrl
     * there; after install, the same click must open appUrl in the app.
     */
    private void assertOpens(int button, String app, String scheme, String appUrl, String webUrl) {
        activity.findViewById(button).performClick();
        assertStarted(webUrl, BROWSER);
        install(app, scheme);
        activity.findViewById(button).performClick();
        assertStarted(appUrl, app);
    }

    private void assertStarted(String url, String app) {
        // getNextStartedActivity consumes the oldest started intent, and is null when nothing was
        // started, which fails here with a NullPointerException.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(url, intent.getDataString());
        assertEquals(app, intent.resolveActivity(activity.getPackageManager()).getPackageName());
    }

    /**
     * Registers "<app>.Main" with a VIEW filter that names only schemes, so any URI with one of
     * them matches; e.g. install(BROWSER, "http", "https") lets com.android.browser.Main open
     * both.
     */
    private void install(String app, String... schemes) {
        ShadowPackageManager packageManager =
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(app, app + ".Main");
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit intents resolve only to filters that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        packageManager.addIntentFilterForActivity(component, filter);
    }

    private ShadowMediaPlayer player() {
        // Depends on MainActivity keeping its player in a field named exactly "mp".
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(activity, "mp"));
    }

    private static int image(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    private static void idle(int millis) {
        // Advances the paused main looper's clock and runs all that comes due, including the media
        // player's scheduled callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
