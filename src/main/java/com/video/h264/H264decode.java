package com.video.h264;

import com.video.VideoFrameInfor;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Decodes H.264 access units (Annex B) one by one into RGB_565 pixels, keeping the reference
 * pictures from frame to frame.
 */
public class H264decode {
	private H264Decoder mDecoder = new H264Decoder();
	private byte[][] mYuv = null;

	public VideoFrameInfor DecodeOneFrame(ByteBuffer in, ByteBuffer rgb) {
		VideoFrameInfor info = new VideoFrameInfor();
		try {
			// The planes hold as many pixels as the RGB buffer does.
			int pixels = rgb.capacity() / 2;
			if (mYuv == null)
				mYuv = new byte[][] { new byte[pixels], new byte[pixels / 4], new byte[pixels / 4] };
			int length = in.remaining();
			Picture pic = mDecoder.decodeFrame(in.slice(), mYuv);
			if (pic == null)
				return info;
			int w = pic.getCroppedWidth(), h = pic.getCroppedHeight();
			int stride = pic.getPlaneWidth(0), cstride = pic.getPlaneWidth(1);
			byte[] py = pic.getPlaneData(0), pu = pic.getPlaneData(1), pv = pic.getPlaneData(2);
			rgb.order(ByteOrder.LITTLE_ENDIAN);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// JCodec keeps samples signed: the stored value is the sample less 128.
					int lum = py[y * stride + x] + 128;
					int c = (y >> 1) * cstride + (x >> 1);
					int u = pu[c], v = pv[c];
					int r = clip(lum + ((359 * v) >> 8));
					int g = clip(lum - ((88 * u + 183 * v) >> 8));
					int b = clip(lum + ((454 * u) >> 8));
					rgb.putShort((short) (((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3)));
				}
			}
			info.VideoWidth = w;
			info.VideoHeight = h;
			info.DecodeLength = length;
		} catch (RuntimeException e) {
			// Data that is not H.264 leaves DecodeLength at zero.
		}
		return info;
	}

	public void Cleanup() {
		mDecoder = null;
		mYuv = null;
	}

	private static int clip(int c) {
		return c < 0 ? 0 : c > 255 ? 255 : c;
	}
}
