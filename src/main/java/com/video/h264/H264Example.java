/*
 * Decodes queued H.264 frames on a background thread and shows each picture in a shared image
 * view. Decode_Start must run first: it creates the decoder and the frame handler H, then starts a
 * thread that runs Decode. Decode takes frames from MESourceControl.mPacket, decodes each into
 * pRGBBuffer and posts to H. H copies that buffer into a bitmap, saves a JPEG when a snapshot is
 * requested, and displays the bitmap. pRGBBuffer is both the shared picture and the lock that
 * orders the decode thread, H and Decode_stop.
 */
package com.video.h264;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.CalveNex.AndroidV2;
import com.CalveNex.MESourceLayer.MESourceControl;
import com.CalveNex.MESourceLayer.StreamData;
import com.CalveNex.MESourceLayer.TSourceFrame;
import com.video.VideoFrameInfor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class H264Example{       
    /**
     * mkdir creates only this last directory, so its parent must already exist.
     */
    private  static final String ALBUM_PATH = "/sdcard/snapshot/";
    /**
     * Default size, overwritten by the size the decoder reports for each frame; handler H sizes
     * its bitmap from these.
     */
    private int VideoWidth = 352;
    private int VideoHeight = 288;
    
    private H264decode Decode = null;
    private Handler H = null;
    private byte[] BmpBuffer = null;
    /**
     * Reset at the start of each frame so the decode time is subtracted from the wait before the
     * next one.
     */
    private long StartTime = 0;
    private Bitmap bm = null;
    private boolean isDecoding = false;
    
    /**
     * Divisor for GetFrameTime; Decode_stop resets it to 9 and the loop keeps it at 4 or more.
     */
    private int FrameRate = 9;
    private ByteBuffer pRGBBuffer = null;
    
    public H264Example(){
        // copyPixelsFromBuffer needs width*height*2 bytes for RGB_565, e.g. 352*288*2 = 202,752,
        // well within these 912,000.
        pRGBBuffer = ByteBuffer.allocate(912*1000);
    }
    
    /**
     * A no-argument Handler is bound to the Looper of the thread that builds this object, so
     * handleMessage runs there and may touch the view.
     */
    final Handler myhandler = new Handler(){
		public void handleMessage(Message msg){
			AndroidV2.mImageView.setImageBitmap(null);
			AndroidV2.mImageView.postInvalidate();
			super.handleMessage(msg);
		}
	};
	
    public void Decode_Start(){
    	Decode = new H264decode();
    	StartTime = System.currentTimeMillis();
    	isDecoding = true;
        // Bound to the Looper of the thread calling Decode_Start; it receives one message per
        // decoded picture.
        H = new Handler()
        {
        public void handleMessage(Message msg)     
        {
            AndroidV2.mImageView.invalidate();
        	
        	// A new bitmap is made for every message, so the previous one's pixels are freed
        	// first.
        	if(bm!=null)
        		bm.recycle();
            
            
            // The lock keeps the decode thread from writing the picture or its size during the copy.
            synchronized(pRGBBuffer){
            // Built at the latest reported size, so a size change between frames is picked up.
            bm = Bitmap.createBitmap(VideoWidth, VideoHeight,Bitmap.Config.RGB_565);
            // copyPixelsFromBuffer reads from the current position and advances it, so it must
            // start at 0 each time.
            pRGBBuffer.position(0);
            bm.copyPixelsFromBuffer(pRGBBuffer);
            }
            
            // The flag is cleared only after a successful save, so a failed save is tried again on
            // the next frame.
            if(AndroidV2.mSnapPicture){
        		 try { 	  
        	         File dirFile1 = new File(ALBUM_PATH); 
        	         if(!dirFile1.exists()) { 	  
        	              dirFile1.mkdir(); 
        	              } 

        	         Date currentTime = new Date(); 
        	         SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        	         String dateString = formatter.format(currentTime); 
        	         // CurrentChannel 0 gives "cam1-" plus the 14-digit timestamp; two snapshots
        	         // in the same second share a name and the second overwrites the first.
        	         String JpgFilename=ALBUM_PATH + "cam" +(AndroidV2.CurrentChannel+1)+ "-" + dateString + ".jpeg";
        	         
        	         File myCaptureFile = new File(JpgFilename); 
        	         BufferedOutputStream bos= new BufferedOutputStream(new FileOutputStream(myCaptureFile)); 
        	         try {
        	         bm.compress(Bitmap.CompressFormat.JPEG, 80, bos); 
        	         bos.flush(); 
        	         } finally {
        	         bos.close(); 
        	         }
        	        
        	        
        			// Asks the media scanner to index the new file so gallery apps can list it.
        			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);	
        			Uri uri = Uri.fromFile(new File(JpgFilename));
        			intent.setData(uri);
        			StreamData.mContext.sendBroadcast(intent);
        			 
        			AndroidV2.mSnapPicture = false;
        		} catch (FileNotFoundException e) { 
        		  e.printStackTrace(); 
        		} catch (IOException e) { 
        		  e.printStackTrace(); 
        		}  
        	 }
            
            AndroidV2.mImageView.setImageBitmap(bm);
            AndroidV2.mImageView.postInvalidate();
                    
            }
        };
        
        // run locks the Runnable, while Decode locks this object, so a second started thread waits
        // until the first loop returns.
        Thread ThreadDecode= new Thread(new Runnable(){
                  @Override
                  synchronized public  void run() // decode H264 Mpeg4
                  {
                  	Log.d("Decoder","run");
                      Decode();
                  }
                  
              });
         ThreadDecode.setPriority(Thread.NORM_PRIORITY);
         
        ThreadDecode.start();  
        // This only drops the local reference; the thread runs until isDecoding is cleared.
        ThreadDecode = null;
    }
   
   
    /**
     * Loops until isDecoding is false, then posts the clear message and returns.
     */
    synchronized  void Decode(){
        
    	while(true){
    		if(!isDecoding){
    			// Sent once on stop, so the view is blanked after the last frame.
    			myhandler.sendMessage(myhandler.obtainMessage());
    			return;
    		}
            while(!MESourceControl.mPacket.isEmpty() && isDecoding){
                int DecodeLength = 0;
                
                
                    StartTime = System.currentTimeMillis();    
                    
	                
	                // The frame is taken off the queue before decoding, so a frame that fails is
	                // dropped, not retried.
	                TSourceFrame mFrame = MESourceControl.mPacket.deQueue();
	                
	                try {
		                // Only the first iLen bytes of iData are handed to the decoder.
		                ByteBuffer pInBuffer = ByteBuffer.wrap(mFrame.iData,0,mFrame.iLen);
		                pInBuffer.position(0);
		                VideoFrameInfor tmpFrameInfor;
		                // The buffer's lock keeps handler H from copying a half-written picture.
		                synchronized(pRGBBuffer){
		                if(pRGBBuffer != null)
		                	pRGBBuffer.position(0);
		                // Serialises decoding with Decode_stop's Cleanup of the same decoder.
		                synchronized(Decode){
		                	tmpFrameInfor = Decode.DecodeOneFrame(pInBuffer, pRGBBuffer);
		                }
		                VideoWidth = tmpFrameInfor.VideoWidth;
		                VideoHeight = tmpFrameInfor.VideoHeight;
		                }
		                DecodeLength = tmpFrameInfor.DecodeLength;
		                // A positive length means a picture was written to pRGBBuffer; zero or
		                // less triggers a decoder reset.
		                if(DecodeLength > 0){
		                	H.sendMessage(H.obtainMessage()); 
		                }
		                else{
		                    // Under the lock that Decode_stop takes, and only while decoding is on,
		                    // so that Decode_stop cleans up whichever decoder is left.
		                    synchronized(pRGBBuffer){
		                    if(Decode != null){
		                       Decode.Cleanup();
		                       Decode = null;
		                    }
		                    
		                    if(isDecoding)
		                    	Decode = new H264decode();
		                    }
		                    Log.w("decode statu", "decode mFrame.iLen is:" + mFrame.iLen);
		                    Log.d("decode statu", "decode fail.........");
		             
		                    // Leaves the inner loop; the outer loop then checks isDecoding and the
		                    // queue again.
		                    break;
		                }
		                mFrame = null;
		                
		                // the fuller the queue, the shorter the wait before the next frame
		                int m_dwShouldSpanMS = GetFrameTime(100, FrameRate);
		                
		                // With FrameRate 9 the queue-size thresholds are 90, 54, 45, 36, 27 and
		                // 18; for example, over 90 frames gives (30*1000/9)/100 = 33 ms.
		                if (MESourceControl.mPacket.size() > FrameRate *10) {
							m_dwShouldSpanMS = GetFrameTime(30, FrameRate);
						}else if (MESourceControl.mPacket.size() > FrameRate *6) {
							m_dwShouldSpanMS = GetFrameTime(50, FrameRate);
						}
						else if (MESourceControl.mPacket.size() > FrameRate *5) {
							m_dwShouldSpanMS = GetFrameTime(60, FrameRate);
						}
						else if (MESourceControl.mPacket.size() > FrameRate *4) {
							m_dwShouldSpanMS = GetFrameTime(70, FrameRate);
						}
						else if (MESourceControl.mPacket.size() > FrameRate *3) {
							m_dwShouldSpanMS = GetFrameTime(80, FrameRate);
						}
						else if (MESourceControl.mPacket.size() > FrameRate *2) {
							m_dwShouldSpanMS = GetFrameTime(90, FrameRate);
						}
		                else if(MESourceControl.mPacket.size() > FrameRate *1.5) {
							m_dwShouldSpanMS = GetFrameTime(95, FrameRate);
						}
		                else if(MESourceControl.mPacket.size() < 3) {
		                	m_dwShouldSpanMS = GetFrameTime(200, FrameRate);
						}
		                else if(MESourceControl.mPacket.size() < 5){
		                	m_dwShouldSpanMS = GetFrameTime(140, FrameRate);
		                }
		                else if(MESourceControl.mPacket.size() < FrameRate){
		                	m_dwShouldSpanMS = GetFrameTime(120, FrameRate);
		                }
						
						// Time already spent on dequeue and decode, taken off the target wait.
						int iSpan = (int)(System.currentTimeMillis() - StartTime);
						int iShoud = m_dwShouldSpanMS - iSpan;
						if (FrameRate < 4) FrameRate = 4;
						// Even a late frame sleeps 2 ms before the next one.
						if (iShoud <= 0) iShoud = 2; 
							Thread.sleep(iShoud);	
		                
	                
	                
	                } catch (Exception e1) {
	                    e1.printStackTrace();
	                }
            }
        }
        
    }   
    
    /**
     * The thread sees isDecoding on its next check. FrameRate goes back to 9 for the next start.
     */
    public void Decode_stop() throws InterruptedException{    
    	isDecoding = false;
		FrameRate = 9;
		// Taking pRGBBuffer and then the decoder, the same order as the decode thread, frees the
		// decoder only between frames.
		synchronized (pRGBBuffer) {
		if(Decode != null){
    		synchronized (Decode) {
    			Decode.Cleanup();
    			Decode = null;
			}
		}
		}
		
    }
	
	/**
	 * Returns iRate percent of one frame interval (1000/FrameRate ms) in integer math, e.g. (95,
	 * 9) gives 94750/9 = 10527, then /100 = 105.
	 */
	public int GetFrameTime(int iRate, int FrameRate)
	{
		int iRet = (iRate * 1000/FrameRate)/100;		
		return iRet;
	}

    /**
     * Reads up to 10,240 bytes of a fixed file and logs an elapsed time; DecodeLength is never
     * set, so the result is 0.
     */
    public int testMpeg4decode() throws Exception{
        File h264file = new File("/data/test.mp4");
        int DecodeLength = 0;
        try {
            InputStream mpg4stream = new FileInputStream(h264file);
            
            
            ByteBuffer pInBuffer = ByteBuffer.allocate(1024*10);
            pInBuffer.position(0);
            // read may return fewer bytes, or -1 for an empty file, which skips the timing block.
            int datalength = mpg4stream.read(pInBuffer.array(), pInBuffer.position(), 10240);
            
            if(datalength > 0){
                pInBuffer.position(0);
                
                long tmpStartTime = System.currentTimeMillis();
                
                Log.d("Decode","Mpeg4Decode cost time is" + (System.currentTimeMillis() - tmpStartTime) );
                
                pInBuffer = null;
            }
            mpg4stream.close();
            mpg4stream = null;
            
            
        } catch (Exception e) {
            // A missing or unreadable file is printed here and 0 is still returned.
            e.printStackTrace();
        }
        
        
        return DecodeLength;
        
    }
}
