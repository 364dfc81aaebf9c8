/*
 * Shows one contact's details fetched from a server and can copy that contact's name and phone
 * numbers into the device's contacts. onCreate reads the server base URL and session from the
 * "login" preferences and the record id from the intent, starts a loading animation and runs
 * Getlist. Getlist posts the request off the UI thread, then on the UI thread turns the JSON reply
 * into labeled rows, loads the avatar, and fills name, phonenumber and tellphone. The sync button
 * depends on those three fields: it looks the contact up by number and inserts a new raw contact
 * only when no match is found.
 */
package com.td.view;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.Html;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.td.ispirit2015.R;
import com.td.lib.BaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class contactview extends BaseActivity {	
    /**
     * These three fields start empty and are filled only by Getlist.onPostExecute, so a sync tap
     * before the reply arrives finds both numbers empty.
     */
    private String name = "";
    private String phonenumber = "";
    private String tellphone = "";
    private Button btnsynchronization = null;

    /**
     * Handles the sync button by checking the contacts provider by number, then inserting a new
     * raw contact or showing a toast that explains why it did not.
     */
    class btnsynchronizatiOnClickListener implements OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Sync needs at least one number. Otherwise the lookup uses the mobile number, falling
            // back to the home number when the mobile one is empty; e.g. mobile "" and home
            // "5550100" searches for 5550100.
            if(phonenumber.equals("") && tellphone.equals(""))
            {
                Toast.makeText(contactview.this, R.string.emptysynchronize, Toast.LENGTH_SHORT).show();
            }
            else
            {
                //判断是否已经同步过（同步到联系人）
                if(testReadNameByPhone(phonenumber.equals("") ? tellphone : phonenumber) == false)
                {
                    // Reached only when no stored phone row matched. A failure in any insert step
                    // shows the failure toast, and rows inserted before that step stay in the
                    // provider.
                    if(testInsert(name,phonenumber,tellphone) == true)
                    {
                        Toast.makeText(contactview.this, R.string.synchronization_true, Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        Toast.makeText(contactview.this, R.string.synchronization_false, Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    // A matching number already exists in the contacts, so nothing is inserted.
                    Toast.makeText(contactview.this, R.string.synchronizeds, Toast.LENGTH_SHORT).show();
                }
            }
        }

    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.contactview);
        
        btnsynchronization =  (Button) findViewById(R.id.btnsynchronization);
        btnsynchronization.setOnClickListener(new btnsynchronizatiOnClickListener());
        
        scrollview = (ScrollView)findViewById(R.id.scrollView1);
        
        // Missing preference keys yield empty strings, so an absent OaUrl leaves the request URL
        // as just weburl.
        Shared = getSharedPreferences("login", 0);  
        weburl = getString(R.string.url_contact);
        OaUrl =  Shared.getString("OaUrl", "");
        Psession =  Shared.getString("Psession", "");
        q_id = getIntent().getStringExtra("q_id");
        linearlayout =(LinearLayout) findViewById(R.id.linearLayout1);
        linearLayoutloading = (LinearLayout) findViewById(R.id.linearLayoutlaoding);
        loadinggif =(ImageView) findViewById(R.id.imageView2);
        // This instance is replaced below by the image view's background, which must be an
        // AnimationDrawable or the cast throws.
        anim = new AnimationDrawable();
        loadinggif.setVisibility(View.VISIBLE);
        imageAvatar =(ImageView) findViewById(R.id.imageAvatar);
        
        Drawable background = loadinggif.getBackground();
        anim = (AnimationDrawable)background;
        anim.start();                
        
        // Started last because onPostExecute uses every view and string field assigned above.
        Getlist Getlist = new Getlist();
        Getlist.execute();
	}

	/**
	 * Fetches the contact record in doInBackground and builds the detail rows in onPostExecute.
	 * onPostExecute also sets the fields the sync button reads.
	 */
	private class Getlist  extends AsyncTask<Void,Void,String>{

		@Override
		protected String doInBackground(Void... param) {
			String result = "";
			// The endpoint is the server base from preferences joined directly with the path
			// string resource.
			HttpPost NewsContentRequest = new HttpPost(OaUrl+weburl);                
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Sent as a UTF-8 form body: the session as P, the action getDetail as ATYPE, and the
			// record id as Q_ID.
			params.add(new BasicNameValuePair("P",Psession));
			params.add(new BasicNameValuePair("ATYPE","getDetail"));          
			params.add(new BasicNameValuePair("Q_ID",q_id));
			try
			{
				HttpEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
				NewsContentRequest.setEntity(entity);
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(NewsContentRequest);
				// A non-200 status or any exception leaves result as "". The JSONObject
				// constructor then throws in onPostExecute, so no rows are added, but the loading
				// view is still hidden.
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					result = EntityUtils.toString(httpResponse.getEntity());
				}
			}catch (Exception e){
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared so that only values from this reply feed the sync button.
			name = "";
			tellphone = "";
			phonenumber = "";
			String department = getString(R.string.department);
			String contactname = getString(R.string.contactname);
			String contactgroup = getString(R.string.contactgroup);
			String unit = getString(R.string.unit);
			String family = getString(R.string.family);
			String job = getString(R.string.job);
			String birthday = getString(R.string.birthday);
			String qq = getString(R.string.qq);
			String sex = getString(R.string.sex);
			String workphone = getString(R.string.workphone);
			String phone = getString(R.string.phone);
			String Email = getString(R.string.Email);
			String businessfax = getString(R.string.businessfax);
			String homephone = getString(R.string.homephone);
			String nickname = getString(R.string.nickname);
			String msn = getString(R.string.msn);
			String spouse = getString(R.string.spouse);
			String children = getString(R.string.children);
			String unitaddress = getString(R.string.unitaddress);
			String zipcode = getString(R.string.zipcode);
			String homeaddress = getString(R.string.homeaddress);
			String remark = getString(R.string.remark);
			
			try {
				JSONObject jsoncontent = new JSONObject(result);
				// Rows are appended in the order keys() returns them.
				Iterator<String> iter = jsoncontent.keys();
				while (iter.hasNext())
				{  
				    String key = iter.next();  
				    // A value that is not a string throws ClassCastException. The outer catch
				    // takes it and ends the loop, and the rows added so far remain.
				    String value = (String) jsoncontent.get(key);
				    // The avatar key is handled before the empty-value check. "0" and "1" select
				    // bundled images, and any other value is treated as a server path.
				    if(key.equals("avatar"))
				    {
				    	imageAvatar.setVisibility(View.VISIBLE);
				    	View view = findViewById(R.id.View1);
				    	view.setVisibility(View.VISIBLE);
				    	if(value.equals("0"))
				    	{
				    		imageAvatar.setImageResource(R.drawable.avatar0);
				    	}
				    	else if(value.equals("1"))
				    	{
				    		imageAvatar.setImageResource(R.drawable.avatar1);
				    	}
				    	else
				    	{
				    		// Build the avatar URL from the OA host without its port
				    		if(OaUrl.startsWith("http://"))
				    		{
				    			String address = OaUrl.substring(7);
						        int aaddress = address.indexOf(":");
						        String addresswithoutport = aaddress < 0 ? address : address.substring(0, aaddress);
						        String URL = "http://"+addresswithoutport;
						        // Ensures exactly one slash is added between host and path when
						        // the server omits it.
						        if(!value.startsWith("/"))
						        {
						        	value = "/" + value;
						        }
						        value = URL + value + "&P=" + Psession; 
						            
				    		}
				    		else if(OaUrl.startsWith("https://"))
				    		{
				    			String address = OaUrl.substring(8);
						        int aaddress = address.indexOf(":");                        
						        String addresswithoutport = aaddress < 0 ? address : address.substring(0, aaddress);
						        String URL = "https://"+addresswithoutport;
						        if(!value.startsWith("/"))
						        {
						        	value = "/" + value;
						        }
						        value = URL + value + "&P=" + Psession; 
				    		}
				    		// The image is fetched on a worker thread, as onPostExecute runs on the
				    		// UI thread, and shown there. A null drawable from a failed load
				    		// leaves the image view empty.
				    		final String avatarUrl = value;
				    		new Thread(new Runnable() {
				    			public void run() {
				    				final Drawable drawable = loadImageFromUrl(avatarUrl); 
				    				runOnUiThread(new Runnable() {
				    					public void run() {
				    						imageAvatar.setImageDrawable(drawable);
				    					}
				    				});
				    			}
				    		}).start();
				    	}
				    }
				    else if(value.length() > 0)
				    {
					    // Maps known server keys to localized labels. An unknown key is shown with
					    // the raw key itself as its label.
					    if (key.equals("dept_long_name"))
					    {
					    	key =  department;
					    }
					    else if (key.equals("psn_name"))
					    {
					    	key = contactname;
					    	// Kept for the sync button as the given name of the inserted contact.
					    	name = value;
					    }
					    else if (key.equals("group_name"))
					    {
					    	key = contactgroup;
					    }
					    else if (key.equals("post_no_home"))
					    {
					    	key = family;
					    }
					    else if (key.equals("dept_name"))
					    {
					    	key = unit;
					    }
					    else if (key.equals("ministration"))
					    {
					    	key = job;
					    }
					    else if (key.equals("birthday"))
					    {
					    	key = birthday;
					    }        
					    else if (key.equals("oicq_no"))
					    {
					    	key = qq;
					    }
					    else if (key.equals("sex"))
					    {
					    	key = sex;						
					    }
					    else if (key.equals("tel_no_dept"))
					    {
					    	key = workphone;
					    }
					    else if (key.equals("mobil_no"))
					    {
					    	key = phone;
					    	// Kept for the sync button as the mobile number, which is also the
					    	// preferred lookup number.
					    	phonenumber = value;
					    }
					    else if (key.equals("email"))
					    {
					    	key = Email;
					    }
					    else if (key.equals("fax_no_dept"))
					    {
					    	key = businessfax;
					    }
					    else if (key.equals("tel_no_home"))
					    {
					    	key = homephone;
					    	// Kept for the sync button as the home number, used for lookup only
					    	// when no mobile number is present.
					    	tellphone = value;
					    }
					    else if (key.equals("nick_name"))
					    {
					    	key = nickname;
					    }
					    else if (key.equals("icq_no"))
					    {
					    	key = msn;
					    }
					    else if (key.equals("mate"))
					    {
					    	key = spouse;
					    }
					    else if (key.equals("child"))
					    {
					    	key = children;
					    }
					    else if (key.equals("add_dept"))
					    {
					    	key = unitaddress;
					    }
					    else if (key.equals("post_no_dept"))
					    {
					    	key = zipcode;
					    }
					    else if (key.equals("add_home"))
					    {
					    	key = homeaddress;
					    }
					    else if (key.equals("notes"))
					    {
					    	key = remark;
					    }
					    
						// lp1 is a full-width, 1-pixel-high divider with vertical margins; lp2
						// holds each label/value row.
						LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
		 						1);

						lp1.setMargins(0,10, 0, 10);
						LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);

						lp2.setMargins(5,10, 5, 10);
						
						LinearLayout layout = new LinearLayout(contactview.this);

						TextView keyText = new TextView(contactview.this);
						
						keyText.setTextColor(Color.rgb(51,51,51));
						TextPaint tp = keyText.getPaint();
						tp.setFakeBoldText(true);  
						keyText.setTextSize(16);
						keyText.setText(key);			    
					    layout.addView(keyText);
					    // The key already holds its localized label here, so this matches the
					    // mobile-number row.
					    if(key.equals(phone))
					    {
							TextView valueText = new TextView(contactview.this);
							valueText.setTextColor(Color.rgb(127,127,127));
							valueText.setTextSize(16);
						    String number = value;
						    //事件监听phone
						    valueText.setText(Html.fromHtml("<font color=blue>"
			                        + "<u>"+TextUtils.htmlEncode(value)+"</u></font>"));
						    valueText.setOnClickListener(new OnClickListener(){
						    	@Override
						        public void onClick(View v)
						        {
						    		// Tapping the mobile number opens the call-or-message chooser.
						    		txtphone(number);
						        } 
						    });
						    layout.addView(valueText);
					    }
					    //事件监听homephone
				        else if(key.equals(workphone) || key.equals(homephone))
				        {
							// Work and home numbers skip the chooser and place a call directly.
							// ACTION_CALL needs the CALL_PHONE permission.
							TextView valueText = new TextView(contactview.this);
							valueText.setTextColor(Color.rgb(127,127,127));
							valueText.setTextSize(16);
						    String number = value;
							valueText.setText(Html.fromHtml("<font color=blue>"
							        + "<u>"+TextUtils.htmlEncode(value)+"</u></font>"));
							valueText.setOnClickListener(new OnClickListener(){
						        @Override
						        public void onClick(View v)
						        {
						            Uri uri = Uri.parse("tel:"+number);
						            Intent intent = new Intent(Intent.ACTION_CALL,uri);
						            startActivity(intent);     
						        } 
						    });
						    layout.addView(valueText);
				        }
					    else
					    {
							// Every other field is shown as plain grey text with no tap action.
							TextView valueText = new TextView(contactview.this);
							valueText.setTextSize(16);
							valueText.setTextColor(Color.rgb(127,127,127));
							valueText.setText(value); 
						    layout.addView(valueText);
					    }
					    // Each row is followed by a thin grey divider view in the same container.
					    layout.setLayoutParams(lp2);
					    linearlayout.addView(layout);
						View view = new View(contactview.this);
						view.setLayoutParams(lp1);
						view.setBackgroundColor(Color.rgb(200, 207, 212)); 
						linearlayout.addView(view);
				    }				    
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			// Runs after both success and a caught failure, so the loading view always gives way
			// to the scroll view.
			anim.stop();
			linearLayoutloading.setVisibility(View.GONE);
			scrollview.setVisibility(View.VISIBLE);
			super.onPostExecute(result);
		}
	}
	

	
	
	/**
	 * Blocks on network I/O, which is why it is called from a worker thread. On a malformed URL or
	 * I/O error, the error is printed and inputStream stays null before decoding.
	 */
	public static Drawable loadImageFromUrl(String url)
	{
		InputStream inputStream = null;
		try {
			URL u = new URL(url);
			inputStream = (InputStream) u.getContent();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Drawable drawable= Drawable.createFromStream(inputStream, "src");
		return drawable;
	}
	/**
	 * Server base URL and session token from the "login" preferences. They are shared by the
	 * request in Getlist and the avatar URL.
	 */
	private String OaUrl;
	private String Psession;
	private String weburl;
	private String q_id;
	private LinearLayout linearlayout;
	private SharedPreferences Shared;
	private LinearLayout linearLayoutloading;
	private ImageView loadinggif;
	private AnimationDrawable anim;
	private ScrollView scrollview;
	private ImageView imageAvatar;
	
	/**
	 * Takes a View so it matches the signature an XML onClick handler needs.
	 */
	public void OnBack(View view) {
		finish();
	}
	
	/**
	 * Offers two actions for one number: item 0 starts a call and item 1 opens a message composer
	 * through an smsto: URI. Any other index does nothing.
	 */
	public void txtphone(final String number)
	{
		String telephone = getString(R.string.telephone);
	    String arr[] = {getString(R.string.str_phonecall).toString(),getString(R.string.str_message).toString()};
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    
	    builder.setTitle(telephone);
	    builder.setItems(arr, new DialogInterface.OnClickListener() {
	        
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            switch (which) {
	            case 0:
	            {
	                Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+number));
	                startActivity(intent);
	            }
	            break;
	            case 1:
	            {
	            	Uri uri = Uri.parse("smsto:"+number);
		            Intent intent = new Intent(Intent.ACTION_SENDTO,uri);
	                startActivity(intent);
	            }
	            break;
	            default:
	                break;
	            }
	        }
	    });
	    
	    
	    builder.setIcon(android.R.drawable.ic_dialog_info);        
	    builder.create().show();
	}

	
	/**
	 * Inserts an empty raw contact and reads its id from the returned URI. It then adds a name row
	 * and two phone rows linked by RAW_CONTACT_ID: mobile typed TYPE_MOBILE and the phone argument
	 * typed TYPE_HOME. Both phone rows are written even when one number is empty. Any exception
	 * makes it return false.
	 */
	public boolean testInsert(String name,String mobile,String phone) {

		boolean result = true;

		try
		{
			ContentValues values = new ContentValues();
	
			// If the provider returns null here, parseId throws and the method returns false
			// before any data rows are written.
			Uri rawContactUri = getContentResolver().insert(RawContacts.CONTENT_URI, values);
	
			long rawContactId = ContentUris.parseId(rawContactUri);
	
			values.clear();
	
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			values.put(StructuredName.GIVEN_NAME, name);
	
			getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
			values.clear();
	
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER, mobile);
			values.put(Phone.TYPE, Phone.TYPE_MOBILE);
	
			getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
			values.clear();
	
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER, phone);
			values.put(Phone.TYPE, Phone.TYPE_HOME);
	
			getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
	
		}
		catch(Exception ex)
		{
			result = false;
		}
	
		return result;
	}

	public boolean testReadNameByPhone(String name) {
		// The number goes into the phone filter URI unencoded. Its result decides whether the
		// contact counts as already synced. The cursor is not closed, and a null cursor would throw.
		Uri uri = Uri.parse("content://com.android.contacts/data/phones/filter/"+ name);
		ContentResolver resolver = getContentResolver();
		Cursor cursor = resolver.query(uri, new String[] {Phone.NUMBER },
				null, null, null);
		// True when the filter returned at least one matching phone row, false for an empty
		// cursor.
		return cursor.moveToFirst();
	}
}
