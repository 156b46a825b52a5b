/*
 * Runs the decoding library end to end under Robolectric, the way an app would: first still images
 * from files, then one camera frame, then the licence queries. The image decoder is destroyed
 * before the camera decoder is made, since BarcodeDecoderTest shows a second decoder can't be
 * created while one exists. DecodeCamera must come before getCamera, because the camera's chosen
 * preview size is what the frame is built to. That frame goes in through the preview callback, and
 * a found code reaches Print through the lambda passed to DecodeCamera.
 */
package decoding.twodtg.com.example;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.view.SurfaceView;

import decoding.twodtg.com.cameralib.CameraImageSize;
import decoding.twodtg.com.cameralib.ICamera;
import decoding.twodtg.com.twodtgdecodelib2.BarcodeDecoder;
import decoding.twodtg.com.twodtgdecodelib2.BarcodeDecoder.BarcodeType;
import decoding.twodtg.com.twodtgdecodelib2.BarcodeDecoderLibrary;
import decoding.twodtg.com.twodtgdecodelib2.BarcodeDecoderOptions;
import decoding.twodtg.com.twodtgdecodelib2.Codes;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The library as an app calls it, with Robolectric as the host:
 * mvn test -Dtest=ScanExample [-Dimages=a.png,b.png]
 */
@RunWith(RobolectricTestRunner.class)
public class ScanExample {

	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The host's part: the media for the beep and a camera on the device.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// Registers camera 0 so the camera decoder below has a camera to open. CameraTest shows
		// isStandardCamera is false until one is added.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// A comma-separated list from -Dimages, with one sample file as the default. The first
		// entry also feeds the camera frame further down.
		String[] files = System.getProperty("images", "example/sample.png").split(",");
		int types = BarcodeType.LINEAR | BarcodeType.QRCODE | BarcodeType.DMATRIX | BarcodeType.GS1DATABAR | BarcodeType.PDF417;

		// Options are read when a decoder is created, and BarcodeDecoderTest shows later changes
		// don't reach an existing one, so this is set before both decoders are made.
		BarcodeDecoder.Options().QRCode_CellColor = BarcodeDecoderOptions.QRCodeCellColor.QRCL_ANY;
		BarcodeDecoder decoder = BarcodeDecoder.CreateDecoderForImages(context, types);
		for (String file : files) {
			// A false result means no code was found; the decode time is printed either way.
			if (decoder.DecodeBitmap(BitmapFactory.decodeFile(file)))
				Print(file, decoder);
			else
				System.out.println(file + ": no code");
			System.out.println("  in " + decoder.GetDecodeTimeMlsk() + " ms");
		}
		decoder.Destroy();

		BarcodeDecoder camDecoder = BarcodeDecoder.CreateDecoderForCamera(context, types);
		// true asks for auto flash, which CameraTest checks as FLASH_MODE_AUTO. 640 x 480 is only
		// the size asked for, and the camera takes the nearest supported size.
		camDecoder.DecodeCamera(new SurfaceView(context).getHolder(), () -> Print("camera", camDecoder), true, new CameraImageSize(640, 480));
		// The host hands the camera one preview frame that holds the first image.
		ICamera camera = camDecoder.getCamera();
		// The frame must match the camera's chosen size, which can differ from 640 x 480. The
		// image fills its top-left corner and the rest is white.
		byte[] frame = Codes.FrameOf(BitmapFactory.decodeFile(files[0]), camera.Width(), camera.Height());
		((Camera.PreviewCallback) camera).onPreviewFrame(frame, null);
		camDecoder.Destroy();

		// The licence calls take an Activity, so a real one is built and set up.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BarcodeDecoderLibrary library = new BarcodeDecoderLibrary();
		System.out.println("activated: " + library.isActivated(activity) + ", evaluation day " + library.EvaluationDayCount(activity)
				+ ", user codes " + library.UserCode1(activity) + " " + library.UserCode2(activity));
	}

	/**
	 * Prints the code name, the text read as UTF-8 and the corner points. The catch covers
	 * GetDecodeResult's declared exception: the error is printed and the run goes on.
	 */
	private static void Print(String source, BarcodeDecoder decoder) {
		try {
			System.out.println(source + ": " + decoder.CodeName() + " \"" + decoder.GetDecodeResult(UTF_8) + "\" at "
					+ Arrays.toString(decoder.GetBarcodeRect()));
		} catch (java.io.UnsupportedEncodingException e) {
			System.out.println(source + ": " + e);
		}
	}
}
