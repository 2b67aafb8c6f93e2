/*
 * Builds query URLs, escapes and unescapes XML and URL text, and fetches a page body as text over
 * HTTP. urlWithBaseAddress gets its string from stringWithBaseAddress, and getLocalIpAddress first
 * checks reachability, then uses stringWithContentsOfURL and reads the "ip" field from the JSON
 * reply. Failures are absorbed rather than thrown: the methods return null, "" or the input string
 * instead.
 */
package com.obdetra.libmoneywiz.Utils;

import android.net.Uri;

import com.obdetra.libmoneywiz.AppDelegate;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class URLHelper {

	/**
	 * Stays false in the shown code, so failed fetches in stringWithContentsOfURL are not logged.
	 */
	private static boolean showStatistics = false;

	public static URL urlWithBaseAddress(String baseAddr, HashMap<String, String> paramsDict) {
		String urlStr = stringWithBaseAddress(baseAddr, paramsDict);

		// Stays null when the built string is not a valid URL, so callers must check for null.
		URL result = null;
		try {
			result = new URL(urlStr);			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return result;
	}

	private static String stringWithBaseAddress(String baseAddr, HashMap<String, String> paramsDict) {
		StringBuilder urlStr = new StringBuilder(baseAddr);

		boolean isFirstParam = true;
		for (String paramName:paramsDict.keySet()) {
			String paramValue = paramsDict.get(paramName);
			urlStr.append(String.format("%s%s=%s", isFirstParam?"?":"&", paramName, Uri.encode(paramValue)));
			isFirstParam = false;
		}

		return urlStr.toString();
	}

	public static String httpSpecialCharactersString() {
		return " $&`:<>[]{}\"+#%@/;=?\\^|~',";
	}

	public static String replaceXMLSpecialChars(String xmlStr) {
		// "&amp;" is undone last so that text such as "&amp;lt;" becomes "&lt;" rather than "<".
		return xmlStr.replace("&quot;", "\"")
				.replace("&apos;", "'")
				.replace("&lt;", "<")
				.replace("&gt;", ">")
				.replace("&amp;", "&");
	}

	public static String addXMLSpecialChars(String str) {
		if (str != null) {
			StringBuilder xmlStr = new StringBuilder(str.length());

			for (int i=0; i<str.length(); i++) {
				char ch = str.charAt(i);
				if (ch == '\"') {
					xmlStr.append("&quot;");
				}
				else if (ch == '&') {
					xmlStr.append("&amp;");
				}
				else if (ch == '\'') {
					xmlStr.append("&apos;");
				}
				else if (ch == '<') {
					xmlStr.append("&lt;");
				}
				else if (ch == '>') {
					xmlStr.append("&gt;");
				}
				else if ((ch>=' ') || (ch=='\n') || (ch=='\t')) {
					xmlStr.append(ch);
				}
			}

			return xmlStr.toString();
		}
		else {
			return "";
		}
	}

	public static String addHTTPSpecialChars(String str) {
		String escapedStr = str;
		try {
			// If the encoding fails, the original unescaped string is returned.
			escapedStr = URLEncoder.encode(str, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return escapedStr;	
	}

	public static String stringWithContentsOfURL(String url_path, int intINTERNET_CHECKING_TIMEOUT_PERIOD) {
		String responseString = null;

		HttpURLConnection http = null;
		try {

			URL url = new URL(url_path);
			http = (HttpURLConnection) url.openConnection();

			// The period is in seconds, so 10 gives a 10000 ms read timeout; no connect timeout is
			// set here.
			http.setReadTimeout(intINTERNET_CHECKING_TIMEOUT_PERIOD*1000);

			InputStream is = http.getInputStream();
			BufferedReader rd = new BufferedReader(new InputStreamReader(is));
			StringBuffer response = new StringBuffer(); 
			String line;
			while ((line = rd.readLine()) != null) {
				response.append(line);
				// Each line break becomes '\r'; the trailing one is removed by the trim below.
				response.append('\r');
			}
			rd.close();
			
			responseString = response.toString();
			
		}
		catch (Exception e) {
			if (showStatistics) {
				Log.e("e", "io error for: " + url_path);
			}
		}
		finally {
			if (http != null) {
				http.disconnect();
			}		
		}

		// Never returns null: any failure, including an HTTP error status that makes
		// getInputStream throw, gives "".
		return responseString!=null?responseString.trim():"";
	}

	public static String getLocalIpAddress() {
		String result = "";

		if (Reachability.reachabilityForInternetConnection(AppDelegate.getContext())) {		
			String resultIP = stringWithContentsOfURL("http://api.hostip.info/get_json.php", 10);
			// The fetch never yields null, so a reply of five characters or fewer, including the
			// empty failure result, counts as no answer and leaves "".
			if (resultIP != null && resultIP.length() > 5) {
				try {				
					// A missing "ip" field or bad JSON is swallowed, and "" is returned.
					result = new JSONObject(resultIP).getString("ip");
				} catch (Exception e) {					
				}
			}
		}

		return result;
	}
}
