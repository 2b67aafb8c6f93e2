package com.obdetra.libmoneywiz.libSyncEverything;

import com.obdetra.libmoneywiz.Utils.URLHelper;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.util.ByteArrayBuffer;

public class SyncURLHelper extends URLHelper {
	
	
	private static final String POST_BOUNDARY="vs98uq3j4_gdf";
	
	/**
	 * Post an url request to <i>baseAddr</i> with <i>paramsDict</i> as multipart/form-data.
	 * Handles ByteArrayBuffer parameters and String or Number parameters
	 *  
	 * @param String baseAddr base url 
	 * @param HashMap<String, Object> paramsDict HashMap with parameters to add into request
	 * 
	 * @return HttpURLConnection connection - the connection with the request body already written; on error the connection opened so far, or null
	 */
	public static HttpURLConnection postUrlRequestWithBaseAddressBoundary(String baseAddr, HashMap<String, Object> paramsDict){
		
		//init objects
		URL aURL = null;
		HttpURLConnection request = null;
		 
		try {
		
			aURL = new URL(baseAddr);
	        
	        final String boundary = POST_BOUNDARY;
	    
	        ByteArrayBuffer body = new ByteArrayBuffer(0);	
	        
	        //Start URL connection
			request = (HttpURLConnection) aURL.openConnection();
			request.setDoOutput(true);
			request.setDoInput(true);
			request.setRequestMethod("POST");
			request.setConnectTimeout(30*1000);
			request.setReadTimeout(30*1000);
			request.setUseCaches(false);
			request.setRequestProperty("Connection", "close");
			
			request.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			
			Set<String> keys = paramsDict.keySet();
	        Iterator<String> i = keys.iterator();
	         
	        while (i.hasNext()){
					String param = i.next();
					Object paramValue = paramsDict.get(param);
					
					String auxString = "--" + POST_BOUNDARY + "\r\n";
					body.append(auxString.getBytes("UTF8"), 0, auxString.length());
		            
					auxString = "Content-Disposition: form-data; name=\"" + param + "\"\r\n\r\n";
		            body.append(auxString.getBytes("UTF8"), 0, auxString.length());
		            
		            if (paramValue instanceof String){
		            	auxString = (String)paramValue + "\r\n";
		            	// byte count, not char count, so non-ASCII text is not truncated
		            	byte[] valueBytes = auxString.getBytes("UTF8");
		            	body.append(valueBytes, 0, valueBytes.length);
		            }else if (paramValue instanceof Number){
		            	auxString = ((Number)paramValue) + "\r\n";
		            	body.append(auxString.getBytes("UTF8"), 0, auxString.length());
					}else if (paramValue instanceof ByteArrayBuffer){
						
						body.append(((ByteArrayBuffer) paramValue).buffer(), 0, ((ByteArrayBuffer) paramValue).length());
						auxString =  "\r\n";
						body.append(auxString.getBytes("UTF8"), 0, auxString.length());
						
					}
					
			}
			
			String auxString = "--" + POST_BOUNDARY + "--\r\n";
			body.append(auxString.getBytes("UTF8"), 0, auxString.length());
	        
	       	     
			String postLength = body.length() + "";
			
			request.setFixedLengthStreamingMode((int)body.length());
			request.setRequestProperty("Content-Length", postLength);
			
			// Send post request
	        DataOutputStream wr = new DataOutputStream (request.getOutputStream ());
	        wr.write(body.buffer(), 0, body.length());
	        wr.flush ();
	        wr.close ();
	       
			
     	} catch (Exception e) {
     	
     		}

			return request;	
		
	}
	
	/**
	 * Post an url request to <i>baseAddr</i> with <i>paramsDict</i> as application/x-www-form-urlencoded
	 *  
	 * @param String baseAddr base url 
	 * @param HashMap<String, String> paramsDict HashMap with parameters to add into request
	 * 
	 * @return HttpURLConnection connection - the connection with the request body already written; on error the connection opened so far, or null
	 */
	public static HttpURLConnection postUrlRequestWithBaseAddress(String baseAddr, HashMap<String, String> paramsDict){
		
		//init objects
		URL aURL = null;
		HttpURLConnection request = null;
		 
		try {
			
			
			aURL = new URL(baseAddr);	
	         		
			//Build POST string
			StringBuilder request_body = new StringBuilder();
			
			//Start URL connection
			request = (HttpURLConnection) aURL.openConnection();
			request.setDoOutput(true);
			request.setDoInput(true);
			request.setRequestMethod("POST");
			request.setConnectTimeout(30*1000);
			request.setReadTimeout(30*1000);
			request.setUseCaches(false);
			
			
			
			Set<String> keys = paramsDict.keySet();
	        Iterator<String> i = keys.iterator();
	         
	        while (i.hasNext()){
				String paramName = i.next();
				String paramValue = paramsDict.get(paramName);
				
				String paramNameEscStr = addHTTPSpecialChars(paramName);
				String paramValueEscStr = addHTTPSpecialChars(paramValue);
				
				
				request_body.append(paramNameEscStr + "=" + paramValueEscStr);
				request_body.append("&");
			}
			if(request_body.toString().endsWith("&")){
				request_body = new StringBuilder(request_body.toString().substring(0, request_body.toString().length() - 1));
			}
			
			byte[] postData = request_body.toString().getBytes("UTF8");
			String postLength = postData.length + "";
			
			request.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			request.setFixedLengthStreamingMode(postData.length);
			request.setRequestProperty("Content-Length", postLength);
			
			// Send post request
	        DataOutputStream wr = new DataOutputStream (request.getOutputStream ());
	        wr.write(postData);
	        wr.flush ();
	        wr.close ();
	       
			
			
     	} catch (Exception e) {
     		
     	}
     	
     	return request;
		
	}
	
	
	 
}
