package com.mm.views.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.loader.content.CursorLoader;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.mm.views.R;
import app.core.AppConfig;
import app.core.AppLog;
import app.geofence.LocationUtils;
import app.helper.AnalyticsHelper;
import app.helper.FileHelper;
import app.helper.NetworkUtils;
import app.helper.ToastHelper;
import app.helper.UIUtils;
import com.mm.views.data.provider.DataProviderContract.SavedCouponTable;
import com.mm.views.model.CouponDetail;
import com.mm.views.ui.phone.CustomWebViewActivity;
import com.mm.views.ui.phone.FavoriteStoresActivity;
import com.mm.views.ui.phone.SearchResultActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Fragment that either adds a coupon with an optional photo or shows a saved coupon and deletes
 * it. The mode comes from the intent extras.
 */
public class SaveCouponsManageFragment extends Fragment implements View.OnClickListener
{
	private final String logTag = "SaveCouponsManageFragment";
	
	private EditText productNameInput;
	
	Button expiryDateButton;
	
	private EditText couponValueInput;
	
	private EditText additionalInfoInput;
	
	private Button okButton;
	
	private ImageView photoImageView;

	// Holds whether the screen adds a new coupon (1) or shows an existing
	// coupon (2).
	private byte screenType = 0;

	// holds the values of the coupon passed in
	private String productName;

	private String expiresOn;

	private String couponValue;

	private String extraInfo;

	// holds the path to coupon image
	private String couponImagePath;

	// existing local controls
	private LinearLayout bottomAdContainer = null;

	private TextView topBarTitle = null;

	// The root view set for this activity
	private ViewGroup container;

	private com.google.android.gms.ads.AdView adView;
	
	private String imagePath;

	private File photoFile;

	private Uri pickedUri;

	/**
	 * Holds 1005 after a camera capture or 1006 after a gallery pick.
	 */
	private int pickRequestCode;

	private Bitmap previewBitmap;	

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		if (AppConfig.PORTRAIT_ONLY) 
		{
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

		adView = new AdView(getActivity());
		adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
		adView.setAdUnitId(getResources().getString(R.string.mediation_id_bottom_ads_new_version));
		// set the screentype if its meant to 'add' a new coupon or 'show' an
		// existing coupon
		screenType = getActivity().getIntent().getExtras().getByte("com.geoqpons.savecoupon.screentype");

		// prepopulate fields for showing a coupon
		productName = getActivity().getIntent().getExtras().getString("com.geoqpons.savecoupon.productname");

		expiresOn = getActivity().getIntent().getExtras().getString("com.geoqpons.savecoupon.expireson");

		couponValue = getActivity().getIntent().getExtras().getString("com.geoqpons.savecoupon.couponvalue");

		extraInfo = getActivity().getIntent().getExtras().getString("com.geoqpons.savecoupon.extrainfo");

		couponImagePath = getActivity().getIntent().getExtras().getString("com.geoqpons.savecoupon.couponimagepath");

		// Stays null until a photo is picked, and saveCoupon then stores no image.
		imagePath = null;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
		// let the fragment add items to the menu group
		setHasOptionsMenu(true);

		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_saved_coupons_add_edit_view, null);
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		// find within and setup the layout
		setupViews(view);

		// populate the coupon, if one was passed in
		populateCoupon(view);

		// save reference to the root view
		this.container = view;

		// show the top bar title
		topBarTitle.setVisibility(View.VISIBLE);
		
		return view;
    }

    @Override
    public void onDestroy()
    {
		if (adView != null)
		{
			adView.destroy();
		}
		if (container != null)
		{
			// The view tree is recycled before the fragment is destroyed.
			UIUtils.unbindViews(container.findViewById(R.id.fragment_saved_coupons_add_edit_view_root_view));
			System.gc();
		}
		
		super.onDestroy();
    }

    @Override
    public void onPause()
    {
		super.onPause();
    }

    @Override
    public void onResume()
    {
		super.onResume();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig);
    }

    @SuppressLint("NewApi")
    private void setupViews(final View view)
    {
		// show appropriate title based on action -> add/show
		int titleId = R.string.title_add_coupon;
		// Byte 1 selects the add title. Any other value, including a missing extra, selects the
		// detail title.
		if (((AppCompatActivity) getActivity()).getIntent().getExtras().getByte("com.geoqpons.savecoupon.screentype") == 1)
		{
			// add mode - add coupon
			titleId = R.string.title_add_coupon;
		}
		else
		// show mode - coupon_details
		{
			titleId = R.string.title_coupon_detail;
		}

		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		/* Show The Home Button on the ActionBar */
		view.findViewById(R.id.textView_actionbar_title_ref).setVisibility(View.GONE);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(titleId);
		
		
		// local declarations
		bottomAdContainer = (LinearLayout) view.findViewById(R.id.LinearLayout_BottomAd);
		topBarTitle = (TextView) view.findViewById(R.id.TextView_TopBar);
		productNameInput = (EditText) view.findViewById(R.id.EditText_enter_product_name);

		expiryDateButton = (Button) view.findViewById(R.id.Button_expiry_date);
		couponValueInput = (EditText) view.findViewById(R.id.EditText_enter_coupon_value);

		additionalInfoInput = (EditText) view.findViewById(R.id.EditText_enter_aditional_info);
		okButton = (Button) view.findViewById(R.id.Button_OK_Action);

		photoImageView = (ImageView) view.findViewById(R.id.ImageView_add_photo);
		expiryDateButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		photoImageView.setOnClickListener(this);
		
		GradientShaderFactory mGradientShaderFactory  ;
		
		// Set up gradient as background color of RelativeLayout container of image view enclosed within green border
		RelativeLayout layout = (RelativeLayout)view.findViewById(R.id.RelativeLayout_image_container);
		mGradientShaderFactory = new GradientShaderFactory ( this , layout ) ;
		
		// A gradient from GradientShaderFactory, with 12 pixel corners, fills the image container.
		PaintDrawable paint = new PaintDrawable ( );
		paint.setShape(new RectShape () ) ;
		paint.setShaderFactory(mGradientShaderFactory);
		paint.setCornerRadius(12f);
		layout.setBackgroundDrawable(paint);
		
		if(Build.VERSION.SDK_INT < 16)
			layout.setBackgroundDrawable(paint);
		else
			layout.setBackground(paint);
    }

    /**
     * A non-empty productName extra means an existing coupon. All inputs become read-only and the
     * OK button becomes delete.
     */
    private void populateCoupon(final View view)
    {
		Resources resources = getResources();

		// if a coupon was passed in, show its details read-only
		if (!TextUtils.isEmpty(this.productName))
		{
			// populate productName
			this.productNameInput.setText(this.productName);

			// populate expires on
			String expiry = resources.getString(R.string.label_expires_on);

			this.expiryDateButton.setText(TextUtils.isEmpty(this.expiresOn) ? (expiry + " N/A") : (expiry + this.expiresOn));

			// remove the default background of the image view
			photoImageView.setBackgroundResource(0);
			// populate photo
			if (!TextUtils.isEmpty(this.couponImagePath))
			{
				photoImageView.setImageBitmap(BitmapFactory.decodeFile(this.couponImagePath));
			}
			else
			{
				// set the default image
				photoImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.empty_coupon));
			}

			// populate coupon value
			String couponPromo = resources.getString(R.string.enter_coupon_value);
			// Value and extra info go into hints, not text, and the black hint color makes them
			// read as content while the fields are disabled.
			couponValueInput.setHint(!TextUtils.isEmpty(this.couponValue) ? (couponPromo + ": " + this.couponValue)
					: (couponPromo + ": N/A"));

			// show the hint text in black
			couponValueInput.setHintTextColor(resources.getColor(android.R.color.black));

			// populate extra info
			String additionalInfo = resources.getString(R.string.enter_additional_info);

			additionalInfoInput.setHint(TextUtils.isEmpty(this.extraInfo) ? (additionalInfo + ": N/A") : (additionalInfo + ": " + this.extraInfo));

			// show the hint text in black
			additionalInfoInput.setHintTextColor(resources.getColor(android.R.color.black));

			// switch the ok button to delete mode
			okButton.setText(getResources().getString(R.string.delete));

			// convert the details view edit texts to non editable GUI
			productNameInput.setEnabled(false);
			expiryDateButton.setEnabled(false);
			couponValueInput.setEnabled(false);
			additionalInfoInput.setEnabled(false);
			productNameInput.setInputType(InputType.TYPE_NULL);
			expiryDateButton.setInputType(InputType.TYPE_NULL);
			couponValueInput.setInputType(InputType.TYPE_NULL);
		}
		else
		{
			expiryDateButton.setTextColor(resources.getColor(R.color.button_normal));
		}
    }

    @Override
    public void onClick(final View v)
    {
		switch (v.getId())
		{
			case R.id.Button_expiry_date:
				// 29 is the only id showDatePicker handles.
				showDatePicker(29);
				break;

			case R.id.ImageView_add_photo:
				if (this.screenType == 1)
				{
					showPhotoPicker();
				}
				else if (this.screenType == 2)
				{
					// if image path is available, then show the image
					// full screen
					if (!TextUtils.isEmpty(this.couponImagePath))
					{
						
						if(NetworkUtils.isNetworkAvailable(getActivity()))
						{
							
							// show the image in a custom web view
							Intent intent = new Intent(getActivity(), CustomWebViewActivity.class);
							intent.putExtra("CustomWebviewFragment#web_url", "file://" + this.couponImagePath);
							startActivity(intent);
						}
						else
						{
							ToastHelper.showToast(getActivity().getResources().getString(R.string.toast_network_not_available),getActivity());
						}
					}
				}
				break;

			case R.id.Button_OK_Action:
				// In add mode OK saves; in show mode OK deletes. Any other screenType does
				// nothing.
				if (this.screenType == 1)
				{
					saveCoupon();
				}
				else if (this.screenType == 2)
				{
					deleteCoupon();
				}
				break;
		}
    }

    private final DatePickerDialog.OnDateSetListener dateSetListener = new DateSetListener(this);
	
	// invoke date picker overlay
    private void showDatePicker(final int id)
    {
		Calendar cal;
		switch (id)
		{
			case 29:
				// The picker opens on today's date.
				cal = Calendar.getInstance();

				DatePickerDialog dpd = new DatePickerDialog(getActivity(), this.dateSetListener, cal.get(Calendar.YEAR),
						cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				dpd.setOnKeyListener(new DialogKeyListener(this));

				dpd.show();
				break;
		}
    }

    // AdBanner
    public void loadAdBanner()
    {
		if (NetworkUtils.isNetworkAvailable(getActivity()))
		{
			AdRequest adRequest = null;
	
			Location location = LocationUtils.getSavedLocation(getActivity(),true);
	
			// A location with either coordinate exactly 0.0 is treated as unknown and left out of
			// the request.
			if (location != null && location.getLatitude() != 0.0 && location.getLongitude() != 0.0)
			{
				adRequest = new AdRequest.Builder()
						.setGender(AdRequest.GENDER_FEMALE)
						.setLocation(location)
						.build();
			}		
			else
			{
				adRequest = new AdRequest.Builder().setGender(AdRequest.GENDER_FEMALE).build();
			}
	
			// Before adding ad to layout, ensure there are no existing views
			if (bottomAdContainer.getChildCount() != 0)
			{
				bottomAdContainer.removeAllViews();
			}
			
			//add adview to layout
			bottomAdContainer.addView(adView);
			//call load on adview
			adView.loadAd(adRequest);
		}
    }

    private void showPhotoPicker()
    {
		// Get the camera options
		// if the camera is not available, then go to gallery path
		if (!UIUtils.hasCamera(getActivity()))
		{
			// Without a camera, the picker goes straight to the gallery instead of showing the
			// options dialog.
			launchGalleryPicker();
		}
		else
		{
			AlertDialog.Builder photoPickerDialogBuilder = new AlertDialog.Builder(getActivity());

			photoPickerDialogBuilder.setIcon(R.drawable.ic_launcher);

			photoPickerDialogBuilder.setTitle(getActivity().getResources().getString(R.string.app_name));

			photoPickerDialogBuilder.setItems(getResources().getStringArray(R.array.save_coupon_add_photo_options), new PhotoOptionListener(this));

			photoPickerDialogBuilder.create().show();
		}
    }

    final void launchCamera()
    {
		// save the captured image to the file created
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		File file = createPhotoFile();
		if (file != null)
		{
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));

			// Request code 1005 marks a camera result in onActivityResult.
			startActivityForResult(intent, 1005);
		}
		else
		{
			AlertDialog.Builder missingDialogBuilder = new AlertDialog.Builder(getActivity());
			// Reached when createPhotoFile returned null because external storage is not mounted.
			missingDialogBuilder.setMessage(getResources().getString(R.string.msg_sd_card_required)).setCancelable(true).create().show();
		}
    }

    private File createPhotoFile()
    {
		File photoFile = null;

		// ensure than SDCard is mounted
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File outDir = new File(Environment.getExternalStorageDirectory(), getActivity().getPackageName());

			if (!outDir.exists())
			{
				outDir.mkdir();
			}

			// The name is fixed so the result handler can find the captured photo again without
			// any saved state.
			photoFile = new File(outDir, "image.tmp");
		}

		return photoFile;
    }

    final void launchGalleryPicker()
    {
		// pick an image from the gallery
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");

		// Request code 1006 marks a gallery result in onActivityResult.
		startActivityForResult(intent, 1006);
    }
	
	@Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
		// getting image from gallery
		super.onActivityResult(requestCode, resultCode, data);
		// A gallery result is accepted on any resultCode as long as a URI came back. A camera
		// result needs RESULT_OK.
		if (requestCode == 1006)
		{
			if (data != null)
			{
				// Read image from gallery and load
				Uri selectedImageUri = data.getData();

				if (selectedImageUri != null)
				{
					try
					{
						// Both fields must be set before compressImageToCache, which reads them to
						// find the source image.
						pickRequestCode = 1006;
						pickedUri = selectedImageUri;

						imagePath = compressImageToCache();

						Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath);

						// remove the default background of the image view
						photoImageView.setBackgroundResource(0);

						// populate photo
						photoImageView.setImageBitmap(originalBitmap);
						
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}

		}
		else
		{
			// Get image from camera and load
			if (requestCode == 1005 && resultCode == android.app.Activity.RESULT_OK)
			{
				// read photoFile and populate imageview
				photoFile = createPhotoFile();
				// createPhotoFile rebuilds the same fixed image.tmp path that launchCamera passed
				// as EXTRA_OUTPUT, so this finds the camera's output. It is null when external
				// storage is not mounted.
				if (photoFile != null)
				{
					try
					{
						// Set before compressImageToCache so it reads photoFile, not pickedUri.
						pickRequestCode = 1005;

						imagePath = compressImageToCache();

						Bitmap originalBitmap = BitmapFactory.decodeFile(imagePath);

						// remove the default background of the image view
						photoImageView.setBackgroundResource(0);

						// populate photo
						photoImageView.setImageBitmap(originalBitmap);
						
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
		}
    }

    private String compressImageToCache()
    {
		// path of the resized image in the cache
		String imagePath = getActivity().getCacheDir() + "/upload_photo.jpg";

		// first read in the bitmap file size
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inJustDecodeBounds the decode returns no pixels and only fills outWidth and
		// outHeight, so the image size is known before any memory is spent on it.
		options.inJustDecodeBounds = true;
		Bitmap bitmap = null;
		String orientation = "ignore";
		try
		{
			// pickRequestCode picks the source: 1006 reads pickedUri from the gallery, any other
			// value reads the camera's photoFile.
			if (pickRequestCode == 1006)
			{
				// get the actual file path
				String filePath = getPathFromUri(pickedUri);

				ExifOrientationReader exifOrientationReader = new ExifOrientationReader(this, filePath);
				
				// The gallery path reads EXIF from the file path resolved from the content URI.
				// The pixels themselves are read through the content resolver.
				if(exifOrientationReader.getOrientation().equals("6"))
				{
					//photo is in portrait orientation
					orientation = "portrait";
				}
				bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(pickedUri), null, options);
			}
			else
			{
				bitmap = BitmapFactory.decodeFile(photoFile.getPath(), options);

				ExifOrientationReader exifOrientationReader = new ExifOrientationReader(this, photoFile.getPath());
				
				if(exifOrientationReader.getOrientation().equals("6"))
				{
					//photo is in portrait orientation
					orientation = "portrait";
				}
			}
			

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// A failed bounds decode leaves outWidth at -1, so both sizes fall to 0 and the image
		// takes the no-resize branch below.
		int width = options.outWidth == -1 ? 0 : options.outWidth;
		int height = options.outWidth == -1 ? 0 : options.outHeight;

		int inSampleSize = 0;
		Bitmap outputBitmap = null;

		// consider width and height to detrmine scaling
		if (width > 250 && height > 250)
		{

			// Scaling runs only when both sides exceed 250. A 300x200 image is kept at full size.
			if (width >= height)
			{
				width = width * 250 / height;

				height = 250;
			}
			else
			{
				height = height * 250 / width;

				width = 250;
			}

			// The shorter side was scaled to 250 and the longer side kept its ratio, so 1000x750
			// gives a 333x250 target. The sample size is then 1000/333 = 3, which the decoder
			// rounds down to a power of two, 2, giving 500x375.
			inSampleSize = options.outWidth / width;

			BitmapFactory.Options tempOptions = new BitmapFactory.Options();
			tempOptions.inSampleSize = inSampleSize;

			try
			{
				if (pickRequestCode == 1006)
				{
					bitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(pickedUri), null, tempOptions);

				}
				else
				{
					bitmap = BitmapFactory.decodeFile(photoFile.getPath(), tempOptions);
				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// The subsampled decode only comes near the target. This scale matrix brings it to
			// exactly width x height, here 500x375 down to 333x250.
			int srcWidth = bitmap.getWidth();
			int srcHeight = bitmap.getHeight();
			
			AppLog.log("Image source dim","width = "+srcWidth + " height = "+srcHeight);
			
			// create a matrix for the manipulation
			Matrix matrix = new Matrix();
			// resize the bit map
			matrix.postScale((float)width/srcWidth, (float)height/srcHeight);
			// recreate the new Bitmap
			outputBitmap = Bitmap.createBitmap(bitmap, 0, 0,
			srcWidth, srcHeight, matrix, true);
			
			int destWidth = outputBitmap.getWidth();
			int destHeight = outputBitmap.getHeight();
			
			AppLog.log("Image resize dim","width = "+destWidth + " hig = "+destHeight);

		}
		else
		{
			// resize was not required as image size is small
			try
			{
				if (pickRequestCode == 1006)
				{
					outputBitmap = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(pickedUri));
				}
				else
				{
					// Load the Bitmap and then compress to stream
					outputBitmap = BitmapFactory.decodeFile(photoFile.getPath());

				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

		}
		
		// EXIF orientation 6 means the stored pixels need a 90 degree clockwise turn to show
		// upright. The turn comes after the resize, so a 333x250 result becomes 250x333.
		if(orientation.equals("portrait"))
		{
			
			
			//rotate the bitmap
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			
			int finalWidth = outputBitmap.getWidth();
			int finlaHeight = outputBitmap.getHeight();
			
			outputBitmap = Bitmap.createBitmap(outputBitmap, 0, 0,
					finalWidth, finlaHeight, matrix, false);
			
		}

		FileOutputStream fos = null;

		try
		{
			fos = new FileOutputStream(imagePath);
			// The resized image is written as JPEG at quality 90.
			outputBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			fos.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		AppLog.log("PostCoupon", "Resized image size = "+ (new File(imagePath)).length());

		// compute preview image size
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		display.getMetrics(displayMetrics);

		int displayWidth = displayMetrics.widthPixels;
		int displayHeight = displayMetrics.heightPixels;

		// The preview height limit is 57 on displays wider than 480 in landscape or wider than 320
		// in portrait, and 33 otherwise.
		int maxImageHeight = 33;

		if (displayWidth >= displayHeight)
		{
			if (displayWidth > 480)
			{
				maxImageHeight = 57;

			}

		}
		else
		{
			if (displayWidth > 320)
			{
				maxImageHeight = 57;

			}

		}

		BitmapFactory.Options previewOptions = new BitmapFactory.Options();

		// The preview sample size starts at 10 and grows by one until the decoded height is at
		// most maxImageHeight. Sizes round down to powers of two, so 10 to 15 all act as 8: a 333
		// high image gives 41, which fits 57 but not 33, and that takes a sample of 16, giving 20.
		inSampleSize = 10;

		previewOptions.inSampleSize = inSampleSize;

		previewBitmap = outputBitmap;
		width = previewBitmap.getWidth();
		height = previewBitmap.getHeight();

		// increase the sample size until the preview fits the maximum height
		do
		{
			previewOptions.inSampleSize = inSampleSize;
			previewBitmap = BitmapFactory.decodeFile(imagePath, previewOptions);

			int previewwidth = previewBitmap.getWidth();
			int previewheight = previewBitmap.getHeight();

			if (previewheight <= maxImageHeight)
			{
				AppLog.log("Image preview dim","width = "+previewwidth + " hig = "+previewheight);
				break;
			}

			inSampleSize += 1;

		} while (true);

		return imagePath;

    }

    private String getPathFromUri(final Uri uri)
	{
		String result = "";
		String[] proj = { MediaStore.Images.Media.DATA };
		CursorLoader cursorLoader = new CursorLoader(getActivity(), uri, proj, null,
				null, null);
		Cursor cursor = cursorLoader.loadInBackground();

		if (cursor != null && cursor.getCount() > 0)
		{
			// The MediaStore DATA column of the first row gives the file path. The result stays
			// empty when the cursor is null or has no rows.
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			result = cursor.getString(column_index);
		}

		if (cursor != null)
			cursor.close();
		return result;
	}

    private void saveCoupon()
    {
		// coupon product name is compulsory. Check if that is blank.
		if (!TextUtils.isEmpty(productNameInput.getText().toString().trim()))
		{
			// initialise coupon object
			CouponDetail coupon = new CouponDetail();

			coupon.mProductName = productNameInput.getText().toString().trim();

			// The stored expiry date is the button's text as it stands.
			coupon.mExpireDate = expiryDateButton.getText().toString().trim();

			coupon.mCouponValue = couponValueInput.getText().toString().trim();

			coupon.mExtraInfo = additionalInfoInput.getText().toString().trim();

			// save photo here and update entry
			if (!TextUtils.isEmpty(imagePath))
			{
				// The resized cache JPEG is decoded again and stored under a time-based name,
				// because the cache file is overwritten by the next pick.
				Bitmap previewBitmap = BitmapFactory.decodeFile(imagePath);

				coupon.mImagePath = saveBitmapToStorage(previewBitmap);
				
			}

			// populate values for data store
			ContentValues[] couponStatusEntry = new ContentValues[] { SavedCouponTable.toContentValues(coupon) };

			// One coupon is sent as a one-element array through bulkInsert.
			getActivity().getContentResolver().bulkInsert(SavedCouponTable.SAVED_COUPON_URI, couponStatusEntry);

			// clear the ui controls
			clearForm();

			// show the toast that coupon saving is successful
			ToastHelper.showCenteredToast(R.string.toast_coupon_saved_successful, getActivity());
			getActivity().finish();
		}
		else
		{
			ToastHelper.showCenteredToast(R.string.toast_enter_product_name, getActivity());
			productNameInput.requestFocus();
		}
    }

    private void deleteCoupon()
    {
		// coupon product name is compulsory. Check if that is blank.

		if (!TextUtils.isEmpty(this.productName))
		{
			// Null fields become empty strings so no selection argument is null. A row is deleted
			// only when all five stored columns equal these values exactly.
			String[] deleteCriteria = { this.productName, this.expiresOn != null ? this.expiresOn : "",
					this.couponValue != null ? this.couponValue : "", this.extraInfo != null ? this.extraInfo : "",
					this.couponImagePath != null ? this.couponImagePath : "" };

			getActivity().getContentResolver().delete(SavedCouponTable.SAVED_COUPON_URI,
					"PRODUCT_NAME=? AND EXPIRE_DATE=? AND COUPON_VALUE=? AND EXTRA_INFO=? AND IMAGE_PATH=?", deleteCriteria);

			if (!TextUtils.isEmpty(this.couponImagePath))
			{
				// delete the coupon's image file
				File couponImageFile = new File(this.couponImagePath);
				if (couponImageFile.exists())
				{
					AppLog.logWarning(logTag,"deleteCoupon(): file exist: " + this.couponImagePath);
					AppLog.logWarning(logTag, "deleteCoupon(): file delete status = " + couponImageFile.delete());
				}
				else
				{
					AppLog.logWarning(logTag, "deleteCoupon(): file not found");
				}
			}
			else
			{
				AppLog.logWarning(logTag, "deleteCoupon(): No file to delete");
			}

			// show the toast that coupon deletion is successful
			ToastHelper.showCenteredToast(R.string.toast_coupon_deleted_successful, getActivity());
			getActivity().finish();
		}
    }

    private String saveBitmapToStorage(final Bitmap previewBitmap)
    {
		String imagePath = "";
		try
		{
			String externalStorageState = Environment.getExternalStorageState();

			// External storage is used only when it is mounted and FileHelper.storageMode is 5.
			// Otherwise the image goes to internal storage.
			boolean useExternal = externalStorageState.equals(Environment.MEDIA_MOUNTED) && FileHelper.storageMode == 5;
			
			// to avoid constraints for white space in filenames	
			String filename = "GQ"+((new Date()).getTime()+"").replace(" ", "");
			
			//prevent illegal character ':'
			filename = filename.replace(":","");
			
			String savedPath = FileHelper.saveBitmap(getActivity(),filename+".png", previewBitmap, useExternal);
			
            if (savedPath != null)
            {
				// It stays empty when saving fails or throws.
				imagePath = savedPath;
				AppLog.log(logTag,"Image saved at path: "+imagePath);
            }
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return imagePath;
    }

    private void clearForm()
    {
		productNameInput.setText("");
		expiryDateButton.setText("");
		couponValueInput.setText("");
		additionalInfoInput.setText("");
		photoImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.empty_coupon));
    }

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Existing items are cleared first so the menu holds only the four files inflated below.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.favorite_store_menu_items, menu);
		inflater.inflate(R.menu.search_menu_items, menu);
		inflater.inflate(R.menu.app_info_menu_items, menu);
		inflater.inflate(R.menu.cancel_menu_items, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// handle item selection
		switch (item.getItemId())
		{
			case R.id.menu_search:
				Intent searchIntent = new Intent(getActivity(), SearchResultActivity.class);
				// CLEAR_TOP reuses an existing search screen in the back stack instead of stacking
				// a new one.
				searchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(searchIntent);
				break;

			case R.id.menu_app_info:
				// track the app info view
				if(NetworkUtils.isNetworkAvailable(getActivity()))
				{
					
					AnalyticsHelper.logEvent("APP_INFO_VIEW", null);
					
					
					Intent intent = new Intent(getActivity(), CustomWebViewActivity.class);
					intent.putExtra("CustomWebviewFragment#web_url", "http://coupons-app.example/resources/html/about.html");
					intent.putExtra("CustomWebviewFragment#title", getResources().getString(R.string.label_tab_about_us));
					startActivity(intent);
				}
				else
				{
					ToastHelper.showToast(getActivity().getResources().getString(R.string.toast_network_not_available),getActivity());
				}
				
				break;

			case R.id.menu_favorite_store:
				Intent favoriteStoresIntent = new Intent(getActivity(), FavoriteStoresActivity.class);
				favoriteStoresIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(favoriteStoresIntent);
				break;

			case R.id.menu_cancel:
				getActivity().finish();
				break;
			// The up button finishes the activity, the same as cancel.
			case android.R.id.home:
				// on all instances up button is going to act as cancel
				getActivity().finish(); // finishes the activity
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/** The picked date becomes the expiry date, as month/day/year. */
	static class DateSetListener implements DatePickerDialog.OnDateSetListener
	{
		private final SaveCouponsManageFragment fragment;

		DateSetListener(SaveCouponsManageFragment fragment)
		{
			this.fragment = fragment;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			fragment.expiryDateButton.setText((monthOfYear + 1) + "/" + dayOfMonth + "/" + year);
		}
	}

	/** Consumes the search key's first press. */
	static class DialogKeyListener implements DialogInterface.OnKeyListener
	{
		private final SaveCouponsManageFragment fragment;

		DialogKeyListener(SaveCouponsManageFragment fragment)
		{
			this.fragment = fragment;
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		{
			return keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0;
		}
	}

	/** The photo options in R.array.save_coupon_add_photo_options: 0 the camera, 1 the gallery. */
	static class PhotoOptionListener implements DialogInterface.OnClickListener
	{
		private final SaveCouponsManageFragment fragment;

		PhotoOptionListener(SaveCouponsManageFragment fragment)
		{
			this.fragment = fragment;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			if (which == 0)
			{
				fragment.launchCamera();
			}
			else
			{
				fragment.launchGalleryPicker();
			}
		}
	}

	/** The EXIF orientation tag of an image file ("6" = turned 90 degrees); "" when unreadable. */
	static class ExifOrientationReader
	{
		private final String path;

		ExifOrientationReader(SaveCouponsManageFragment fragment, String path)
		{
			this.path = path;
		}

		String getOrientation()
		{
			try
			{
				String orientation = new ExifInterface(path).getAttribute(ExifInterface.TAG_ORIENTATION);
				return orientation == null ? "" : orientation;
			}
			catch (Exception e)
			{
				return "";
			}
		}
	}

	/** A top-to-bottom gradient, white to light grey, over the height of the photo container. */
	static class GradientShaderFactory extends ShapeDrawable.ShaderFactory
	{
		private final RelativeLayout layout;

		GradientShaderFactory(SaveCouponsManageFragment fragment, RelativeLayout layout)
		{
			this.layout = layout;
		}

		@Override
		public Shader resize(int width, int height)
		{
			return new LinearGradient(0, 0, 0, height, Color.WHITE,
					layout.getResources().getColor(R.color.color_light_grey), Shader.TileMode.CLAMP);
		}
	}
}
