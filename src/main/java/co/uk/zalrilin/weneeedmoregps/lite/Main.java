/*
 * An activity that texts the user's current location by SMS to one saved phone number. Picking a
 * contact or typing into the number field stores the number, and for a contact also the name, in
 * private files; form() reads these files to label the field. Address-part preferences are read
 * from files that hold "1" when a part is selected. LocationControl, an AsyncTask, shows a
 * progress dialog while GetLocation runs, and the result is shared through static flags and the
 * address and coordinates fields. Send goes through checkForLoc, which checks the fix before
 * checkWhatToSend builds the text for SmsManager, and a broadcast receiver reports the result of
 * each part.
 */
package co.uk.zalrilin.weneeedmoregps.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import couk.zalrilin.amir.locationtexter.lite.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TimerTask;

public class Main extends Activity{
	
	/**
	 * One set of constants: PICK_CONTACT and CHOOSE_LOC are activity request codes, while
	 * PICK_NUMBER, VERIFY and PROGRESS_DIALOG are dialog ids for onCreateDialog.
	 */
	private final int PICK_CONTACT = 0,			PICK_NUMBER=1,			CHOOSE_LOC=2,			VERIFY=3,
			PROGRESS_DIALOG=4;
	/**
	 * Name of the contact whose numbers the PICK_NUMBER dialog lists; it is saved with whichever
	 * number is tapped.
	 */
	private String contactNameForDialog;
	private EditText currentPhoneNum;
	private final ContactAccessor contactAccessor = ContactAccessor.getInstance();
	/**
	 * onActivityResult clears this list before showContacts runs, and pickPhoneNos filters it in
	 * place.
	 */
	ArrayList<String> numbers = new ArrayList<String>();
	/**
	 * Indexes follow the preference order in checkWhatToSend: 0 Street, 1 City, 2 County, 3
	 * Postcode.
	 */
	String[] address = new String[4];
	String coordinates = "";
	/**
	 * When true, the next message carries only coordinates; checkWhatToSend resets it after one
	 * use.
	 */
	private boolean onlyCoordinates=false;
	/**
	 * Only the refresh button sets this, so only a refresh reports the lookup outcome in
	 * onPostExecute.
	 */
	private boolean locationRefreshed = false;
	/**
	 * Static, so these flags outlive the activity instance; the back key clears both so a later
	 * launch looks up the location again.
	 */
	static boolean addressAv=false;
	static boolean locationAv=false;
	static Time lastLocationTime;
	BroadcastReceiver receiver;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        form();
        // The lookup starts at launch so a fix may be ready before Send is pressed.
        new LocationControl().execute(this);
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Re-inflating the layout creates new views, so form() must bind the listeners and the
        // number text again.
        setContentView(R.layout.main);
        form();

    }
    void form(){
    	currentPhoneNum = (EditText) this.findViewById(R.id.curPhoneNumber);
        Button lookUpConButton = (Button) this.findViewById(R.id.lookUpConButton);
        lookUpConButton.setOnClickListener(lookUpConButtonOnClick());
        Button addressPref = (Button) this.findViewById(R.id.addressPref);
        Button sendButton = (Button) this.findViewById(R.id.sendButton);    
        Button refreshButton = (Button) this.findViewById(R.id.refreshButton);
        addressPref.setOnClickListener(addressPrefClick());
        sendButton.setOnClickListener(sendButtonOnClick());
        refreshButton.setOnClickListener(refreshButtonOnClick());
        currentPhoneNum.setOnKeyListener(curPhoneEnter());
        currentPhoneNum.setOnTouchListener(curPhoneTouch());
         
        AdView adView = (AdView)this.findViewById(R.id.adView);
        adView.loadAd(new AdRequest());
    	
        // Three cases: a prompt when no number is saved, the bare number when it was typed (no
        // name file), or the contact name when it came from a picked contact.
        String num = read("phoneNumber");
        if(num.equals("File Not Found")){
        	currentPhoneNum.setText("Enter mobile no.");
    	}
    	else if(num.equals("File Not Found")==false&&read("name").equals("File Not Found")){
    		currentPhoneNum.setText(num);
    	}
    	else{
    		currentPhoneNum.setText(read("name"));
    	}
    }
    
    String read(String fileN){
    	
    	// Reads one byte at a time while available() reports more, appending each byte as one
    	// char.
    	String val = "";
    	try {
    		FileInputStream fOpen = openFileInput(fileN);
    		while(fOpen.available()>0){
    			val = val + (char)fOpen.read();
				}
    		fOpen.close();
			}
    	catch (IOException e) {
			// Any IOException, including a missing file, becomes this sentinel string, and callers
			// compare against it rather than null.
			return "File Not Found";			
			}
    	return val;
    }
    void write(String fileName,String txt){
    	try {
    		// MODE_PRIVATE replaces earlier contents, so the file holds only txt.
    		FileOutputStream fOpen = openFileOutput(fileName , Context.MODE_PRIVATE);
			fOpen.write(txt.getBytes());
			fOpen.close();
			} 
    	catch (IOException e) {}
    	    	
    }
    /*the function that takes you to pick the right number*/
    void pickPhoneNos(String name) {
    	
    	// A single number is only validated. Several numbers are filtered first, and the chooser
    	// opens only if two or more valid ones remain.
    	if(numbers.size()==0){
    		displayWarning();
    	}
    	else if(numbers.size()==1){
    		if(isNum(numbers.get(0))){
    			write("phoneNumber", numbers.get(0));
    			write("name", name);
    			currentPhoneNum.setText(name);
    		}
    		else{
    			displayWarning();
    		}
    	}
    	else{
    		for(int i=0;i<numbers.size();i++){
    			if(isNum(numbers.get(i))==false){
    				// Stepping i back after a removal keeps the element that shifted into slot i
    				// from being skipped.
    				numbers.remove(i);
    				i--;
    			}
    		}
    		if(numbers.size()==0){
    			displayWarning();
    			return;
    		}
    		else if(numbers.size()==1){
    			write("phoneNumber", numbers.get(0));
    			write("name", name);
    			currentPhoneNum.setText(name);
    			return;
    		}
    		contactNameForDialog = name;
    		// Removing the cached dialog makes onCreateDialog rebuild it with this contact's
    		// numbers.
    		removeDialog(PICK_NUMBER);
    		showDialog(PICK_NUMBER);
    	}
    }
    /**
     * Allows only digits, '-', '+' and spaces, and needs at least 11 characters, separators
     * included. Example: "0123 456 789" has 12 allowed characters and passes; "12345" fails on
     * length; "" returns false.
     */
    boolean isNum(String num){
    	for(int i=0; i<num.length();i++){
    		if(num.charAt(i)!='0'&&num.charAt(i)!='1'&&num.charAt(i)!='2'&&num.charAt(i)!='3'&&num.charAt(i)!='4'&&
    				num.charAt(i)!='5'&&num.charAt(i)!='6'&&num.charAt(i)!='7'&&num.charAt(i)!='8'&&num.charAt(i)!='9'&&
    				num.charAt(i)!='-'&&num.charAt(i)!='+'&&num.charAt(i)!=' '){
    			return false;
    		}
    	}    	
    	return num.length()>=11;
    }
    void displayWarning(){
    	Toast.makeText(this,"Invalid number",Toast.LENGTH_LONG).show();
    }
    
    void showContacts(Intent data){
    	
    	contactAccessor.showContacts(this, data);
    }
    
    /**
     * A missing file reads as the sentinel, so that part counts as unselected.
     */
    boolean checkAddNeeded(){
    	return read("Postcode").equals("1")||read("City").equals("1")||read("County").equals("1")
				||read("Street").equals("1");
    }
    /**
     * With no fix, it starts a lookup, waits one second, then gives up or re-checks. With a fix,
     * it sends at once when an address exists and the fix is fresh. When there is no address but
     * address parts are wanted, it asks through VERIFY. Example: addressAv true and a fix 30000 ms
     * old sends; a fix 120000 ms old takes the last branch.
     */
    void checkForLoc(){
    	if(locationAv==false){
			new LocationControl().execute(this);
			try {
				// The sleep runs on the thread of the Send click handler before locationAv is read
				// again.
				Thread.sleep(1000);
			} catch (Exception e) {
				// An interrupted sleep restarts the whole check, which starts another lookup.
				checkForLoc();
			}
			if(locationAv==false){
				displayText("Message not sent.\nUnable to get your location");
			}
			else{
				checkForLoc();
			}					
		}
		else{
			// Compares the age of the last fix against 90000 ms; exactly 90000 matches
			// neither branch, so nothing is sent.
			Time now = new Time();
			now.setToNow();
			if(addressAv==true&&now.toMillis(true)-lastLocationTime.toMillis(true)<90000){
				sendMessage();
			}
			else if(addressAv==false){
				if(checkAddNeeded()){
					showDialog(VERIFY);
				}
				else{
					sendMessage();
				}
			}
			else if(now.toMillis(true)-lastLocationTime.toMillis(true)>90000){
				// A stale fix is dropped, so it is looked up again and waited for as above.
				locationAv=false;
				checkForLoc();
			}
		}
    }
    
    void refreshLocation(){
    	locationRefreshed=true;
    	new LocationControl().execute(this);
    }
    String checkWhatToSend(){
    	String message;
    	if(onlyCoordinates){
    		message = "lat/long: "+coordinates+"\n";
    	}
    	else{
    		// This order sets the order of parts in the message and must match the indexes of
    		// address.
    		Boolean[] addressPref = new Boolean[]{read("Street").equals("1"),read("City").equals("1")
    				,read("County").equals("1"),read("Postcode").equals("1")};
        	message = makeMessagePretty(addressPref,"",0);
        	if(message.equals("")==false){
        		// A newline keeps the address text apart from the coordinates line that may
        		// follow.
        		message=message+'\n';
        	}
        	if(read("Coordinates").equals("1")){
        		message = message + "lat/long: " + coordinates+'\n';
        	}    		
    	}
    	onlyCoordinates=false;
    	return message;
    }
    /**
     * Walks indexes 0 to 3 recursively. A selected part joins with ", " when the previous part was
     * selected, or with a newline after a gap. Example: Street, City and Postcode selected gives
     * "S, C", then County is skipped, giving "S, C\nP". Only City selected gives "\nC", since
     * index 1 follows an unselected index 0.
     */
    String makeMessagePretty(Boolean[] addressPref,String message, int i){
    	if(i>3){
    		return message;
    	}
    	else{
    		if(addressPref[i]){
        		if(i==0){
        			// At index 0 the message starts as the street part itself.
        			return makeMessagePretty(addressPref, address[i], i+1);
        		}
        		else{
            		if(addressPref[i-1]){
            			return makeMessagePretty(addressPref, message + ", " + address[i], i+1);
            		}
            		else{
            			return makeMessagePretty(addressPref, message + '\n' + address[i], i+1);
            		}    			
        		}
        	}
        	else{
	    		return makeMessagePretty(addressPref, message, i+1);
	    	}   		
    	}
    }

    public void sendMessage(){
    	String phoneNumber = read("phoneNumber");
    	String SENT = "SMS_SENT";
    	 SmsManager smsManager = SmsManager.getDefault();
    	 String location = checkWhatToSend();
    	 if(!location.equals("")){
    		 displayText("My Location is: "+location);
    		 String message = "My Location is: "+location+
    		 "\n"+"This is an automated message sent using Android app Location Texter";
    		 // divideMessage splits text too long for one SMS into parts that go out as one
    		 // multipart message.
    		 ArrayList<String> parts = smsManager.divideMessage(message);
    		 ArrayList<PendingIntent> sentPIs = new ArrayList<PendingIntent>(parts.size());
    		 // Request code 0 with no flags yields a matching PendingIntent each call. The same
    		 // one is attached to every part, so the receiver runs once per part.
    		 PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(SENT), 0);
    		 for(int i=0; i< parts.size();i++){
    			 sentPIs.add(sentPI);
    		 }
    		 // One receiver, registered on the first send and released in onDestroy, reports the
    		 // results of every send.
    		 if(receiver==null){
    			 receiver = getReceiver();
    			 registerReceiver(receiver, new IntentFilter(SENT));
    		 }
             smsManager.sendMultipartTextMessage(phoneNumber, null, parts, sentPIs, null);
    	 }
    	 else{
    		 displayText("Message not sent. Please \n"+"select atleast one type of address to send");
    	 }
		}
    
    BroadcastReceiver getReceiver(){
    	
    	return new BroadcastReceiver(){
        	@Override
        	public void onReceive(Context context, Intent intent){
        		// Result codes other than these five show nothing.
        		switch(getResultCode()){
        		case Activity.RESULT_OK: 
        			displayText("Message Sent");
        			break;
        		case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
        			displayText("Generic failure");
        			break;
        		case SmsManager.RESULT_ERROR_NO_SERVICE:
        			displayText("No service");
        			break;
        		case SmsManager.RESULT_ERROR_NULL_PDU:
        			displayText("Null PDU");
        			break;
        		case SmsManager.RESULT_ERROR_RADIO_OFF:
        			displayText("Radio off");
        			break;
        		}
        	}
        };
    }
    void displayText(String message){
    	Toast.makeText(this,message,Toast.LENGTH_LONG).show();
    }


    private View.OnClickListener lookUpConButtonOnClick(){
    	return new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			// The picked contact returns through onActivityResult under PICK_CONTACT.
    			startActivityForResult(contactAccessor.getContactPickerIntent(), PICK_CONTACT);
    		}
    	};
    }
    private View.OnClickListener addressPrefClick(){
    	return new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			// A lookup runs while the preference screen is open; onActivityResult does not act
    			// on CHOOSE_LOC.
    			new LocationControl().execute(Main.this);
    			startActivityForResult(new Intent(Main.this,AddressPref.class), CHOOSE_LOC);
    		}
    	};
    }
    private View.OnClickListener sendButtonOnClick(){
    	return new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			checkForLoc();
    		}
    	};
    }
    private View.OnClickListener refreshButtonOnClick(){
    	return new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
    			refreshLocation();
    		}
    	};
    }
    private View.OnKeyListener curPhoneEnter(){
    	return new View.OnKeyListener(){
    		@Override
    		public boolean onKey(View v, int keyCode, KeyEvent event) {
    			// Only the key-down of Enter is handled; other keys return false and reach the
    			// field.
    			if(event.getAction()==KeyEvent.ACTION_DOWN&&keyCode==KeyEvent.KEYCODE_ENTER){
    				String newNum = currentPhoneNum.getText().toString();
    				if(isNum(newNum)){
    					write("phoneNumber",newNum);
    					currentPhoneNum.setText(newNum);
    					// Deleting the name file makes form() show the typed number instead of an
    					// earlier contact name.
    					deleteFile("name");
    				}
    				else if(read("name").equals("File Not Found")){
    					displayWarning();
    				}
    				else{
    					displayWarning();
    				}
    				// Hiding the keyboard and returning true consumes Enter, so no newline reaches
    				// the field.
    				InputMethodManager imm = (InputMethodManager)getSystemService(
    					      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(currentPhoneNum.getWindowToken(), 0);
					return true;
    			}
				return false;
			}
    	};
    }
    private View.OnTouchListener curPhoneTouch(){
    	return new View.OnTouchListener(){
    		@Override
    		public boolean onTouch(View v, MotionEvent event){
    			// Selecting all lets typing replace the label; returning false keeps the normal
    			// touch handling.
    			currentPhoneNum.selectAll();
    			return false;
    		}
    	};
    }
    public boolean onKeyDown(int keyCode, KeyEvent event){
    	// A repeat count of 0 limits this to the first press, not auto-repeat events.
    	if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
    		locationAv=false;
    		addressAv=false;
    		finish();
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	// Only sendMessage registers the receiver, so it is null if nothing was sent.
    	if(receiver!=null){
    		unregisterReceiver(receiver);
    	}
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data){
    	super.onActivityResult(reqCode, resultCode, data);
    	
    	switch(reqCode){
    	case PICK_CONTACT:
    		// Cancelled picks and other request codes do nothing.
    		if(resultCode!=RESULT_OK){
    			break;        
    		}
    		numbers.clear();
    		showContacts(data);
    		break;
    	}
    }
    @Override
    protected Dialog onCreateDialog(int id){
    	
    	// An id not matched below returns null.
    	AlertDialog dialog=null;
    	switch(id){
    	case PICK_NUMBER:
    		dialog = numberPicker();
    		break;
    	case VERIFY:
    		dialog = verifySendWOAdd();
    		break;
    	case PROGRESS_DIALOG:
    		ProgressDialog pdialog = new ProgressDialog(this);
    		pdialog.setMessage("Getting Location...");
    		pdialog.setIndeterminate(true);
    		pdialog.setCancelable(true);
    		dialog = pdialog;
    		break;
    	}
    	
    	return dialog;
    }
    AlertDialog numberPicker(){
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setTitle("Pick a number");
    	// pickPhoneNos removes the previous dialog first, so each contact gets its own list.
    	final CharSequence[] phoneNumbers =  numbers.toArray(new CharSequence[numbers.size()]);
    	// -1 preselects no item. Tapping one saves it with the stored contact name and closes the
    	// list.
    	builder.setSingleChoiceItems(phoneNumbers, -1, new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int which) {
    			write("phoneNumber","" + phoneNumbers[which]);
    			write("name", contactNameForDialog);
    			currentPhoneNum.setText(contactNameForDialog);        			
    			dialog.cancel();
    		}
    	});
    	return builder.create();
    }
    AlertDialog verifySendWOAdd(){
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);

    	// Not cancelable, so the user must answer: Yes sends coordinates only, No closes without
    	// sending.
    	builder.setMessage("Street Address not available. Do you wish to send the Cooridates only?")
    	       .setCancelable(false)
    	       .setPositiveButton("Yes", new DialogInterface.OnClickListener(){
    	           public void onClick(DialogInterface dialog, int id) {
    	                onlyCoordinates=true;
    	                sendMessage();
    	                dialog.cancel();
    	           }
    	       })
    	       .setNegativeButton("No", new DialogInterface.OnClickListener(){
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	           }
    	       });
    	return builder.create(); 
    }
	/**
	 * onPreExecute shows a progress dialog, doInBackground runs the lookup off the UI thread, and
	 * onPostExecute dismisses the dialog and cancels the task.
	 */
	class LocationControl extends AsyncTask<Context, Void, Void> {
		private final ProgressDialog dialog = new ProgressDialog(Main.this);
		TimerTask getLocation;
		
		@Override
		protected void onPreExecute() {
		    this.dialog.setMessage("Getting your location...");
		    this.dialog.show();
		}

		@Override
		protected Void doInBackground(Context... params) {
			getLocation = new GetLocation(Main.this);
			// run() is called directly, so the lookup holds this background thread until it
			// returns instead of being scheduled on a Timer.
			getLocation.run();
			return null;
		}

		@Override
		protected void onPostExecute(final Void unused) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// doInBackground has finished before onPostExecute runs, so getLocation is already
			// assigned.
			getLocation.cancel();
			if(locationRefreshed){
				// Refresh feedback has three outcomes: no fix; a fix without an address, which
				// warns only if address parts are wanted and then shows coordinates; or the full
				// text. Nothing is sent from here.
				if(!locationAv){
					displayText("Unable to get your location\n"+"Please make sure device has access to GPS");
				}
				else if(addressAv==false){
	    			if(checkAddNeeded()){
	    				displayText("Address not available\n"+"Please make sure device has access to internet");
	    			}
	    			onlyCoordinates = true;
	    			displayText(checkWhatToSend());
	    		}
	    		else{
	    			displayText(checkWhatToSend());
	    		}					
				// Cleared so later lookups from launch, preferences or Send stay silent.
				locationRefreshed = false;
			}
		}
	}
}
