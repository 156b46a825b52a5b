/*
 * Tests still-image decoding through BarcodeDecoder: bitmaps and gray frames built by Codes are
 * decoded, and the code name, UTF-8 text and corner points are checked. Options are global and
 * read when a decoder is created, so destroy resets QRCode_CellColor after each test as well as
 * destroying the decoder. One test swaps in a shadow whose Connect fails, to show that the failure
 * comes out as a DecoderException on decode rather than at creation.
 */
package decoding.twodtg.com.twodtgdecodelib2;

import static com.google.zxing.BarcodeFormat.CODE_128;
import static com.google.zxing.BarcodeFormat.QR_CODE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import decoding.twodtg.com.stubs.ShadowBarcodeDecoder;
import decoding.twodtg.com.twodtgdecodelib2.BarcodeDecoder.BarcodeType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class BarcodeDecoderTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private BarcodeDecoder decoder = null;

	@After
	public void destroy() {
		if (decoder != null) decoder.Destroy();
		BarcodeDecoder.Options().QRCode_CellColor = BarcodeDecoderOptions.QRCodeCellColor.QRCL_ANY;
	}

	@Test
	public void decodesStillImages() throws Exception {
		decoder = BarcodeDecoder.CreateDecoderForImages(context, BarcodeType.QRCODE | BarcodeType.LINEAR);

		assertTrue(decoder.DecodeBitmap(Codes.ImageOf("Grüße QR", QR_CODE, false)));
		assertEquals("QRCode", decoder.CodeName());
		assertEquals("Grüße QR", decoder.GetDecodeResult(UTF_8));
		// All the QR corners lie strictly inside the 200 x 200 image.
		for (Point p : decoder.GetBarcodeRect())
			assertTrue(p.x > 0 && p.y > 0 && p.x < 200 && p.y < 200);

		assertTrue(decoder.DecodeBitmap(Codes.ImageOf("ABC-123", CODE_128, false)));
		assertEquals("Code 128", decoder.CodeName());
		assertEquals("ABC-123", decoder.GetDecodeResult(UTF_8));
		// The bars run across the 200 x 200 image: the corners, y first, lie far apart in x.
		Point[] corners = decoder.GetBarcodeRect();
		assertTrue(corners[1].x - corners[0].x > 50);

		// A blank, fully transparent bitmap holds no code, so DecodeBitmap returns false rather
		// than throwing.
		assertFalse(decoder.DecodeBitmap(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
	}

	// The native side reports that its configuration file is missing.
	@Implements(BarcodeDecoder.class)
	public static class ShadowConfigFileNotFound extends ShadowBarcodeDecoder {
		/**
		 * Only Connect is replaced; the other native methods stay as in ShadowBarcodeDecoder.
		 * Returning 1 instead of 0 makes the connect fail.
		 */
		@Implementation
		protected int Connect(Context context, int type, int MaxWidth, int MaxHeight) {
			return 1;
		}
	}

	@Test
	@Config(shadows = ShadowConfigFileNotFound.class)
	public void failedConnectThrowsOnEveryDecode() throws Exception {
		// Creating the decoder succeeds even though Connect fails; the error only comes on decode.
		decoder = BarcodeDecoder.CreateDecoderForImages(context, BarcodeType.QRCODE);
		Bitmap image = Codes.ImageOf("QR", QR_CODE, false);

		assertThrows(DecoderException.class, () -> decoder.DecodeBitmap(image));
		// A second decode throws again, so the first attempt does not clear the failure.
		assertThrows(DecoderException.class, () -> decoder.DecodeBitmap(image));
	}

	@Test
	public void decodesGrayFrame() throws Exception {
		decoder = BarcodeDecoder.CreateDecoderForImages(context, BarcodeType.QRCODE);

		// The 200 x 200 QR image sits in the top-left of a white 320 x 240 frame, which is passed
		// with its own size.
		assertTrue(decoder.DecodeGrayScaleByteArray(Codes.FrameOf(Codes.ImageOf("gray", QR_CODE, false), 320, 240), 320, 240));
		assertEquals("QRCode", decoder.CodeName());
		assertEquals("gray", decoder.GetDecodeResult(UTF_8));
	}

	@Test
	public void decodesOnlyTheTypesAskedFor() throws Exception {
		decoder = BarcodeDecoder.CreateDecoderForImages(context, BarcodeType.QRCODE);

		// CODE_128 is a linear type and only QR codes were asked for, so nothing is found, and the
		// result and the corners are null afterwards.
		assertFalse(decoder.DecodeBitmap(Codes.ImageOf("ABC-123", CODE_128, false)));
		assertNull(decoder.GetDecodeResult(UTF_8));
		assertNull(decoder.GetBarcodeRect());
	}

	@Test
	public void optionsReachOnlyDecodersCreatedAfter() throws Exception {
		Bitmap lightOnDark = Codes.ImageOf("light on dark", QR_CODE, true);
		// Black-on-white is set before creation and white-on-black right after. The first decoder
		// keeps black-on-white, so it misses the light-on-dark code; only a decoder made after the
		// change reads it.
		BarcodeDecoder.Options().QRCode_CellColor = BarcodeDecoderOptions.QRCodeCellColor.QRCL_BLACKONWHITE;
		decoder = BarcodeDecoder.CreateDecoderForImages(context, BarcodeType.QRCODE);
		BarcodeDecoder.Options().QRCode_CellColor = BarcodeDecoderOptions.QRCodeCellColor.QRCL_WHITEONBLACK;

		assertFalse(decoder.DecodeBitmap(lightOnDark));

		// Destroyed first, since a second decoder can't be created while this one exists.
		decoder.Destroy();
		decoder = BarcodeDecoder.CreateDecoderForImages(context, BarcodeType.QRCODE);
		assertTrue(decoder.DecodeBitmap(lightOnDark));
		assertEquals("light on dark", decoder.GetDecodeResult(UTF_8));
	}

	@Test
	public void oneDecoderAtATime() throws Exception {
		decoder = BarcodeDecoder.CreateDecoderForImages(context, BarcodeType.QRCODE);

		// Both kinds of decoder are refused while the first one exists; once it is destroyed,
		// creation works again.
		assertThrows(DecoderException.class, () -> BarcodeDecoder.CreateDecoderForImages(context, BarcodeType.QRCODE));
		assertThrows(DecoderException.class, () -> BarcodeDecoder.CreateDecoderForCamera(context, BarcodeType.QRCODE));

		decoder.Destroy();
		decoder = BarcodeDecoder.CreateDecoderForImages(context, BarcodeType.QRCODE);
	}
}
