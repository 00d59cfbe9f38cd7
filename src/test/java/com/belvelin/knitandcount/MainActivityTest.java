/*
 * Robolectric tests that drive MainActivity as a counter the user taps between 0 and 1000,
 * covering its reset dialog, mute toggle, profile link and the short sound clip each tap plays
 * under audio focus. Before each test, registerSounds gives both clips a known length and records
 * every MediaPlayer the app creates into players. Tests that need a starting count or flag write
 * it into the preferences before calling launch, because the activity reads them when it starts.
 * Calling launch again within one test builds a fresh activity over the same preferences, standing
 * in for the next app start.
 */
package com.belvelin.knitandcount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The preferences file name and the keys used below ("quantity", "isReset", "isMute", "old")
     * must match what MainActivity reads and writes, or the seeded values and stored-state checks
     * test nothing.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("kandc_preferences", Context.MODE_PRIVATE);
    private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    /**
     * Filled in creation order by the create listener, so the last element is the newest clip and
     * the first is the oldest.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Kept so a test can move the current activity through later lifecycle steps, as the
     * stop-and-save test does.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void registerSounds() {
        for (int sound : new int[] {R.raw.sound_plus, R.raw.sound_minus}) {
            // Each clip is declared as 150 ms long with no preparation delay; the shadow player
            // needs info for a data source before it can play it, and the short length lets the
            // completion test finish within one simulated second.
            ShadowMediaPlayer.addMediaInfo(source(sound), new MediaInfo(150, 0));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private static DataSource source(int sound) {
        // Built from the package and the raw resource id; lastPlayer compares it with the player's
        // data source, so it must match the URI the activity plays.
        return DataSource.toDataSource("android.resource://com.belvelin.knitandcount/" + sound);
    }

    private void launch() {
        // setup runs create, start, postCreate and resume, and visible attaches the window so
        // views have a size and can take touches.
        controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        activity = controller.get();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String shown() {
        return ((TextView) activity.findViewById(R.id.textNumber)).getText().toString();
    }

    private ImageView image(int id) {
        return activity.findViewById(id);
    }

    private int imageResource(int id) {
        return shadowOf(image(id).getDrawable()).getCreatedFromResId();
    }

    private ShadowMediaPlayer lastPlayer(int sound) {
        // Takes the newest player and fails unless it was loaded with the expected clip, so a
        // wrong sound on plus or minus is caught; it throws if no player was created yet.
        ShadowMediaPlayer player = shadowOf(players.get(players.size() - 1));
        assertEquals(source(sound), player.getDataSource());
        return player;
    }

    @Test
    public void firstLaunchShowsZeroUnderTheCustomActionBarWithTheScreenKeptOn() {
        launch();
        assertEquals("0", shown());
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(ActionBar.DISPLAY_SHOW_CUSTOM, bar.getDisplayOptions());
        assertNotNull(bar.getCustomView());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void plusCountsUpWithAnimationsAndSound() {
        launch();
        click(R.id.image_tangle_plus);
        assertEquals("1", shown());
        assertNotNull(activity.findViewById(R.id.frame_button_plus).getAnimation());
        assertNotNull(image(R.id.image_tangle_plus).getAnimation());
        // Full alpha marks the reset icon as active once the count is above zero.
        assertEquals(1f, image(R.id.button_icon_reset).getAlpha(), 0f);
        assertTrue(prefs.getBoolean("isReset", false));
        assertTrue(lastPlayer(R.raw.sound_plus).isReallyPlaying());
        // Each clip asks only for transient focus, since it is short.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).getLastAudioFocusRequest().durationHint);
    }

    @Test
    public void plusStopsAt1000AndTheTapThatReachesItIsSilent() {
        prefs.edit().putInt("quantity", 999).commit();
        launch();
        click(R.id.image_tangle_plus);
        assertEquals("1000", shown());
        click(R.id.image_tangle_plus);
        assertEquals("1000", shown());
        // With 999 stored, the tap that reaches 1000 and the tap after it create no player and
        // request no focus.
        assertTrue(players.isEmpty());
        assertNull(shadowOf(audio).getLastAudioFocusRequest());
    }

    @Test
    public void minusCountsDownWithTheCounterRotationAndSoundThenStopsSilentlyAtZero() {
        prefs.edit().putInt("quantity", 2).commit();
        launch();
        click(R.id.button_minus);
        assertEquals("1", shown());
        // Reads the rotation animation's private end angle; a negative value means minus turns the
        // tangle the opposite way from plus.
        float degrees = ReflectionHelpers.getField(image(R.id.image_tangle_plus).getAnimation(), "mToDegrees");
        assertTrue(degrees < 0);
        assertTrue(lastPlayer(R.raw.sound_minus).isReallyPlaying());

        click(R.id.button_minus);
        assertEquals("0", shown());
        // Reaching zero dims the reset icon to half alpha, and the single player shows that the
        // tap from 1 to 0 played no sound.
        assertEquals(0.5f, image(R.id.button_icon_reset).getAlpha(), 0f);
        assertEquals(1, players.size());
    }

    @Test
    public void resetAsksFirstThenZeroesOrKeepsTheCount() {
        prefs.edit().putInt("quantity", 5).commit();
        launch();
        click(R.id.button_icon_reset);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.button_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("5", shown());

        click(R.id.button_icon_reset);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_reset).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("0", shown());
        assertEquals(0.5f, image(R.id.button_icon_reset).getAlpha(), 0f);
        // The stored flag remains true after a confirmed reset.
        assertTrue(prefs.getBoolean("isReset", false));

        click(R.id.button_icon_reset);
        // At zero, tapping reset opens no new dialog; the latest one is still the dismissed reset
        // dialog.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void resetOnOldVersionsPressesTheFrameUntilTheFingerLifts() {
        // Forces the pre-23 code path for this test, in which the reset frame follows the finger
        // instead of opening the dialog on click.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        prefs.edit().putInt("quantity", 5).commit();
        launch();
        View icon = activity.findViewById(R.id.button_icon_reset);
        int[] at = new int[2];
        icon.getLocationInWindow(at);
        // The centre of the icon in window coordinates, so dispatching through the activity hits
        // the icon rather than some other view.
        float x = at[0] + icon.getWidth() / 2f, y = at[1] + icon.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        assertTrue(activity.findViewById(R.id.button_frame_reset).isPressed());
        // The dialog waits for the finger to lift; only the frame's pressed state changes on touch
        // down.
        assertNull(ShadowDialog.getLatestDialog());

        touch(MotionEvent.ACTION_UP, x, y);
        assertFalse(activity.findViewById(R.id.button_frame_reset).isPressed());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_reset).performClick();
        assertEquals("0", shown());
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal and the meta state is 0, which is enough for a single
        // tap.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void muteFlipsTheIconAndTheStreamAndTheNextLaunchRestoresIt() {
        launch();
        assertEquals(R.drawable.ic_volume_up_white_36dp, imageResource(R.id.button_icon_mute));
        click(R.id.button_icon_mute);
        assertEquals(R.drawable.ic_volume_off_white_36dp, imageResource(R.id.button_icon_mute));
        assertEquals(0.5f, image(R.id.button_icon_mute).getAlpha(), 0f);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertTrue(prefs.getBoolean("isMute", false));

        // Clears the simulated stream mute so the check after the relaunch shows the activity
        // muted again from the stored flag, not from leftover state.
        shadowOf(audio).setIsStreamMute(AudioManager.STREAM_MUSIC, false);
        launch();
        assertEquals(R.drawable.ic_volume_off_white_36dp, imageResource(R.id.button_icon_mute));
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        click(R.id.button_icon_mute);
        assertEquals(R.drawable.ic_volume_up_white_36dp, imageResource(R.id.button_icon_mute));
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertFalse(prefs.getBoolean("isMute", true));
    }

    @Test
    public void muteOnOldVersionsIsStoredUnderOld() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        launch();
        click(R.id.button_icon_mute);
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertTrue(prefs.getBoolean("old", false));
        // On the old path the mute state is stored only under "old", and "isMute" is never
        // written.
        assertFalse(prefs.contains("isMute"));

        shadowOf(audio).setIsStreamMute(AudioManager.STREAM_MUSIC, false);
        launch();
        assertEquals(R.drawable.ic_volume_off_white_36dp, imageResource(R.id.button_icon_mute));
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void theCountIsStoredOnStopAndShownAtTheNextLaunch() {
        launch();
        click(R.id.image_tangle_plus);
        click(R.id.image_tangle_plus);
        // The count is written only once the activity is paused and stopped; two plus taps from 0
        // give the stored 2.
        controller.pause().stop();
        assertEquals(2, prefs.getInt("quantity", 0));

        launch();
        assertEquals("2", shown());
        assertEquals(1f, image(R.id.button_icon_reset).getAlpha(), 0f);
    }

    @Test
    public void theResetIconIsDimmedAtLaunchUnlessTheCountIsAboveZeroAndTheFlagIsStored() {
        // Two cases that both leave the icon dimmed: a positive count whose flag is false, and a
        // true flag with a count of zero.
        prefs.edit().putInt("quantity", 3).putBoolean("isReset", false).commit();
        launch();
        assertEquals(0.5f, image(R.id.button_icon_reset).getAlpha(), 0f);

        prefs.edit().putInt("quantity", 0).putBoolean("isReset", true).commit();
        launch();
        assertEquals(0.5f, image(R.id.button_icon_reset).getAlpha(), 0f);
    }

    @Test
    public void theLinkOpensTheMakersProfileInItsApp() {
        launch();
        click(R.id.insta);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://instagram.com/_u/examplemaker"), intent.getData());
        assertEquals("com.instagram.android", intent.getPackage());
    }

    @Test
    public void theLinkFallsBackToTheWebAddressWhenTheAppIsMissing() {
        // Only this plain web intent gets a matching activity; with activity checks switched on,
        // starting the intent aimed at the app package finds no match and throws, so the activity
        // has to retry with the web address and no package.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/examplemaker"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        launch();
        click(R.id.insta);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(web.getData(), intent.getData());
        assertNull(intent.getPackage());
    }

    @Test
    public void eachClipReleasesTheOneBeforeAndItselfWhenItEnds() {
        launch();
        click(R.id.image_tangle_plus);
        click(R.id.image_tangle_plus);
        // Starting the second clip releases the first, which moves it to the END state.
        assertEquals(State.END, shadowOf(players.get(0)).getState());
        ShadowMediaPlayer second = lastPlayer(R.raw.sound_plus);
        assertTrue(second.isReallyPlaying());

        // One simulated second is well past the 150 ms clip, so its completion fires, the clip
        // releases itself and focus is abandoned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(State.END, second.getState());
        assertNotNull(shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void focusLossPausesAndRewindsGainRestartsAndFullLossReleases() {
        launch();
        click(R.id.image_tangle_plus);
        ShadowMediaPlayer player = lastPlayer(R.raw.sound_plus);
        ShadowAudioManager.AudioFocusRequest request = shadowOf(audio).getLastAudioFocusRequest();
        // Moves playback to 100 ms so that a rewind to 0 can be seen.
        player.setCurrentPosition(100);

        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isReallyPlaying());
        // The rewind only shows after pending main-looper tasks run, so the looper is idled before
        // the position is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, player.getCurrentPositionRaw());
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isReallyPlaying());
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(State.END, player.getState());
        // A full loss releases the player and abandons focus through the same listener that
        // requested it.
        assertSame(request.listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }
}
