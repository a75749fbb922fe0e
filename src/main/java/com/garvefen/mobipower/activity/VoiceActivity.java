/*
 * Lets the user pick one of three raw sound clips, plays each clip as it is selected, and saves
 * the choice on confirm. onCreate wires the views, then reads the stored resource id and checks
 * the matching radio button. A change of selection sets mResourceId and plays that clip through a
 * new MediaPlayer. Confirm copies mResourceId into Constants.SCROLL_MEDIA_RESOURCE_ID and the
 * preferences helper before closing, while cancel closes without saving.
 */
package com.garvefen.mobipower.activity;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.garvefen.mobipower.R;
import com.garvefen.mobipower.util.Constants;
import com.garvefen.mobipower.util.SharePreferencesEditHelper;

/**
 * 语音设置页面
 * */
public class VoiceActivity extends Activity implements View.OnClickListener {
	/**
	 * Raw resource id of the selected clip; if the stored value is 0 or matches none of the three
	 * clips, no button is checked on open.
	 */
	private int mResourceId;
	private Button mSureButton,mCancelButton;
	private RadioGroup mVoiceRadioGroup;
	private RadioButton mCheerRadioButton,mManInhaleRadioButton,mWomanInhaleRadioButton;
	private SharePreferencesEditHelper mSharePreferencesEditHelper;
	private MediaPlayer mMediaPlayer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_activity_voice_set_layout);
		mSharePreferencesEditHelper = new SharePreferencesEditHelper(this);
		init();
		// The listener is attached before the saved choice is checked, so restoring a saved clip
		// also fires onCheckedChanged and plays that clip once on open.
		setListener();
		mResourceId = mSharePreferencesEditHelper.getVoiceResourceId();
		if (mResourceId != 0) {
			switch (mResourceId) {
			case R.raw.cheer:
				mVoiceRadioGroup.check(mCheerRadioButton.getId());
				break;
			case R.raw.inhale_man:
				mVoiceRadioGroup.check(mManInhaleRadioButton.getId());
				break;
			case R.raw.inhale_woman:
				mVoiceRadioGroup.check(mWomanInhaleRadioButton.getId());
				break;
			}
		}
	}

	private void setListener() {
		mSureButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		mVoiceRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Each case releases the previous player before creating a new one, so picking
				// another clip stops the one that is still playing.
				switch (checkedId) {
				case R.id.cheer:
					if (null != mMediaPlayer){
						mMediaPlayer.release();
					}
					mResourceId = R.raw.cheer;
					playSoundEffect(mResourceId);
					break;
				case R.id.inhale_man:
					if (null != mMediaPlayer){
						mMediaPlayer.release();
					}
					mResourceId = R.raw.inhale_man;
					playSoundEffect(mResourceId);
					break;
				case R.id.inhale_woman:
					if (null != mMediaPlayer){
						mMediaPlayer.release();
					}
					mResourceId = R.raw.inhale_woman;
					playSoundEffect(mResourceId);
					break;
				}
			}
		});
	}

	private void init() {
		mSureButton = (Button) findViewById(R.id.sure_iv);
		mCancelButton = (Button) findViewById(R.id.cancel_iv);
		mVoiceRadioGroup = (RadioGroup) findViewById(R.id.voice_radio_group);
		
		mCheerRadioButton = (RadioButton) findViewById(R.id.cheer);
		mManInhaleRadioButton = (RadioButton) findViewById(R.id.inhale_man);
		mWomanInhaleRadioButton = (RadioButton) findViewById(R.id.inhale_woman);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.sure_iv:
			// The id goes into both the static field and the stored preference, so the choice
			// holds for the current run and for later launches.
			Constants.SCROLL_MEDIA_RESOURCE_ID = mResourceId;
			mSharePreferencesEditHelper.setVoiceResourceId(mResourceId);
			finish();
			break;
		case R.id.cancel_iv:
			finish();
			break;
		}
	}
	
	/**
     * 根据资源ID播放音频
     * @param resId 音频资源ID
     */
    private void playSoundEffect(int resId) {
        // Each call builds a new player for the clip, and the player releases itself when playback
        // completes.
        mMediaPlayer= MediaPlayer.create(this, resId);
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            	mp.release();
            }
        });
        mMediaPlayer.start();
    }
	
}
