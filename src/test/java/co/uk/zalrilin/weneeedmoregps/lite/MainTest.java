package co.uk.zalrilin.weneeedmoregps.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import couk.zalrilin.amir.locationtexter.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	static Main launch() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> type = Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
		return (Main) Robolectric.buildActivity(type, start).setup().get();
	}

	@Test
	public void launch_showsMainScreen() throws Exception {
		Main main = launch();
		EditText field = main.findViewById(R.id.curPhoneNumber);
		System.out.println("Phone field: " + field.getText());
		for (int id : new int[] {R.id.lookUpConButton, R.id.addressPref, R.id.sendButton, R.id.refreshButton}) {
			System.out.println("Button: " + ((Button) main.findViewById(id)).getText());
		}
		assertEquals("Enter mobile no.", field.getText().toString());
	}
}
