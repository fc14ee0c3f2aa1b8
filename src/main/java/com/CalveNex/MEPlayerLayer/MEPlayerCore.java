package com.CalveNex.MEPlayerLayer;

import com.CalveNex.MESourceLayer.MESourceControl;
import com.video.h264.H264Example;

/**
 * Joins the DVR client of one channel to the decoder that shows its frames. Player_Start runs on
 * the UI thread, where the decoder's handlers belong.
 */
public class MEPlayerCore {
	private MESourceControl mSource = null;
	private H264Example mDecoder = null;
	private int mState = 0;

	/**
	 * 4 connecting, 3 connect failed, 5 connected, 1 playing, 2 stopped; the negative codes are
	 * the login, device, channel and network errors of MESourceControl.
	 */
	public int GetPlayerState() {
		MESourceControl source = mSource;
		return source != null ? source.GetState() : mState;
	}

	public synchronized void Player_Start(int channel) {
		Player_Stop();
		mSource = new MESourceControl(channel);
		mSource.Start();
		mDecoder = new H264Example();
		mDecoder.Decode_Start();
	}

	public synchronized void Player_Stop() {
		mState = 2;
		if (mSource != null) {
			mSource.Stop();
			mSource = null;
		}
		if (mDecoder != null) {
			try {
				mDecoder.Decode_stop();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mDecoder = null;
		}
	}

	public void SetPtz(int code) {
		MESourceControl source = mSource;
		if (source != null)
			source.SendPtz(code);
	}
}
