/*
 * Checks the licence calls of BarcodeDecoderLibrary. Without activation, both activation routes
 * fail and leave the user codes unchanged. The evaluation day count rises by exactly one when the
 * stored first-use time is moved back one day.
 */
package decoding.twodtg.com.twodtgdecodelib2;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import decoding.twodtg.com.stubs.ShadowBarcodeDecoderLibrary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeDecoderLibraryTest {

	@Test
	public void licenceIsCheckedAndEvaluationCounted() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BarcodeDecoderLibrary library = new BarcodeDecoderLibrary();
		String user1 = library.UserCode1(activity), user2 = library.UserCode2(activity);

		assertFalse(library.isActivated(activity));
		assertFalse(library.OnlineActivation(activity, 1, "password"));
		// The user codes come back as strings, while ManualActivation takes ints, so they are
		// parsed.
		assertFalse(library.ManualActivation(activity, 1, 2, Integer.parseInt(user1), Integer.parseInt(user2)));
		assertEquals(user1, library.UserCode1(activity));
		assertEquals(user2, library.UserCode2(activity));

		// This first call stores the first-use time when none exists, so the preference read next
		// is set.
		int days = library.EvaluationDayCount(activity);
		SharedPreferences prefs = activity.getSharedPreferences(ShadowBarcodeDecoderLibrary.PREFS, Context.MODE_PRIVATE);
		long firstUse = prefs.getLong(ShadowBarcodeDecoderLibrary.FIRST_USE, 0);
		// Moving first use back 86,400,000 ms, which is one day, makes the next count one higher.
		prefs.edit().putLong(ShadowBarcodeDecoderLibrary.FIRST_USE, firstUse - 24L * 60 * 60 * 1000).commit();
		assertEquals(days + 1, library.EvaluationDayCount(activity));
	}
}
