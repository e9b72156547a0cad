/*
 * Plays a fixed set of bundled ogg tones in a swipeable pager, one cover image per page, and lets
 * the user copy the current tone to external storage to set it as the default ringtone or to share
 * it. Two parallel lists hold the image and audio resource ids, and mCurrentItemPosition indexes
 * both. Swipes, the next and previous buttons and a finished tone all change the page, and
 * onPageSelected then restarts the player for the new position. initWidgets must run before
 * setupJazziness. A call-state listener pauses playback during calls and resumes it afterwards.
 */
package com.branelin.ringtones.honeysingh;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.branelin.ringtones.jazzyviewpager.JazzyViewPager;
import com.branelin.ringtones.jazzyviewpager.OutlineContainer;
import com.branelin.ringtones.jazzyviewpager.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class MainActivity extends Activity {
	ImageButton imageButtonNext, imageButtonPrevious, imageButtonPlay;
	LinearLayout imageButtonSetAs, imageButtonShare;
	MediaPlayer mMediaPlayer;
	private JazzyViewPager mJazzy;
	private JazzyViewPagerAdapter mAdapter;
	/**
	 * Index into both listAlbumPics and listOggRingtones; ranges from 0 to size minus one and
	 * wraps at either end.
	 */
	int mCurrentItemPosition;
	private ArrayList<Integer> listAlbumPics;
	private ArrayList<Integer> listOggRingtones;
	private PhoneCallListener phoneListener;
	String BASE_PATH;
	 /**
	  * Zero until the first previous, play, next or page change, which loads one interstitial and
	  * sets it to 1 so later interactions load no more ads.
	  */
	 int adshow =0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		bannerAds();
		initWidgets();

		imageButtonPrevious.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Wraps from the first page to the last: with 14 images, position 0 becomes 13.
				if (mCurrentItemPosition == 0) {
					mCurrentItemPosition = listAlbumPics.size() - 1;
				} else {
					mCurrentItemPosition--;
				}
				if (adshow == 0) {
					initAds();
					adshow=1;
					}
				// Smooth-scrolls to the new page; the pager's page listener then plays that page's
				// tone, so this handler does not start the player itself.
				mJazzy.setCurrentItem(mCurrentItemPosition, true);
			}
		});
		imageButtonPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the player for the current position and swaps the icon to show the
				// action the next tap will take.
				if (mMediaPlayer.isPlaying()) {
					imageButtonPlay.setImageResource(R.drawable.ic_play);
					mMediaPlayer.pause();
				} else {
					imageButtonPlay.setImageResource(R.drawable.ic_pause);
					mMediaPlayer.start();
				}
				if(adshow == 0)
				{
					initAds();
					adshow=1;
				}
			}
		});
		imageButtonNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Wraps from the last page back to the first, e.g. 13 becomes 0 with 14 images.
				if (mCurrentItemPosition == listAlbumPics.size() - 1) {
					mCurrentItemPosition = 0;
				} else {
					mCurrentItemPosition++;
				}
				if (adshow == 0) {
					initAds();
					adshow=1;
					}
				mJazzy.setCurrentItem(mCurrentItemPosition, true);
			}

		});
		// Must run after initWidgets, which finds mJazzy and fills the lists the adapter reads.
		setupJazziness(JazzyViewPager.TransitionEffect.CubeOut);

		imageButtonSetAs.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Asks for confirmation before changing system settings; only OK calls
				// setAsRingtone, and Cancel does nothing.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this)
						.setTitle("Set as Ringtone")
						.setMessage("This tone will be set as ringtone")
						.setIcon(android.R.drawable.ic_menu_set_as)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									@SuppressLint("NewApi")
									public void onClick(DialogInterface dialog,
											int which) {
										setAsRingtone();
									}

								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		});

		imageButtonShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Same confirmation flow as set-as, with OK running shareRingtone.
				AlertDialog.Builder builder = new AlertDialog.Builder(
						MainActivity.this)
						.setTitle("Share Ringtone")
						.setMessage("Sure want to share ringtone?")
						.setIcon(android.R.drawable.ic_menu_share)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									@SuppressLint("NewApi")
									public void onClick(DialogInterface dialog,
											int which) {
										shareRingtone();
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	private void initWidgets() {
		// Folder under external storage named after the app; downloadRingtone and its callers
		// build the same per-position file name inside it.
		BASE_PATH = Environment.getExternalStorageDirectory()
				.getAbsolutePath()
				+ File.separator
				+ getString(R.string.app_name)
				+ File.separator + "ringtones";
		// Lists are filled before the player below reads listOggRingtones.get(0).
		loadRingtones();
		mCurrentItemPosition = 0;
		imageButtonSetAs = findViewById(R.id.imageButtonSetAs);
		imageButtonShare = findViewById(R.id.imageButtonShare);
		imageButtonPrevious = findViewById(R.id.imageButtonPrevious);
		imageButtonPlay = findViewById(R.id.imageButtonPlay);
		imageButtonNext = findViewById(R.id.imageButtonNext);
		mJazzy = findViewById(R.id.jazzy_pager);
		// Prepares but does not start the first tone; the play button starts it, and startPlayer
		// later releases and replaces this instance.
		mMediaPlayer = MediaPlayer.create(this,
				listOggRingtones.get(mCurrentItemPosition));

		// A failure to get the telephony service or to register is only logged, so playback then
		// simply ignores calls.
		try {
			phoneListener = new PhoneCallListener();
			TelephonyManager telephonyManager = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(phoneListener,
					PhoneStateListener.LISTEN_CALL_STATE);
		} catch (Exception e) {
			Log.e("callMonitor", "Exception: " + e.toString());
		}
	}

	private void loadRingtones() {
		// The two lists are parallel: entry i of each is the cover and the tone for page i. They
		// must keep the same length and order, since page count and wrapping use listAlbumPics
		// while playback uses listOggRingtones.
		listAlbumPics = new ArrayList<Integer>();
		listAlbumPics.add(R.drawable.one);
		listAlbumPics.add(R.drawable.two);
		listAlbumPics.add(R.drawable.three);
		listAlbumPics.add(R.drawable.four);
		listAlbumPics.add(R.drawable.five);
		listAlbumPics.add(R.drawable.six);
		listAlbumPics.add(R.drawable.seven);
		listAlbumPics.add(R.drawable.eight);
		listAlbumPics.add(R.drawable.nine);
		listAlbumPics.add(R.drawable.ten);
		listAlbumPics.add(R.drawable.eleven);
		listAlbumPics.add(R.drawable.twele);
		listAlbumPics.add(R.drawable.thirteen);
		listAlbumPics.add(R.drawable.forteen);
		listOggRingtones = new ArrayList<Integer>();
		listOggRingtones.add(R.raw.one);
		listOggRingtones.add(R.raw.two);
		listOggRingtones.add(R.raw.three);
		listOggRingtones.add(R.raw.four);
		listOggRingtones.add(R.raw.five);
		listOggRingtones.add(R.raw.six);
		listOggRingtones.add(R.raw.seven);
		listOggRingtones.add(R.raw.eight);
		listOggRingtones.add(R.raw.nine);
		listOggRingtones.add(R.raw.ten);
		listOggRingtones.add(R.raw.eleven);
		listOggRingtones.add(R.raw.twele);
		listOggRingtones.add(R.raw.thirteen);
		listOggRingtones.add(R.raw.forteen);
	}

	private void setupJazziness(JazzyViewPager.TransitionEffect effect) {
		mJazzy.setTransitionEffect(effect);
		mAdapter = new JazzyViewPagerAdapter(this);
		mJazzy.setAdapter(mAdapter);
		// Gap between pages in pixels.
		mJazzy.setPageMargin(30);
		mJazzy.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// Keeps the shared position in step with swipes, which change pages without going
				// through the buttons.
				mCurrentItemPosition = position;
				if (adshow == 0) {
					initAds();
					adshow=1;
					}
				startPlayer();
			}

			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Builds one full-size ImageView per page from listAlbumPics; the constructor ignores its
	 * context.
	 */
	private class JazzyViewPagerAdapter extends PagerAdapter {
		public JazzyViewPagerAdapter(Context context) {

		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView mContentView = new ImageView(MainActivity.this);
			mContentView.setScaleType(ImageView.ScaleType.FIT_XY);
			mContentView.setBackgroundColor(Color.TRANSPARENT);
			mContentView.setImageResource(listAlbumPics.get(position));
			container.addView(mContentView, ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			// Registers the view under its position so destroyItem can look it up with
			// findViewFromObject.
			mJazzy.setObjectForPosition(mContentView, position);
			return mContentView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(mJazzy.findViewFromObject(position));
		}

		@Override
		public int getCount() {
			return listAlbumPics.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// A page view may be an OutlineContainer holding the ImageView as its first child, so
			// that child is compared with the object returned by instantiateItem.
			if (view instanceof OutlineContainer) {
				return ((OutlineContainer) view).getChildAt(0) == obj;
			} else {
				return view == obj;
			}
		}
	}

	private void startPlayer() {
		// Frees the previous tone before creating the one for the new position, so only one player
		// exists at a time.
		mMediaPlayer.release();
		mMediaPlayer = MediaPlayer.create(this,
				listOggRingtones.get(mCurrentItemPosition));
		// When a tone ends, moving to the next page (wrapping after the last) triggers
		// onPageSelected, which calls this method again, so tones play one after another.
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				if (mCurrentItemPosition == listAlbumPics.size() - 1) {
					mCurrentItemPosition = 0;
				} else {
					mCurrentItemPosition++;
				}
				mJazzy.setCurrentItem(mCurrentItemPosition, true);
			}
		});
		mMediaPlayer.start();
		// Sets the icon to pause since playback has just started.
		imageButtonPlay.setImageResource(R.drawable.ic_pause);
	}

	private void setAsRingtone() {
		try {
			// Ensures the copy exists; on failure the exception skips straight to the catch and
			// the error toast.
			downloadRingtone(mCurrentItemPosition);
			// Same path downloadRingtone writes, e.g. position 3 gives
			// BASE_PATH/HoneysinghRingtone_3.ogg.
			File sdFile = new File(String.format("%s%sHoneysinghRingtone_%s.ogg", BASE_PATH,
					File.separator, mCurrentItemPosition));

			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA,
					sdFile.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE,
					"HoneysinghRingtone_" + mCurrentItemPosition);
			values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/ogg");
			// Reads the file length after the copy; a failed copy has already thrown.
			values.put(MediaStore.MediaColumns.SIZE, sdFile.length());
			values.put(MediaStore.Audio.Media.ARTIST, getString(R.string.app_name));
			values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
			values.put(MediaStore.Audio.Media.IS_ALARM, true);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);

			Uri uri = MediaStore.Audio.Media.getContentUriForPath(sdFile
					.getAbsolutePath());
			// Removes any earlier media row for this path so repeated set-as calls leave a single
			// fresh entry.
			getContentResolver().delete(uri,
					"_data=?", new String[] { sdFile.getAbsolutePath() });
			Uri newUri = getContentResolver().insert(uri, values);

			// The URI of the newly inserted row becomes the default ringtone.
			RingtoneManager.setActualDefaultRingtoneUri(this,
					RingtoneManager.TYPE_RINGTONE, newUri);
			Util.makeToast(this, "Ringtone set Successfully...!!!");
		} catch (Exception e) {

			e.printStackTrace();
			Util.makeToast(this, "Error setting Ringtone...!!!");
		}
	}

	private void shareRingtone() {
		try {
			// Copies the tone first so the share target receives an existing file.
			downloadRingtone(mCurrentItemPosition);
			File sdFile = new File(String.format("%s%sHoneysinghRingtone_%s.ogg", BASE_PATH,
					File.separator, mCurrentItemPosition));
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("audio/ogg");
			// Shares a file URI pointing at the copy on external storage.
			shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sdFile));
			startActivity(Intent.createChooser(shareIntent, "Share ringtone via:"));
		} catch (Exception e) {
			// Errors only print a stack trace; unlike setAsRingtone, no message is shown to the
			// user.
			e.printStackTrace();
		}
	}

	/**
	 * Copies the raw resource for this position to BASE_PATH only when the file is not already
	 * there, so an existing copy is reused as is. A failure deletes any partial copy and is thrown
	 * to the caller.
	 */
	private void downloadRingtone(int pos) throws IOException {
		String fileName = BASE_PATH + File.separator
				+ "HoneysinghRingtone_" + pos + ".ogg";
		File sdFile = new File(fileName);
		try {
			File destinationFolder = new File(BASE_PATH);
			// Creates any missing folders; an existing folder is left as is.
			destinationFolder.mkdirs();
			// Opened even when the copy already exists, and then closed unused.
			InputStream is = getResources().openRawResource(
					listOggRingtones.get(pos));
			if (!sdFile.exists()) {
				// Copies in 1024-byte chunks until read returns no more bytes.
				OutputStream fos = new FileOutputStream(sdFile);
				byte[] buffer = new byte[1024];
				int len1 = 0;
				while ((len1 = is.read(buffer)) > 0) {
					fos.write(buffer, 0, len1);
				}
				fos.close();
			}
			is.close();
		} catch (Exception e) {
			sdFile.delete();
			throw e;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the call listener and frees the current player, both of which were set up in
		// initWidgets or startPlayer.
		super.onDestroy();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener,
				PhoneStateListener.LISTEN_NONE);
		mMediaPlayer.release();
	}
	public void bannerAds() {
		// Loads a banner into the layout's ad view; it needs only setContentView to have run.
		final AdView adView = findViewById(R.id.adView);
		AdRequest request = new AdRequest.Builder().build();
		adView.loadAd(request);
	}
	
	private InterstitialAd interstitial;
    public void initAds(){
    	// Builds a new interstitial on each call, but the adshow flag limits calls to the first
    	// interaction.
    	interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
	    AdRequest adRequest = new AdRequest.Builder().build();
	    interstitial.loadAd(adRequest);
	    // Shows the ad as soon as it finishes loading rather than waiting for a later trigger.
	    interstitial.setAdListener(new AdListener() {
           @Override
           public void onAdLoaded() { displayInterstitial();}
          });
    }
    public void displayInterstitial() {
    	// Does nothing if the ad has not finished loading.
    	if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }
	private class PhoneCallListener extends PhoneStateListener {
		/**
		 * True only while a call has paused tone playback, so the idle state knows whether to
		 * resume.
		 */
		private boolean isPhoneCalling = false;
		String TAG = "PhoneCallListener";

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {

			// Ringing and off-hook are handled alike: playback pauses if it is running, and the
			// icon shows play either way.
			if (TelephonyManager.CALL_STATE_RINGING == state) {
				Log.i(TAG, "RINGING");
				if (mMediaPlayer.isPlaying()) {
					isPhoneCalling = true;
					mMediaPlayer.pause();
				}
				imageButtonPlay.setImageResource(R.drawable.ic_play);
			}
			if (TelephonyManager.CALL_STATE_OFFHOOK == state) {
				Log.i(TAG, "OFFHOOK");
				if (mMediaPlayer.isPlaying()) {
					isPhoneCalling = true;
					mMediaPlayer.pause();
				}
				imageButtonPlay.setImageResource(R.drawable.ic_play);
			}
			if (TelephonyManager.CALL_STATE_IDLE == state) {
				Log.i(TAG, "IDLE");
				// Resumes only when a ringing or off-hook state paused playback first, so an idle
				// report with no call before it, or after a call that found nothing playing, does
				// not start audio.
				if (isPhoneCalling) {
					mMediaPlayer.start();
					imageButtonPlay.setImageResource(R.drawable.ic_pause);
					isPhoneCalling = false;
				}
			}
		}
	}
}
