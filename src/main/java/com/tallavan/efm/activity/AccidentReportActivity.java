package com.tallavan.efm.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tallavan.efm.R;
import com.tallavan.efm.location.LocationWorker;
import com.tallavan.efm.location.ReverseGeocoder;
import com.tallavan.efm.model.AccidentReport;
import com.tallavan.efm.model.OtherParty;
import com.tallavan.efm.model.UserAccount;
import com.tallavan.efm.model.UserProfile;
import com.tallavan.efm.model.VehicleInfo;
import com.tallavan.efm.network.NetworkActivity;
import com.tallavan.efm.network.NetworkActivityWorker;
import com.tallavan.efm.network.NetworkRequest;
import com.tallavan.efm.network.NetworkResponse;
import com.tallavan.efm.network.RequestType;
import com.tallavan.efm.util.Tools;
import com.tallavan.efm.widget.FakeListView;
import com.tallavan.efm.widget.ListRow;
import com.tallavan.efm.widget.ListRowAdapter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class AccidentReportActivity extends NetworkActivity {
	private FakeListView listView1, listView2, listView3;		// ListView replacements
	private AccidentReportAdapter mAdapter1, mAdapter2, mAdapter3;		// Adapters for the FakeListView instances
	private Button btnSubmit;									// "Save" button, which is really "submit" for this activity
	
	// Indices of ListView pieces
	private static final int SECTION_ROW_PHOTOS = 2;
	private static final int ROW_CURRENT_ADDRESS = 5;
	private static final int ROW_PHOTOS = 9;
	
	// Photo button IDs
	private static final int PHOTO_BTN_IDS[] = new int[] { R.id.photoButton1, R.id.photoButton2, R.id.photoButton3, R.id.photoButton4 };
	
	private static final String JPEG_FILE_PREFIX = "Acme_accident_report_";
	private static final String JPEG_FILE_SUFFIX = ".jpg";
	private static final int IMAGE_COUNT = 4;
	protected static final int ACTIVITY_REQUEST_CAPTURE_IMAGE = 1;
	protected static final int ACTIVITY_REQUEST_SELECT_IMAGE = 200000;
	private static final int ACTIVITY_REQUEST_OTHER_PARTY = 400000;
	
	private static Handler handler = new Handler();
	
	/**
	 * Temporary storage for a location string when the adapter is not loaded
	 */
	private String tempLocationString = null;
	
	// Flag for when onActivityResult is invoked while the activity is in its initial loading transition
	private boolean mDontFocusOnLoad = false;
	private ScrollView scrollView;								// Activity-level scroll view 
	
	/**
	 * Keep track of what photo files were selected
	 */
	private ArrayList<String> mImageFileNames = null;
	private String mTempImageFileName = null;
	
	// State information constants
	private static final String STATE_SCROLL = "scrollHeight";
	private static final String STATE_FOCUS_GROUP = "focusGroup";
	private static final String STATE_FOCUS_INDEX = "focusIndex";
	private static final String STATE_FOCUS_VIEW = "focusedView";
	private static final String STATE_IMAGENAMES = "arImageFileNames";
	private static final String STATE_TEMPIMGNAME = "arTempImageFileName";
	private static final String STATE_DATA1VALUES = "dataPart1Values";
	private static final String STATE_DATA3VALUES = "dataPart3Values";
	private static final String STATE_SHOWOTHERPARTIES = "showOtherParties";
	private static final String STATE_OTHERPARTIES = "otherPartys";
	private static final String STATE_LOCATION = "location";
	
	/**
	 * Contains the location to use for reverse geolocation, once it is found, or NULL if we're still waiting.
	 */
	private Location location = null;
	
	/**
	 * Called when the activity is first created. This is where you should do all of your normal static
	 * set up: create views, bind data to lists, and so on. This method is passed a Bundle object
	 * containing the activity's previous state, if that state was captured. Always followed by onStart().
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Initialize default values for work data
	    if (savedInstanceState != null) {
	    	mTempImageFileName = savedInstanceState.getString(STATE_TEMPIMGNAME);
	    	mImageFileNames = savedInstanceState.getStringArrayList(STATE_IMAGENAMES);
	    	location = savedInstanceState.getParcelable(STATE_LOCATION);
	    } else {
	    	// One null slot per photo button. The slot index equals the button's position in
	    	// PHOTO_BTN_IDS and the photo index used in request codes.
	    	mImageFileNames = new ArrayList<String>(IMAGE_COUNT);
	    	for (int i=0; i<IMAGE_COUNT; i++)
	    		mImageFileNames.add(null);
	    }
	    
		// Do the work of creating the activity
		super.onCreate(savedInstanceState);
		setContentView(R.layout.accident);

		// Set up handlers for all button controls in header
		View roadsideButton = this.findViewById(R.id.roadsideButton);
		roadsideButton.setOnClickListener(roadsideButtonListener);
		View contactButton = this.findViewById(R.id.contactButton);
		contactButton.setOnClickListener(contactButtonListener);
		
		// Set up button control event handlers
		btnSubmit = (Button)findViewById(R.id.submitButton);
		btnSubmit.setOnClickListener(submitButtonListener);
		
		// Set up additional control level acquisition
		scrollView = (ScrollView)findViewById(R.id.scrollView);
		
		// On a fresh start, set up the list views here; a saved state is restored in onRestoreInstanceState().
		if (savedInstanceState == null) {
			setupListViews(savedInstanceState);
			
			// Attempt to get the current address using the location worker
			getWorker().startCustomProgress(0, "Determining current location...");
			// After 10,000 ms without a location update, the last known location is used instead.
			handler.postDelayed(useBackupLocation, 10000);		// Set up timeout to cancel better location finding and use last known location
		}
	}
	
	/**
	 * Called when a new location is available. Cancels the backup location timeout and, for the first
	 * location received, requests a reverse geolocation.
	 */
	@Override
	public void onLocationChanged(Location location) {
		super.onLocationChanged(location);
		// Any update cancels the fallback timeout. Only the first location, whether from here or
		// from the fallback, triggers reverse geocoding because locationFound() sets
		// this.location.
		handler.removeCallbacks(useBackupLocation);
		if (this.location == null)
			locationFound(location);
	}
	
	/**
	 * Handles location actions once the location of the user is found.
	 */
	private void locationFound(Location location) {
		this.location = location;
		// One location is enough, so listening stops as soon as one is found.
		LocationWorker.getInstance(this).stopLocationListening(this);
		ReverseGeocoder.reverseGeocode(AccidentReportActivity.this, location, new ReverseGeocoder.ReverseGeocodeListener() {
			@Override
			public void onAddressObtained(String addr) {
				getWorker().clearCustomProgress(0);
				// If adapter 1 does not exist yet, the address is held in tempLocationString and
				// placed in the location row when part 1 is built.
				try {
					mAdapter1.get(ROW_CURRENT_ADDRESS).setValue(addr);
					mAdapter1.notifyDataSetChanged();
				} catch (Exception ex) {
					// Adapter not loaded here; save for later
					tempLocationString = addr;
				}
			}
		});
	}
	/**
	 * This is a handler for use with a Handler object for the backup location. We don't have a better location
	 * for at least 10 seconds, so we are going to use the last known location instead.
	 */
	private Runnable useBackupLocation = new Runnable() {
		@Override
		public void run() {
			locationFound(LocationWorker.getInstance(AccidentReportActivity.this).getLastKnownLocation());
		}
	};
	
	/**
	 * Sets up the 'fake' ListViews used by this activity. This function will construct an ArrayList of
	 * ListRow objects. At this point, an @link{AccidentReportAdapter} instance will be created, as well, as
	 * a @link{ListRow} instance for each initial row. If not null, the bundle object will be queried for any
	 * data values that need to be initialized.
	 */
	private void setupListViews(Bundle savedInstanceState) {
		listView2 = (FakeListView)findViewById(R.id.listView2);
		// Adapter 2 must exist before adapter 1, because part 1's last row reads
		// mAdapter2.mShowOtherParties for its checkbox. listView2 must also be assigned first,
		// since adapter 2's updateData() sets that list's visibility.
		mAdapter2 = new AccidentReportAdapter(savedInstanceState, 2);
	    listView2.setAdapter(mAdapter2);
		listView1 = (FakeListView)findViewById(R.id.listView1);
		mAdapter1 = new AccidentReportAdapter(savedInstanceState, 1);
		listView1.setAdapter(mAdapter1);
		listView3 = (FakeListView)findViewById(R.id.listView3);
		mAdapter3 = new AccidentReportAdapter(savedInstanceState, 3);
		listView3.setAdapter(mAdapter3);
		
		if (savedInstanceState != null) {
			// Focus must also be set based on the previous state
			int focusIndex = savedInstanceState.getInt(STATE_FOCUS_INDEX, -1);
			int focusGroup = savedInstanceState.getInt(STATE_FOCUS_GROUP);
			int focusView = savedInstanceState.getInt(STATE_FOCUS_VIEW);
			if (focusIndex >= 0 && !mDontFocusOnLoad)
				focusFormItem(focusGroup, focusIndex, focusView);
			
			// Scroll position
			int scrollHeight = savedInstanceState.getInt(STATE_SCROLL, -1);
			if (scrollHeight >= 0)
				scrollView.scrollTo(0, scrollHeight);
		}
	}
	
	/**
	 * Give focus to a particular child within the row of a ListView.
	 * @param focusGroup List view group (0-based)
	 * @param focusIndex Child view (0-based)
	 * @param focusId    Resource identifier for the target view; for instance, R.id.rowValue
	 */
	private void focusFormItem(final int focusGroup, final int focusIndex, final int focusId) {
		// Give focus to the correct view
		FakeListView[] lvs = new FakeListView[] { listView1, listView2, listView3 };
		View v = lvs[focusGroup].getChildAt(focusIndex).findViewById(focusId);

		if (v != null)
			v.requestFocus();
	}

	@Override
	protected FakeListView getFakeListView(int listIndex) {
		FakeListView lv;
		switch (listIndex) {
		case 0:
			lv = listView1;
			break;
		case 1:
			lv = listView2;
			break;
		default:
			lv = listView3;
		}
		return lv;
	}

	@Override
	public void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		if (inState != null) {
			setupListViews(inState);
		}
	}
	
	@Override
	public void onAlertDialogClosed(int alertId, int button) {
		// Alert IDs are enum ordinals, so reordering Alert changes the IDs matched here. Only
		// confirming the success alert closes the activity.
		if (alertId == Alert.SUCCESS.ordinal() && button == DialogInterface.BUTTON_POSITIVE)
			finish();
	}

	/**
	 * Saves the form data, the selected photo files, the focused view and the scroll position.
	 * 
	 * This is the complement to onRestoreInstanceState(Bundle), so try to keep all of the same data in this
	 * Bundle object, and guarantee that all values are correctly restored.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Allow base class to save any activity-specific information
		super.onSaveInstanceState(outState);
		
		// Save state information with our state Bundle
		if (mAdapter1 != null)
			mAdapter1.saveState(outState);
		if (mAdapter2 != null)
			mAdapter2.saveState(outState);
		if (mAdapter3 != null)
			mAdapter3.saveState(outState);
		
		// Save other work data
		outState.putString(STATE_TEMPIMGNAME, mTempImageFileName);
		outState.putStringArrayList(STATE_IMAGENAMES, mImageFileNames);
		outState.putParcelable(STATE_LOCATION, location);
		
		// Attempt to obtain the ID of the currently-focused view
		try {
			View v = this.getCurrentFocus();
			if (v != null) {
				FakeListView[] lvs = new FakeListView[] { listView1, listView2, listView3 };
				for (int i=0; i<lvs.length; i++) {
					FakeListView lv = lvs[i];
					for (int j=0; j<lv.getChildCount(); j++) {
						if (lv.getChildAt(j) instanceof ViewGroup) {
							ViewGroup vg = (ViewGroup)lv.getChildAt(j);
							// Only a focused view whose direct parent is a row is recorded. Group
							// and row are 0-based, matching focusFormItem().
							if (v.getParent() == vg) {
								// This is the view
								outState.putInt(STATE_FOCUS_GROUP, i);
								outState.putInt(STATE_FOCUS_INDEX, j);
								outState.putInt(STATE_FOCUS_VIEW, v.getId());
							}
						}
					}
				}
			}
		} catch (NullPointerException npex) {
			// No control had focus
		}
		
		// Save the current scroll state
		int scrollHeight = scrollView.getScrollY();
		// Restored in setupListViews() only when the saved value is 0 or more.
		outState.putInt(STATE_SCROLL, scrollHeight);
	}
	
	private enum Alert {
		FUTURE_DATE,
		MISSING_FIELD,
		SUBMIT_ERROR,
		SUCCESS
	}
	
	@Override
	public void onServerResponse(NetworkRequest req, NetworkResponse resp) {
		switch (req.getRequestType()) {
		case ACCIDENT:
			btnSubmit.setEnabled(true);							// Re-enable the submit button
			// Success requires a body that Boolean.parseBoolean reads as true, which is
			// case-insensitive. Any other body, including an empty one, is treated as a failure.
			if (resp.isSuccessful() && resp.getResponseText() != null && Boolean.parseBoolean(resp.getResponseText()))
				getWorker().showAlertDialog(Alert.SUCCESS.ordinal(), this.getString(R.string.accidentTitle), this.getString(R.string.accidentReportCompleted));
			else {
				String msg;
				// For a 413 the server's own body text is shown. Every other failure uses the
				// generic message built from the response.
				if (resp.getResponseCode() == 413 && resp.getResponseText() != null)
					msg = resp.getResponseText();				// Proper image upload failure warning from server
				else
					msg = NetworkActivityWorker.generateErrorMessage(resp);
				getWorker().showAlertDialog(Alert.SUBMIT_ERROR.ordinal(), this.getString(R.string.accidentTitle), msg);
			}
			break;
		}
	}
	
	@Override
	public void onRequestCanceled(NetworkRequest req) {
		switch (req.getRequestType()) {
		case ACCIDENT:
			// Cancelling also re-enables the button so the user can resubmit.
			btnSubmit.setEnabled(true);							// Re-enable the submit button
			break;
		}
	}
	
	/**
	 * PhotoChooserAdapter is an ArrayAdapter subclass used to populate the dialog box used for choosing
	 * a photo via the camera or from the local photo gallery.
	 */
	private class PhotoChooserAdapter extends ArrayAdapter<CharSequence> {
		/**
		 * Intent objects that we should use to start up camera or gallery activities
		 */
		private List<Intent> chooserIntents;
		
		/**
		 * Number of entries for camera activities
		 */
		private int cameraActivityCount;
		
		/**
		 * Number of items in adapter
		 */
		private int itemCount;
		
		/**
		 * Flag to indicate that we are offering the "Clear" button
		 */
		private boolean clearButton;
		
		/**
		 * Index of the image that we are choosing for ("Clear" will operate on this one)
		 */
		private int photoIndex;
		
		/**
		 * Constructor; uses the layout "select_dialog_singlechoice"
		 */
		public PhotoChooserAdapter() {
			super(AccidentReportActivity.this, android.R.layout.select_dialog_singlechoice, android.R.id.text1);
		}
		
		/**
		 * Prepare the adapter by creating the chooser Intent objects and setting up the labels that will be shown
		 * to the user.
		 * @param photoIndex Zero-based index of the photo being chosen
		 */
		public void prepare(int photoIndex) {
			this.photoIndex = photoIndex;
			PackageManager packageManager = AccidentReportActivity.this.getPackageManager();
			chooserIntents = new ArrayList<Intent>();
			List<CharSequence> activityNames = new ArrayList<CharSequence>();
			
			final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
			galleryIntent.setType("image/*");
			
			List<ResolveInfo> cameraActivityInfo = packageManager.queryIntentActivities(cameraIntent, 0);
			for (ResolveInfo info : cameraActivityInfo) {
				Intent finalIntent = new Intent(cameraIntent);
				finalIntent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
				activityNames.add(info.activityInfo.loadLabel(packageManager));
				chooserIntents.add(finalIntent);
			}
			this.cameraActivityCount = chooserIntents.size();
			
			List<ResolveInfo> galleryActivityInfo = packageManager.queryIntentActivities(galleryIntent, 0);
			for (ResolveInfo info : galleryActivityInfo) {
				Intent finalIntent = new Intent(galleryIntent);
				finalIntent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
				activityNames.add(info.activityInfo.loadLabel(packageManager));
				chooserIntents.add(finalIntent);
			}
			
			// Add item to clear current image if one is present
			if (mImageFileNames.get(this.photoIndex) != null) {
				clearButton = true;
				activityNames.add("Clear Image");
			} else
				clearButton = false;
			this.itemCount = activityNames.size();
			
			this.clear();
			for (int i=0; i<activityNames.size(); i++)
				this.add(activityNames.get(i));
			this.notifyDataSetChanged();
		}
		
		/**
		 * Returns a DialogInterface OnClickListener instance that can be used to process the click.
		 * @return DialogInterface OnClickListener instance
		 */
		public DialogInterface.OnClickListener getClickListener() {
			return new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// The clear entry exists only when this slot already holds an image, and it is
					// always the last item.
					if (clearButton && item == itemCount - 1) {
						// Clear the photo instead of launching the camera
						AccidentReportActivity.this.updatePhotoButton(PhotoChooserAdapter.this.photoIndex, null);
					} else {
						// Launch the chosen camera or gallery activity
						Intent selectedIntent = chooserIntents.get(item);
						// Camera entries occupy positions 0 to cameraActivityCount-1, gallery
						// entries follow, and "Clear Image" is last when present. The request code
						// adds photoIndex to the base, so gallery photo 2 gives 200002.
						if (item < cameraActivityCount)
							AccidentReportActivity.this.startActivityForResult(selectedIntent, photoIndex + ACTIVITY_REQUEST_CAPTURE_IMAGE);
						else
							AccidentReportActivity.this.startActivityForResult(selectedIntent, ACTIVITY_REQUEST_SELECT_IMAGE + photoIndex);
					}
				}
			};
		}
	}
	
	/**
	 * The PhotoChooserAdapter instance last created by showPhotoChooser.
	 */
	private PhotoChooserAdapter photoChooserAdapter = null;
	
	/**
	 * Shows the photo option AlertDialog in response to a button click.
	 * @param button ImageButton that is being clicked
	 */
	private void showPhotoChooser(ImageButton button) {
		// Check for a valid button ID value
		int index = Arrays.binarySearch(PHOTO_BTN_IDS, button.getId());
		if (index >= 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(AccidentReportActivity.this.getString(R.string.accidentPhotoChooserTitle));

			photoChooserAdapter = new PhotoChooserAdapter();
			photoChooserAdapter.prepare(index);
			builder.setAdapter(photoChooserAdapter, photoChooserAdapter.getClickListener());
			builder.show();
		}
	}
	
	/**
	 * Creates a temporary JPEG file to hold an image that is received for the requested photo index.
	 */
	private File createImageFile(int photoIndex) throws IOException {
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		storageDir.mkdirs();
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		File image = File.createTempFile(JPEG_FILE_PREFIX + timeStamp, JPEG_FILE_SUFFIX, storageDir);
		return image;
	}
	
	/**
	 * Called when an activity that we have started has completed.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Capture codes span 1 to 4 and selection codes span 200000 to 200003, one per photo slot.
		// The ranges must not overlap each other or 400000.
		if (requestCode >= ACTIVITY_REQUEST_CAPTURE_IMAGE && requestCode < ACTIVITY_REQUEST_CAPTURE_IMAGE + IMAGE_COUNT) {
			// Returning from a photo picker suppresses focus restore and scrolls to the bottom,
			// where the photo row sits. The scroll is posted so it runs after layout.
			mDontFocusOnLoad = true;
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(View.FOCUS_DOWN);
				}
			});
			
			// Image from camera?
			if (resultCode == RESULT_OK) {
				// Success
				int photoIndex = requestCode - ACTIVITY_REQUEST_CAPTURE_IMAGE;
				String imgFileName = getImageFromIntent(photoIndex, data);
				updatePhotoButton(photoIndex, imgFileName);
			}
		} else if (requestCode >= ACTIVITY_REQUEST_SELECT_IMAGE && requestCode < ACTIVITY_REQUEST_SELECT_IMAGE + IMAGE_COUNT) {
			mDontFocusOnLoad = true;
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(View.FOCUS_DOWN);
				}
			});
			
			// Image from gallery?
			if (resultCode == RESULT_OK) {
				// Success
				int photoIndex = requestCode - ACTIVITY_REQUEST_SELECT_IMAGE;
				Uri filePathFromActivity = data.getData();
				String filePath = Tools.getRealPathFromUri(AccidentReportActivity.this, filePathFromActivity);
				Uri myUri = Uri.parse(filePath);
				filePath = myUri.getPath();
				updatePhotoButton(photoIndex, filePath);
			}
		} else if (requestCode == ACTIVITY_REQUEST_OTHER_PARTY) {
			// Handle other party entry activity
			final int index = data.getIntExtra(OtherPartyEntryActivity.PARAM_INDEX, -1);
			if (resultCode == Activity.RESULT_OK && index >= 0) {
				// Update data
				OtherParty op = null;
				try {
					op = new Gson().fromJson(data.getStringExtra(OtherPartyEntryActivity.PARAM_OTHER_PARTY), OtherParty.class);
				} catch (Exception ex) {
					op = null;
				}
				if (op != null) {
					mAdapter2.mOtherParties.set(index, op);
					mAdapter2.updateData();
					
					// Scroll down in the "other party" area
					listView2.post(new Runnable() {
						@Override
						public void run() {
							try {
								int y = listView2.getChildAt(index).getTop() + listView2.getTop();
								int subH = listView2.getChildAt(index).getHeight();
								// Centers the edited row in the scroll view and clamps at the top.
								// For example, y = 800, viewport 600, row 100 gives 800 - 250 =
								// 550.
								int target = Math.max(0, y - (scrollView.getHeight() - subH) / 2);
								scrollView.scrollTo(0, target);
							} catch (Exception ex2) {
								// Do nothing...
							}
						}
					});
				}
			} else if (resultCode == Activity.RESULT_CANCELED && index >= 0) {
				// We have deleted a contact
				mAdapter2.mOtherParties.remove(index);
				mAdapter2.updateData();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Process the activity result for a camera action, to save off the resulting image
	 */
	private String getImageFromIntent(int photoIndex, Intent data) {
		// The field is also set below so the written file name is kept in the saved state.
		String imageFileName = null;
		FileOutputStream out = null;
		
		try {
			// When the camera returns no "data" bitmap, the NullPointerException branch below
			// handles it.
			Bitmap image = (Bitmap) data.getExtras().get("data");
			File f = createImageFile(photoIndex);
			this.mTempImageFileName = f.getAbsolutePath();
			out = new FileOutputStream(this.mTempImageFileName);
			// Saved as JPEG at quality 75 into a new file in the public DCIM folder.
			image.compress(Bitmap.CompressFormat.JPEG, 75, out);
			out.close();
			imageFileName = this.mTempImageFileName;
		} catch (NullPointerException npex) {
			// The intent might not have a bitmap, in which case we use the most recent image in the media store
			// instead, and the file opened for it is closed and removed
			if (out != null) {
				try { out.close(); } catch (IOException ioex) {}
				new File(this.mTempImageFileName).delete();
			}
			
			// Obtain most recent image taken
			String[] projection = { MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.DATA };
			String selection = MediaStore.Images.Thumbnails.KIND + "=" + MediaStore.Images.Thumbnails.MINI_KIND;
			String sort = MediaStore.Images.Thumbnails._ID + " DESC";
			managedQuery(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, 
					projection, selection, null, sort);
	
			// Sorted cursor
			String[] largeFileProjection = { MediaStore.Images.ImageColumns._ID, 
			                                 MediaStore.Images.ImageColumns.DATA };
			String largeFileSort = MediaStore.Images.ImageColumns._ID + " DESC";
			// Fallback: the media store row with the highest _ID, taken as the most recently added
			// image, supplies the file path.
			Cursor myCursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, largeFileProjection,
					null, null, largeFileSort);
			String largeImagePath;
			try {
				myCursor.moveToFirst();
				largeImagePath = myCursor.getString(myCursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
			} finally {
				myCursor.close();
			}
			imageFileName = largeImagePath;
		} catch (Exception ex) {
			Tools.trackException(ex);
			Toast.makeText(this, "Error creating image file", Toast.LENGTH_SHORT).show();
		}
		
		return imageFileName;
	}
	
	/**
	 * Update the specified button with the selected photo
	 */
	private void updatePhotoButton(int photoIndex, String filePath) {
		// A null filePath empties the slot and restores the camera icon. The list must keep
		// IMAGE_COUNT entries because slots are set by index.
		mImageFileNames.set(photoIndex, filePath);
		// SECTION_ROW_PHOTOS of 2 falls to the default case of getFakeListView(), which is
		// listView3. There, row 9 is the "Photos" row.
		ImageButton button = (ImageButton)getFakeListView(SECTION_ROW_PHOTOS).getChildAt(ROW_PHOTOS).findViewById(PHOTO_BTN_IDS[photoIndex]);
		if (button != null) {
			if (filePath != null) {
				Bitmap bmp = Tools.decodeSampledBitmapFromResource(filePath, button.getWidth(), button.getHeight());
				button.setImageBitmap(bmp);
			} else
				button.setImageResource(R.drawable.camera_icon);
		}
	}
	
	/**
	 * Handler for the "View Roadside Assistance" button
	 */
	private View.OnClickListener roadsideButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(AccidentReportActivity.this, RoadsideAssistanceActivity.class);
			startActivity(i);
		}
	};
	
	/**
	 * Handler for the "Call Contacts" button
	 */
	private View.OnClickListener contactButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent i = new Intent(AccidentReportActivity.this, ContactActivity.class);
			startActivity(i);
		}
	};

	/**
	 * Event handler for the button
	 */
	private View.OnClickListener submitButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			/**
			 * Create a new AccidentReport instance and fill it with the information from the ListViews, then
			 * submit it to the webservice.
			 */
			AccidentReport report = new AccidentReport();
			ListRowAdapter.ComboData cbd;
			
			// Section 1
			cbd = (ListRowAdapter.ComboData)mAdapter1.get(2).getValue();
			report.setClaimType(cbd.getSelText(AccidentReportActivity.this));
			long d = (Long)mAdapter1.get(3).getValue();
			report.setLossDate(d);
			report.setFacts((String)mAdapter1.get(4).getValue());
			report.setLocationDescription((String)mAdapter1.get(5).getValue());
			report.setDamageDescription((String)mAdapter1.get(6).getValue());
			report.setVehicleTowed((Boolean)mAdapter1.get(7).getValue());
			report.setShopName((String)mAdapter1.get(8).getValue());
			report.setRentalNeeded((Boolean)mAdapter1.get(9).getValue());
			report.setOtherPartiesInvolved((Boolean)mAdapter1.get(11).getValue());
			if (mAdapter2.mShowOtherParties)
				report.setOtherPartiesContactInfo(mAdapter2.mOtherParties);
			
			// Section 3
			report.setPoliceReportFiled((Boolean)mAdapter3.get(1).getValue());
			report.setPoliceReportNumber((String)mAdapter3.get(2).getValue());
			report.setPoliceDepartment((String)mAdapter3.get(3).getValue());
			report.setPolicePhone((String)mAdapter3.get(4).getValue());
			report.setPoliceOfficerName((String)mAdapter3.get(5).getValue());
			report.setTicketGiven((Boolean)mAdapter3.get(6).getValue());
			report.setTicketReason((String)mAdapter3.get(7).getValue());

			// Validate certain input requirements and submit
			if (report.getLossDate() - (1000 * 60 * 60) > (new Date()).getTime())
				// Trying to submit a report with an event time in the future
				getWorker().showAlertDialog(Alert.FUTURE_DATE.ordinal(), "Accident Report", String.format("The loss date and time that you chose, %s, is in the future. Please enter a valid date and time.", Tools.formatDateLocal(report.getLossDate(), true)));
			else if (report.getFacts().equals("")) {
				getWorker().showAlertDialog(Alert.MISSING_FIELD.ordinal(), "Accident Report", "You must have something entered in the Facts field.");
				focusFormItem(0, 4, R.id.rowValue);										// Give focus to the missing row
			} else if (report.getLocationDescription().equals("")) {
				getWorker().showAlertDialog(Alert.MISSING_FIELD.ordinal(), "Accident Report", "You must have something entered in the Location Description field.");
				focusFormItem(0, 5, R.id.rowValue);										// Give focus to the missing row
			} else if (report.getDamageDescription().equals("")) {
				getWorker().showAlertDialog(Alert.MISSING_FIELD.ordinal(), "Accident Report", "You must have something entered in the Damage Description field.");
				focusFormItem(0, 6, R.id.rowValue);										// Give focus to the missing row
			} else {
				/**
				 * Construct request object
				 */
				NetworkRequest request = new NetworkRequest(RequestType.ACCIDENT, report);
				// Empty photo slots are null and are skipped, so attachments keep slot order
				// without gaps.
				for (int i=0; i<mImageFileNames.size(); i++) {
					String file = mImageFileNames.get(i);
					if (file != null) {
						request.attachFile(file);
					}
				}
				
				/**
				 * Submit to webservice through super method
				 */
				btnSubmit.setEnabled(false);
				getWorker().performRequest(request);
			}
		}
	};
	
	/**
	 * Holds references to the views for an icon row (title + ImageView)
	 */
	static class IconViewHolder {
		public int position;
		ImageView rowIcon;
		TextView rowLabel;
		TextView rowValue;
	}
	
	/**
	 * Holds references to the views for an other party row
	 */
	static class OtherPartyViewHolder {
		EditText labelView;
		EditText valueView;
		ImageButton btnView;
		int position;
	}
	
	static class PhotosViewHolder {
		TextView labelView;
		List<ImageButton> photoViews;
	}
	
	/**
	 * Custom ListRowAdapter subclass
	 */
	class AccidentReportAdapter extends ListRowAdapter {
		/**
		 * Contains a list of ListRow objects, for the first and the last table
		 */
		private List<ListRow> mData1, mData3;
		
		/**
		 * Contains an actual list of OtherParty objects (rows constructed by the user), if other parties are indicated as occurring
		 */
		private List<OtherParty> mOtherParties;
		
		/**
		 * Dynamic list of other party rows, including a row to add new parties as well as one row for each defined party, if other parties are indicated
		 */
		private List<ListRow> mDataParties;
		
		/**
		 * Part index (1-based)
		 */
		private int mPart;
		
		/**
		 * Boolean that indicates whether other party rows should be shown
		 */
		private boolean mShowOtherParties;
		
		/**
		 * Constructs a new AccidentReportAdapter instance.
		 */
		@SuppressWarnings("unchecked")
		public AccidentReportAdapter(Bundle inState, int part) {
			super(AccidentReportActivity.this);
			// The 0-based index matches getFakeListView(): part 1 is index 0, and part 3 is index
			// 2.
			this.setIndex(part - 1);
			this.mPart = part;
			switch (this.mPart) {
			case 1:
				this.mData1 = new ArrayList<ListRow>();
				break;
			case 2:
				this.mDataParties = new ArrayList<ListRow>();
				this.mOtherParties = new ArrayList<OtherParty>();
				break;
			case 3:
				this.mData3 = new ArrayList<ListRow>();
				break;
			}
			
			// Populate the initial set of rows
			initializeData(inState);
		}
		
		/**
		 * Initializes the ListRow data objects from this ListRowAdapter.
		 * @param inState Previous instance state information as a Bundle object, if it exists
		 */
		private void initializeData(Bundle inState) {
			boolean loading = inState != null;		// If this field is true, we are configuring the rows with the saved instance state data
			
			int stateIndex = 0;
			
			switch (this.mPart) {
			case 1:
				// Driver information and accident incident details
				ArrayList<String> values1 = null;
				if (loading)
					values1 = inState.getStringArrayList(STATE_DATA1VALUES);
				
				UserAccount ua = getWorker().getUserAccount();
				// Without an account the session is treated as invalid, and part 1 is left without
				// rows.
				if (ua == null) {
					// Always treat as invalid session
					getWorker().onInvalidSession(true);
					return;
				}
				UserProfile user = ua.getUserProfile();
				VehicleInfo vehicle = user == null ? null : user.getVehicleInfo();
				
				// Saved values are read back by position. Indices 0 to 9 must follow the order of
				// mData1 that saveState() writes. The header at 10 and the checkbox at 11 are
				// saved but not read here.
				this.mData1.add(new ListRow("Driver Name:", ListRow.Type.TEXT, loading ? values1.get(stateIndex++) : user == null ? "" : user.getName()));
				
				this.mData1.add(new ListRow("Vehicle Type", ListRow.Type.TEXT, loading ? values1.get(stateIndex++) : vehicle == null ? "" : vehicle.getYearMakeModel()));
				
				// The saved string for this row is parsed with Integer.parseInt, so the combo's
				// saved value must be its selection index. A fresh form starts at index 0.
				this.mData1.add(new ListRow("Claim Type", ListRow.Type.COMBO, new ComboData(R.array.accidentClaimTypes, loading ? Integer.parseInt(values1.get(stateIndex++)) : 0)));
				long defDate = (new Date()).getTime();
				try {
					// If the saved date cannot be parsed, the current time set above is kept, and
					// stateIndex has still advanced past that entry.
					defDate = loading ? Long.parseLong(values1.get(stateIndex++)) : defDate;
				} catch (Exception ex) {
					// Do nothing; this value was not properly saved
				}
				this.mData1.add(new ListRow("Date/Time of Loss", ListRow.Type.INPUT_DATE_TIME, defDate));
				this.mData1.add(new ListRow("Facts", ListRow.Type.EDIT, loading ? values1.get(stateIndex++) : ""));
				// An address that arrived before this adapter existed is used once and then
				// discarded. When restoring, the saved text wins and the pending address is
				// dropped.
				this.mData1.add(new ListRow("Location of Incident", ListRow.Type.EDIT_PROPER, loading ? values1.get(stateIndex++) : tempLocationString != null ? tempLocationString : ""));
				tempLocationString = null;
				this.mData1.add(new ListRow("Description of Damage", ListRow.Type.EDIT, loading ? values1.get(stateIndex++) : ""));
				this.mData1.add(new ListRow("Was Vehicle Towed?", ListRow.Type.BOOLEAN, loading ? Boolean.parseBoolean(values1.get(stateIndex++)) : false));
				this.mData1.add(new ListRow("To what body shop?", ListRow.Type.EDIT_PROPER, loading ? values1.get(stateIndex++) : ""));
				this.mData1.add(new ListRow("Is Rental Needed?", ListRow.Type.BOOLEAN, loading ? Boolean.parseBoolean(values1.get(stateIndex++)) : false));
				
				this.mData1.add(new ListRow("Other Parties", ListRow.Type.HEADER, null));
				// This checkbox is never restored from the saved values. Its state comes from
				// adapter 2's flag, which is restored from its own key, so adapter 2 must be built
				// first.
				this.mData1.add(new ListRow("Other parties involved?", ListRow.Type.BOOLEAN, mAdapter2.mShowOtherParties));
				break;
			case 2:
				if (loading) {
					mShowOtherParties = inState.getBoolean(STATE_SHOWOTHERPARTIES);
					if (mShowOtherParties) {
						try {
							// An unreadable saved list falls back to an empty one rather than
							// failing the restore.
							mOtherParties = new Gson().fromJson(inState.getString(STATE_OTHERPARTIES), new TypeToken<ArrayList<OtherParty>>(){}.getType());
						} catch (Exception ex) {
							mOtherParties = new ArrayList<OtherParty>();
						}
					}
				} else {
					mShowOtherParties = false;
				}
				break;
			case 3:
				ArrayList<String> values3 = null;
				if (loading)
					values3 = inState.getStringArrayList(STATE_DATA3VALUES);

				// Police involvement
				this.mData3.add(new ListRow("Police Involvement", ListRow.Type.HEADER, null));
				// The header's saved value is skipped
				stateIndex++;
				this.mData3.add(new ListRow("Police Report Filed?", ListRow.Type.BOOLEAN, loading ? Boolean.parseBoolean(values3.get(stateIndex++)) : false));
				this.mData3.add(new ListRow("Police Report #", ListRow.Type.EDIT, loading ? values3.get(stateIndex++) : ""));
				this.mData3.add(new ListRow("Department", ListRow.Type.EDIT, loading ? values3.get(stateIndex++) : ""));
				this.mData3.add(new ListRow("Phone Number", ListRow.Type.EDIT_PHONE, loading ? values3.get(stateIndex++) : ""));
				this.mData3.add(new ListRow("Officer Name", ListRow.Type.EDIT_PROPER, loading ? values3.get(stateIndex++) : ""));
				this.mData3.add(new ListRow("Ticket Given?", ListRow.Type.BOOLEAN, loading ? Boolean.parseBoolean(values3.get(stateIndex++)) : false));
				this.mData3.add(new ListRow("If yes, for what?", ListRow.Type.EDIT, loading ? values3.get(stateIndex++) : ""));
				
				// Attachments (images using button controls)
				this.mData3.add(new ListRow("Attachments", ListRow.Type.HEADER, null));
				this.mData3.add(new ListRow("Photos", ListRow.Type.CUSTOM1, null));
				break;
			}

			this.updateData();
		}
		
		/**
		 * Save state information for this activity using a supplied Bundle object.
		 */
		public void saveState(Bundle outState) {
			switch (mPart) {
			case 1:
				// Save state for driver information and accident details
				int count1 = this.mData1.size();
				ArrayList<String> values1 = new ArrayList<String>(count1);
				for (int i=0; i<count1; i++)
					values1.add(this.mData1.get(i).getValueAsString());
				outState.putStringArrayList(STATE_DATA1VALUES, values1);
				break;
			case 2:
				// The party list is saved only while parties are shown, so hiding them and
				// recreating drops any entered parties.
				outState.putBoolean(STATE_SHOWOTHERPARTIES, this.mShowOtherParties);
				if (this.mShowOtherParties) {
					try {
						outState.putString(STATE_OTHERPARTIES, (new Gson()).toJson(mOtherParties, new TypeToken<ArrayList<OtherParty>>(){}.getType()));
					} catch (Exception ex) {
						// Do nothing...
					}
				}
				break;
			case 3:
				// Police involvement and attachments
				int count3 = this.mData3.size();
				ArrayList<String> values3 = new ArrayList<String>(count3);
				for (int i=0; i<count3; i++)
					values3.add(this.mData3.get(i).getValueAsString());
				outState.putStringArrayList(STATE_DATA3VALUES, values3);
				break;
			}
		}
		
		@Override
		public void onListChildChanged(int position, View child) {
			super.onListChildChanged(position, child);
			
			// The last row of part 1 is the "Other parties involved?" checkbox, and toggling it
			// shows or hides the whole part 2 list.
			if (mPart == 1 && position == this.mData1.size() - 1) {
				// Indicate whether other party rows should be visible
				mAdapter2.mShowOtherParties = ((CheckBox)child).isChecked();
				mAdapter2.updateData();
			}
		}
		
		@Override
		public void onListChildClicked(final int position, View child) {
			super.onListChildClicked(position, child);
			
			// Determine whether we should show a dialog
			if (this.mPart == 2 && this.mShowOtherParties && position <= this.mOtherParties.size() - 1) {
				// A row was clicked that can be clicked. Activate other party activity
				Intent i = new Intent(AccidentReportActivity.this, OtherPartyEntryActivity.class);
				i.putExtra(OtherPartyEntryActivity.PARAM_OTHER_PARTY, (new Gson()).toJson(this.mOtherParties.get(position)));
				i.putExtra(OtherPartyEntryActivity.PARAM_INDEX, position);
				AccidentReportActivity.this.startActivityForResult(i, ACTIVITY_REQUEST_OTHER_PARTY);
			}
			
			// Did we click the "Add other party" row?
			if (mPart == 2 && child == null && mShowOtherParties && position == this.mOtherParties.size()) {
				mOtherParties.add(new OtherParty("", ""));
				updateData();
				
				// After adding, automatically act as if we chose that party
				onListChildClicked(position, null);
			}
		}
		
		/**
		 * Refreshes the data in the mDataParties list (if mPart == 2), based on the status of the
		 * mShowOtherParties flag. The "rows" list is then updated as well, and a notifyDataSetChanged()
		 * call is made.
		 * 
		 * If mPart == 1 or mPart == 3, the rows list is just updated with the complete data.
		 */
		private void updateData() {
			rows.clear();
			
			switch (mPart) {
			case 1:
				rows.addAll(this.mData1);
				break;
			case 2:
				// Rebuilt from mOtherParties on every call: one row per party, then the "Add" row.
				// While hidden the list has no rows and is GONE.
				this.mDataParties.clear();
				if (this.mShowOtherParties) {
					for (int i=0; i<this.mOtherParties.size(); i++) {
						OtherParty p = this.mOtherParties.get(i);
						ListRow lr = new ListRow(p.getName(), ListRow.Type.CUSTOM2, p);
						this.mDataParties.add(lr);
					}
					this.mDataParties.add(new ListRow("Add new other party", ListRow.Type.CUSTOM3, null));
					
					listView2.setVisibility(View.VISIBLE);
				} else {
					listView2.setVisibility(View.GONE);
				}
				rows.addAll(this.mDataParties);
				break;
			case 3:
				rows.addAll(this.mData3);
				break;
			}

			notifyDataSetChanged();
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ListRow row = this.get(position);
			if (!row.getType().isCustom())
				return super.getView(position, convertView, parent);
			else {
				// Ensure that we have a valid convert view that can be re-used
				View view;
				if (row.getType() == ListRow.Type.CUSTOM2) {
					OtherParty op = (OtherParty)row.getValue();
					
					if (convertView == null) {
						convertView = layoutInflater.inflate(R.layout.list_row_more_input, null);
						final ListRowAdapter.InputBtnViewHolder newHolder = new ListRowAdapter.InputBtnViewHolder();

						newHolder.labelView = (TextView)convertView.findViewById(R.id.rowLabel);
						// A 36 dp indent converted to pixels and rounded, so density 2.0 gives
						// 72.5, which truncates to 72.
						newHolder.labelView.setPadding((int)(36 * Tools.getDensity(AccidentReportActivity.this) + 0.5f), 0, 0, 0);
						newHolder.valueView = (TextView)convertView.findViewById(R.id.rowValue);
						newHolder.btnView = (ImageButton)convertView.findViewById(R.id.rowButton);
						newHolder.btnView.setImageResource(R.drawable.ic_social_person);
						newHolder.btnView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								onListChildClicked(newHolder.position, newHolder.btnView);
							}
						});
						
						convertView.setTag(newHolder);
					}
					ListRowAdapter.InputBtnViewHolder holder = (ListRowAdapter.InputBtnViewHolder)convertView.getTag();
					// Position is updated on every bind so a recycled view's button reports its
					// current row.
					holder.position = position;
					
					// An empty or null name is shown as "(No Name)", and a null phone as an empty
					// string.
					holder.labelView.setText((op.getName() == null || op.getName().equals("")) ? "(No Name)" : op.getName());
					holder.valueView.setText(op.getPhone() == null ? "" : op.getPhone());

					view = convertView;
				} else if (row.getType() == ListRow.Type.CUSTOM3) {
					// Clickable row that will add another row when we click it
					IconViewHolder holder;
					if (convertView == null) {
						convertView = layoutInflater.inflate(R.layout.list_row_text_icon, null);
						holder = new IconViewHolder();
						holder.rowLabel = (TextView)convertView.findViewById(R.id.rowLabel);
						holder.rowValue = (TextView)convertView.findViewById(R.id.rowValue);
						holder.rowIcon = (ImageView)convertView.findViewById(R.id.rowIcon);
						final IconViewHolder fholder = holder;
						convertView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// A null child marks a click on the "Add" row, which is what
								// onListChildClicked() tests for.
								onListChildClicked(fholder.position, null);
							}
						});
						convertView.setTag(holder);
					} else
						holder = (IconViewHolder)convertView.getTag();
					holder.position = position;
					
					ListRow lr = this.get(position);
					holder.rowLabel.setText(lr.getLabel());
					holder.rowIcon.setImageResource(R.drawable.icon_inputadd);
					
					view = convertView;
				} else {
					PhotosViewHolder holder;
					if (convertView == null) {
						convertView = layoutInflater.inflate(R.layout.list_row_photos, null);
						holder = new PhotosViewHolder();
						holder.labelView = (TextView)convertView.findViewById(R.id.rowLabel);
						holder.photoViews = configurePhotoViews(convertView);
						convertView.setTag(holder);
					} else {
						holder = (PhotosViewHolder)convertView.getTag();
					}
					
					holder.labelView.setText(row.getLabel());
					view = convertView;
				}
				return view;
			}
		}
		
		/**
		 * Configure the photo button views for the given containing view.
		 * @param parent View containing the photo button controls
		 * @return List of ImageButton instances, configured to show photos and respond to clicks
		 */
		private List<ImageButton> configurePhotoViews(View parent) {
			List<ImageButton> photoViews = new ArrayList<ImageButton>(8);
			for (int i=0; i<PHOTO_BTN_IDS.length; i++) {
				final int buttonId = PHOTO_BTN_IDS[i];
				ImageButton button = (ImageButton)parent.findViewById(buttonId);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showPhotoChooser((ImageButton)v);
					}
				});
				
				// Restores any photo already chosen for the slot, for example after recreation.
				String imageFile = mImageFileNames.get(i);
				if (imageFile != null) {
					Bitmap bmp = Tools.decodeSampledBitmapFromResource(imageFile, button.getWidth(), button.getHeight());
					button.setImageBitmap(bmp);
				}
				
				photoViews.add(button);
			}
			return photoViews;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Resume GPS location listening
		LocationWorker.getInstance(this).startLocationListening(AccidentReportActivity.this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Stop GPS location listening
		LocationWorker.getInstance(this).stopLocationListening(AccidentReportActivity.this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The backup location timeout goes with the screen
		handler.removeCallbacks(useBackupLocation);
	}
}
