/*
 * Robolectric tests that drive MainActivity through its buttons, pager drags, call states and
 * dialogs. They then check the pager position, the player and its source, the play icon, copied
 * files, media-store statements, toasts and started activities. setUp fixes every tone's length
 * before the activity is built. The helpers wrap the shadows, and answer clicks a control, checks
 * the dialog's title and presses one of its buttons.
 */
package com.branelin.ringtones.honeysingh;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.branelin.ringtones.jazzyviewpager.JazzyViewPager;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private JazzyViewPager pager;

	@Before
	public void setUp() {
		// This is set before setup, so the player prepared during creation already gets it;
		// MediaInfo(2000, 0) gives every source a 2000 ms length and no preparation delay, which
		// the end-of-tone test relies on.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		pager = activity.findViewById(R.id.jazzy_pager);
	}

	private static void idle() {
		// Runs the main-looper tasks that are due now without moving the clock on; idleFor is used
		// where time must pass.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private int playImage() {
		// Identifies the shown icon by the resource id its drawable was created from.
		return shadowOf(activity.imageButtonPlay.getDrawable()).getCreatedFromResId();
	}

	private void assertPlaying(int page, int tone) {
		assertEquals(page, pager.getCurrentItem());
		assertTrue(activity.mMediaPlayer.isPlaying());
		assertEquals(DataSource.toDataSource("android.resource://" + activity.getPackageName() + "/" + tone),
				shadowOf(activity.mMediaPlayer).getDataSource());
		assertEquals(R.drawable.ic_pause, playImage());
	}

	private void answer(View button, String title, int which) {
		button.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle());
		dialog.getButton(which).performClick();
		idle();
	}

	private File copy(int page) {
		// Pages are numbered from zero in the file name, so the last page, 13, is expected at
		// HoneysinghRingtone_13.ogg.
		return new File(Environment.getExternalStorageDirectory(), "Ringtones/ringtones/HoneysinghRingtone_" + page + ".ogg");
	}

	private byte[] tone(int raw) throws Exception {
		return activity.getResources().openRawResource(raw).readAllBytes();
	}

	private ContentValues insertedRow() {
		return shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
	}

	private InterstitialAd interstitial() throws Exception {
		// The field is private, hence reflection; it reads null until a control first creates the
		// ad.
		Field field = MainActivity.class.getDeclaredField("interstitial");
		field.setAccessible(true);
		return (InterstitialAd) field.get(activity);
	}

	@Test
	public void opensOnFirstPageAndBackReleasesThePlayer() {
		assertEquals(0, pager.getCurrentItem());
		assertEquals(14, pager.getAdapter().getCount());
		assertEquals(R.drawable.ic_play, playImage());
		assertEquals("Ad", ((TextView) activity.findViewById(R.id.adView)).getText().toString());
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
		MediaPlayer player = activity.mMediaPlayer;
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// The player was taken before teardown so the check reaches the object the activity held;
		// END means destroy released it.
		controller.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test
	public void playStartsAndPausesTheCurrentTone() {
		activity.imageButtonPlay.performClick();
		assertPlaying(0, R.raw.one);
		activity.imageButtonPlay.performClick();
		assertFalse(activity.mMediaPlayer.isPlaying());
		assertEquals(R.drawable.ic_play, playImage());
	}

	@Test
	public void nextReleasesTheOldPlayerAndPlaysTheNextTone() {
		MediaPlayer first = activity.mMediaPlayer;
		activity.imageButtonNext.performClick();
		assertPlaying(1, R.raw.two);
		// END shows the old player was released, not reused, when the page changed.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		activity.imageButtonPrevious.performClick();
		assertPlaying(0, R.raw.one);
	}

	@Test
	public void previousAndNextWrapAtBothEnds() {
		// From page 0, previous wraps to 13 (count 14 minus one), and next from 13 wraps back to
		// 0.
		activity.imageButtonPrevious.performClick();
		assertPlaying(13, R.raw.forteen);
		activity.imageButtonNext.performClick();
		assertPlaying(0, R.raw.one);
	}

	@Test
	public void pagesLeavingThePagerAreRemoved() {
		for (int i = 0; i < 5; i++) {
			activity.imageButtonNext.performClick();
			idle();
		}
		// ViewPager's default offscreen limit of 1 keeps pages 4, 5 and 6 around current page 5;
		// the drawables are named from one, so they show five, six and seven.
		assertEquals(3, pager.getChildCount());
		int[] pictures = {R.drawable.five, R.drawable.six, R.drawable.seven};
		for (int i = 0; i < 3; i++) {
			ImageView page = (ImageView) pager.getChildAt(i);
			assertEquals(pictures[i], shadowOf(page.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void swipeTurnsThePagesLikeACubeAndPlaysTheNextTone() {
		pager.beginFakeDrag();
		// Dragging left by half a page, margin included, puts position 0 at offset 0.5, so turn
		// gives -45 and 45 degrees.
		pager.fakeDragBy(-(pager.getWidth() + pager.getPageMargin()) / 2f);
		View left = pager.findViewFromObject(0);
		View right = pager.findViewFromObject(1);
		assertEquals(-45, left.getRotationY(), 0.1);
		assertEquals(left.getWidth(), left.getPivotX(), 0);
		assertEquals(45, right.getRotationY(), 0.1);
		assertEquals(0, right.getPivotX(), 0);
		// The test expects a further 10 px and the release to settle on page 1 and start its tone.
		pager.fakeDragBy(-10);
		pager.endFakeDrag();
		assertPlaying(1, R.raw.two);
	}

	@Test
	public void aToneStartedByAPageChangeAdvancesWhenItEnds() {
		activity.imageButtonPrevious.performClick();
		// 2100 ms outlasts the 2000 ms tone from setUp, so the tone on page 13 ends and playback
		// moves on, wrapping to page 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertPlaying(0, R.raw.one);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertPlaying(1, R.raw.two);
	}

	@Test
	public void callsPauseAndThenResumePlayback() {
		TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
		activity.imageButtonPlay.performClick();
		// A ringing call must pause the tone and put back the play icon.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(activity.mMediaPlayer.isPlaying());
		assertEquals(R.drawable.ic_play, playImage());
		// Going idle after the call resumes the paused tone of page 0.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertPlaying(0, R.raw.one);
		// Offhook pauses as well.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertFalse(activity.mMediaPlayer.isPlaying());
	}

	@Test
	public void callsStartNothingThatWasNotPlaying() {
		TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
		// EMULATE makes the shadow respond to calls made in a wrong state as a device player does.
		shadowOf(activity.mMediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// Idle, ringing, then idle with nothing playing must leave the player stopped.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(activity.mMediaPlayer.isPlaying());
		assertEquals(R.drawable.ic_play, playImage());
		// Play then pause: the user stopped the tone before the call, so the call's end must not
		// resume it.
		activity.imageButtonPlay.performClick();
		activity.imageButtonPlay.performClick();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertFalse(activity.mMediaPlayer.isPlaying());
		activity.imageButtonPlay.performClick();
		assertPlaying(0, R.raw.one);
	}

	@Test
	public void callsAfterTheActivityIsDestroyedReachNoReleasedPlayer() {
		shadowOf(activity.mMediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// There is no assertion: the test passes when the call-state change after destroy raises
		// nothing.
		controller.pause().stop().destroy();
		shadowOf(activity.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
	}

	@Test
	public void theFirstControlRequestsOneInterstitial() throws Exception {
		assertNull(interstitial());
		activity.imageButtonNext.performClick();
		InterstitialAd ad = interstitial();
		// The stub posts its load to the main looper, so isLoaded turns true only after idle.
		idle();
		assertTrue(ad.isLoaded());
		activity.imageButtonPlay.performClick();
		activity.imageButtonPrevious.performClick();
		// Later controls keep the same object, so only one interstitial is requested.
		assertSame(ad, interstitial());
	}

	@Test
	public void setAsRingtoneCopiesTheToneAndMakesItTheDefault() throws Exception {
		activity.imageButtonNext.performClick();
		answer(activity.imageButtonSetAs, "Set as Ringtone", AlertDialog.BUTTON_POSITIVE);
		File copy = copy(1);
		assertArrayEquals(tone(R.raw.two), Files.readAllBytes(copy.toPath()));
		ContentResolver resolver = activity.getContentResolver();
		// Before the insert, the row held for the copy's path is deleted, matched by its absolute
		// path.
		assertArrayEquals(new String[] {copy.getAbsolutePath()},
				shadowOf(resolver).getDeleteStatements().get(0).getSelectionArgs());
		ShadowContentResolver.InsertStatement insert = shadowOf(resolver).getInsertStatements().get(0);
		// The default ringtone must lie under the URI the row was inserted into.
		assertTrue(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE)
				.toString().startsWith(insert.getUri() + "/"));
		ContentValues row = insert.getContentValues();
		assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("audio/ogg", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
		assertEquals(copy.length(), (long) row.getAsLong(MediaStore.MediaColumns.SIZE));
		assertEquals("Ringtones", row.getAsString(MediaStore.Audio.Media.ARTIST));
		assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
		assertEquals("Ringtone set Successfully...!!!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setAsRingtoneReusesAnExistingCopy() throws Exception {
		File copy = copy(0);
		copy.getParentFile().mkdirs();
		// A three-byte file already at the copy's path must be kept as it is, and its size, 3,
		// goes into the row.
		Files.write(copy.toPath(), new byte[] {1, 2, 3});
		answer(activity.imageButtonSetAs, "Set as Ringtone", AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
		assertEquals(3L, (long) insertedRow().getAsLong(MediaStore.MediaColumns.SIZE));
	}

	@Test
	public void setAsRingtoneToastsAnErrorWhenTheMediaStoreRefuses() {
		// With FakeMediaProvider answering the media authority, the test expects the set to fail
		// and the error toast to appear.
		Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
		answer(activity.imageButtonSetAs, "Set as Ringtone", AlertDialog.BUTTON_POSITIVE);
		assertEquals("Error setting Ringtone...!!!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedCopyIsNeitherSetNorShared() throws Exception {
		File folder = copy(0).getParentFile();
		folder.getParentFile().mkdirs();
		// An empty file is written where the ringtones folder belongs, so the copy cannot be made
		// there.
		Files.write(folder.toPath(), new byte[0]);
		answer(activity.imageButtonSetAs, "Set as Ringtone", AlertDialog.BUTTON_POSITIVE);
		assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
		assertEquals("Error setting Ringtone...!!!", ShadowToast.getTextOfLatestToast());
		answer(activity.imageButtonShare, "Share Ringtone", AlertDialog.BUTTON_POSITIVE);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void shareOffersTheCopiedToneThroughAChooser() throws Exception {
		// Previous from page 0 lands on the last page, 13, so tone forteen is copied and shared.
		activity.imageButtonPrevious.performClick();
		answer(activity.imageButtonShare, "Share Ringtone", AlertDialog.BUTTON_POSITIVE);
		assertArrayEquals(tone(R.raw.forteen), Files.readAllBytes(copy(13).toPath()));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share ringtone via:", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		// The chooser wraps the ACTION_SEND intent, which carries a file URI of the copy as its
		// stream.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("audio/ogg", send.getType());
		assertEquals(Uri.fromFile(copy(13)), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void cancelSetsAndSharesNothing() {
		// The negative buttons must cancel both actions: no copy, no row, no started activity and
		// no toast.
		answer(activity.imageButtonSetAs, "Set as Ringtone", AlertDialog.BUTTON_NEGATIVE);
		answer(activity.imageButtonShare, "Share Ringtone", AlertDialog.BUTTON_NEGATIVE);
		assertFalse(copy(0).exists());
		assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());
	}
}
