/*
 * Runs a single-screen tap counter whose value lives in the quantity field, is shown through
 * displayQuantity, is written to a private preferences file in onStop and is read back in
 * onCreate. Taps on the plus image raise the count up to 1000 with a scale-and-rotate animation
 * and a short clip, and the minus button lowers it toward 0 with a counter-rotation and its own
 * clip. The reset icon opens a confirm dialog that zeroes the count. The mute icon toggles the
 * music stream and keeps its state under one of two preference keys, chosen by API level. Every
 * clip goes through one MediaPlayer field, which releaseMediaPlayer frees together with the
 * transient audio focus when a clip ends, when focus is lost, before the next clip and when the
 * activity stops.
 */
package com.belvelin.knitandcount;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity{


    public TextView quantityText; public ImageView iconReset; public ImageView iconMute; public ImageView buttonMinus;
    private MediaPlayer mMediaplayer;
    /**
     * Name of the private preferences file that onCreate, the click handlers and onStop all share.
     * Renaming it means earlier saved counts and mute state are no longer read.
     */
    final String PREF_NAME = "kandc_preferences";
    /**
     * isMute is used only on API 23 and above, and isMuteOld only below it. Each mirrors its own
     * preference key ("isMute" or "old"), so the two never share state. isReset is read at startup
     * to decide whether the reset icon is drawn bright or dimmed.
     */
    public boolean isMute; public boolean isMuteOld, isReset; int quantity;
    public SharedPreferences kcSettings; public ImageView imageTanglePlus;
    public FrameLayout frameMute; public FrameLayout frameReset; public FrameLayout frameButtonPlus;
    public FrameLayout frameButtonMinus; public LinearLayout insta_link;
    /**
     * Obtained in onCreate. It is used for muting, for requesting transient focus before each
     * clip, and for abandoning that focus in releaseMediaPlayer.
     */
    private AudioManager mAudioManager;


    @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_main);

            // Custom Action Bar
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(R.layout.actionbar);

            // Screen stays on during use of app
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // for handling mute and unmute
            mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            iconMute = findViewById(R.id.button_icon_mute);
            frameMute = findViewById(R.id.button_frame_mute);

            // for keeping count
            quantityText = findViewById(R.id.textNumber);

            // for resetting quantity
            iconReset = findViewById(R.id.button_icon_reset);
            frameReset = findViewById(R.id.button_frame_reset);

            //for clicking the link to the corporate account
            insta_link = findViewById(R.id.insta);

            // to handle shared preferences
            kcSettings = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            // The fallback is the field's own value, which is still 0 here, so a first launch
            // starts at 0. The count is written back only in onStop.
            quantity = kcSettings.getInt("quantity", quantity);
            quantityText.setText(Integer.toString(quantity));

            isMute = kcSettings.getBoolean("isMute", false);
            isMuteOld = kcSettings.getBoolean("old", false);

            // sets to the appropriate mute icon for each version
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                if(isMute){
                    iconMute.setImageResource(R.drawable.ic_volume_off_white_36dp);
                    iconMute.setAlpha(0.5f);
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                }
                else{
                    iconMute.setImageResource(R.drawable.ic_volume_up_white_36dp);
                    iconMute.setAlpha(1.0f);
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                }
            }else {
                if(isMuteOld){
                    iconMute.setImageResource(R.drawable.ic_volume_off_white_36dp);
                    iconMute.setAlpha(0.5f);
                    mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                }
                else{
                    iconMute.setImageResource(R.drawable.ic_volume_up_white_36dp);
                    iconMute.setAlpha(1.0f);
                    mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                }
            }


            // resetting the icon according to last state
            isReset = kcSettings.getBoolean("isReset", false);

            // The icon is bright only when there is something to clear and the saved flag is set.
            // For example, quantity 5 with isReset true gives alpha 1, and quantity 0 gives 0.5
            // either way. Both branches set the same drawable; only the alpha differs.
            if((quantity > 0) & isReset) {
                iconReset.setImageResource(R.drawable.ic_refresh_white_36dp);
                iconReset.setAlpha(1f);

            }else{
                iconReset.setImageResource(R.drawable.ic_refresh_white_36dp);
                iconReset.setAlpha(0.5f);
            }


            insta_link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tries the native app first by pinning the intent to its package. If that app
                    // is not installed, startActivity throws ActivityNotFoundException and the
                    // catch opens the web profile with an unpinned VIEW intent.
                    Uri uri = Uri.parse("http://instagram.com/_u/examplemaker");
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);

                    i.setPackage("com.instagram.android");

                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://instagram.com/examplemaker")));
                    }
                }
            });


            // mute button
            iconMute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){


                    // Uses the same version split as onCreate. It flips the field, swaps the icon
                    // and alpha (0.5 means muted), changes the stream and persists the new state.
                    // commit writes synchronously before the handler returns.
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                        if(isMute){
                            iconMute.setImageResource(R.drawable.ic_volume_up_white_36dp);
                            iconMute.setAlpha(1.0f);
                            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
                            isMute = false;
                            SharedPreferences.Editor editor = kcSettings.edit();
                            editor.putBoolean("isMute", false);
                            editor.commit();

                        }
                        else{
                            iconMute.setImageResource(R.drawable.ic_volume_off_white_36dp);
                            iconMute.setAlpha(0.5f);
                            mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
                            isMute = true;
                            SharedPreferences.Editor editor = kcSettings.edit();
                            editor.putBoolean("isMute", true);
                            editor.commit();
                        }
                    }

                    else {
                        if(isMuteOld){
                            iconMute.setImageResource(R.drawable.ic_volume_up_white_36dp);
                            iconMute.setAlpha(1.0f);
                            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
                            isMuteOld = false;
                            SharedPreferences.Editor editor = kcSettings.edit();
                            editor.putBoolean("old", false);
                            editor.commit();
                        }
                        else{
                            iconMute.setImageResource(R.drawable.ic_volume_off_white_36dp);
                            iconMute.setAlpha(0.5f);
                            mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
                            isMuteOld = true;
                            SharedPreferences.Editor editor = kcSettings.edit();
                            editor.putBoolean("old", true);
                            editor.commit();
                        }
                    }



                }
            });

            // On API 23 and above a plain click listener is used, and it toggles frameReset's
            // pressed state. When quantity is 0 nothing further happens, so no dialog appears for
            // an empty count.
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                iconReset.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        frameReset.setPressed(true);
                        frameReset.setPressed(false);
                        if (quantity != 0) {

                            // A new Dialog is built on each tap. Its Cancel button only dismisses
                            // it. Its Reset button zeroes the count, dims the icon and persists
                            // isReset; the zeroed quantity itself is saved later by onStop.
                            final Dialog dialog = new Dialog(MainActivity.this);
                            dialog.setContentView(R.layout.dialog_reset);
                            dialog.setTitle("Custom dialog");
                            dialog.show();
                            Button cancelButton = dialog.findViewById(R.id.button_cancel);
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    dialog.dismiss();

                                }
                            });
                            Button resetButton = dialog.findViewById(R.id.button_reset);
                            resetButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    iconReset.setImageResource(R.drawable.ic_refresh_white_36dp);
                                    iconReset.setAlpha(0.5f);
                                    quantity = 0;
                                    displayQuantity(quantity);
                                    isReset = true;
                                    SharedPreferences.Editor editor = kcSettings.edit();
                                    editor.putBoolean("isReset", true);
                                    editor.apply();
                                    dialog.dismiss();

                                }
                            });
                        }
                    }
                });
            }else{
                // Below API 23 a touch listener sets the frame's pressed state by hand. Any event
                // other than ACTION_UP marks the frame pressed and returns false. ACTION_UP clears
                // the pressed state, opens the same confirm dialog when the count is nonzero, and
                // returns true.
                iconReset.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        boolean pressed = true;
                        if ( event.getAction() == MotionEvent.ACTION_UP ) {
                            frameReset.setPressed(false);
                            if (quantity != 0) {

                                final Dialog dialog = new Dialog(MainActivity.this);
                                dialog.setContentView(R.layout.dialog_reset);
                                dialog.setTitle(R.string.dialog_title);
                                dialog.show();
                                Button cancelButton = dialog.findViewById(R.id.button_cancel);
                                cancelButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        dialog.dismiss();

                                    }
                                });
                                Button resetButton = dialog.findViewById(R.id.button_reset);
                                resetButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        iconReset.setImageResource(R.drawable.ic_refresh_white_36dp);
                                        iconReset.setAlpha(0.5f);
                                        quantity = 0;
                                        displayQuantity(quantity);
                                        isReset = true;
                                        SharedPreferences.Editor editor = kcSettings.edit();
                                        editor.putBoolean("isReset", true);
                                        editor.apply();
                                        dialog.dismiss();

                                    }
                                });
                            }
                        }
                        else{
                            frameReset.setPressed(true);
                            pressed = false;
                        }


                        return pressed;
                    }
                });
            }




            // for quantity increment button
            frameButtonPlus = findViewById(R.id.frame_button_plus);
            imageTanglePlus = findViewById(R.id.image_tangle_plus);

            // for quantity decrement button
            frameButtonMinus = findViewById(R.id.animate_frame_minus);
            buttonMinus = findViewById(R.id.button_minus);


            imageTanglePlus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // This guard caps the count at 1000. At 999 one more tap gives 1000, and the
                    // focus request below is skipped, so that last step makes no sound. At 1000 a
                    // tap only releases any player.
                    if(quantity <= 999) {
                        scaleUpRotate();
                        quantity++;
                        displayQuantity(quantity);
                        // Any increment makes the reset icon active again.
                        iconReset.setAlpha(1f);
                        isReset = false;
                        SharedPreferences.Editor editor = kcSettings.edit();
                        editor.putBoolean("isReset", true);
                        editor.apply();

                    }
                    // Freeing the previous player first stops an overlapping clip and gives back
                    // its focus, so each tap holds at most one player and one focus request.
                    releaseMediaPlayer();

                    if (mMediaplayer != null) {
                        mMediaplayer.pause();
                        mMediaplayer.seekTo(0);
                    }

                    // Transient focus is requested per tap because each sound is a short clip. At
                    // 1000 no clip plays to give it back, so none is requested.
                    int result = quantity >= 1000 ? AudioManager.AUDIOFOCUS_REQUEST_FAILED
                            : mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                    if (((result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) & (quantity < 1000))) {
                        // A new player is created for each clip. The completion listener releases
                        // it, which also abandons the focus requested above.
                        mMediaplayer = MediaPlayer.create(getApplicationContext(), R.raw.sound_plus);
                        mMediaplayer.start();
                        mMediaplayer.setOnCompletionListener(mOnCompletionListener);

                    }

                }
            });

            buttonMinus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A count of 1 or less goes straight to 0 with no animation or sound, and the
                    // reset icon is dimmed. For example, 1 becomes 0 silently, while 5 takes the
                    // else branch and becomes 4 with the counter-rotation and the minus clip.
                    if (quantity <= 1) {
                        quantity = 0;
                        displayQuantity(quantity);
                        iconReset.setAlpha(0.5f);
                        isReset = true;
                    } else {
                        rotateCounterClock();
                        quantity--;
                        displayQuantity(quantity);

                        releaseMediaPlayer();

                        if (mMediaplayer != null) {
                            mMediaplayer.pause();
                            mMediaplayer.seekTo(0);
                        }

                        // Unlike the plus handler there is no ceiling check here, because this
                        // branch only lowers the count.
                        int result = mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener,
                                AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

                        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                            mMediaplayer = MediaPlayer.create(getApplicationContext(), R.raw.sound_minus);
                            mMediaplayer.start();
                            mMediaplayer.setOnCompletionListener(mOnCompletionListener);
                        }
                    }
                    }
            });



        }

    @Override
    public void onStop() {
        // Only quantity is saved here, and commit writes it synchronously. The player is released
        // so no clip or focus is held while the activity is hidden.
        super.onStop();
        releaseMediaPlayer();
        SharedPreferences.Editor editor = kcSettings.edit();
        editor.putInt("quantity", quantity);
        editor.commit();
    }



    /**
     * Starts two resource animations together: the frame scales while the image inside it rotates.
     */
    public void scaleUpRotate(){
        Animation scaleUp = AnimationUtils.loadAnimation(this, R.anim.anim_scale_up);
        Animation rotatePlus = AnimationUtils.loadAnimation(this, R.anim.anim_rotate_plus);

        frameButtonPlus.startAnimation(scaleUp);
        imageTanglePlus.startAnimation(rotatePlus);

    }

    /**
     * Animates imageTanglePlus rather than buttonMinus, so on a decrement the same image spins the
     * other way.
     */
    public void rotateCounterClock(){
        Animation rotateMinus = AnimationUtils.loadAnimation(this, R.anim.anim_rotate_plus_counterclock);
        imageTanglePlus.startAnimation(rotateMinus);
    }

    /**
     * A transient loss, including one where ducking is allowed, pauses the clip and rewinds it to
     * the start. Regaining full focus restarts it. A permanent loss frees the player and abandons
     * focus through releaseMediaPlayer.
     */
    AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                    focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    mMediaplayer.pause();
                    mMediaplayer.seekTo(0);

            } else if (focusChange ==
                    AudioManager.AUDIOFOCUS_GAIN) {
                mMediaplayer.start();

            } else if (focusChange ==
                    AudioManager.AUDIOFOCUS_LOSS) {
                    releaseMediaPlayer();
            }

        }
    };

    /**
     * Frees each player as soon as its clip ends so the transient focus is returned promptly.
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            releaseMediaPlayer();
        }
    };



    /**
     * Used by every handler that changes the count; onCreate sets the initial text directly.
     */
    public void displayQuantity(int number){
        quantityText.setText(Integer.toString(number));
    }

    /**
     * Does nothing when no player exists. Nulling the field lets callers check whether a player
     * exists. Focus is abandoned only when a player existed, which matches the request made before
     * that player was created.
     */
    private void releaseMediaPlayer() {
        if (mMediaplayer != null) {
            mMediaplayer.release();
            mMediaplayer = null;
            mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
        }
    }


}
