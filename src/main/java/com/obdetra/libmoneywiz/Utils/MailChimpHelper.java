/*
 * Subscribes an e-mail address to a MailChimp list by sending one form-encoded POST to the
 * listSubscribe method, then reads the reply into a string. The call blocks until the server
 * answers. Failures inside the request are logged instead of thrown, and the client's connections
 * are shut down afterwards.
 */
package com.obdetra.libmoneywiz.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import android.content.Context;

import com.obdetra.libmoneywiz.AppDelegate;

public class MailChimpHelper
{
	private static final String MAIl_CHIMP_URL = "https://us2.api.mailchimp.com/1.3/?method=listSubscribe";
	private static final String MAIL_CHIMP_API_KEY = "YOUR_MAILCHIMP_API_KEY";
	private static final String MAIL_CHIMP_LIST_ID = "YOUR_MAILCHIMP_LIST_ID";

	public static void subscribeForNewsList(String subsciberEmail)
	{
		// Lower-casing with Locale.ROOT keeps the address independent of the device language. A
		// null address throws here, outside the try.
		String EmailText = subsciberEmail.toLowerCase(Locale.ROOT);
		HttpClient client = new DefaultHttpClient();

		try
		{
			// The setting "mailChimpURL" can point the call at another server; the fixed address is the default.
			HttpPost post = new HttpPost(AppDelegate.getContext().getSharedPreferences(AppDelegate.PREFFS_NAME, Context.MODE_PRIVATE).getString("mailChimpURL", MAIl_CHIMP_URL));

			// add header
			post.setHeader("User-Agent", "Mozilla/5.0");
						
			List<NameValuePair> urlParameters = new ArrayList<NameValuePair>();
			urlParameters.add(new BasicNameValuePair("id", MAIL_CHIMP_LIST_ID));
			urlParameters.add(new BasicNameValuePair("email_address", EmailText));
			urlParameters.add(new BasicNameValuePair("double_optin", "true"));
			urlParameters.add(new BasicNameValuePair("update_existing", "true"));
			urlParameters.add(new BasicNameValuePair("apikey", MAIL_CHIMP_API_KEY));

			post.setEntity(new UrlEncodedFormEntity(urlParameters));
			// execute waits for the full response, so callers should run this method off the UI
			// thread.
			HttpResponse response = client.execute(post);
			
			HttpEntity entity = response.getEntity();
			String responceString = EntityUtils.toString(entity);
		}
		catch (Exception e)
		{
			Log.e("MailChimp", "subscribeForNewsList", e);
		}
		finally
		{
			// Runs whether or not the request succeeded, shutting down the client that was created
			// for this one call.
			client.getConnectionManager().shutdown();
		}
	}
}
