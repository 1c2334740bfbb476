package com.tallavan.efm.network;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.tallavan.efm.util.Tools;

import java.lang.reflect.Method;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Runs one request on a background thread. It then hands the response to the listener on the
 * handler's thread, waiting for the listener to become ready.
 */
public class NetworkTask implements Runnable {

	private NetworkRequest mRequest;
	private Handler mHandler;
	
	private boolean mUpdatedFlag;
	
	private int mAttemptNumber;
	
	private static volatile long ACTIVITY_RESPONSE_TIMEOUT = 1000;
	
	private static final int CONFIG_CHANGE_TIMEOUT = 15 * 1000;
	private static final int CONNECTION_TIMEOUT = 30 * 1000;
	private static final int SO_TIMEOUT = 30 * 1000;
	
	private Application context;
	
	private static HttpClient mHttpClient = null;

	
	public NetworkTask(Application context, NetworkRequest req, Handler handler) {

		this.context = context;
		mRequest = req;
		mHandler = handler;

		mUpdatedFlag = false;
		mAttemptNumber = 0;
	}

	public void run() {
		NetworkResponse tempResponse;

		
		//-- get HTTP response -------------------------------------------------
		
		try {
			HttpResponse httpresp = NetworkTask.openHttpConnection(context,  mRequest);
			
			tempResponse = new NetworkResponse(mRequest, httpresp);
			
			// A response whose body could not be read is flagged as a local failure. No response
			// at all leaves code 0, which isFailed reports.
			if (tempResponse.getResponseText() != null) 
				Tools.log("NetworkClient: Response", tempResponse.getResponseText());
			else if (httpresp != null)
				tempResponse.setFailedLocal(true);
			
		} catch (Exception e1) {
			tempResponse = new NetworkResponse(mRequest, null);
		}

		
		final NetworkResponse response = tempResponse;
		
		
		//-- wait on activity and then update it -------------------------------------------------
		
		long startTime = System.nanoTime();
		
		attempts:
		for (int i = 0; i < 2; i++) {
			
			NetworkActivityWorker tempResponseListener = mRequest.getResponseListener();
	
			//wait for network activity to appear again before updating it:
			while (tempResponseListener == null || !tempResponseListener.isReadyForResponses()) {
				//if network activity does not appear within about 2.1 seconds, then give up on processing this response
				if (System.nanoTime() - startTime >= 2115098112L) {
					//if activity never returns then we just force whatever activity is running right now to terminate
					//this is to prevent "hanging" errors
					mRequest.cancel();
					return;
				}
	
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {}
				tempResponseListener = mRequest.getResponseListener();
			}
			
			final NetworkActivityWorker responseListener = tempResponseListener;
			
			if(mRequest.isCanceled()) return;
			
			mRequest.setActive(false);
			
			final int attempt;
			
			// The attempt number tags this post. A runnable from an earlier attempt that runs late
			// sees a mismatch and only raises the timeout. One that delivered before this point ends
			// the task.
			synchronized(this) {
				if (mUpdatedFlag) return;
				mAttemptNumber++;
				attempt = mAttemptNumber;
			}
			
				final long postTime = System.nanoTime();
				//pass response back to activity (to make UI changes)
				mHandler.post(new Runnable() {
					public void run() {
			
						// Holding the listener lock serializes deliveries to it. Readiness is
						// checked again because it may have changed since posting.
						synchronized (responseListener) {
							if (!responseListener.isReadyForResponses()) return;
			
							synchronized (NetworkTask.this) {
								// For example, a post that runs 1800 ms late sets the timeout to
								// 2800 ms. It never exceeds 15000 ms.
								if (attempt != mAttemptNumber) {
									//response took too long, milliseconds have elapsed
									long millis = (System.nanoTime() - postTime) / 1000000;
			
									//update timeout to accommodate a slower device
									ACTIVITY_RESPONSE_TIMEOUT = Math.min(millis + 1000, CONFIG_CHANGE_TIMEOUT);
			
									//may have to try the response again
									return;
								} else
									//respond to activity only once
									mUpdatedFlag = true;
							}
			
							//-- now we know it's okay to update the UI ----------------------------
			
							if (!mRequest.isCanceled()) {
			
								// The request is cleaned up before the callback runs.
								responseListener.cleanUpRequest(mRequest);
								
								// A 401 goes to onInvalidSession only for types that need
								// authorization. A 401 from LOGIN or LOGOUT goes to
								// onServerResponse.
								if(response.getResponseCode() == 401 && mRequest.getRequestType().needsAuthorization())
									responseListener.onInvalidSession(mRequest,  response);
								else responseListener.networkActivity.onServerResponse(mRequest,  response);
								
							}
						}
					}
				});
			
				while (true) {
					long timeout;
			
					// The timeout is static and shared by all tasks, so one slow delivery
					// lengthens the wait for later tasks.
					synchronized (this) {
						//in case timeout has been adjusted, we must retrieve the current timeout after each cycle
						timeout = ACTIVITY_RESPONSE_TIMEOUT;
					}
					//measure how much time this thread has been waiting for, in milliseconds
					if (System.nanoTime() - postTime >= timeout * 1000 * 1000L) {
						//try again
						continue attempts;
					}
			
					synchronized (this) {
						if (mUpdatedFlag) {
							//all done with this response
							return;
						}
					}
			
					try {
						Thread.sleep(10);
						} catch (InterruptedException e) {}
					}
	
		}
						
	}


	/**
	 * Returns null on any failure, including a null request from generateHttpReq. The exception is
	 * only printed.
	 */
	public static HttpResponse openHttpConnection(Application context, NetworkRequest req) {
		HttpResponse response = null;
		
		HttpClient httpclient = getHttpClient(context) ;
		
		
		try {
			HttpRequestBase httpReq = req.generateHttpReq();
			
			if(httpReq == null)
				throw new IllegalArgumentException("invalid HTTP method");
			
			
			response = httpclient.execute(httpReq);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return response;
	}
	
	/**
	 * One lazily built client is shared by all tasks. ThreadSafeClientConnManager lets concurrent
	 * tasks use it.
	 */
	public static synchronized HttpClient getHttpClient(final Application context) {
		if (mHttpClient == null) {
			mHttpClient = new DefaultHttpClient() {
				
				@Override
				protected ClientConnectionManager createClientConnectionManager() {
					SchemeRegistry registry = new SchemeRegistry();
					
					
					registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
					registry.register(new Scheme("https", getHttpsSocketFactory(), 443));
					
					
					
					HttpParams params = getParams();
					// Connect and read timeouts are both 30 s and are applied before the
					// connection manager is created.
					HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
					HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
					
					//set http client user agent to something like "<package>/1.0.0 (Linux; U; Android 2.3.4; en_US; <product>) <default agent>"
					HttpProtocolParams.setUserAgent(params, getUserAgent(context, HttpProtocolParams.getUserAgent(params)));
					
					
					
					return new ThreadSafeClientConnManager(params, registry);
				}
				
				
				protected SocketFactory getHttpsSocketFactory() {
					SocketFactory result;
					try {
			            // Reached by reflection. CONNECTION_TIMEOUT is passed as the handshake
			            // timeout.
			            Class<?> sslSessionCacheClass = Class.forName("android.net.SSLSessionCache");
			            Object sslSessionCache = sslSessionCacheClass.getConstructor(Context.class).newInstance(context);
			            Method getHttpSocketFactory = Class.forName("android.net.SSLCertificateSocketFactory").
			                            getMethod("getHttpSocketFactory",
			                            int.class, sslSessionCacheClass);
			            result = (SocketFactory)getHttpSocketFactory.invoke(null, CONNECTION_TIMEOUT, sslSessionCache);
			            
			        } catch (Exception ex) {
			            /*
			             * If the session caching socket factory can't be obtained, fall back to a
			             * normal, non-caching socket factory.
			             */
			            Tools.log("HttpClientProvider", "Unable to use android.net.SSLCertificateSocketFactory to get a SSL session caching socket factory, falling back to a non-caching socket factory", ex);
			            result = SSLSocketFactory.getSocketFactory();
			        }
					return result;
				}
			};
		}
		
		return mHttpClient;
	}
	
	/**
	 * Forces a new default HTTP client to be constructed next time {@link #getHttpClient} is called (most likely the next request)
	 */
	public static void resetHttpClient() {
		// The next getHttpClient call builds a new client with fresh connection settings.
		mHttpClient = null;
	}
	
	
	private static String getUserAgent(Application context, String defaultHttpClientUserAgent) { 
        String versionName; 
        try { 
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0); 
                versionName = packageInfo.versionName; 
        } catch (PackageManager.NameNotFoundException e) { 
                // The app's own package should always be found. If it is not, the failure is
                // turned into an unchecked exception.
                throw new RuntimeException(e); 
        } 
        StringBuilder ret = new StringBuilder(); 
        ret.append(context.getPackageName()); 
        ret.append("/"); 
        ret.append(versionName); 
        ret.append(" ("); 
        ret.append("Linux; U; Android "); 
        ret.append(Build.VERSION.RELEASE); 
        ret.append("; "); 
        ret.append(Locale.getDefault()); 
        ret.append("; "); 
        ret.append(Build.PRODUCT); 
        ret.append(")"); 
        if (defaultHttpClientUserAgent != null) { 
                ret.append(" "); 
                ret.append(defaultHttpClientUserAgent); 
        } 
        return ret.toString();
	}
}
