/*
 * Exposes the native licensing and evaluation calls and turns their integer results into booleans
 * and strings: the status checks are true when the native call returns 1, and the activation
 * requests succeed when it returns 0. The class loads the same two native libraries as the
 * decoder.
 */
package decoding.twodtg.com.twodtgdecodelib2;

import android.app.Activity;
import android.content.Context;

public class BarcodeDecoderLibrary
{
	static {
    	System.loadLibrary("plusnative"); 
		System.loadLibrary("TwoDtgDecodeLib");
    }
	
	protected native int IsIndastrialVersion();
	private native  int getEvCount(Context context);
	private native  int IsActivated(Context context);

	private native  int ActivationOnline(Activity context,  int licenseId, String psw);
	private native  int ActivationManual(Activity context,  int activationCode1, int activationCode2, int userCode1, int userCode2);
	private native int getUserCode1(Activity context);
	private native int getUserCode2(Activity context);
	
	
	public int EvaluationDayCount(Context context){
		return getEvCount(context);
	}
	
	public boolean isIndastrialVersion(){
		return IsIndastrialVersion () == 1;
	}
	
	public boolean isActivated(Context context) {
		int act = IsActivated(context);

		return (act == 1);
	}
	
	public boolean OnlineActivation(Activity context,  int licenseId, String psw) {
		// Any nonzero status counts as failure, and the status itself is not returned.
		return ActivationOnline(context, licenseId, psw) == 0;
		
	}
	
	public boolean ManualActivation(Activity context,  int activationCode1, int activationCode2, int userCode1, int userCode2){
		return ActivationManual(context, activationCode1, activationCode2, userCode1, userCode2) == 0;
	}
	
	public String UserCode1(Activity context)
	{
		// The user code is the decimal text of the native integer, so it may carry a minus sign.
		return Integer.toString(getUserCode1(context));
	}
	
	public String UserCode2(Activity context)
	{
		return Integer.toString(getUserCode2(context));
	}
}
