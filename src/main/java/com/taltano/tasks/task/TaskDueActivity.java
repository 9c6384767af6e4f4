/*
 * Hosts TaskDueFragment, shows a house upgrade banner or an AdMob banner to users who are neither
 * licensed nor ad-free, and handles purchase results. The billing service is bound in onCreate,
 * bound again in onResume if not connected, and unbound in onDestroy, through the
 * ServiceConnection set up in the constructor. Ads go into a container handed in through
 * setAdContainer and are refreshed on every window-focus gain, where maybeShowHouseAd alternates
 * the two banners. Purchases started by startPurchase return through onActivityResult, which
 * restarts the activity once the user is ad-free.
 */
package com.taltano.tasks.task;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.taltano.common.AdConsent;
import com.taltano.common.SignatureVerifier;
import com.taltano.tasks.R;
import com.taltano.tasks.TasksApplication;
import com.taltano.tasks.util.BillingHelper;
import com.taltano.tasks.util.DateUtils;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskDueActivity extends AppCompatActivity 
{
	/**
	 * Created in the constructor so it exists before onCreate binds with it; it sets
	 * billingService on connect and clears it on disconnect. billingService is read only by
	 * onResume and ConsumePurchaseTask.
	 */
	ServiceConnection serviceConnection;
	IInAppBillingService billingService;
	private LinearLayout adContainer;
	private AdView adView;

	public TaskDueActivity() 
	{
		this.serviceConnection = new ServiceConnection() 
		{
			public void onServiceDisconnected(ComponentName name) {
				TaskDueActivity.this.billingService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				TaskDueActivity.this.billingService = IInAppBillingService.Stub.asInterface(service);
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// setPackage limits the billing intent to the com.android.vending package, because
		// bindService needs an explicit intent.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

		SharedPreferences preferences = getSharedPreferences("SETTINGS", 0);
		String theme = preferences.getString("CURRENT_THEME", "LIGHT");
		if(theme.equals("DARK"))
		{
			setTheme(R.style.DarkMaterialTheme);
		}
		else
		{
			setTheme(R.style.MaterialTheme);
		}

		setContentView(R.layout.edit_activity);
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction ft = fragmentManager.beginTransaction();
		
		TaskDueFragment taskDueFragment = new TaskDueFragment();
		
		Bundle args = new Bundle();
		
		// Each launch extra is copied into the fragment arguments under the same key, with -1 or
		// false when absent.
		boolean START_REMINDER = getIntent().getBooleanExtra("START_REMINDER", false);
		int TASK_ID = getIntent().getIntExtra("TASK_ID", -1);
		int TASK_YEAR = getIntent().getIntExtra("TASK_YEAR", -1);
		int TASK_DAY = getIntent().getIntExtra("TASK_DAY", -1);
		boolean FROM_AGENDA = getIntent().getBooleanExtra("FROM_AGENDA", false);
		long LOCATION_ID = getIntent().getLongExtra("LOCATION_ID", -1);
		args.putBoolean("START_REMINDER", START_REMINDER);
		args.putInt("TASK_ID", TASK_ID);
		args.putInt("TASK_YEAR", TASK_YEAR);
		args.putInt("TASK_DAY", TASK_DAY);
		args.putBoolean("FROM_AGENDA", FROM_AGENDA);
		args.putLong("LOCATION_ID", LOCATION_ID);
		
		boolean FROM_LIST = getIntent().getBooleanExtra("FROM_LIST", false);
		args.putBoolean("FROM_LIST", FROM_LIST);
		
		taskDueFragment.setArguments(args);
		
		ft.add(R.id.container, taskDueFragment).commit();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Rebinds when no service is connected, for example after onServiceDisconnected has
		// cleared billingService.
		if(this.billingService == null)
    	{
    		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    		intent.setPackage("com.android.vending");
    		bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    	}
	}
	
	@Override
	public void onDestroy() 
	{
		// The banner is destroyed before the activity tears down. serviceConnection is always set
		// by the constructor, so the unbind runs on each destroy.
		if (adView != null)
			adView.destroy();
		super.onDestroy();
		if (serviceConnection != null)
			unbindService(serviceConnection);
	}
	
	/**
	 * The ad code below does nothing until a container is supplied here; with a null container,
	 * onWindowFocusChanged returns early.
	 */
	public void setAdContainer(LinearLayout adContainer)
	{
		this.adContainer = adContainer;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		// Runs on each focus gain, so ads are decided again every time the window regains focus,
		// for example after a dialog closes.
		if(hasFocus)
		{
			TasksApplication application = (TasksApplication)getApplication();
			boolean isPro = DateUtils.isLicensed(getApplicationContext());
	  	    if(isPro == false)
	  	    {
	  	    	// isAdFreeUser repeats the licence check and then checks AdConsent.isAdFree, so
	  	    	// only the ad-free status adds anything here.
	  	    	isPro = isAdFreeUser();
	  	    }
	  	    if(isPro == false)
	  	    {
	  	    	// Without ad consent, neither kind of ad is shown or removed.
	  	    	boolean hasAdConsent = AdConsent.hasAdConsent(getApplicationContext());
	  	    	if(hasAdConsent)
	  	    	{
	  	    		if(this.adContainer == null)
	  	    		{
	  	    			return;
	  	    		}
	  	    		
	  		    	// Removes the house ad from the previous focus gain so the container never
	  		    	// holds two copies.
	  		    	LinearLayout houseAdView = (LinearLayout) this.adContainer.findViewById(R.id.house_ad);
	  		    	if(houseAdView != null)
	  		    	{
	  		    		this.adContainer.removeView(houseAdView);
	  		    	}
	  		    	
	  	    		if(maybeShowHouseAd() == false)
	  	    		{
	  		    		SharedPreferences pref = getSharedPreferences("SETTINGS", 0);
	  		    		// TRIAL_EXPIRED_DISPLAYED makes the upgrade dialog appear only once, on
	  		    		// the first AdMob turn; the flag is committed right after the dialog is
	  		    		// shown.
	  		    		boolean trialExpiredShown = pref.getBoolean("TRIAL_EXPIRED_DISPLAYED", false);
	  		    		if(trialExpiredShown == false)
	  		    		{
	  		    			showTrialExpiredDialog();
	  		    			SharedPreferences.Editor editor = pref.edit();
	  		    			editor.putBoolean("TRIAL_EXPIRED_DISPLAYED", true);
	  		    			editor.commit();
	  		    		}
	  		    		
	  		    		try
	  		    		{
	  		    			// Defaults to personalised ads when the consent flag was never stored.
	  		    			boolean personalizedAds = pref.getBoolean("HAS_PERSONALIZED_ADMOB_CONSENT", true);
	  		    			
			  		    	// The first AdMob turn builds the banner view and adds it; later turns
			  		    	// reuse the same AdView and only load a new request.
			  		    	if(this.adView == null)
			  		    	{
			  		    		AdSize adSize = AdSize.BANNER;
				  		    	this.adView = new AdView(this);
				  				// Set the adSize and adUnitId for the publisher ad view.
				  		    	this.adView.setAdSize(adSize);
				  				this.adView.setAdUnitId("YOUR_AD_UNIT_ID");
				  				
				  				AdRequest request;
				  				if(personalizedAds)
				  				{
				  					request = (new AdRequest.Builder())
						  	    		  	.addTestDevice("YOUR_TEST_DEVICE_ID")
						  	    		  	.build();
				  				}
				  				else
				  				{
				  					Bundle extras = new Bundle();
				  					// An "npa" extra of "1" on the AdMob adapter requests
				  					// non-personalised ads.
				  					extras.putString("npa", "1");

				  					request = new AdRequest.Builder()
				  								.addTestDevice("YOUR_TEST_DEVICE_ID")	
				  								.addNetworkExtrasBundle(AdMobAdapter.class, extras)
				  								.build();
				  				}
				  				
				  				// Add the AdMobView
				  				this.adContainer.addView(adView);
				  				
				  				adView.loadAd(request);
			  		    	}
			  			    else
				  		    {
			  			    	AdRequest request;
				  		    	if(personalizedAds)
				  		    	{
				  		    		request = new AdRequest.Builder()
	  				  		    		  	.addTestDevice("YOUR_TEST_DEVICE_ID")
	  				  		    		  	.build();
				  		    	}
				  		    	else
				  				{
				  		    		Bundle extras = new Bundle();
				  					extras.putString("npa", "1");
				  					
				  		    		request = new AdRequest.Builder()
				  								.addTestDevice("YOUR_TEST_DEVICE_ID")	
				  								.addNetworkExtrasBundle(AdMobAdapter.class, extras)
				  								.build();
				  				}

			  			    	// House-ad turns detach the banner, so it is added back only when
			  			    	// it has no parent.
			  			    	if(adView.getParent() == null)
			  			    	{
				  					this.adContainer.addView(adView);
			  			    	}
			  			    	
				  		    	adView.loadAd(request);
				  		    }
	  		    		}
	  		    		catch(SecurityException e)
	  		    		{
	  		    			// A SecurityException from the ads SDK is logged and not rethrown, so
	  		    			// focus handling carries on.
	  		    			Log.e("TASKARY", "SecurityException loading Admob Ad", e);
	  		    		}
	  		    	}
	  		    	else
	  		    	{
	  		    		// On a house-ad turn the AdMob banner is removed so the two never show
	  		    		// together.
	  		    		if(this.adView != null)
	  		    	    {
	  		    			this.adContainer.removeView(adView);
	  		    	    }
	  		    	}	  		    	
	  	    	}
	  		}
		}
	}
	
	private boolean maybeShowHouseAd()
	{
		boolean showHouseAd = false;
		
		// ADD_COUNT lives in the default preferences, not in SETTINGS. It is incremented on every
		// call, whether or not the house ad is shown.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long addCount = settings.getLong("ADD_COUNT", 0);
        
        // Even counts show the house ad. Count 0 shows it and stores 1; count 1 returns false so
        // the caller loads AdMob; count 2 shows it again, and so on.
        if(addCount % 2 == 0)
        {
        	LayoutInflater inflater = this.getLayoutInflater();
	    	View homeAdView = inflater.inflate(R.layout.house_ad, null);
	    	
	    	TextView adBannerContents = (TextView) homeAdView.findViewById(R.id.banner_contents);
	    	Animation tweenAnimation = AnimationUtils.loadAnimation(this, R.anim.tween);
			adBannerContents.startAnimation(tweenAnimation);
	    	LinearLayout upgradeButton = (LinearLayout)homeAdView.findViewById(R.id.upgrade_button);
	    	// The upgrade button calls BillingHelper.upgrade and then opens the purchase screen
	    	// through startPurchase.
	    	upgradeButton.setOnClickListener(new View.OnClickListener() 
	    	{
				
				@Override
				public void onClick(View v) 
				{
					BillingHelper billingHelper = new BillingHelper(getApplicationContext());
					billingHelper.upgrade();
					
					TaskDueActivity.this.startPurchase();
				}
			});
	    	
	    	this.adContainer.addView(homeAdView);
	    	
	    	showHouseAd = true;
        }
        
        SharedPreferences.Editor editorSettings = settings.edit();
		editorSettings.putLong("ADD_COUNT", addCount + 1);
		editorSettings.commit();
		
		return showHouseAd;
	}
	
	/**
	 * Returns true when either the licence check or AdConsent's ad-free status is true.
	 */
	private boolean isAdFreeUser() 
	{
		boolean isLicensed = DateUtils.isLicensed(this.getApplicationContext());
		if(isLicensed == false)
		{
			isLicensed = AdConsent.isAdFree(this.getApplicationContext());
		}
		return isLicensed;
	}
	
	public void startPurchase() 
	{
		Intent intent = new Intent("com.taltano.tasks.PURCHASE");
		// Request code 1004 is what onActivityResult checks to spot the return from this purchase
		// screen.
		startActivityForResult(intent, 1004);
	}
	
	@Override
	public void onActivityResult(int arg0, int arg1, Intent intent) 
	{
		super.onActivityResult(arg0, arg1, intent);
		
		// -1 is Activity.RESULT_OK. On success the activity restarts with its original intent only
		// if the user is now ad-free or licensed, so the ads go away.
		if (arg0 == 1004 && arg1 == -1) 
		{
			boolean isAdFree = AdConsent.isAdFree(getApplicationContext());
			if(isAdFree == false) {
				isAdFree = DateUtils.isLicensed(getApplicationContext());
			}
			if(isAdFree)
			{
				Intent intentNew = getIntent();
				finish();
				startActivity(intentNew);
			}
		}
		if (arg0 == 1001) 
		{
			// For request code 1001, the purchase data is checked against its signature with
			// SignatureVerifier before any result is acted on; a failed check shows an error
			// toast.
			int purchaseResult = intent.getIntExtra("RESPONSE_CODE", 0);
			String purchaseData = intent.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = intent.getStringExtra("INAPP_DATA_SIGNATURE");
			
			String publicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
			boolean valid = SignatureVerifier.verify(publicKey, purchaseData, signature);
			if(valid)
			{
				if (arg1 == -1) 
				{
					// Purcahse success
					if (purchaseResult == 0) 
					{ 
						try 
						{
							// convert purchaseData to Json object
							JSONObject purchaseDataJson = new JSONObject(purchaseData);

							// Only the premium_upgrade product sets IN_APP_PURCHASED in the
							// default preferences and restarts the activity; any other product id
							// shows a failure toast. A JSONException from malformed data is only
							// printed.
							String purchasedProduct = purchaseDataJson.getString("productId");
							if(purchasedProduct.equals("premium_upgrade"))
							{
								SharedPreferences defaultSettings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
								SharedPreferences.Editor editor = defaultSettings.edit();
								editor.putBoolean("IN_APP_PURCHASED", true);
								editor.commit();
								
								if(purchasedProduct.equals("android.test.purchased"))
								{
									new ConsumePurchaseTask().execute((Void)null);
								}
								
								Intent intentNew = getIntent();
								finish();
								startActivity(intentNew);
								
								String purchaseMessage = "Purchase Complete, Thank You";
								// The toast uses the application context, so it can still appear
								// after finish has been called.
								Toast.makeText(getApplicationContext(), purchaseMessage, Toast.LENGTH_LONG).show();
							}
							else
							{
								String purchaseMessage = "Unable to Complete Purchase";
								Toast.makeText(getApplicationContext(), purchaseMessage, Toast.LENGTH_LONG).show();
							}
						} catch (JSONException e) 
						{
							e.printStackTrace();
						}
					} 
					else if (purchaseResult == 1) 
					{
						// Response codes 1 and 2 only show a toast; any other code does nothing.
						String purchaseMessage = "Purchase was Cancelled";
	        			Toast.makeText(getApplicationContext(), purchaseMessage, Toast.LENGTH_LONG).show();
					} 
					else if (purchaseResult == 2) 
					{ 
						String purchaseMessage = "Purchase was Refunded";
	        			Toast.makeText(getApplicationContext(), purchaseMessage, Toast.LENGTH_LONG).show();	
					}
				}
			}
			else
			{
				String purchaseMessage = "Unable to complete Purchase";
    			Toast.makeText(getApplicationContext(), purchaseMessage, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	private void showTrialExpiredDialog()
	{
		// Upgrade prompt: the positive button starts the purchase flow, and both buttons dismiss
		// the dialog.
		AlertDialog.Builder alertDialogBuilder = 
				new AlertDialog.Builder(this).setMessage(R.string.download_instr)
		.setPositiveButton(R.string.download,
						new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog,
									int id) 
									{
										TaskDueActivity.this.startPurchase();
										dialog.cancel();
									}
								})
							.setNegativeButton(R.string.cancel,
						       	new DialogInterface.OnClickListener() 
						       	{
						       		public void onClick(DialogInterface dialog,
						       				int id) 
						       			{
						       				dialog.cancel();
						       			}
						       	});
						      
		        AlertDialog alertDialog = alertDialogBuilder.create();
		        alertDialog.show();
	}
	
	private class ConsumePurchaseTask extends AsyncTask<Void, Void, Void> 
    {
        @Override
        protected Void doInBackground(Void... params) 
        {
        	// Runs off the main thread with the bound billingService, which is null while the
        	// service is not connected.
        	AdConsent.consumePurchases(billingService, getPackageName());
        	
			return null;
        }
    }
}
