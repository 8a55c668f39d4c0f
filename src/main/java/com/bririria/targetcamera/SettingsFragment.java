/*
 * Shows and stores the camera connection settings and the maximum recording length, and reads and
 * changes the camera's snapshot resolution over HTTP. onCreateView fills the fields from the
 * default shared preferences, wires the duration and resolution radio buttons, and starts
 * GetSettingsTask, which queries the camera and checks the matching resolution button. Choosing a
 * resolution runs SetSettingsTask, which posts the new value to the camera. Each task builds the
 * request URL and the Basic credentials into static fields on the UI thread before its background
 * step reads them. Preferences are written only when the activity reports a back press.
 */
package com.bririria.targetcamera;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.StringTokenizer;

public class SettingsFragment extends Fragment {

	/**
	 * Keys into the default shared preferences; the values are read in onCreateView and written by
	 * the back-press listener.
	 */
	public static final String MAX_DURATION = "maxDuration";
	public static final String PREF_ADDRESS = "cameraAddress";
	public static final String PREF_USERNAME = "cameraUsername";
	public static final String PREF_PASSWORD = "cameraPassword";
	
    /**
     * Allowed maximum durations in seconds; setMaxDuration checks the button matching one of these
     * four values.
     */
    public final static int		MAX_DURATION_30	 = 30;
    public final static int 	MAX_DURATION_60	 = 60;
    public final static int 	MAX_DURATION_120 = 120;
    public final static int 	MAX_DURATION_300 = 300;

	public final static int	DEFAULT_MAX_DURATION = MAX_DURATION_30;
	
	/**
	 * Defaults shown in the username and password fields until a value has been stored.
	 */
	private final static String USERNAME = "admin";
	private final static String PASSWORD = "<camera-password>";

	/**
	 * Path and query for one GET request that bundles several camera commands; GetSettingsTask
	 * appends it to the typed address and reads only the msize value from the reply.
	 */
	public static final String sGetURL = "/web/cgi-bin/hi3510/param.cgi" +
			"?" + 
			"cmd=getvencattr" + "&-chn=011" +
			"&cmd=getvencattr" + "&-chn=012" +
			"&cmd=getvencattr" + "&-chn=013" +
			"&cmd=getvideoattr" +
			"&cmd=getimagemaxsize" +
			"&cmd=getmobilesnapattr" +
			"&cmd=getserverinfo";

	/**
	 * POST target; the command itself goes in the form body built by SetSettingsTask.
	 */
	public final static String 	sPostURL = "/web/cgi-bin/hi3510/param.cgi";

	private static final String TAG = "SettingsFragment";
	
    /**
     * Resolution codes: the values sent as -msize and compared with the msize the camera reports.
     */
    public final static int 	HIRES = 1;
    public final static int 	LORES = 2;
    
	/**
	 * Request target and user:password pair, filled on the UI thread in each task's onPreExecute
	 * and read in doInBackground; both tasks share them, so each task rebuilds them before use.
	 */
	public static String		sURL = null;
	public static String		sCredentials = null;
	/**
	 * sLiveVideoMode holds the resolution code to send; sLiveVideoModeUpd is true while
	 * GetSettingsTask sets the buttons itself, so the resolution listeners do not post that value
	 * back.
	 */
	public static int			sLiveVideoMode = 0;
	public static boolean		sLiveVideoModeUpd = false; 
	
	/**
	 * Selected duration in seconds, updated by setMaxDuration and saved on back press.
	 */
	int							mMaxDuration = DEFAULT_MAX_DURATION;
	private EditText 			mAddressEditText = null;
	private EditText 			mUsernameEditText = null;
	private EditText 			mPasswordEditText = null;
	private RadioButton 		mMax30SecondsRadioButton = null;
	private RadioButton 		mMax1MinuteRadioButton = null;
	private RadioButton 		mMax2MinutesRadioButton = null;
	private RadioButton 		mMax5MinutesRadioButton = null;
	private RadioButton 		mHiResolutionRadioButton = null;
	private RadioButton 		mLoResolutionRadioButton = null;

	public SettingsFragment() {
		// Required empty public constructor
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

		// Needed so onOptionsItemSelected receives the Up (home) item.
		setHasOptionsMenu(true); 
		
		// Show the Up button in the action bar.
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && NavUtils.getParentActivityName(getActivity()) != null) {
			getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		// A missing address gives null, which setText shows as an empty field.
		String camAddress = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(PREF_ADDRESS, null);
		// Stored duration, or 30 seconds when none has been saved.
		mMaxDuration =  PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(MAX_DURATION, DEFAULT_MAX_DURATION);
		
		mAddressEditText = (EditText) rootView.findViewById(R.id.addressEditText);
		mAddressEditText.setText(camAddress);
		mUsernameEditText = (EditText) rootView.findViewById(R.id.usernameEditText);
		mUsernameEditText.setText(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(PREF_USERNAME, USERNAME));
		mPasswordEditText = (EditText) rootView.findViewById(R.id.passwordEditText);
		mPasswordEditText.setText(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(PREF_PASSWORD, PASSWORD));
		
		// Save address, credentials and max duration when the user leaves the screen
		((SettingsActivity)getActivity()).setCustomEventListener( new SettingsActivity.OnCustomEventListener() {
			@Override
			public void backPressed() {
				// Each edit is written with commit, which is synchronous, so the values are stored
				// when this returns; the fields' current text is saved even if it was never used
				// in a request.
				String camAddress = mAddressEditText.getText().toString();
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(PREF_ADDRESS, camAddress).commit();
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(PREF_USERNAME, mUsernameEditText.getText().toString())
						.putString(PREF_PASSWORD, mPasswordEditText.getText().toString()).commit();
				PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt(MAX_DURATION, mMaxDuration).commit();
			}
    	});

		mMax30SecondsRadioButton = (RadioButton) rootView.findViewById(R.id.max30SecondsRadioButton);
		mMax30SecondsRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the newly checked button acts; the button being unchecked also fires, with
				// false, and is ignored.
				if (isChecked)
					setMaxDuration(MAX_DURATION_30);
			}
		});
		
		mMax1MinuteRadioButton = (RadioButton) rootView.findViewById(R.id.max1MinuteRadioButton);
		mMax1MinuteRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					setMaxDuration(MAX_DURATION_60);
			}
		});
		
		mMax2MinutesRadioButton = (RadioButton) rootView.findViewById(R.id.max2MinutesRadioButton);
		mMax2MinutesRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					setMaxDuration(MAX_DURATION_120);
			}
		});
		
		mMax5MinutesRadioButton = (RadioButton) rootView.findViewById(R.id.max5MinutesRadioButton);
		mMax5MinutesRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					setMaxDuration(MAX_DURATION_300);
			}
		});
		
		// Checks the button for the stored duration; this must run after all four buttons are
		// found, since setMaxDuration touches each of them.
		setMaxDuration(mMaxDuration);	
		

		mHiResolutionRadioButton = (RadioButton) rootView.findViewById(R.id.hiResRadioButton);
		mHiResolutionRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Skipped while sLiveVideoModeUpd is set, so GetSettingsTask checking this button
				// from the camera's reply does not send the same value back.
				if (isChecked && !sLiveVideoModeUpd) {
					sLiveVideoMode = HIRES;
					(new SetSettingsTask()).execute();
				}
			}
		});
		
		mLoResolutionRadioButton = (RadioButton) rootView.findViewById(R.id.loResRadioButton);
		mLoResolutionRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked && !sLiveVideoModeUpd) {
					sLiveVideoMode = LORES;
					(new SetSettingsTask()).execute();
				}
			}
		});
				
		(new GetSettingsTask()).execute();

		return rootView;
	}

	/**
	 * Makes the four duration buttons act as one group: all are cleared, then the one for seconds
	 * is checked. Example: 120 clears all and checks the 2-minute button. A value outside the four
	 * constants leaves none checked but is still stored.
	 */
	private void setMaxDuration(int seconds) {
		// Reset all radio buttons
		mMax30SecondsRadioButton.setChecked(false);
		mMax1MinuteRadioButton.setChecked(false);
		mMax2MinutesRadioButton.setChecked(false);
		mMax5MinutesRadioButton.setChecked(false);
		
		// Check appropriate button...
		switch (seconds) {
		case MAX_DURATION_30:
			mMax30SecondsRadioButton.setChecked(true);
			break;
		case MAX_DURATION_60:
			mMax1MinuteRadioButton.setChecked(true);
			break;			
		case MAX_DURATION_120:
			mMax2MinutesRadioButton.setChecked(true);
			break;			
		case MAX_DURATION_300:
			mMax5MinutesRadioButton.setChecked(true);
			break;			
		}
		mMaxDuration = seconds;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		
		switch (item.getItemId()) {
		// Up goes through the activity's back handling only when a parent activity is declared;
		// the item counts as handled either way.
		case android.R.id.home:
			if ( NavUtils.getParentActivityName(getActivity()) != null) {
				getActivity().onBackPressed();
			}
			ret = true;
			break;				
		default:
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	////
	// Private sub routines
	////
	
	////
	// Get Settings from camera
	
	private class GetSettingsTask extends AsyncTask<Void, Void, int[]> {
		
		@Override
    	protected void onPreExecute() {
			// Set first so the resolution listeners ignore the setChecked calls made here and in
			// onPostExecute.
			sLiveVideoModeUpd = true;
			Screen.lockOrientation(getActivity());
			// Reset to default.
			mHiResolutionRadioButton.setChecked(false);
			mLoResolutionRadioButton.setChecked(false);
			
			mHiResolutionRadioButton.setEnabled(false);
			mLoResolutionRadioButton.setEnabled(false);
			
			String address = mAddressEditText.getText().toString();
			// Build URL 
			sURL = "http://" + address + sGetURL;
			sCredentials = mUsernameEditText.getText() + ":" + mPasswordEditText.getText();
    	}

		@Override
		protected int[] doInBackground(Void... params) {
			// [0] = HTTP response code or local error code, [1] = snapshot resolution
			int[] retVals = new int[2];
			HttpURLConnection urlConnection = null;
			try {
		        URL url = new URL(sURL);
		        urlConnection = (HttpURLConnection) url.openConnection();
		        urlConnection.setReadTimeout(10000 /* milliseconds */);
		        urlConnection.setConnectTimeout(15000 /* milliseconds */);
		        urlConnection.setInstanceFollowRedirects(true);
                
                // Set Authentication
                byte[] base64Data = sCredentials.getBytes();
                // Basic authentication: the user:password text is Base64 encoded without line
                // breaks, because the header value must be a single line.
                String authHeaderPayload = "Basic " + Base64.encodeToString(base64Data, Base64.NO_WRAP);
                urlConnection.setRequestProperty("Authorization", authHeaderPayload);

                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                // Starts the query
                
				urlConnection.connect();
                // The local error codes 1 to 4 below cannot clash with HTTP status codes, which
                // start at 100.
                int responseCode = urlConnection.getResponseCode();
				retVals[0] = responseCode;

                if (responseCode == 200) {
                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
					
                    BufferedReader reader=new BufferedReader(new InputStreamReader(in));
					
					String line = null;
					while ((line=reader.readLine()) != null ) {
						// Example: the line var msize="1"; splits on = into two tokens; the
						// second, with spaces, quotes and semicolons removed, becomes 1. Lines
						// splitting into any other token count are skipped, and a later msize line
						// overwrites an earlier one.
						if (line.startsWith("var msize=")) {
							StringTokenizer st = new StringTokenizer(line, "=");

							if (st.countTokens() == 2) {
								st.nextToken();
								
								String retStr = st.nextToken().replace(" ", "").replace("\"", "").replace(";", "");
								
								retVals[1] = Integer.parseInt(retStr);
							}
						}
					}
					reader.close();
                }
			} catch (MalformedURLException e) {
				// Each failure maps to a small code for onPostExecute; the more specific
				// exceptions must come before IOException, which they extend.
				retVals[0] = 1;
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				retVals[0] = 2;
				e.printStackTrace();
			} catch (ConnectException e) {
				retVals[0] = 3;
				e.printStackTrace();
			} catch (IOException e) {
				retVals[0] = 4;
				e.printStackTrace();
			} finally {
				// Runs on success and on failure, releasing the connection.
				if (urlConnection != null)
					urlConnection.disconnect();
			}
			return retVals;
		}
		
		@Override
    	protected void onPostExecute(int[] retVals) {
    		// The screen may have been left while the camera answered.
    		if (getActivity() == null) {
    			// The flag is still cleared so later resolution choices are not blocked.
    			sLiveVideoModeUpd = false;
    			return;
    		}
    		mHiResolutionRadioButton.setEnabled(true);
    		mLoResolutionRadioButton.setEnabled(true);

    		// Codes 1 to 4 are local failures; any other non-200 value is the HTTP status shown
    		// with ERR, for example 401ERR.
    		if(retVals[0] ==1) {
   			Toast.makeText(getActivity() , "EMALFORMEDURL" , Toast.LENGTH_LONG).show();
   			} else if(retVals[0] ==2) {
   				Toast.makeText(getActivity() , "EHOSTUNREACH" , Toast.LENGTH_LONG).show();
   			} else if(retVals[0] ==3) {
   				Toast.makeText(getActivity() , "ECONNREFUSED" , Toast.LENGTH_LONG).show();	
   			} else if(retVals[0] ==4) {
   				Toast.makeText(getActivity() , "IOERR" , Toast.LENGTH_LONG).show();
   			} else if(retVals[0]!=200) {
   				Toast.makeText(getActivity() , retVals[0] + "ERR" , Toast.LENGTH_LONG).show();
   			} else {
   				if (retVals[1] == HIRES) {
   		    		mHiResolutionRadioButton.setChecked(true);
   				} else if (retVals[1] == LORES) {
   		    		mLoResolutionRadioButton.setChecked(true);
   	    		} else {
   	    			Toast.makeText(getActivity(), "Unable to determine resolution.", Toast.LENGTH_LONG).show();
   	    		}
   			}
    		// Cleared only after the buttons are set, so checking one here does not start
    		// SetSettingsTask.
    		sLiveVideoModeUpd = false;
    		Screen.unlockOrientation(getActivity());
	    	return;
		}
	}
	
	////
	// Update/set settings on camera resolution / refresh rate, etc.
	
	private class SetSettingsTask extends AsyncTask<Void, Void, int[]> {
		
		@Override
    	protected void onPreExecute() {
			// Unlike GetSettingsTask, this leaves sLiveVideoModeUpd alone and keeps the chosen
			// button checked.
			Screen.lockOrientation(getActivity());
			
			mHiResolutionRadioButton.setEnabled(false);
			mLoResolutionRadioButton.setEnabled(false);
			
			String address = mAddressEditText.getText().toString();
			// Build URL 
			sURL = "http://" + address + sPostURL;
			sCredentials = mUsernameEditText.getText() + ":" + mPasswordEditText.getText();
    	}

		@Override
		protected int[] doInBackground(Void... params) {
			int[] retVals = new int[2];
			HttpURLConnection urlConnection = null;
			try {
		        URL url = new URL(sURL);
		        urlConnection = (HttpURLConnection) url.openConnection();
		        urlConnection.setReadTimeout(10000 /* milliseconds */);
		        urlConnection.setConnectTimeout(15000 /* milliseconds */);
		        urlConnection.setInstanceFollowRedirects(true);
                 
                // Set Authentication
                byte[] base64Data = sCredentials.getBytes();
                String authHeaderPayload = "Basic " + Base64.encodeToString(base64Data, Base64.NO_WRAP);
                
                urlConnection.setRequestProperty("Authorization", authHeaderPayload);

				// Build the payload
				String urlParameters = "cmd=setmobilesnapattr&-msize=" + sLiveVideoMode;
				
				byte[] postData       = urlParameters.getBytes("UTF-8");
	            int    postDataLength = postData.length;
	            
				String contentType="application/x-www-form-urlencoded";

				urlConnection.setRequestProperty("Content-Type", contentType);
				// The length is the UTF-8 byte count, matching the bytes written below.
				urlConnection.setRequestProperty("Content-Length", "" + postDataLength);

				// Send Post data over output stream
				OutputStream output = null;

                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                
				// Fixed-length mode streams the body instead of buffering it and requires exactly
				// postDataLength bytes to be written.
				urlConnection.setFixedLengthStreamingMode(postDataLength);

				output = new BufferedOutputStream(urlConnection.getOutputStream());

				output.write(postData);
				output.flush();
				output.close();
			  
				// Reading the response code waits for the reply; only the status is used and the
				// body is never read.
				int responseCode = urlConnection.getResponseCode();
				retVals[0] = responseCode;
				
			} catch (MalformedURLException e) {
				retVals[0] = 1;
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				retVals[0] = 2;
				e.printStackTrace();
			} catch (ConnectException e) {
				retVals[0] = 3;
				e.printStackTrace();
			} catch (IOException e) {
				retVals[0] = 4;
				e.printStackTrace();
			} finally {
				if (urlConnection != null)
					urlConnection.disconnect();
			}
			return retVals;
		}
		
		@Override
    	protected void onPostExecute(int[] retVals) {
    		// The screen may have been left while the camera answered.
    		if (getActivity() == null)
    			return;
    		mHiResolutionRadioButton.setEnabled(true);
    		mLoResolutionRadioButton.setEnabled(true);

    		if(retVals[0] ==1) {
   			Toast.makeText(getActivity() , "EMALFORMEDURL" , Toast.LENGTH_LONG).show();
   			} else if(retVals[0] ==2) {
   				Toast.makeText(getActivity() , "EHOSTUNREACH" , Toast.LENGTH_LONG).show();
   			} else if(retVals[0] ==3) {
   				Toast.makeText(getActivity() , "ECONNREFUSED" , Toast.LENGTH_LONG).show();	
   			} else if(retVals[0] ==4) {
   				Toast.makeText(getActivity() , "IOERR" , Toast.LENGTH_LONG).show();
   			} else if(retVals[0]!=200) {
   				Toast.makeText(getActivity() , retVals[0] + "ERR" , Toast.LENGTH_LONG).show();
   			} else {
   				// Success here means only that the camera answered 200; the reply body is not
   				// checked.
   				Toast.makeText(getActivity() , "Camera Settings Changed" , Toast.LENGTH_LONG).show();
   			}
    		Screen.unlockOrientation(getActivity());
	    	return;
		}
	}


}
