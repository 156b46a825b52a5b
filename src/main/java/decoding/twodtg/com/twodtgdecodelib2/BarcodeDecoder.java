/*
 * Wraps a native barcode decoder and allows only one live instance: both factories refuse a second
 * decoder until Destroy clears the static reference, and the constructor pushes the shared static
 * options to the native side. Still images go through DecodeBitmap or DecodeGrayScaleByteArray,
 * which connect the native decoder lazily for the largest size seen, time the call and report
 * success when the native status is zero. For the camera, DecodeCamera opens the camera and starts
 * capture, and frames then arrive through OnFrame or OnFrameAsync, where the volatile decRun flag
 * drops frames while one is being decoded. On success the camera is closed, a beep plays and the
 * delegate is told, after which GetDecodeResult, CodeName and GetBarcodeRect read the native
 * result.
 */
package decoding.twodtg.com.twodtgdecodelib2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

import decoding.twodtg.com.cameralib.CameraImageSize;
import decoding.twodtg.com.cameralib.FrameDecoder;
import decoding.twodtg.com.cameralib.ICamera;
import decoding.twodtg.com.cameralib.TriggerListener;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Timer;
import java.util.TimerTask;

public class BarcodeDecoder implements Runnable, FrameDecoder {

	static {
    	// Both native libraries are loaded when the class initialises, before any native method
    	// below can be called.
    	System.loadLibrary("plusnative"); 
		System.loadLibrary("TwoDtgDecodeLib");
    }
	
	/**
	 * Flags for the 2D symbologies and the linear family, compared by equality in CodeName.
	 * PHARMACODE sets the sign bit, so as an int it is negative.
	 */
	public class BarcodeType
	{
		public static final int LINEAR 		= 0x10000000;
		public static final int QRCODE 		= 0x20000000;
		public static final int DMATRIX	 	= 0x40000000;
		public static final int PHARMACODE  = 0x80000000;
		public static final int GS1DATABAR	= 0x01000000;
		public static final int PDF417		= 0x02000000;
	}
	
  	/**
  	 * Native status codes; only CamApiOk is tested, against the Connect result.
  	 */
  	private final int CamApiOk = 0;
  	private final int ConfigFileNotFound  = 1;
  	private final int LicenceFailed = 2;
  	private final int ReadIdFailed  = 3;

  	/**
  	 * The single live instance: non-null from construction until Destroy, and checked by both
  	 * factories.
  	 */
  	private static BarcodeDecoder  dec = null;
	/**
	 * Shared by every decoder and read only in the constructor, so changes made after a decoder
	 * exists reach the native side only when the next decoder is built.
	 */
	private static BarcodeDecoderOptions options = new BarcodeDecoderOptions();

	private int type = 0;
	/**
	 * Largest frame size the native decoder is connected for; zero means it is not connected.
	 */
	private int MaxImageHeight = 0;
	private int MaxImageWidth  = 0;
	private Context context = null;
	private int decAttemptCount = 0;
	private int decTimeMlsk = 0;
	/**
	 * Running mean in milliseconds; each new time is averaged with the previous mean, and zero
	 * means no sample yet.
	 */
	private int meanDecTimeMlsk = 0;
	private DecodeOkDelegate dlg = null;
	/**
	 * Set while a frame is being decoded; frame callbacks skip new frames while it is true.
	 */
	private volatile boolean decRun = false;
	/**
	 * True from a successful DecodeCamera until CloseCamera.
	 */
	private volatile boolean decodeCam = false;
	/**
	 * Count of consecutive misses, which the threaded path resets on each refocus.
	 */
	private volatile int decCount = 0;
	/**
	 * Luminance copy of the latest YUV frame, read by the decode thread.
	 */
	private volatile byte[] camImageBuf = null;
	private volatile Bitmap camImage = null;
	private volatile ICamera cam = null;
	private MediaPlayer mp = null;
	
	private native int Connect(Context context, int type, int MaxWidth, int MaxHeight);
	private native void Disconnect();
	private native int[] getDecodedChars();
	private native int Decode(Bitmap bmp, int w, int h);
	private native int DecodeGrayArray(byte[] image, int w, int h);
	private native int getCodeType();
	private native int setOption(int OptCode, int OptVal);
	private native int[] getLabelRect();

	// protected constructor
	protected BarcodeDecoder(Context context, int type, boolean CreateCam)
	{
		this.type = type;
		this.context = context;

		if(CreateCam)
		{
			// The camera is given this decoder as its frame callback.
			cam = ICamera.Create(context, this, false);
		}

		dec = this;
		// Native options are set here, before Connect runs on the first decode.
		SetDecoderOptions();				
	}

	// Decoder Builder
	public static BarcodeDecoder CreateDecoderForCamera(Context context, int type) throws DecoderException
	{
		if(dec!= null)
		{
			throw new DecoderException("BarcodeDecoder Exists!");
		}
		
		return new BarcodeDecoder(context, type, true);
	}

	// Decoder Builder
	public static BarcodeDecoder CreateDecoderForImages(Context context, int type) throws DecoderException
	{
		if(dec!= null)
		{
			throw new DecoderException("BarcodeDecoder Exists!");
		}
		
		return new BarcodeDecoder(context, type, false);
	}
	
	// Global static Decoder Options 
	public static BarcodeDecoderOptions Options()
	{
		return BarcodeDecoder.options;
	}
	
	//Destroy Decoder
	public void Destroy()
	{
		// The camera is stopped before the native side is disconnected. Clearing dec afterwards
		// lets a new decoder be created.
		if(cam != null)
		{
			StopDecodeCamera();
			cam.DestroyTriggerListener();
			cam = null;
		}
		
		Disconnect();
		
		if(mp != null) {
			mp.release();
		}
		mp = null;
		dec = null;
	}

	public static boolean isStandardCamera()
	{
		return ICamera.isStandardCamera();
	}

	public void setTriggerListener(TriggerListener tlist)
	{
		// An image-only decoder has no camera and ignores the listener; null removes the current
		// listener.
		if(cam == null) return;

		if(tlist == null) {
			cam.DestroyTriggerListener();
		} else {
			cam.setTriggerListener(tlist);
		}

	}

	public void setVideoView(View v)
	{
		if(cam == null) return;

		cam.setView(v);
	}

	// Create Native Decoder
	private void CreateDecoder(int MaxWidth, int MaxHeight) throws DecoderException
	{
		// Reconnects only when either dimension grows, and then stores the new pair as the
		// maximum. For example, 640x480 then 1280x720 reconnects, and a later 640x480 does not.
		// 1280x720 followed by 720x1280 also reconnects, because the height grew, and the width
		// maximum drops to 720. A failed connect throws, and the next call connects again.
		if ((MaxHeight > this.MaxImageHeight) || (MaxWidth > this.MaxImageWidth)) {
			this.MaxImageHeight = MaxHeight;
			this.MaxImageWidth = MaxWidth;
			
			int res = Connect(this.context, this.type,  MaxWidth, MaxHeight);
			if (res != CamApiOk) {
				this.MaxImageHeight = 0;
				this.MaxImageWidth = 0;
				throw new DecoderException("Failed connect decoder! Status " + res);
			}
		}
	}

	public ICamera getCamera()
	{
		return cam;
	}



	public String CodeName()
	{
		// 2D flags are matched first; any other value is looked up among the linear subtype codes
		// 1 to 9, and an unknown value gives an empty string.
		int type = getCodeType();
		if(type == BarcodeType.QRCODE)
			return "QRCode";
		if(type == BarcodeType.DMATRIX)
			return "Data Matrix";
		if(type == BarcodeType.PHARMACODE)
			return "PharmaCode";
		if(type == BarcodeType.GS1DATABAR)
			return "GS1 Databar";
		if(type == BarcodeType.PDF417)
			return "PDF417";

		switch(type){
			case TC_TCODE128:
				return "Code 128";
			case TC_TCODE39:
				return "Code 39";
			case TC_TCODABAR:
				return "Codabar";
			case TC_TINTERLEAVED:
				return "Interleaved";
			case TC_TEAN13:
				return "Ean 13";
			case TC_TEAN8:
				return "Ean 8";
			case TC_TUPCE:
				return "Upce";
			case TC_TPOSTNET:
				return "Postnet";
			case TC_TIMB:
				return "Imb";
		}
		return "";
	}
	// API Decode Bitmap
	public boolean DecodeBitmap(Bitmap bmp) throws DecoderException
	{
		int w = bmp.getWidth();
		int h = bmp.getHeight();
		// The measured time includes any native reconnect done by CreateDecoder, so the first call
		// or a larger image reads slower.
		long beginTime = SystemClock.elapsedRealtime();
		CreateDecoder(w, h);
		int res = Decode(bmp, w,  h);
		
		this.decTimeMlsk = (int)(SystemClock.elapsedRealtime() - beginTime);
		
		// Halving average: times of 40, then 60, then 20 give means of 40, 50 and 35. A measured 0
		// ms leaves the mean at 0, so the next time replaces it.
		if(meanDecTimeMlsk == 0)
			meanDecTimeMlsk = this.decTimeMlsk;
		else
			meanDecTimeMlsk = (this.decTimeMlsk + meanDecTimeMlsk)/2; 
		
		// Native status 0 means a code was found.
		if(res == 0)
			return true;
		return false;
	}

	// API Decode Image
	public boolean DecodeGrayScaleByteArray(byte[] image, int w, int h) throws  DecoderException {
		long beginTime = SystemClock.elapsedRealtime();
		CreateDecoder(w, h);
		int res = DecodeGrayArray(image, w, h);

		this.decTimeMlsk = (int)(SystemClock.elapsedRealtime() - beginTime);

		if(meanDecTimeMlsk == 0)
			meanDecTimeMlsk = this.decTimeMlsk;
		else
			meanDecTimeMlsk = (this.decTimeMlsk + meanDecTimeMlsk)/2;

		if(res == 0)
			return true;
		return false;
	}

	// API Open Camera and start decoding
	public boolean DecodeCamera(SurfaceHolder holder, DecodeOkDelegate dlgVal, boolean auto_flash, CameraImageSize CameraSize) throws DecoderException
	{
		// Returns false for an image-only decoder, and true without reopening when the camera is
		// already decoding.
		if(cam == null) return false;

		if(decodeCam) {
			return true;
		}
		decRun = false;
		this.dlg = dlgVal;
		try {
			// Statistics restart with each camera session.
			decCount = 0;
			decAttemptCount = 0;
			this.decTimeMlsk = 0;
			this.meanDecTimeMlsk = 0;
			
			// Any earlier session is closed before the camera opens again.
			CloseCamera();

			// Rotation passed to the camera: 90 for portrait, 180 for landscape, 0 when the
			// orientation is undefined.
			int rotation = 90;
			int orientation = context.getResources().getConfiguration().orientation;
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				rotation = 180;
			} else if (orientation == Configuration.ORIENTATION_UNDEFINED) {
				rotation = 0;
			}

			if(cam == null) {
				Failed("DecodeCamera cam == null!");
				return false;
			}
			cam.Open(this.context, holder, auto_flash, rotation, CameraSize);

			// The native decoder is sized from the opened camera's frame size before capture
			// starts, so the first frame can be decoded.
			CreateDecoder(cam.Width(), cam.Height());

			cam.StartCapture();
		}
		catch(DecoderException e)
		{
			// Both failure paths close the camera, so decodeCam stays false; any other exception
			// is wrapped in a DecoderException.
			Failed("Failed DecodeCamera: ", e);
			this.StopDecodeCamera();
			throw e;
		}
		catch (Exception e)
		{
			this.StopDecodeCamera();
			Failed("Failed DecodeCamera: ", e);
			throw new DecoderException("Failed open camera!\n" + e.getMessage());
		}

		// Set only after capture starts, so a failed open lets a later call retry.
		decodeCam = true;

		return true;
	}

	//for decode thread
	@Override
	public void run() {
		// Body of the thread that OnFrameAsync starts; decRun is already set by then.
		if(cam == null) return;
		decRun = true;
		try {
			decAttemptCount++;
			boolean res;
			// A non-null gray buffer is preferred over the stored bitmap.
			if (this.camImageBuf != null)
				res = this.DecodeGrayScaleByteArray(this.camImageBuf, cam.Width(), cam.Height());
			else
				res = this.DecodeBitmap(this.camImage);

			if (res) {
				this.StopDecodeCamera();
				Sound();

				this.dlg.DecodeOK();
			} else {
				decCount++;
				// Every third consecutive miss asks the camera to refocus and restarts the count.
				if (decCount >= 3) {
					cam.StartFindFocus();
					decCount = 0;
				}
			}
		}
		catch(Exception e)
		{
			Failed("Failed decode loop: ", e);
		}
		// Cleared after the attempt, whether it succeeded or threw, so the next frame is accepted.
		decRun = false;
	}

	private void Sound()
	{
		// The player is created on the first success and reused after that; Destroy releases it.
		if(mp == null)
			mp = MediaPlayer.create(this.context, R.raw.beep);
		mp.start();
	}

	// API Stop Decode Camera
	public void StopDecodeCamera()
	{
		this.CloseCamera();
	}

	// Camera frame callback
	public boolean OnFrame(byte[] data, Bitmap image) {
		// Decodes on the caller's thread. Returns true only when this frame decoded, and false for
		// a dropped, missed or failed frame.
		if(decRun) return false;
		if(cam == null) return false;
		try
		{
			decRun = true;
			decAttemptCount++;
			boolean res = false;
			if (data != null)
				res = DecodeGrayScaleByteArray(data, cam.Width(), cam.Height());
			else
			  res = DecodeBitmap(image);
			
			if(res)
			{
	       		StopDecodeCamera();
	    		Sound();

	    		dlg.DecodeOK();
	    		decRun = false;
	    		return true;
			}
			else 
				decCount++;

			decRun = false;
			return false;
		}
		catch (Exception e)
		{
			Failed("OnFrame: ", e);
			decRun = false;
		}
		return false;
	}

	// Decode camera frame on a separate thread
	void OnFrameAsync(byte[] data) {
		try
		{
			if(decRun) return;
			decRun = true;

			// The decode thread works on this copy and not on the camera's array.
			decodeYUV420SP(data, cam.Width(), cam.Height());

			Thread decThread = new Thread(this);
			decThread.start();
		}
		catch (Exception e)
		{
			Failed("OnFrameAsync: ", e);
			decRun = false;
		}
	}

	// Decode camera bitmap on a separate thread
	void OnFrameAsync(Bitmap data) {
		try
		{
			if(decRun) return;
			decRun = true;

			// The bitmap is kept by reference for the decode thread.
			this.camImage = data;

			Thread decThread = new Thread(this);
			decThread.start();
		}
		catch (Exception e)
		{
			Failed("OnFrameAsync: ", e);
			decRun = false;
		}
	}

	// Copies the Y (luminance) plane into the grayscale buffer
	void decodeYUV420SP(byte [] yuv420sp, int width, int height)
	{
		// Sized from the camera dimensions when the first frame arrives, and again when they change.
		if (camImageBuf == null || camImageBuf.length != cam.Width() * cam.Height())
			camImageBuf = new byte[cam.Width() * cam.Height()];

		// In YUV420SP the first width*height bytes are the Y plane; a 640x480 frame copies 307200
		// bytes and leaves the interleaved chroma behind.
		for (int i=0; i < width*height; i++)
		{
			camImageBuf[i] = yuv420sp[i];
		}
	}

	// Internal Method for Close Camera
	private void CloseCamera()
	{
		try
		{
			if(cam == null) return;
			cam.Close();
		}
		catch (Exception e)
		{
			Failed("Failed CloseCamera: ", e);
		}
		// Also reached when Close throws; a null camera returns before this point.
		camImage = null;
		decodeCam = false;
	}

	// API Get Decode Result
	public String GetDecodeResult(Charset charset) throws UnsupportedEncodingException
	{
		int[] chars = this.getDecodedChars();
		if(chars == null) return null;
		// If every value fits in a byte, the result is decoded as bytes in the given charset;
		// otherwise each value becomes one UTF-16 char. An empty array gives an empty string.
		boolean simple = true;
		for(int i = 0; i < chars.length; i++)
		{
			if(chars[i] > 255) {
				simple = false;
				break;
			}
		}
		if(simple)
		{
			byte[] buf = new byte[chars.length];
			for(int i = 0; i < chars.length; i++)
			{
				// Values from 128 to 255 become negative bytes with the same bit pattern, so 200
				// becomes -56, which the charset then decodes.
				buf[i] = (byte)chars[i];
			}
			chars = null;

			return  new String(buf, charset);
		}
		else
		{
			StringBuilder res = new StringBuilder(chars.length);

			for(int i = 0; i < chars.length; i++)
			{
				res.append((char)chars[i]);
			}

			chars = null;
			return  res.toString();
		}
	}

	// API Get Barcode Rect
	public Point[] GetBarcodeRect()
	{
		Point[] res = new Point[4];
		// The native data holds four corners as eight ints, each pair with y first and then x; it
		// is null when no rectangle is available.
		int[] buf = getLabelRect();
		
		if(buf == null)
			return null;

		for(int i = 0; i <4; i++)
		{
			res[i] = new Point();
			res[i].y = buf[i*2];
			res[i].x = buf[i*2 + 1];
		}
		return res;
	}

	// Internal Method for set options
	private void SetDecoderOptions()
	{
		// Option codes 0 to 6, each paired with the shared options' current value.
		setOption(DataMatrix_LabelMode, options.DataMatrix_LabelMode);
		setOption(DataMatrix_SpeedMode, options.DataMatrix_SpeedMode);
		setOption(DataMatrix_FilterMode, options.DataMatrix_FilterMode);

		setOption(QRCode_QuietZone, options.QRCode_QuietZone);
		setOption(QRCode_Symbology, options.QRCode_Symbology);
		setOption(QRCode_CellColor, options.QRCode_CellColor);
		setOption(QRCode_FilterMode, options.QRCode_FilterMode);
	}

	// API Get Camera Frames Decode Count
	public int GetCameraFrameDecodeAttemptCount()
	{
		return this.decAttemptCount;
	}

	// API Get Frame Decode Time 
	public int GetDecodeTimeMlsk()
	{
		return this.decTimeMlsk;
	}

	// API Mean Frame Decode Time
	public int GetMeanDecodeTimeMlsk()
	{
		return this.meanDecTimeMlsk;
	}

	void Failed(String msg)
    {
        Log.e(LOG_PREF, msg);
    }

    static void Failed2(String msg)
    {
        Log.e(LOG_PREF, msg);
    }

    static void Failed2(String msg, Exception e)
    {
        Log.e(LOG_PREF, msg + " " + e.getMessage());
        Log.e(LOG_PREF, Log.getStackTraceString(e));
    }

    void Failed(String msg, Exception e)
    {
        Log.e(LOG_PREF, msg + " " + e.getMessage());
        Log.e(LOG_PREF, Log.getStackTraceString(e));
    }

    void Trace(String msg)
    {
        // Trace also logs at error level.
        Log.e(LOG_PREF, msg);
    }

    private void MessageBox(String msg, final String caption) {

		try {
	        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
	        alertDialog.setTitle(caption);
	        alertDialog.setMessage(msg);
	        alertDialog.show();
	
	        // hide after one second
	        final Timer t = new Timer();
	        // The timer runs on its own thread, dismisses the dialog after 1000 ms and then
	        // cancels itself; a failure to show the dialog is ignored.
	        t.schedule(new TimerTask() {
	            public void run() {
	                alertDialog.dismiss();
	                t.cancel();
	            }
	        }, 1000); 
		}
		catch (Exception e)
		{
			
		}
        
    }
    protected String ByteArrayToString(byte[] bytes, Charset charset)
	{
		return new String(bytes, charset);
	}
	
	protected String IntArrayToString(int[] chars)
	{
		StringBuilder res = new StringBuilder(chars.length);
		
		for(int i = 0; i < chars.length; i++)
		{
			// Each int is cast to one char, so values above 0xFFFF lose their high bits.
			res.append((char)chars[i]);
		}
		return  res.toString();
	}

	/**
	 * Linear subtype codes returned by getCodeType.
	 */
	private static final int TC_TCODE128 		=  1;
	private static final int TC_TCODE39 		=  2;
	private static final int TC_TCODABAR 		=  3;
	private static final int TC_TINTERLEAVED    =  4;
	private static final int TC_TEAN13 			=  5;
	private static final int TC_TEAN8 			=  6;
	private static final int TC_TUPCE           =  7;
	private static final int TC_TPOSTNET  		=  8;
	private static final int TC_TIMB            =  9;
	/**
	 * Option codes passed to the native setOption.
	 */
	private static final int DataMatrix_LabelMode   = 0;
	private static final int DataMatrix_SpeedMode   = 1;
	private static final int DataMatrix_FilterMode   = 2;

	private static final int QRCode_QuietZone   = 3;
	private static final int QRCode_Symbology   = 4;
	private static final int QRCode_CellColor   = 5;
	private static final int QRCode_FilterMode   = 6;
	private static final String LOG_PREF = "DecodeLib";
}
