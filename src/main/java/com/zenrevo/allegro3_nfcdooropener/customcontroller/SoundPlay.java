/*
 * Plays one bundled sound, loaded in the constructor into a one-stream SoundPool on the
 * notification stream, and only while the screen is on.
 */
package com.zenrevo.allegro3_nfcdooropener.customcontroller;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.PowerManager;

import com.zenrevo.allegro3_nfcdooropener.R;

// 提示音播放类
public class SoundPlay {
	private Context mContext = null;
	private SoundPool mSoundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
	private PowerManager pm;
	int mEndSound;
	public SoundPlay(Context c) {
		mEndSound = mSoundPool.load(c, R.raw.end, 1);
		mContext = c;
	}

	public void playSound() {
		synchronized (this) {
			pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
			if (pm.isScreenOn() && mSoundPool != null) {
				// Full volume on both channels, priority 0, no loop and normal rate.
				mSoundPool.play(mEndSound, 1, 1, 0, 0, 1);    
			}
		}
	}
}
