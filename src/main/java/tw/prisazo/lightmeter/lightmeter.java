/*
 * Reads the ambient light sensor, subtracts a user-set zero offset, and checks the result against
 * a lux range picked from two spinners: a category, then a place within it. The sensor listener
 * stores the raw reading in lxReal, and ShowVal derives lxNew from it. chkRange then compares
 * lxNew with lxL and lxH, sets lightChk, and getURL redraws the verdict as generated HTML in a
 * WebView. Choosing a category rebuilds the second spinner through getList, and that spinner's
 * listener sets the range for the chosen place. The zero offset is kept in shared preferences, and
 * banner and interstitial ads are loaded once at creation.
 */
package tw.prisazo.lightmeter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class lightmeter extends Activity {
	
	SensorManager mySensorManager;
	/**
	 * Stays null on devices without a light sensor; onCreate then shows the no-sensor text instead
	 * of registering the listener.
	 */
	Sensor myLightSensor = null;
	
	

	// ADS NAme
	private static final String MY_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
	private InterstitialAd interstitial; 	// interstitial
	private AdView adView; 					// banner
	
	public Spinner spinner1;
	public Spinner spinner2;
	
	// define def value
	public static final String xZERO = "0";
	/**
	 * Name of the preferences file; xZERO above is used as the key inside it, not as a value.
	 */
	public static final String SETTING_LM = "SETTING_LM";
	/**
	 * Place label used in the standard link text; replaced by the chosen category item's text on
	 * each category selection.
	 */
	String Place = "住宅";
	/**
	 * Language marker copied from a layout string in onCreate; the exact text "OK" selects the
	 * first link wording and the ok/ng images, and any other text selects the alternate wording
	 * and the pass/fail images.
	 */
	String xOK = "OK";
	
	/**
	 * Verdict code from chkRange: 0 within range, 1 below lxL, 2 above lxH; starts at 1 so the
	 * first page shows the too-dark verdict.
	 */
	int lightChk = 1;
	/**
	 * Index of the chosen category; selects the range table in the place spinner's listener and is
	 * sent as the place parameter of the standard link.
	 */
	int Category = 0;
	int SelItem = 0;
	
	// lux range of the selected place and current readings
	float lxL = 150.f;
	/**
	 * Both bounds are inclusive; the defaults equal the entry for category 0, place 0.
	 */
	float lxH = 300.f;
	/**
	 * Offset-corrected reading shown on screen, never negative.
	 */
	float lxNew = 0.0f;
	/**
	 * Raw lux value from the latest sensor event.
	 */
	float lxReal = 0.0f;
	/**
	 * Zero offset subtracted from every raw reading; restored from preferences in onCreate.
	 */
	float lxZero = 0.0f;
	String xPlace;
	
	int screenHeight;
	int screenWidth;
	
	/**
	 * Picks which footer text getURL appends; once ChkValid clears it, nothing in this class sets
	 * it back to true.
	 */
	boolean sysValid = true;
	
	// set now year month
	int ValidYear = 2013;
	int ValidMonth = 1;
	
	int sel1 = 0;
	int sel2 = 0;
	int init = 0;
	/**
	 * Set to 1 by a long press so the click that follows the same press skips taking a new zero.
	 */
	int xlong = 0;
	String xx;
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// no title bar, keep screen on, fullscreen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must run before this call, because window features can no longer be
        // requested once content is set.
        setContentView(R.layout.main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // get window height and width
		Display ds = getWindowManager().getDefaultDisplay();
        screenHeight = ds.getHeight();
        screenWidth = ds.getWidth();
        
        screenHeight = screenHeight-25;
		
	    // Create the interstitial
	    interstitial = new InterstitialAd(this);
	    interstitial.setAdUnitId(MY_AD_UNIT_ID);
    	
        // set ads
	    
        adView = (AdView)this.findViewById(R.id.adView);

		// Create ad request.
		AdRequest adRequest = new AdRequest.Builder()
			.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
			.addTestDevice("")
			.build();
		
		// Start loading the ad in the background.
		adView.loadAd(adRequest);
		// The banner and the interstitial are loaded with the same request object.
		interstitial.loadAd(adRequest);
		
	    interstitial.setAdListener(new AdListener() {
    		@Override
    		public void onAdLoaded() {
    		}
	    });
		
		adView.setMinimumWidth(screenWidth);
        
		//get last setting
		SharedPreferences settings = getSharedPreferences(SETTING_LM, 0);
        // The offset is stored as a string, so it is parsed back here; with no saved value the
        // default text gives 0.
        lxZero = Float.parseFloat(settings.getString(xZERO, "0"));

		// set now value
		TextView titleView = (TextView) this.findViewById(R.id.tvTitle);
		TextView readingView = (TextView) this.findViewById(R.id.lightsensordata);
		TextView unitView = (TextView) this.findViewById(R.id.textView1);
		TextView placeLabelView = (TextView) this.findViewById(R.id.textView5);
		TextView noSensorView = (TextView) this.findViewById(R.id.textView8);
		TextView languageView = (TextView) this.findViewById(R.id.textView9);		
		TextView zeroLabelView = (TextView) this.findViewById(R.id.textView10);
		
        // Copies the language marker used by getURL to choose link wording and images.
        xOK = languageView.getText().toString();
		
		// set text size

		titleView.setTextSize(25.f);
		readingView.setTextSize(30.f);
		unitView.setTextSize(25.f);
		placeLabelView.setTextSize(25.f);
        
		// Prefix shown before the chosen category in the selection toast.
		xPlace = placeLabelView.getText().toString();
		
        spinner1 = (Spinner) findViewById(R.id.spinner1);
        spinner2 = (Spinner) findViewById(R.id.spinner2);
        
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                                    this, R.array.Category, R.layout.textview);
    	
        adapter.setDropDownViewResource(R.layout.textview1);
        
    	spinner1.setAdapter(adapter);
    	// Selecting a category fills the second spinner, so the place list depends on this
    	// listener running first.
    	spinner1.setOnItemSelectedListener(new MyOnItemSelectedListener());
  
    	
		mySensorManager = (SensorManager) 
				getSystemService(Context.SENSOR_SERVICE);
		
		myLightSensor = mySensorManager.getDefaultSensor(
			Sensor.TYPE_LIGHT);
  
		if (myLightSensor == null) {
			// Failure! 
			readingView.setText(noSensorView.getText().toString());			
		} else {
			// Register sensor listener
			mySensorManager.registerListener(lsn, myLightSensor, 
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		
		Button button = (Button) this.findViewById(R.id.button1);	
		
		button.setText(zeroLabelView.getText().toString());		
		
		// long click resets the zero offset
		button.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				lxZero = 0;
				SharedPreferences settings = getSharedPreferences(SETTING_LM, 0);
				settings.edit().putString(xZERO, String.valueOf(lxZero)).commit();	
				ShowVal();	
				xlong = 1;
				// Returning false leaves the event unconsumed, so the click listener also runs
				// after the press; xlong makes that click skip taking a zero.
				return false;
			}
        });		
                    	
		// short click takes the current reading as zero offset
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A plain click takes the current raw reading as the offset, so the shown value
				// becomes 0 until the light changes; xlong is then reset for the next press.
				if(xlong==0){ 
					lxZero = lxReal;
					SharedPreferences settings = getSharedPreferences(SETTING_LM, 0);
					settings.edit().putString(xZERO, String.valueOf(lxZero)).commit();	
					ShowVal();	
				}
				xlong = 0;
				
			}
		});
		


			WebSettings websettings = ((WebView)findViewById(R.id.WebView1)).getSettings();
		    
		    websettings.setSupportZoom(true);            	
		    websettings.setBuiltInZoomControls(true); 

		    // JavaScript and zoom apply to the page that getURL loads into this view.
		    websettings.setJavaScriptEnabled(true);   
		    
		    // Runs before the first getURL so the footer already reflects sysValid.
		    ChkValid(0, null);
		    getURL(lightChk);	
					
	}

	/**
	 * OP 0 takes the year from the current calendar, and any other OP takes it from xDate. A year
	 * at or past ValidYear clears sysValid, and the method returns the flag as it then stands.
	 */
	public boolean ChkValid(int OP,Date xDate) {
		
		int mYear;
		
		if(OP==0) {
			Calendar cal = Calendar.getInstance();
			mYear = cal.get(Calendar.YEAR);
		}
		else {
			mYear = xDate.getYear() + 1900; // Date years count from 1900
		}
				
		if (mYear >= ValidYear) {
			sysValid = false;
		}
		
		return sysValid;
	}
	
	
    /**
     * Loads the place list for category inx (0 to 6) into the second spinner and installs the
     * listener that maps the chosen category and place to a lux range.
     */
    void getList(int inx){
       
    	ArrayAdapter<CharSequence> adapter2 = null;
    	
    	switch(inx) {
    	    case 0: 
    	    	adapter2 = ArrayAdapter.createFromResource(
                       this, R.array.item1, R.layout.textview);  
    	    	break;
    	    case 1: 
    	    	adapter2 = ArrayAdapter.createFromResource(
                       this, R.array.item2, R.layout.textview);  
    	    	break;    	    	
    	    case 2: 
    	    	adapter2 = ArrayAdapter.createFromResource(
                       this, R.array.item3, R.layout.textview);  
    	    	break;    
    	    case 3: 
    	    	adapter2 = ArrayAdapter.createFromResource(
                       this, R.array.item4, R.layout.textview);  
    	    	break;    	    	
    	    case 4: 
    	    	adapter2 = ArrayAdapter.createFromResource(
                       this, R.array.item5, R.layout.textview);  
    	    	break;         	    	
    	    case 5: 
    	    	adapter2 = ArrayAdapter.createFromResource(
                       this, R.array.item6, R.layout.textview);  
    	    	break;    	    	
    	    case 6: 
    	    	adapter2 = ArrayAdapter.createFromResource(
                       this, R.array.item7, R.layout.textview);  
    	    	break; 
    	    	
    	
    	}
    	
    	adapter2.setDropDownViewResource(R.layout.textview1);
    	
    	spinner2.setAdapter(adapter2);
    	spinner2.setOnItemSelectedListener(new MyOnItemSelectedListener());

    	// lux range per category and place
    	spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
		      @Override
		      public void onItemSelected(AdapterView adapterView, View view, 
		        int position, long id) {

		    	  // Records the chosen place, then picks the range from Category and position; for
		    	  // example, category 1 with place 1 gives 300 to 1500 lux.
		    	  sel2 = position;
			      
			      switch(Category) {
				  case 0:
					  switch(position) {
					  case 0:
						    lxL = 150.f;
						    lxH = 300.f;	
						    break;
					  case 1:
						    lxL = 500.f;
						    lxH = 1000.f;
						    break;
					  case 2:
						    lxL = 200.f;
						    lxH = 500.f;
						    break;
					  }
					  break;
				  case 1:
					  switch(position) {
					  case 0:
						    lxL = 200.f;
						    lxH = 750.f;	
						    break;
					  case 1:
						    lxL = 300.f;
						    lxH = 1500.f;
						    break;
					  case 2:
						    lxL = 200.f;
						    lxH = 500.f;
						    break;
					  }
					  break; 
				  case 2:
					  switch(position) {
					  case 0:
						    lxL = 200.f;
						    lxH = 500.f;	
						    break;
					  case 1:
						    lxL = 100.f;
						    lxH = 200.f;
						    break;
					  case 2:
						    lxL = 200.f;
						    lxH = 500.f;
						    break;
					  }
					  break;  
				  case 3:
					  switch(position) {
					  case 0:
						    lxL = 300.f;
						    lxH = 750.f;	
						    break;
					  case 1:
						    lxL = 150.f;
						    lxH = 300.f;
						    break;
					  case 2:
						    lxL = 200.f;
						    lxH = 500.f;
						    break;
					  }
					  break; 
				  case 4:
					  switch(position) {
					  case 0:
						    lxL = 300.f;
						    lxH = 500.f;	
						    break;
					  case 1:
						    lxL = 300.f;
						    lxH = 750.f;
						    break;
					  case 2:
						    lxL = 200.f;
						    lxH = 500.f;
						    break;
					  }
					  break; 	
				  case 5:
					  switch(position) {
					  case 0:
						    lxL = 500.f;
						    lxH = 750.f;	
						    break;
					  case 1:
						    lxL = 50.f;
						    lxH = 150.f;
						    break;
					  case 2:
						    lxL = 150.f;
						    lxH = 300.f;
						    break;
					  }
					  break;
					  
				  case 6:
					  switch(position) {
					  case 0:
						    lxL = 75.f;
						    lxH = 150.f;	
						    break;
					  case 1:
						    lxL = 300.f;
						    lxH = 500.f;
						    break;
					  case 2:
						    lxL = 200.f;
						    lxH = 500.f;
						    break;
					  }
					  break;   
					  
				  default:
					  break;
			  }

			// Re-evaluates the current reading against the new range at once, without waiting for
			// a sensor event.
			chkRange();		      
		      
					      
		      } // Selectedlistener
		 	     
		      @Override
		      public void onNothingSelected(AdapterView<?> parent) {
		   
		      }});     
	
    	
    }
    
    // 0 = in range, 1 = too dark, 2 = too bright
    void chkRange() {
    	
	    // With lxL 150 and lxH 300, readings of 100, 300 and 301 give 1, 0 and 2, so both bounds
	    // count as in range.
	    if (lxNew < lxL ) {
	    	lightChk = 1;
	    }
	    else {
	        if (lxNew > lxH) {
	        	lightChk = 2;
	        }
	        
	        else {
	        	lightChk = 0;
	        }
		          	
		}        	
	    getURL(lightChk);
	    
    }
    
    
	/**
	 * Rebuilds the whole page on each call from the current range, verdict chk, language marker
	 * and sysValid. Visible labels come from hidden TextViews, so the layout's strings set the
	 * language.
	 */
	void getURL(int chk) {
		// get now string from resource 		
		TextView rangeLabelView = (TextView) this.findViewById(R.id.textView4);
		TextView copyrightView = (TextView) this.findViewById(R.id.textView3);
		TextView inRangeView = (TextView) this.findViewById(R.id.textView2);
		TextView tooDarkView = (TextView) this.findViewById(R.id.textView6);
		TextView tooBrightView = (TextView) this.findViewById(R.id.textView7);
		TextView mTextView16 = (TextView) this.findViewById(R.id.txt001);
		TextView mTextView17 = (TextView) this.findViewById(R.id.txt002);
		String myURL;
		String CopyRight = copyrightView.getText().toString();
		WebView myBrowser=(WebView)findViewById(R.id.WebView1);
		myBrowser.setWebViewClient(null);

		
		
		String html = "<html>";
		html = html + "<BODY style=\"height:100%;\" topMargin=0 >";
		html = html + "<TABLE border=0 width=\"100%\">";
		html = html + "<TBODY>";
		html = html + "<TR bgcolor=#66ff99>";
		html = html + "<TD Align=\"Left\"><FONT color=\"darkblue\" Size=5>" +  rangeLabelView.getText().toString() + "</FONT></TD><TD Align=\"Center\">";
		html = html + "<FONT color=\"darkblue\" Size=5>";
		html = html +  String.valueOf(lxL) + " ~ " + String.valueOf(lxH);
		html = html + "</FONT></TD><TR  bgcolor=#66ff99><TD Align=\"Left\"><B>";
		

		// Any chk other than 0, 1 or 2 adds no verdict text.
		switch(chk) {
		case 0:
			html = html + "<FONT color=\"darkblue\" Size=5>";
			html = html +  inRangeView.getText().toString() + "!!";
			break;
		case 1:
			html = html + "<FONT color=\"red\" Size=5>";
			html = html +  tooDarkView.getText().toString() + "!!";
			break;
		case 2:
			html = html + "<FONT color=\"red\" Size=5>";
			html = html +  tooBrightView.getText().toString() + "!!";
			break;
		}
		// The link carries Category as its query value and shows Place, in one of two wordings
		// picked by the language marker.
		if(xOK.compareTo("OK")==0){   
		myURL="<A href=\"http://www.vendor.example/TPCWeb/light.asp?place="+
	          String.valueOf(Category) + "\">cns【" + Place + "】標準</A>";
		}
		else {
			myURL="<A href=\"http://www.vendor.example/TPCWeb/light.asp?place="+
			          String.valueOf(Category) + "\">["+ Place + 
			          "]cns standard</A>"; 

		}	
		
		
		html = html + "</B></FONT></TD><TD Align=\"Right\">" + myURL + "</TD>";
		html = html + "</TR>";
		html = html + "</TBODY></TABLE><TABLE><TBODY><TR>";
		
		// add Product images 
		
		if(xOK.compareTo("OK")==0) {

			switch(chk) {
			case 0:				
				html = html + "<img src=\"file:///android_res/raw/ok.png\" width=\"100%\">";
				break;
			case 1:
			case 2:
				html = html + "<img src=\"file:///android_res/raw/ng.png\" width=100%>";
				break;
			}
		}
		else {
			switch(chk) {
			case 0:				
				html = html + "<img src=\"file:///android_res/raw/pass.png\" width=100%>";
				break;
			case 1:
			case 2:
				html = html + "<img src=\"file:///android_res/raw/fail.png\" width=100%>";
				break;
			}
		}
		
		// ============================================= //
		
		html = html + "</TR>";
	    html = html + "<TR>";
	    
	    html = html  +"<A href=\"http://www.vendor.example\">" + CopyRight + "</A>";
	
	    // Appends the text of one of two hidden TextViews, chosen by the result of ChkValid.
	    if(sysValid) {
	    	html = html + mTextView16.getText().toString();
	    }
	    else {
	    	html = html + mTextView17.getText().toString();
	    }
		html = html + "</TR></TBODY></TABLE></BODY>"; 
		html = html + "</html>";
		
		// The images use absolute android_res paths, so they load whatever this base URL resolves
		// to.
		myBrowser.loadDataWithBaseURL("file://android_res/raw/", html, "text/html", "utf-8", "");


	}
	
	/**
	 * Handles category selection: it stores the index and label, shows a toast, redraws the page
	 * with the previous range, and then rebuilds the place spinner for the new category.
	 */
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		 
		  @Override
		  public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
			String strTmp = parent.getItemAtPosition(position).toString(); 
			
			// set Parameter
			Category = position;
			sel1 = position;
			
			Place = strTmp;
			
			Toast.makeText(parent.getContext(),  xPlace +  strTmp
		       , Toast.LENGTH_LONG).show();	

			// Redraws with the old lxL and lxH and the new Place; the place listener installed by
			// getList supplies the new range.
			getURL(lightChk);

			getList(Category);
			
			
		 
		  }  
		 
		  @Override
		  public void onNothingSelected(AdapterView<?> parent) {
		 
		  }	
	}
	
		/**
		 * Listener shared by registration in onCreate and onResume and by unregistration in
		 * onPause and onStop.
		 */
		SensorEventListener lsn=new SensorEventListener(){
			
			@Override
			public void onSensorChanged(SensorEvent event) {
				if (event.sensor.getType() == Sensor.TYPE_LIGHT){
					// For a light sensor, the first value is the illuminance in lux.
					lxReal = event.values[0];
					ShowVal();

				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

		};

	
    void ShowVal(){
		TextView readingView = (TextView) findViewById(R.id.lightsensordata);      
    	
    	// Example: raw 420 with offset 120 shows 300; raw 100 with offset 120 shows 0 instead of a
    	// negative number.
    	if(lxReal >= lxZero) {
			lxNew = lxReal - lxZero;
		}
		else {
			lxNew = 0.0f;
		}
		
		readingView.setText(String.valueOf(lxNew));
		
		// Every new reading also refreshes the verdict and rebuilds the page.
		chkRange();	    	
    }	
	
	@Override
	protected void onResume() {
		super.onResume();
		// onCreate always runs before onResume, so mySensorManager is already set here.
		List<Sensor> sensors = mySensorManager.getSensorList(Sensor.TYPE_LIGHT); 

		if(sensors.size()>0){ 
			// Re-registers at the fastest rate, but only when at least one light sensor is listed.
			mySensorManager.registerListener(lsn, myLightSensor, SensorManager.SENSOR_DELAY_FASTEST); 
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops sensor updates while the activity is not in the foreground.
		mySensorManager.unregisterListener(lsn, myLightSensor);
		
	}	

	
	@Override
	protected void onStop() {
		mySensorManager.unregisterListener(lsn, myLightSensor);
		super.onStop();
	}	
	
	
}
