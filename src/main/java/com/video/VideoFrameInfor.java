package com.video;

/**
 * The size of a decoded picture and the bytes the decoder used; DecodeLength is zero or less
 * when the frame could not be decoded.
 */
public class VideoFrameInfor {
	public int VideoWidth;
	public int VideoHeight;
	public int DecodeLength;
}
