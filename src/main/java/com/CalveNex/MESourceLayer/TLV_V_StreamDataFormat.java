package com.CalveNex.MESourceLayer;

/**
 * Both format objects are always allocated; dataType decides which one holds meaningful values.
 */
final class TLV_V_StreamDataFormat{
    char dataType;              // 视频是0x01, 音频是0x02, 透明通道0x03
	char videoChannel;          // 视频通道号, 当数据类型为0x01, 该值有效
	char audioChannel;          // 音频通道号, 当数据类型为0x02, 该值有效
	char     reserve;               //保留

	Owsp_VideoDataFormat  videoFormat = new  Owsp_VideoDataFormat();   //视频编码格式(当数据类型为0x01)
	Owsp_AudioDataFormat  audioFormat = new  Owsp_AudioDataFormat();   // 音频编码格式(当数据类型为0x02)
}
