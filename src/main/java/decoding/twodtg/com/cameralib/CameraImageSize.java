package decoding.twodtg.com.cameralib;

/**
 * The preview size asked for; the camera takes the supported size nearest to it.
 */
public class CameraImageSize {
	public final int Width;
	public final int Height;

	public CameraImageSize(int width, int height) {
		Width = width;
		Height = height;
	}
}
