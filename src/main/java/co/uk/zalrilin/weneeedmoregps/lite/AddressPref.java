/*
 * Lets the user choose which of five location parts to use, each remembered in its own private
 * file holding "1" or "0". On create, the checks are restored from those files, and a toast warns
 * when the location or the address is unavailable. On the first back press, every choice is
 * written back before the activity finishes.
 */
package co.uk.zalrilin.weneeedmoregps.lite;

import android.app.ListActivity;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AddressPref extends ListActivity {
	
	/**
	 * Taken from the list at the end of onCreate and read at back press to decide each file's
	 * value.
	 */
	SparseBooleanArray positions;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ListView list = getListView();

		String[] locations = { "Street", "City", "County", "Postcode",
				"Coordinates" };

		list.setDividerHeight(2);

		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		setListAdapter(new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_multiple_choice, locations));

		for (int i = 0; i < locations.length; i++) {
			// A file with any text other than "1" leaves the item unchecked. A missing file checks
			// the first four items but not Coordinates (index 4).
			if (this.read(locations[i]).equals("1")) {
				list.setItemChecked(i, true);
			} else if (this.read(locations[i]).equals("File Not Found")) {
				if (i == 4) {
					list.setItemChecked(i, false);
				} else {
					list.setItemChecked(i, true);
				}
			}
		}
		
		if (!Main.addressAv) {
			if (!Main.locationAv) {
				this.displayText("Location Not Available. Please \n" +
						"make sure this device has access " +
						"to GPS.");
			} else {
				this.displayText("Address Not Available. Please \n" +
						"make sure this device has access " +
						"to internet.");
			}
		}
		
		positions = list.getCheckedItemPositions();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Checking the repeat count makes a held-down key save only once.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			String[] locations = { "Street", "City", "County", "Postcode",
					"Coordinates" };

			for (int i = 0; i <= 4; i++) {
				if (positions.get(i)) {
					this.write(locations[i], "1");
				} else {
					this.write(locations[i], "0");
				}
			}

			finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	// Read from internal storage
	String read(String fileName) {

		String temp, store;
		FileInputStream fIn;

		try {
			temp = "";
			fIn = openFileInput(fileName);

			while (fIn.available() > 0) {
				// Each byte becomes one char, which holds for the single ASCII digits this class
				// writes.
				temp += (char) fIn.read();
			}

			fIn.close();

			store = temp;

		} catch (IOException e) {
			// Any read error, not only a missing file, gives this sentinel, so onCreate falls back
			// to the defaults.
			store = "File Not Found";
		}

		return store;
	}

	// Write to Internal Storage
	void write(String fileName, String toWrite) {

		FileOutputStream fOut;

		try {
			fOut = openFileOutput(fileName, MODE_PRIVATE);
			fOut.write(toWrite.getBytes());

			fOut.close();

		} catch (IOException e) {
		}
	}
	
	//Handy method to display messages quickly.
	void displayText(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
}
