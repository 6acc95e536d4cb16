package co.uk.zalrilin.weneeedmoregps.lite;

import android.content.Intent;

//Picks contacts through one Contacts API; getInstance() hands out the implementation in use.

public abstract class ContactAccessor {

	private static ContactAccessor sInstance;

	public static ContactAccessor getInstance() {
		if (sInstance == null) {
			// Only the old Contacts API implementation is ever handed out; it is built on the
			// first call.
			sInstance = new ContactAccessorOldApi();
		}
		return sInstance;
	}

	public abstract Intent getContactPickerIntent();

	public abstract void showContacts(Main main, Intent data);
}
