/*
 * Stand-in for the licence functions of the native libraries, which can't be had: a Robolectric
 * shadow of BarcodeDecoderLibrary. There is no licence server here: it is never activated and
 * refuses every activation. It is not the industrial build.
 */
package decoding.twodtg.com.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import decoding.twodtg.com.twodtgdecodelib2.BarcodeDecoderLibrary;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BarcodeDecoderLibrary.class)
public class ShadowBarcodeDecoderLibrary {

	public static final String PREFS = "TwoDtgDecodeLib";
	public static final String FIRST_USE = "FirstUse";
	private static final long DAY = 24L * 60 * 60 * 1000;

	@Implementation
	protected int IsIndastrialVersion() {
		return 0;
	}

	@Implementation
	protected int IsActivated(Context context) {
		return 0;
	}

	@Implementation
	protected int ActivationOnline(Activity context, int licenseId, String psw) {
		return 1;
	}

	@Implementation
	protected int ActivationManual(Activity context, int activationCode1, int activationCode2, int userCode1, int userCode2) {
		return 1;
	}

	// Whole days since the library's first use on the device.
	@Implementation
	protected int getEvCount(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();
		if (!prefs.contains(FIRST_USE))
			prefs.edit().putLong(FIRST_USE, now).commit();
		return (int) ((now - prefs.getLong(FIRST_USE, now)) / DAY);
	}

	@Implementation
	protected int getUserCode1(Activity context) {
		return UserCode(context, 1);
	}

	@Implementation
	protected int getUserCode2(Activity context) {
		return UserCode(context, 2);
	}

	// Made from the device's ANDROID_ID.
	private static int UserCode(Activity context, int n) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return (n + id).hashCode() & 0x7fffffff;
	}
}
