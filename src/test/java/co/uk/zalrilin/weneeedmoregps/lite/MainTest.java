/*
 * Robolectric tests that drive the Main activity through its own screen, launching it from the
 * manifest's launcher entry and checking stored values, toasts, dialogs and sent texts. The
 * phone's services are faked: a Geocoder shadow, a contacts provider, a proxy for the SMS binder,
 * and the shadow LocationManager, whose last GPS fix each test sets through fix(). Main keeps
 * static flags and a lookup time across activity instances, so setUp resets them, and it sets the
 * fakes back to their defaults before every test. Helpers such as launch(), prefs(), click() and
 * send() build each scenario before the assertions read the result.
 */
package co.uk.zalrilin.weneeedmoregps.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Contacts;
import android.telephony.SmsManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.android.internal.telephony.ISms;
import com.google.ads.AdView;

import couk.zalrilin.amir.locationtexter.lite.R;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/**
 * Registering the shadow here swaps every Geocoder lookup in each test for GeocoderAnswer, so no
 * network is ever used.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainTest.GeocoderAnswer.class)
public class MainTest {

	/**
	 * The send tests expect this text after the location in the joined message parts, so the whole
	 * message is the location followed by it.
	 */
	static final String SIGNATURE = "\nThis is an automated message sent using Android app Location Texter";

	/** The phone's geocoder: answers every lookup with {@link #answer}, or fails. */
	@Implements(Geocoder.class)
	public static class GeocoderAnswer {
		/**
		 * Static and shared by every test; setUp puts back a single address each time.
		 */
		static List<Address> answer;
		static boolean fail;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
			// The failure flag is checked first, so while it is set the stored answer is never
			// returned.
			if (fail) {
				throw new IOException("no network");
			}
			return answer;
		}
	}

	/** The phone's contacts app: every phones row is {@link #row}. */
	public static class Phones extends ContentProvider {
		/**
		 * Must hold two values, in the order of the name and number columns below.
		 */
		static Object[] row;

		@Override public boolean onCreate() { return true; }
		/**
		 * Uri, selection and arguments are ignored: each query returns one row built from the
		 * current row.
		 */
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"name", "number"});
			cursor.addRow(row);
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Kept from the latest launch() so a test can send a configuration change to the same
	 * activity.
	 */
	ActivityController<? extends Activity> controller;
	LocationManager locationManager;

	@Before
	public void setUp() {
		// These statics belong to Main, not to one instance, so without this reset a fix or
		// address seen in one test would carry into the next.
		Main.locationAv = false;
		Main.addressAv = false;
		Main.lastLocationTime = null;
		// The phone's SMS service, as SmsManager asks it: a binder, and no IMS nor preferences.
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
				ISms.class.getClassLoader(), new Class<?>[] {ISms.class}, (proxy, method, args) -> {
					// Answers every ISms call: a new Binder where an IBinder is expected, the
					// default value for a primitive return, and null otherwise, including for
					// void.
					Class<?> type = method.getReturnType();
					if (type == IBinder.class) {
						return new Binder();
					}
					// A fresh one-element array holds the type's default, so this yields 0 for int
					// or false for boolean without listing types.
					return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
				}));
		// The default SmsManager outlives a test, so its last send is cleared; the refused-send
		// test asserts null on it.
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
		// Runs each AsyncTask body inline, so a lookup started by a click has finished before the
		// click helper returns; one test swaps in an executor that never runs anything.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		GeocoderAnswer.answer = List.of(address("Baker Street", "London", "Greater London", "NW1 6XE"));
		GeocoderAnswer.fail = false;
		// Serves every query to the authority "contacts", where the older Contacts API's phone
		// rows live.
		Robolectric.setupContentProvider(Phones.class, "contacts");
		locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// With GPS enabled, fix() alone decides whether Main finds a last known location.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** Starts the app as the launcher does: through the manifest's MAIN/LAUNCHER entry. */
	Main launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The class named in the launcher intent is loaded by name; the cast below fails if the
		// launcher activity is not Main.
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> type = Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() runs create, start and resume and makes the view visible, so lookups done on
		// start have already run.
		controller = Robolectric.buildActivity(type, start).setup();
		return (Main) controller.get();
	}

	/**
	 * Any part may be null, which the longest-value test relies on.
	 */
	static Address address(String street, String city, String county, String postcode) {
		Address address = new Address(Locale.UK);
		address.setThoroughfare(street);
		address.setLocality(city);
		address.setAdminArea(county);
		address.setPostalCode(postcode);
		return address;
	}

	/**
	 * With false the last known GPS location is set to null, which Main treats as having no fix.
	 */
	void fix(boolean available) {
		Location location = null;
		if (available) {
			location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(51.50735);
			location.setLongitude(-0.12776);
		}
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	/** Saves the address preferences as AddressPref does: Street, City, County, Postcode, Coordinates. */
	static void prefs(Main main, String... values) {
		// The order must match the key order named above; values needs at least five entries or
		// the loop throws.
		String[] parts = {"Street", "City", "County", "Postcode", "Coordinates"};
		for (int i = 0; i < parts.length; i++) {
			main.write(parts[i], values[i]);
		}
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling the main looper runs work the click posted, so its toasts and dialogs exist
		// before the test checks them.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static EditText field(Activity activity) {
		return activity.findViewById(R.id.curPhoneNumber);
	}

	static void press(android.view.View view, int keyCode) {
		// Only the key-down event is sent; that is enough for the handlers tested here.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	static String toast() {
		// Null when no toast has been shown since the last reset.
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void launch_showsMainScreen() throws Exception {
		Main main = launch();
		EditText field = field(main);
		List<String> buttons = new ArrayList<>();
		for (int id : new int[] {R.id.lookUpConButton, R.id.addressPref, R.id.sendButton, R.id.refreshButton}) {
			buttons.add(((Button) main.findViewById(id)).getText().toString());
		}
		System.out.println("Phone field: " + field.getText() + "\nButtons: " + buttons);
		assertEquals("Enter mobile no.", field.getText().toString());
		assertEquals(List.of("Contacts", "Address", "Send", "Refresh"), buttons);
		assertTrue(main.findViewById(R.id.adView) instanceof AdView);

		main.write("phoneNumber", "+44 7700 900123");
		assertEquals("+44 7700 900123", field(launch()).getText().toString());
		main.write("name", "Alice");
		assertEquals("Alice", field(launch()).getText().toString());
	}

	@Test
	public void enterNumber_savesValidNumberOnly() throws Exception {
		Main main = launch();
		main.write("name", "Alice");
		EditText field = field(main);
		field.setText("+44 7700 900123");
		press(field, KeyEvent.KEYCODE_ENTER);
		assertEquals("+44 7700 900123", main.read("phoneNumber"));
		assertEquals("File Not Found", main.read("name"));
		assertEquals("+44 7700 900123", field.getText().toString());

		field.setText("0770");
		press(field, KeyEvent.KEYCODE_ENTER);
		assertEquals("Invalid number", toast());
		assertEquals("+44 7700 900123", main.read("phoneNumber"));

		field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(0, field.getSelectionStart());
		assertEquals(4, field.getSelectionEnd());
	}

	@Test
	public void pickContact_savesNumberAndName() throws Exception {
		Main main = launch();
		click(main, R.id.lookUpConButton);
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(Contacts.Phones.CONTENT_URI, pick.intent.getData());
		Intent picked = new Intent().setData(Uri.withAppendedPath(Contacts.Phones.CONTENT_URI, "1"));

		Phones.row = new Object[] {"Alice", "0770"};
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, picked);
		assertEquals("Invalid number", toast());
		assertEquals("File Not Found", main.read("phoneNumber"));

		Phones.row = new Object[] {"Alice", "+44 7700 900123"};
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, picked);
		assertEquals("+44 7700 900123", main.read("phoneNumber"));
		assertEquals("Alice", main.read("name"));
		assertEquals("Alice", field(main).getText().toString());

		Phones.row = new Object[] {"Bob", "+44 7700 900456"};
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_CANCELED, picked);
		assertEquals("+44 7700 900123", main.read("phoneNumber"));
		assertEquals("Alice", main.read("name"));
	}

	/**
	 * Only the first checked.length rows are compared.
	 */
	static void assertChecked(ListView list, boolean... checked) {
		for (int i = 0; i < checked.length; i++) {
			assertEquals("item " + i, checked[i], list.isItemChecked(i));
		}
	}

	@Test
	public void addressPrefs_savedOnBackAndShownAgain() throws Exception {
		Main main = launch();
		click(main, R.id.addressPref);
		ShadowActivity.IntentForResult open = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(2, open.requestCode);
		AddressPref pref = Robolectric.buildActivity(AddressPref.class, open.intent).setup().get();
		ListView list = pref.getListView();
		assertChecked(list, true, true, true, true, false);
		assertTrue(toast().startsWith("Location Not Available."));

		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 4, 4);
		pref.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(pref.isFinishing());
		assertEquals("1", main.read("Street"));
		assertEquals("0", main.read("City"));
		assertEquals("1", main.read("Coordinates"));

		pref = Robolectric.buildActivity(AddressPref.class, open.intent).setup().get();
		assertChecked(pref.getListView(), true, false, true, true, true);
	}

	@Test
	public void refresh_toastsMessageByPreferences() throws Exception {
		fix(true);
		Main main = launch();
		prefs(main, "1", "1", "0", "1", "1");
		click(main, R.id.refreshButton);
		assertEquals("Baker Street, London\nNW1 6XE\nlat/long: 51.507, -0.127\n", toast());

		GeocoderAnswer.fail = true;
		click(main, R.id.refreshButton);
		assertTrue(ShadowToast.showedToast("Address not available\nPlease make sure device has access to internet"));
		assertEquals("lat/long: 51.507, -0.127\n", toast());

		fix(false);
		click(main, R.id.refreshButton);
		assertEquals("Unable to get your location\nPlease make sure device has access to GPS", toast());
	}

	/** With a fix and a stored number, saves the preferences and presses Send. */
	Main send(String... preferences) throws Exception {
		fix(true);
		Main main = launch();
		main.write("phoneNumber", "+44 7700 900123");
		prefs(main, preferences);
		click(main, R.id.sendButton);
		return main;
	}

	@Test
	public void send_textsLocationToStoredNumber() throws Exception {
		Main main = send("1", "1", "0", "1", "1");
		String location = "My Location is: Baker Street, London\nNW1 6XE\nlat/long: 51.507, -0.127\n";
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("+44 7700 900123", sms.getDestinationAddress());
		assertEquals(location + SIGNATURE, String.join("", sms.getParts()));
		assertEquals(location, toast());

		// Two minutes on, the fix is stale: Send looks again and texts the new place.
		GeocoderAnswer.answer = List.of(address("King's Parade", "Cambridge", "Cambridgeshire", "CB2 1RH"));
		// The clock moves two minutes past the first lookup, and Send then texts the new address,
		// so it looked up again.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
		click(main, R.id.sendButton);
		sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertTrue(String.join("", sms.getParts()).startsWith("My Location is: King's Parade, Cambridge\nCB2 1RH"));

		ShadowToast.reset();
		// Firing the sent intent with each result code should give one toast per result: "Message
		// Sent" for OK and "No service" for the no-service error.
		sms.getSentIntents().get(0).send(main, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Message Sent", toast());
		assertEquals("one toast a result after two sends", 1, ShadowToast.shownToastCount());
		sms.getSentIntents().get(0).send(main, SmsManager.RESULT_ERROR_NO_SERVICE, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("No service", toast());
	}

	@Test
	public void send_refusedWithoutPartsOrLocation() throws Exception {
		Main main = send("0", "0", "0", "0", "0");
		assertEquals("Message not sent. Please \nselect atleast one type of address to send", toast());

		// A stale fix whose new lookup is not back within a second is refused.
		ShadowPausedAsyncTask.overrideExecutor(task -> {});
		ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
		click(main, R.id.sendButton);
		assertEquals("Message not sent.\nUnable to get your location", toast());

		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowToast.reset();
		// Clearing the flag and the fix leaves Main no location at all; the final assertion shows
		// no text was sent in any of the three cases.
		Main.locationAv = false;
		fix(false);
		click(main, R.id.sendButton);
		assertEquals("Message not sent.\nUnable to get your location", toast());
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
	}

	@Test
	public void send_withoutAddressAsksThenSendsCoordinates() throws Exception {
		// The geocoder fails and only Street is on, so Main has no address to send and asks first.
		// The positive button sends the coordinates alone.
		GeocoderAnswer.fail = true;
		send("1", "0", "0", "0", "0");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowSmsManager.TextMultipartParams sms = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("My Location is: lat/long: 51.507, -0.127\n" + SIGNATURE, String.join("", sms.getParts()));
	}

	@Test
	public void backClearsFlagsAndRotationBindsFormAgain() throws Exception {
		fix(true);
		Main main = launch();
		main.write("phoneNumber", "+44 7700 900123");
		main.write("name", "Alice");
		prefs(main, "0", "0", "0", "0", "1");
		Configuration landscape = new Configuration(main.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		assertSame(main, controller.get());
		assertEquals("Alice", field(main).getText().toString());
		click(main, R.id.refreshButton);
		assertEquals("lat/long: 51.507, -0.127\n", toast());

		assertTrue(Main.locationAv);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(Main.locationAv || Main.addressAv);
		assertTrue(main.isFinishing());
	}

	@Test
	public void isNum_needsElevenDialChars() throws Exception {
		Main main = launch();
		assertFalse(main.isNum("0770090012"));
		assertTrue(main.isNum("07700900123"));
		assertFalse(main.isNum("0770090012a"));
	}

	@Test
	public void location_takesLongestValuePerFieldAndStampsTime() throws Exception {
		fix(true);
		GeocoderAnswer.answer = List.of(address("Baker St", null, "Greater London", "NW1"),
				address("Baker Street", "London", "London", "NW1 6XE"));
		ShadowSystemClock.advanceBy(Duration.ofDays(1));
		Main main = launch();
		assertEquals(Arrays.asList("Baker Street", "London", "Greater London", "NW1 6XE"), Arrays.asList(main.address));
		assertEquals("51.507, -0.127", main.coordinates);
		assertTrue("stamped with the time of the lookup", Main.lastLocationTime.toMillis(true) >= Duration.ofDays(1).toMillis());
	}

	@Test
	public void pickPhoneNos_dropsInvalidNumbersAndAsksAmongSeveral() throws Exception {
		Main main = launch();
		main.numbers.addAll(List.of("call me", "+44 7700 900123"));
		main.pickPhoneNos("Alice");
		assertEquals("+44 7700 900123", main.read("phoneNumber"));

		main.numbers.clear();
		main.numbers.addAll(List.of("+44 7700 900123", "0770", "+44 7700 900456"));
		main.pickPhoneNos("Bob");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pick a number", shadowOf(dialog).getTitle().toString());
		shadowOf(dialog).clickOnItem(1);
		assertEquals("+44 7700 900456", main.read("phoneNumber"));
		assertEquals("Bob", main.read("name"));
		assertEquals("Bob", field(main).getText().toString());

		main.numbers.clear();
		main.numbers.addAll(List.of("+44 7700 900789", "+44 7700 900999"));
		main.pickPhoneNos("Carol");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("+44 7700 900999", main.read("phoneNumber"));
	}
}
