/*
 * Encodes the same 176x144 picture twice with JCodec to get a key frame and a P frame. It checks
 * that H264decode reports no length for the P frame without its reference and for random bytes. It
 * then checks that the same decoder still decodes the key frame afterwards, with its size and
 * colour.
 */
package com.CalveNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.video.VideoFrameInfor;
import com.video.h264.H264decode;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Random;

public class H264decodeTest {
	@Test
	public void undecodableFramesGiveNoLengthAndTheNextKeyFrameDecodes() {
		H264Encoder encoder = H264Encoder.createH264Encoder();
		Picture picture = Picture.create(176, 144, ColorSpace.YUV420J);
		ByteBuffer key = encoder.encodeFrame(picture, ByteBuffer.allocate(100000)).getData();
		ByteBuffer p = encoder.encodeFrame(picture, ByteBuffer.allocate(100000)).getData();
		// 912 * 1000 bytes is well over 176 * 144 * 2 = 50688, the RGB_565 size of one picture.
		ByteBuffer rgb = ByteBuffer.allocate(912 * 1000);

		H264decode decode = new H264decode();
		assertTrue(decode.DecodeOneFrame(p.duplicate(), rgb).DecodeLength <= 0);
		byte[] garbage = new byte[3000];
		new Random(1).nextBytes(garbage);
		garbage[2] = 1;
		assertTrue(decode.DecodeOneFrame(ByteBuffer.wrap(garbage), rgb).DecodeLength <= 0);

		// Rewinds the output so the key frame's first pixel lands at index 0.
		rgb.position(0);
		VideoFrameInfor info = decode.DecodeOneFrame(key.duplicate(), rgb);
		// On success DecodeLength is the whole remaining input handed in.
		assertEquals(key.remaining(), info.DecodeLength);
		assertEquals(176, info.VideoWidth);
		assertEquals(144, info.VideoHeight);
		// Mid grey: every RGB_565 pixel is near 0x8410.
		assertEquals(0x8410, rgb.getShort(0) & 0xF7DE);
	}
}
