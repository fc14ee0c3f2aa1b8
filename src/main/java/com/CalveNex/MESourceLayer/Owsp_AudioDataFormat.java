package com.CalveNex.MESourceLayer;

/**
 * The audio part of TLV_V_StreamDataFormat, meaningful when its dataType is 0x02.
 */
final class Owsp_AudioDataFormat{
	int   codecId;              // 编码格式
	int   samplesPerSecond;     // 采样率
}
