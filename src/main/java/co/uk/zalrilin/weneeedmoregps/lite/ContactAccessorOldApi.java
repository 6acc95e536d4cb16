package co.uk.zalrilin.weneeedmoregps.lite;

import android.content.Intent;
import android.database.Cursor;
import android.provider.Contacts;

//ContactAccessor implementation that uses the old Contacts API.

public class ContactAccessorOldApi extends ContactAccessor {

	@Override
	public Intent getContactPickerIntent() {
		return new Intent(Intent.ACTION_PICK,
				Contacts.Phones.CONTENT_URI);
	}

	//After a contact is retrieved, display it.
	@Override
	public void showContacts(Main main, Intent data) {
		// We only need this cursor to get their Display name and Number.
		Cursor c = main.managedQuery(data.getData(), null, null, null, null);
		// An empty cursor means the picked entry has no row, so a warning is shown instead.
		if (c.moveToFirst()) {
			String name = c.getString(c.getColumnIndexOrThrow("name"));
			String phoneNo = c.getString(c
					.getColumnIndex("number"));

			// The number is added before pickPhoneNos runs, so the list already holds it during
			// that call.
			main.numbers.add(phoneNo);

			// give the contact a name.
			main.pickPhoneNos(name);
		} else {
			// If there has been no number.
			main.displayWarning();
		}
		// close the cursor
		c.close();

	}

}
