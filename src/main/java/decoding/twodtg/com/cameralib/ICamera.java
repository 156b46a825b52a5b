package decoding.twodtg.com.cameralib;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.IOException;

/**
 * A camera that hands its preview frames to a FrameDecoder.
 */
public abstract class ICamera {

	public static ICamera Create(Context context, FrameDecoder decoder, boolean unused) {
		return new StandardCamera(decoder);
	}

	// True when the device reports a camera to android.hardware.Camera.
	public static boolean isStandardCamera() {
		return Camera.getNumberOfCameras() > 0;
	}

	public abstract void Open(Context context, SurfaceHolder holder, boolean autoFlash, int rotation, CameraImageSize size) throws IOException;
	public abstract int Width();
	public abstract int Height();
	public abstract void StartCapture();
	public abstract void StartFindFocus();
	public abstract void Close();
	public abstract void setView(View v);
	public abstract void setTriggerListener(TriggerListener listener);
	public abstract void DestroyTriggerListener();
}
