/*
 * Callback run after a camera frame decodes and the camera has closed.
 */
package decoding.twodtg.com.twodtgdecodelib2;

public interface DecodeOkDelegate {
	void DecodeOK();
}
