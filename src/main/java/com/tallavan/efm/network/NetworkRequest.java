/*
 * Describes one call to the server and builds the Apache HTTP request for it. A RequestType
 * supplies the path, the HTTP method and, for JSON calls, the class the payload must have. The
 * constructors copy these in, and init resets the per-attempt state. generateHttpReq turns the
 * path, form parameters, JSON body and attached files into a GET, a form POST, a JSON POST or a
 * multipart POST. The listener, active and canceled state is read and written under the object's
 * lock, because NetworkTask touches it from both its worker thread and the Handler's thread.
 */
package com.tallavan.efm.network;

import com.tallavan.efm.activity.DebugActivity;
import com.tallavan.efm.util.Tools;
import com.google.gson.Gson;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

public class NetworkRequest {
	private String path;
	/**
	 * Copied from the RequestType in every constructor before init runs; init reads it to choose
	 * the close-on-failure default.
	 */
	private Method method;
	
	/**
	 * Null unless the list constructor was used. In that case the caller's list itself is kept,
	 * and setParam edits it in place.
	 */
	private List<NameValuePair> params;
	/**
	 * JSON text of the payload, set only by the JSONToServer constructor; both JSON methods send
	 * it.
	 */
	private String body;
	/**
	 * The object that was serialized into body, returned by getJSONBody.
	 */
	private JSONSerializable jsonBody;
	
	/**
	 * Sent only by POST_JSON_MULTIPART, in the order they were attached.
	 */
	private List<File> attachedFiles;
	
	private boolean canceled;
	private boolean active;
	private boolean closeActivityIfFails;
	
	/**Number of times this request failed and was repeated*/
	private int retries;
	
	private RequestType reqID;
	private NetworkActivityWorker responseListener;
	/**
	 * init sets this to -1, which holds until setDialogIndex is called.
	 */
	private int dialogIndex;
	
	/**
	 * Both base URLs can be overridden by system properties; getURL picks one on each call.
	 */
	private static final String BASE_URL_PRODUCTION = System.getProperty("efm.baseUrl", "https://mobile.fleetapp.example/mobile/");
	private static final String BASE_URL_CIS = System.getProperty("efm.cisUrl", "https://mobile-cis.fleetapp.example/mobile/");
	
	public enum Method {
		/**
		 * POST sends params as a form, POST_JSON sends body as the whole entity, and
		 * POST_JSON_MULTIPART sends body as a part named json followed by the attached files.
		 */
		GET, POST, POST_JSON, POST_JSON_MULTIPART;
	}
	
	/**
	 * Interface required for any JSON objects sent/received to/from the server
	 */
	public static interface JSONSerializable {}
	
	
	/**
	 * process is called on the object just before Gson serializes it, so anything it changes
	 * appears in body.
	 */
	public static interface JSONToServer {
		public void process();
	}
	
	/**
	 * NetworkResponse calls preProcess after parsing a 200 reply, and also on each element when
	 * the parsed result is a List.
	 */
	public static interface JSONFromServer  {
		public void preProcess();
	}
	
	
	public NetworkRequest(RequestType reqID) {
		this.attachedFiles = new ArrayList<File>();
		this.reqID = reqID;
		this.params = null;
		this.body = null;
		this.method = reqID.getMethod();
		
		init();
	}
	
	public NetworkRequest(RequestType reqID, JSONToServer object) {
		this.attachedFiles = new ArrayList<File>();
		this.reqID = reqID;
		this.params = null;
		
		Type targetClass = reqID.getJSONInputClass();
		
		// The runtime class must equal the declared class exactly; a subclass fails the equals
		// check and is rejected too.
		if(targetClass == null) 
			throw new IllegalArgumentException("this request type does not accept JSON data");
		else if(!object.getClass().equals(targetClass))
			throw new IllegalArgumentException("input object is not of the desired class");
		
		object.process();
		this.jsonBody = (JSONSerializable) object;

		
		Gson gson = new Gson();
		// Serializes against the type declared by the RequestType rather than the object's runtime
		// class.
		this.body = gson.toJson(object, targetClass);
		this.method = reqID.getMethod();
		
		init();
		
		Tools.log("Request " + reqID.getPath(), body);
	}
	
	public NetworkRequest (RequestType reqID, List<NameValuePair> params) {
		this.attachedFiles = new ArrayList<File>();
		this.reqID = reqID;
		this.params = params;
		this.body = null;
		this.method = reqID.getMethod();
		init();
	}
	
	/**
	 * Shared by all constructors, so method and reqID must already be set when it is called.
	 */
	private void init() {
		this.retries = 0;
		this.dialogIndex = -1;
		this.canceled = false;
		this.active = false;
		
		//by default, only GET requests close the activity if they fail
		this.closeActivityIfFails = this.method == NetworkRequest.Method.GET;
		// Copied per request, so setPath and formatPath change only this request and never the
		// RequestType.
		this.path = reqID.getPath();
	}
	
	public int getRetryCount() {
		return retries;
	}
	
	public void incrementRetryCount() {
		retries++;
	}
	
	public HttpRequestBase generateHttpReq() {
		String urlStr = getURL();
		HttpPost post;
		
		switch (method) {
			case GET:
				
				String getParam = null;
				
				// An empty list is treated like null, so no query string is added.
				if(params != null && params.size() > 0)
					getParam = URLEncodedUtils.format(params, "utf-8");
			
				// Example: with base URL plus "reminders" and params a=1, the result is
				// ".../reminders?a=1"; a URL that already holds "?", such as the directions
				// lookup, gets "&a=1" instead.
				HttpGet httpGet = new HttpGet(urlStr + ((getParam != null) ? ((urlStr.contains("?") ? "&" : "?") + getParam) : ""));
				return httpGet;
				
			case POST:
				post = new HttpPost(urlStr);
				
				try {
					// With null params the POST is sent without an entity.
					if(params!=null)
						post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
					
				} catch (UnsupportedEncodingException e) {
					// On this exception the stack trace is printed and the POST is still returned,
					// without an entity.
					e.printStackTrace();
				}
				
				return post;
				
			case POST_JSON:
				post = new HttpPost(urlStr);
				
				post.setHeader("Accept", "application/json");
				post.setHeader("Content-Type", "application/json");
				
				try {
					post.setEntity(new StringEntity(body, "UTF-8"));
				} catch (java.nio.charset.UnsupportedCharsetException e) {
					e.printStackTrace();
				}
				
				return post;
				
			case POST_JSON_MULTIPART:
				
				post = new HttpPost(urlStr);
				
				post.setHeader("Accept", "application/json");
				
				MultipartEntityMixed mpEntity = new MultipartEntityMixed();
				
				// The JSON text travels as a part named json, labelled application/json in UTF-8.
				StringBody sb = StringBody.create(body, "application/json", Charset.forName("UTF-8"));
				mpEntity.addPart("json", sb);
				
				for(int i = 0; i < attachedFiles.size(); i++) {
					File file = attachedFiles.get(i);
					
					// Each file is labelled octet-stream, whatever its actual type.
					String mimeType = "application/octet-stream";
					
					ContentBody cbFile = new FileBody(file, mimeType);
					String filename = file.getName();
					
					int dotPos = filename.lastIndexOf('.');
					// Only the last extension is kept, and an empty string is used when there is
					// no dot. For example, the second file "a.tar.gz" becomes part
					// "attachment2.gz", and a first file "notes" becomes "attachment1".
					String extension = (dotPos == -1) ? "" : "." + filename.substring(dotPos + 1);
					
					filename = "attachment" + String.valueOf(i+1) + extension;
					
					mpEntity.addPart(filename, cbFile);
				}

				post.setEntity(mpEntity);
				return post;
		
		
		}
		// NetworkTask.openHttpConnection throws IllegalArgumentException when this returns null.
		return null;

	}
	
	public String getURL() {
		// Any path containing "://" counts as absolute; for example, "login" becomes the chosen
		// base URL plus "login".
		if(path.contains("://")) {
			//if it's a full path, just return the path
			return path;
		} else {
			//otherwise, check if it's currently connected to production or test
			return (DebugActivity.useCIS ? BASE_URL_CIS : BASE_URL_PRODUCTION) + path;
		}
	}
	
	
	/**
	 * Returns the value of the first entry with that name, or "" when there is none.
	 */
	public String getParam(String param) {
		for(int i = 0; i < params.size();i++) {
			if(params.get(i).getName().equals(param)) {
				return params.get(i).getValue();
			}
		}
		return "";
	}
	
	/**
	 * Replaces the first entry with this name, so an updated parameter moves to the end of the
	 * list.
	 */
	public void setParam(String name, String value) {
		for(int i = 0; i < params.size(); i++) {
			if(params.get(i).getName().equals(name)) {
				params.remove(i);
				break;
			}
		}
		
		params.add(new BasicNameValuePair(name, value));
	}
	
	/**
	 * Returns 0 when the name is absent; a non-numeric value makes parseInt throw
	 * NumberFormatException.
	 */
	public int getParamInt(String param) {
		for(int i = 0; i < params.size();i++) {
			if(params.get(i).getName().equals(param)) {
				return Integer.parseInt(params.get(i).getValue());
			}
		}
		return 0;
	}
	
	public RequestType getRequestType() {
		return reqID;
	}
	
	
	public JSONSerializable getJSONBody() {
		return jsonBody;
	}
	
	
	public String getBody() {
		return body;
	}
	
	/**
	 * The listener is swapped from the UI side while NetworkTask polls it from its worker thread,
	 * hence the lock.
	 */
	public synchronized void updateResponseListener(NetworkActivityWorker net) {
		responseListener = net;
	}
	
	public synchronized void unlinkResponseListener() {
		responseListener = null;
	}
	
	public synchronized NetworkActivityWorker getResponseListener() {
		return responseListener;
	}
	
	public void setDialogIndex(int senderIndex)
	{
		dialogIndex = senderIndex;
	}
	
	public int getDialogIndex() 
	{
		return dialogIndex;
	}
	
	/**
	 * Sets all three fields in one locked step. NetworkTask checks isCanceled before posting and
	 * again inside the posted runnable, and skips delivery when the flag is set.
	 */
	public synchronized void cancel() {
		canceled = true;
		setActive(false);
		
		unlinkResponseListener();
	}
	
	public synchronized boolean isCanceled() {
		return canceled;
	}
	
	/**
	 * The files are read only when generateHttpReq builds a multipart request.
	 */
	public void attachFile(String path) {
		attachedFiles.add(new File(path));
	}
	
	public synchronized boolean isActive() {
		return active;
	}
	
	public synchronized void setActive(boolean active) {
		this.active = active;
	}

	public boolean getClosesActivityIfFailed() {
		return closeActivityIfFails;
	}

	public void setClosesActivityIfFailed(boolean closeActivityIfFails) {
		this.closeActivityIfFails = closeActivityIfFails;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public void formatPath(Object... objects) {
		// Locale.US keeps "." as the decimal separator for %f. For example, "reminders/%s" with
		// "42" gives "reminders/42".
		path = String.format(Locale.US, path, objects);
	}
	
	
}
