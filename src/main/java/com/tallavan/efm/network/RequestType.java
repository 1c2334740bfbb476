/*
 * Lists each server call with its path, HTTP method, the exact class its JSON payload must have,
 * the type a 200 reply is parsed into, and the string resource shown while waiting. NetworkRequest
 * reads these to check and build requests, and NetworkResponse reads the output type to parse
 * replies. A null input class means the call accepts no JSON object, and a null output type means
 * the reply body is not parsed.
 */
package com.tallavan.efm.network;

import com.tallavan.efm.R;
import com.tallavan.efm.model.AccidentReport;
import com.tallavan.efm.model.Location;
import com.tallavan.efm.model.LocationSearch;
import com.tallavan.efm.model.LoginData;
import com.tallavan.efm.model.MileageEntry;
import com.tallavan.efm.model.MileageSummary;
import com.tallavan.efm.model.OrderStatus;
import com.tallavan.efm.model.Reminder;
import com.tallavan.efm.model.UserAccount;
import com.tallavan.efm.network.NetworkRequest.Method;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public enum RequestType 
{
	LOGIN("login", Method.POST_JSON, LoginData.class, UserAccount.class, R.string.waitLogin),
	/**
	 * The three-argument constructor leaves both the input and output types null.
	 */
	LOGOUT("logout", Method.POST, R.string.waitLogout),
	ACCIDENT("accident", Method.POST_JSON_MULTIPART, AccidentReport.class, null, R.string.waitAccident),
	/**
	 * A TypeToken keeps the generic element type, so Gson builds a List of Reminder objects.
	 */
	REMINDERS("reminders", Method.GET, null, new TypeToken<List<Reminder>>() {}.getType(), R.string.waitAlerts),
	/**
	 * The %s is filled by formatPath on the request before it is sent.
	 */
	REMINDER_COMPLETE("reminders/%s", Method.POST, null, null, R.string.waitAlertComplete),
	MILEAGE_SUMMARY("mileage", Method.GET, null, MileageSummary.class, R.string.waitMileageSummary),
	MILEAGE_ENTRY("mileage", Method.POST_JSON, MileageEntry.class, null, R.string.waitMileageEntry),
	ORDER_STATUS("order", Method.GET, null, OrderStatus.class, R.string.waitOrderStatus),
	MAINTENANCE_SEARCH("maintenance", Method.POST_JSON, LocationSearch.class, new TypeToken<List<Location>>() {}.getType(), R.string.waitMaintenanceSearch),
	/**
	 * Contains "://", so getURL uses it as is. formatPath must supply six floating-point values,
	 * then three integer values; anything else makes String.format throw.
	 */
	DIRECTIONS_LOOKUP(System.getProperty("efm.directionsUrl", "http://open.mapquestapi.com/directions/v1/route") + "?outFormat=json&from=%f,%f&to=%f,%f&mapLat=%f&mapLng=%f&mapWidth=%d&mapHeight=%d&mapScale=%d", 
	Method.GET, null, null, R.string.waitDirections);
	
	
	private String path;
	private NetworkRequest.Method method;
	private Type inputClass;
	private Type outputClass;
	private int waitMsg;
	
	
	private RequestType(String path, NetworkRequest.Method method, int waitMsg) {
		this(path, method, null, null, waitMsg);
	}
	
	private RequestType(String path, NetworkRequest.Method method, Type inputClass, Type outputClass, int waitMsg) {
		
		this.path = path;
		this.method = method;
		this.inputClass = inputClass;
		this.outputClass = outputClass;
		this.waitMsg = waitMsg;
	}
	
	public String getPath() {
		return path;
	}
	
	public NetworkRequest.Method getMethod() {
		return method;
	}
	
	public int getWaitingMessage() {
		return waitMsg;
	}
	
	public Type getJSONInputClass() {
		return inputClass;
	}
	
	public Type getJSONOutputClass() {
		return outputClass;
	}
	
	/**
	 * For every type except LOGIN and LOGOUT, NetworkTask treats a 401 reply as an invalid
	 * session.
	 */
	public boolean needsAuthorization() {
		return this != LOGIN && this != LOGOUT;
	}
}
