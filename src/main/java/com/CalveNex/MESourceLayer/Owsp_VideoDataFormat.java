package com.CalveNex.MESourceLayer;

/**
 * The video part of TLV_V_StreamDataFormat; codecId is the FOURCC "H264" for H.264.
 */
final class Owsp_VideoDataFormat{
	int   codecId;              // 编码格式
	short width;                // 图像宽
	short height;               // 图像高
	byte  framerate;            // 帧率
}
