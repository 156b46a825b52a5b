/*
 * Stand-in for the native libraries plusnative and TwoDtgDecodeLib, which can't be had: a Robolectric
 * shadow that serves BarcodeDecoder's native methods and hands the decoding itself to ZXing.
 * ZXing reads no Pharmacode, Postnet or IMb.
 */
package decoding.twodtg.com.stubs;

import static com.google.zxing.BarcodeFormat.*;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;

import decoding.twodtg.com.twodtgdecodelib2.BarcodeDecoder;
import decoding.twodtg.com.twodtgdecodelib2.BarcodeDecoder.BarcodeType;
import decoding.twodtg.com.twodtgdecodelib2.BarcodeDecoderOptions.QRCodeCellColor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BarcodeDecoder.class)
public class ShadowBarcodeDecoder {

	// The linear codes, numbered as CodeName reads them: index + 1.
	private static final List<BarcodeFormat> LINEAR = List.of(CODE_128, CODE_39, CODABAR, ITF, EAN_13, EAN_8, UPC_E);
	private static final Map<Integer, List<BarcodeFormat>> TWO_D = Map.of(
			BarcodeType.QRCODE, List.of(QR_CODE),
			BarcodeType.DMATRIX, List.of(DATA_MATRIX),
			BarcodeType.GS1DATABAR, List.of(RSS_14, RSS_EXPANDED),
			BarcodeType.PDF417, List.of(PDF_417));
	private static final int QRCode_CellColor = 5;

	private final int[] options = new int[7];
	private int type = 0;
	private Result result = null;

	@Implementation
	protected int setOption(int OptCode, int OptVal) {
		options[OptCode] = OptVal;
		return 0;
	}

	@Implementation
	protected int Connect(Context context, int type, int MaxWidth, int MaxHeight) {
		this.type = type;
		return 0;
	}

	@Implementation
	protected void Disconnect() {
		type = 0;
		result = null;
	}

	@Implementation
	protected int Decode(Bitmap bmp, int w, int h) {
		int[] pixels = new int[w * h];
		bmp.getPixels(pixels, 0, w, 0, 0, w, h);
		return Find(new RGBLuminanceSource(w, h, pixels));
	}

	@Implementation
	protected int DecodeGrayArray(byte[] image, int w, int h) {
		return Find(new PlanarYUVLuminanceSource(image, w, h, 0, 0, w, h, false));
	}

	// 0 when a code of the connected types is found, 1 when none is.
	private int Find(LuminanceSource source) {
		result = null;
		List<BarcodeFormat> formats = new ArrayList<>();
		if ((type & BarcodeType.LINEAR) != 0)
			formats.addAll(LINEAR);
		TWO_D.forEach((flag, f) -> {
			if ((type & flag) != 0) formats.addAll(f);
		});
		if (formats.isEmpty()) return 1;

		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
		hints.put(DecodeHintType.TRY_HARDER, true);
		if (options[QRCode_CellColor] == QRCodeCellColor.QRCL_WHITEONBLACK)
			source = source.invert();
		else if (options[QRCode_CellColor] == QRCodeCellColor.QRCL_ANY)
			hints.put(DecodeHintType.ALSO_INVERTED, true);
		try {
			result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
			return 0;
		} catch (NotFoundException e) {
			return 1;
		}
	}

	@Implementation
	protected int getCodeType() {
		if (result == null) return 0;
		BarcodeFormat format = result.getBarcodeFormat();
		int linear = LINEAR.indexOf(format);
		if (linear >= 0)
			return linear + 1;
		for (Map.Entry<Integer, List<BarcodeFormat>> e : TWO_D.entrySet()) {
			if (e.getValue().contains(format)) return e.getKey();
		}
		return 0;
	}

	// The text as UTF-8 byte values.
	@Implementation
	protected int[] getDecodedChars() {
		if (result == null) return null;
		byte[] bytes = result.getText().getBytes(StandardCharsets.UTF_8);
		int[] chars = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			chars[i] = bytes[i] & 0xFF;
		return chars;
	}

	// Four corners as y,x pairs; the corners of the points' bounding box where ZXing gives fewer.
	@Implementation
	protected int[] getLabelRect() {
		if (result == null) return null;
		ResultPoint[] p = result.getResultPoints();
		if (p.length < 4) {
			float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -1, maxY = -1;
			for (ResultPoint q : p) {
				minX = Math.min(minX, q.getX());
				minY = Math.min(minY, q.getY());
				maxX = Math.max(maxX, q.getX());
				maxY = Math.max(maxY, q.getY());
			}
			p = new ResultPoint[] {new ResultPoint(minX, minY), new ResultPoint(maxX, minY),
					new ResultPoint(maxX, maxY), new ResultPoint(minX, maxY)};
		}
		int[] rect = new int[8];
		for (int i = 0; i < 4; i++) {
			rect[i * 2] = Math.round(p[i].getY());
			rect[i * 2 + 1] = Math.round(p[i].getX());
		}
		return rect;
	}
}
