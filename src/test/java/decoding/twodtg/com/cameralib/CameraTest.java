/*
 * Tests the camera path through BarcodeDecoder under Robolectric. Frames are pushed into the
 * opened camera through ShadowCamera's preview callback, and the test reaches that android Camera
 * through StandardCamera's package-private field, which is why it sits in the cameralib package.
 * Each test stores its decoder in the field so that destroy releases it after the test. The
 * counter calls counts both found-code callbacks and trigger presses.
 */
package decoding.twodtg.com.cameralib;

import static com.google.zxing.BarcodeFormat.QR_CODE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import decoding.twodtg.com.twodtgdecodelib2.BarcodeDecoder;
import decoding.twodtg.com.twodtgdecodelib2.BarcodeDecoder.BarcodeType;
import decoding.twodtg.com.twodtgdecodelib2.Codes;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SurfaceHolder holder = new SurfaceView(context).getHolder();
	/**
	 * 600 x 450 is asked for; the nearest supported size of the shadow camera is 640 x 480, as the
	 * Width check shows.
	 */
	private final CameraImageSize size = new CameraImageSize(600, 450);
	private BarcodeDecoder decoder = null;
	private int calls = 0;

	@After
	public void destroy() {
		if (decoder != null) decoder.Destroy();
	}

	private Camera OpenedCamera() {
		return ((StandardCamera) decoder.getCamera()).camera;
	}

	@Test
	public void scanDecodesFramesUntilACodeIsFound() throws Exception {
		// A one-element array, so the create listener can hand out the beep's media player shadow,
		// which is checked after a code is found.
		ShadowMediaPlayer[] beep = new ShadowMediaPlayer[1];
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> beep[0] = shadow);
		decoder = BarcodeDecoder.CreateDecoderForCamera(context, BarcodeType.QRCODE);

		assertTrue(decoder.DecodeCamera(holder, () -> calls++, true, size));
		ShadowCamera camera = shadowOf(OpenedCamera());
		assertEquals(640, decoder.getCamera().Width());
		assertEquals(Camera.Parameters.FLASH_MODE_AUTO, OpenedCamera().getParameters().getFlashMode());
		// A blank 640 x 480 NV21 frame (the Y plane plus half as much chroma) holds no code. It
		// gives no callback, but it counts as one attempt.
		camera.invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
		assertEquals(0, calls);
		assertEquals(1, decoder.GetCameraFrameDecodeAttemptCount());
		// A frame whose decode throws does not stop the frames after it.
		camera.invokePreviewCallback(new byte[10]);

		// This frame holds a QR code in its top-left corner. It gives one callback and a third
		// attempt, since the short frame counted too; it also starts the beep and releases the
		// camera.
		camera.invokePreviewCallback(Codes.FrameOf(Codes.ImageOf("camera", QR_CODE, false), 640, 480));
		assertEquals(1, calls);
		assertEquals(3, decoder.GetCameraFrameDecodeAttemptCount());
		assertEquals(ShadowMediaPlayer.State.STARTED, beep[0].getState());
		assertTrue(camera.isReleased());
		assertEquals("QRCode", decoder.CodeName());
		assertEquals("camera", decoder.GetDecodeResult(UTF_8));
	}

	@Test
	public void stopDecodeCameraReleasesTheCamera() throws Exception {
		BarcodeDecoder images = BarcodeDecoder.CreateDecoderForImages(context, BarcodeType.QRCODE);
		// A decoder made for images refuses DecodeCamera by returning false rather than throwing.
		assertFalse(images.DecodeCamera(holder, () -> calls++, false, size));
		images.Destroy();

		decoder = BarcodeDecoder.CreateDecoderForCamera(context, BarcodeType.QRCODE);
		assertTrue(decoder.DecodeCamera(holder, () -> calls++, false, size));
		// Taken before stopping, because Close sets the field to null.
		Camera camera = OpenedCamera();
		decoder.StopDecodeCamera();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void cameraKeyCallsTheTriggerListener() throws Exception {
		decoder = BarcodeDecoder.CreateDecoderForCamera(context, BarcodeType.QRCODE);
		View view = new View(context);
		// The key reaches the listener without DecodeCamera ever being called.
		decoder.setVideoView(view);
		decoder.setTriggerListener(() -> calls++);

		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		assertEquals(1, calls);

		// Once null is set, the press reaches no listener and the count stays at 1.
		decoder.setTriggerListener(null);
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		assertEquals(1, calls);
	}

	@Test
	public void standardCameraIsOneThatTheDeviceReports() {
		// Robolectric reports no cameras until one is registered, so the same call turns from
		// false to true.
		assertFalse(BarcodeDecoder.isStandardCamera());
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		assertTrue(BarcodeDecoder.isStandardCamera());
	}
}
