package decoding.twodtg.com.cameralib;

import android.graphics.Bitmap;

/**
 * Takes each preview frame of the camera: the NV21 bytes, or a bitmap where data is null.
 * Returns true when the frame was decoded.
 */
public interface FrameDecoder {
	boolean OnFrame(byte[] data, Bitmap image);
}
