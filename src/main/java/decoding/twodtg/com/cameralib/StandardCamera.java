/*
 * Drives android.hardware.Camera for the decoder. Open picks and sets the preview size and
 * attaches the display; StartCapture registers this object as the preview callback, so every frame
 * goes to the FrameDecoder as NV21 bytes; Close unhooks and releases the camera. Open must run
 * before Width, Height, StartCapture and StartFindFocus, because they read camera and size, which
 * only Open sets. Separately, setView routes the view's key presses to onKey, which calls the
 * trigger listener on the camera key.
 */
package decoding.twodtg.com.cameralib;

import android.content.Context;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.IOException;

/**
 * ICamera over android.hardware.Camera. The trigger is the camera key pressed on the view.
 */
class StandardCamera extends ICamera implements Camera.PreviewCallback, View.OnKeyListener {

	private final FrameDecoder decoder;
	/**
	 * Null until Open and again after Close; Close checks it, so a second call does nothing.
	 */
	Camera camera = null; // package-private: tests hand it preview frames
	private Camera.Size size = null;
	private TriggerListener listener = null;

	StandardCamera(FrameDecoder decoder) {
		this.decoder = decoder;
	}

	@Override
	public void Open(Context context, SurfaceHolder holder, boolean autoFlash, int rotation, CameraImageSize want) throws IOException {
		camera = Camera.open();
		Camera.Parameters params = camera.getParameters();
		// The supported preview size nearest to the one asked for.
		Camera.Size best = null;
		// Distance adds the width gap and the height gap. Asking for 600 x 450 gives 70 for 640 x
		// 480 and 490 for 320 x 240, so 640 x 480 wins. On a tie the earlier size stays, since
		// only a strictly smaller distance replaces it.
		for (Camera.Size s : params.getSupportedPreviewSizes()) {
			if (best == null || Distance(s, want) < Distance(best, want))
				best = s;
		}
		size = best;
		params.setPreviewSize(size.width, size.height);
		// The flash mode is left as it is unless auto flash was asked for.
		if (autoFlash)
			params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
		camera.setParameters(params);
		camera.setDisplayOrientation(rotation);
		camera.setPreviewDisplay(holder);
	}

	private static int Distance(Camera.Size s, CameraImageSize want) {
		return Math.abs(s.width - want.Width) + Math.abs(s.height - want.Height);
	}

	@Override
	public int Width() {
		return size.width;
	}

	@Override
	public int Height() {
		return size.height;
	}

	@Override
	public void StartCapture() {
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// The boolean that OnFrame returns is not used here.
		decoder.OnFrame(data, null);
	}

	@Override
	public void StartFindFocus() {
		camera.autoFocus(null);
	}

	@Override
	public void Close() {
		if (camera == null) return;
		// The callback is cleared before stopping and releasing, so no frame reaches the decoder
		// after release.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	@Override
	public void setView(View v) {
		v.setOnKeyListener(this);
	}

	@Override
	public void setTriggerListener(TriggerListener listener) {
		this.listener = listener;
	}

	@Override
	public void DestroyTriggerListener() {
		listener = null;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Other keys, or any key while no listener is set, return false so the view handles them
		// as usual. The camera key is consumed on both down and up, but the listener fires only on
		// down, so one press counts once.
		if (listener == null || keyCode != KeyEvent.KEYCODE_CAMERA) return false;
		if (event.getAction() == KeyEvent.ACTION_DOWN)
			listener.OnTrigger();
		return true;
	}
}
