package decoding.twodtg.com.twodtgdecodelib2;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Arrays;

/** Images and camera frames holding a code, for the tests and the example. */
public class Codes {

	public static Bitmap ImageOf(String text, BarcodeFormat format, boolean lightOnDark) throws WriterException {
		BitMatrix m = new MultiFormatWriter().encode(text, format, 200, 200);
		int w = m.getWidth(), h = m.getHeight();
		int[] pixels = new int[w * h];
		for (int i = 0; i < pixels.length; i++)
			pixels[i] = m.get(i % w, i / w) != lightOnDark ? Color.BLACK : Color.WHITE;
		return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
	}

	// An NV21 frame of w x h, white but for the image in its top left corner.
	public static byte[] FrameOf(Bitmap image, int w, int h) {
		byte[] frame = new byte[w * h * 3 / 2];
		Arrays.fill(frame, 0, w * h, (byte) 255);
		for (int y = 0; y < Math.min(h, image.getHeight()); y++)
			for (int x = 0; x < Math.min(w, image.getWidth()); x++)
				frame[y * w + x] = (byte) Color.green(image.getPixel(x, y));
		return frame;
	}
}
