/*
 * Wraps the result of one HTTP exchange. It reads the whole body as text, and when the status is
 * 200 and the request type names an output type, it parses the text with Gson. It then runs
 * preProcess on the result, or on each list element. A null HttpResponse stands for a failed
 * connection and yields code 0 and null text. The success, unauthorized and failure checks all
 * come from the status code, the parsed object and the local-error flag that NetworkTask sets.
 */
package com.tallavan.efm.network;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpResponse;

public class NetworkResponse {
	private NetworkRequest request;
	private HttpResponse response;
	private Object jsonObject;
	private String text;
	/**
	 * NetworkTask sets this when an HttpResponse arrived but its body could not be read.
	 */
	private boolean localError = false;
	
	
	public NetworkResponse(NetworkRequest request, HttpResponse response) {
		this.request = request;
		this.response = response;
		// Reading consumes the entity's stream, so the text is captured once here and kept.
		this.text = (response == null) ? null : getResponseText(this.response);

		if(text != null) 
			text = text.trim();
		
		
		int code = getResponseCode();

		// Bodies are parsed only for status 200 and only when the request type declares an output
		// type.
		if(text != null && code == 200 && request.getRequestType().getJSONOutputClass() != null) {
			Gson gson = new Gson();
			
			try {
				this.jsonObject = gson.fromJson(text,  request.getRequestType().getJSONOutputClass());
				
				if(jsonObject instanceof NetworkRequest.JSONFromServer) 
					((NetworkRequest.JSONFromServer) jsonObject).preProcess();
				else if(jsonObject instanceof List) {
					@SuppressWarnings("rawtypes")
					List list = ((List) jsonObject);
					
					for(int i = 0; i < list.size(); i++) {
						Object obj = list.get(i);
						
						if(obj instanceof NetworkRequest.JSONFromServer) 
							((NetworkRequest.JSONFromServer) obj).preProcess();
					}
				}
			}
			catch(JsonSyntaxException e) {
				// Malformed JSON leaves jsonObject null, which makes isSuccessful return false
				// even with status 200.
				this.jsonObject = null;
			}
		
		}
	}
	
	public HttpResponse getResponseObject() {
		return response;
	}
	
	public String getResponseText() {
		return text;
	}
	
	public int getResponseCode() {
		// Returns 0 when no HttpResponse was received.
		return (response == null) ? 0 : response.getStatusLine().getStatusCode();
	}
	
	public Object getJSONObject() {
		return jsonObject;
	}
	
	
	/**Returns server's response as text*/
	private static String getResponseText(HttpResponse res) {

		InputStream in = null;
		String readstr;//used to read line
		String result;//entire reply
		try {
			in = res.getEntity().getContent();

			BufferedReader myBufferedreader = new BufferedReader(
					new InputStreamReader(in), 512);

			StringBuilder str = new StringBuilder();
			readstr = myBufferedreader.readLine();
			while (readstr != null) {

				// Every line, the last one included, gets "\n", so "a\r\nb" becomes "a\nb\n".
				str.append(readstr + "\n");
				readstr = myBufferedreader.readLine();

			}

			in.close();

			result = str.toString();
			
			myBufferedreader.close();
			
			return result;
		} catch (Exception e) {

			// Any read error yields null text, after the stream is closed to release its connection.
			// NetworkTask then flags a received response as a local failure.
			try { in.close(); } catch (Exception ex) {}
			return null;
		}
	}
	
	public boolean isSuccessful() {
		// Example: a LOGOUT reply with status 200 succeeds because LOGOUT has no output type,
		// while a LOGIN reply with status 200 and invalid JSON fails.
		return  (request.getRequestType().getJSONOutputClass() == null || getJSONObject() != null) && getResponseCode() == 200 ;
	}
	
	public boolean isUnauthorized() {
		return getResponseCode() == 401;
	}
	
	/**Determines whether request has failed due to a communications issue*/
	public boolean isFailed() {
		// True only when no HttpResponse was received, since a real status line never has code 0.
		return getResponseCode() == 0;
	}

	public boolean isFailedLocal() {
		return localError;
	}
	
	protected void setFailedLocal(boolean failed) {
		localError = failed;
	}
}
