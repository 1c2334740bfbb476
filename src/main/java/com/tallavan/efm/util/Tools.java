/*
 * Static, stateless helpers shared across the app. The date pair converts between the server's
 * wall-clock timestamps and device time and must be applied once in each direction; the phone,
 * number, date and address formatters turn raw values into display text. The remaining helpers
 * wrap preferences, logging under one tag with the caller's tag as prefix, dial and mail intents,
 * media store lookups, scaled bitmap decoding and display metrics.
 */
package com.tallavan.efm.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers shared by the screens: preferences, logging, dates, numbers, phone numbers, intents and
 * bitmaps.
 */
public class Tools {
	private static final String PREFERENCES_NAME = "efm";
	private static final String LOG_TAG = "EFM";

	public static SharedPreferences getPreferences(Context cx) {
		return cx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static void log(String tag, String message) {
		Log.d(LOG_TAG, tag + ": " + message);
	}

	public static void log(String tag, String message, Throwable t) {
		Log.d(LOG_TAG, tag + ": " + message, t);
	}

	/**
	 * The server sends a date as the UTC milliseconds of its wall-clock time; this gives the
	 * device-time milliseconds of the same wall-clock time. 0 means no date and stays 0.
	 */
	public static long normalizeDate(long serverDate) {
		// Example: in a zone at UTC-6, getOffset is -21600000, so a server value of 14:00 UTC
		// becomes 20:00 UTC, which the device shows as 14:00 local time.
		return serverDate == 0 ? 0 : serverDate - TimeZone.getDefault().getOffset(serverDate);
	}

	/**
	 * The reverse of normalizeDate, for dates sent to the server. 0 stays 0.
	 */
	public static long denormalizeDate(long localDate) {
		// Example: at UTC-6, a local 14:00 held as 20:00 UTC goes back to 14:00 UTC for the
		// server.
		return localDate == 0 ? 0 : localDate + TimeZone.getDefault().getOffset(localDate);
	}

	/**
	 * For example 03/14/2014, or 03/14/2014 2:05 PM with the time. A date of 0 or less is N/A.
	 */
	public static String formatDateLocal(long date, boolean withTime) {
		if (date <= 0)
			return "N/A";
		// A new formatter per call means no SimpleDateFormat instance is shared between threads;
		// Locale.US fixes the digits and AM/PM text, while the time zone is the device default.
		return new SimpleDateFormat(withTime ? "MM/dd/yyyy h:mm a" : "MM/dd/yyyy", Locale.US).format(new Date(date));
	}

	/** Grouped by thousands, e.g. 12,350. */
	public static String formatNumber(int number) {
		return NumberFormat.getIntegerInstance(Locale.US).format(number);
	}

	/** 0 for empty or unreadable text. */
	public static int parseInt(String text) {
		try {
			// trim allows surrounding spaces; null text throws inside the try and so also gives 0,
			// as does a number outside the int range.
			return Integer.parseInt(text.trim());
		} catch (Exception ex) {
			return 0;
		}
	}

	/**
	 * Ten digits, or eleven after a leading 1, become (312) 555-0100; anything else is returned as
	 * given, and null stays null.
	 */
	public static String formatPhoneNumber(String phone) {
		if (phone == null)
			return null;
		// Trace: "+1 (312) 555-0100" strips to 13125550100, loses the leading 1 and becomes (312)
		// 555-0100; an extension leaves more than ten digits, so the original text is returned.
		String digits = phone.replaceAll("[^0-9]", "");
		if (digits.length() == 11 && digits.startsWith("1"))
			digits = digits.substring(1);
		if (digits.length() != 10)
			return phone;
		return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
	}

	/** The address lines joined on one line, or the locality and area when it has none. */
	public static String formatAddress(Address address) {
		StringBuilder sb = new StringBuilder();
		// getMaxAddressLineIndex is -1 for an address without lines, so the loop is skipped and
		// the locality fallback below applies.
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(address.getAddressLine(i));
		}
		if (sb.length() == 0 && address.getLocality() != null)
			sb.append(address.getLocality()).append(", ").append(address.getAdminArea());
		return sb.toString();
	}

	/** One asterisk per character; null gives an empty text. */
	public static String obscureText(String text) {
		return text == null ? "" : text.replaceAll(".", "*");
	}

	public static void dialPhone(Activity cx, String phoneNumber) {
		cx.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber)));
	}

	public static void sendEmail(Activity cx, String email) {
		cx.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
	}

	public static void trackException(Exception ex) {
		// String.valueOf turns a null message into the text "null", so the log call always gets a
		// string, and the exception passes along its stack trace.
		log("Exception", String.valueOf(ex.getMessage()), ex);
	}

	/**
	 * The file path behind a gallery Uri, read from the media store; a Uri the media store does not
	 * know is returned as it is.
	 */
	public static String getRealPathFromUri(Activity cx, Uri uri) {
		Cursor cursor = null;
		try {
			// Only the DATA column is requested; a Uri the media store cannot answer either throws
			// or returns no row, and both cases fall through to uri.toString.
			cursor = cx.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		} catch (Exception ex) {
			// not a media store Uri
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return uri.toString();
	}

	/**
	 * Decodes the file scaled down by a power of two while it stays at least the requested size. A
	 * size of 0, as a button has before layout, leaves that side unscaled.
	 */
	public static Bitmap decodeSampledBitmapFromResource(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, decodeFile reads only the header into outWidth and
		// outHeight and allocates no bitmap; an unreadable path leaves outWidth at -1, so the loop
		// never runs and the final decode returns null.
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		if (reqWidth > 0 && reqHeight > 0) {
			// Trace: a 2000x2000 file with a 300x300 request doubles sample to 2 and then 4,
			// stopping because 2000/8 is 250, below 300, so the bitmap decodes at 500x500.
			while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight)
				sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	public static float getDensity(Activity cx) {
		return cx.getResources().getDisplayMetrics().density;
	}

	public static int getScreenWidth(Activity cx) {
		DisplayMetrics dm = cx.getResources().getDisplayMetrics();
		return dm.widthPixels;
	}

	public static int getScreenHeight(Activity cx) {
		DisplayMetrics dm = cx.getResources().getDisplayMetrics();
		return dm.heightPixels;
	}
}
