package decoding.twodtg.com.twodtgdecodelib2;

/**
 * Thrown when a decoder can't be created or the camera can't be opened for decoding.
 */
public class DecoderException extends Exception {
	public DecoderException(String msg) {
		super(msg);
	}
}
