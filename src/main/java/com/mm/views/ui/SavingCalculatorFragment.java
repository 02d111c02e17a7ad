/*
 * A savings calculator screen: four input fields (starting price, percent discount, dollar
 * discount, sales tax) feed recalculate, which writes the discounted price, the price with tax and
 * the amount saved into three result views as two-decimal text. Recalculation is started by each
 * text change through the shared text watcher, by the keyboard's Done action, and by focus loss,
 * where fields are also reset to or normalized around their defaults "0.00" or "0". The Add
 * Savings button asks for confirmation and then adds the shown saving to a running total kept as a
 * string in shared preferences. Commas are replaced with dots before every parse, so comma-typed
 * decimals are read as dot decimals.
 */
package com.mm.views.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.mm.views.R;
import app.core.AppConfig;
import app.core.AppLog;
import app.core.AppPreferences;
import app.api.ApiError;
import app.api.RequestManager;
import app.api.ErrorParser;
import com.mm.views.model.CommonResponse;
import com.mm.views.ui.phone.FavoriteStoresActivity;
import com.mm.views.ui.phone.SearchResultActivity;
import app.helper.AnalyticsHelper;
import app.helper.ToastHelper;
import app.helper.UIUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The fragment is itself the focus and click listener for its fields and button, so onFocusChange
 * and onClick switch on the view id.
 */
public class SavingCalculatorFragment extends Fragment implements View.OnFocusChangeListener, View.OnClickListener {
	
	private EditText startingPrice, percentDiscount, dollarDiscount, salesTax;
	private TextView yourPriceAmount, finalPriceAmount, totalSavingAmount;
	private Button addSavingsButton;
	/**
	 * Created in onCreate with Locale.ENGLISH and pattern "0.00", so it always prints a dot and
	 * exactly two decimals, e.g. 3.5 becomes "3.50"; bindViews and every formatting step rely on
	 * it already existing.
	 */
	private DecimalFormat decimalFormat;
	private ViewGroup rootView;
	/**
	 * Written by beforeTextChanged and read by onTextChanged for the same edit, so it reflects the
	 * starting price text as it was just before that change.
	 */
	private Boolean shouldRecalculate = true;
	/**
	 * Holds the last dialog built by showSaveDialog so dismissDialog can close it from the button
	 * handlers.
	 */
	private AlertDialog dialog;
	private String logTag = "SavingCalculatorFragment";
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The view event goes both to the remote analytics service, asynchronously, and to the
        // local analytics helper.
        sendAnalytics("SAVINGS_CALC_VIEW",null,null,null,null,null);
        AnalyticsHelper.logEvent("SAVINGS_CALC_VIEW", null);
    }
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() { 
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				recalculate();
			}
			// Returning false leaves the action unconsumed, so the system still performs its
			// default handling for it.
			return false;
		}
	};
	
	/**
	 * One watcher instance is attached to all four fields, so it cannot tell which field changed
	 * and always checks the starting price.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if(shouldRecalculate) {
				SavingCalculatorFragment.this.recalculate();
			}			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// While the starting price still reads "0.00", edits in any field do not recalculate;
			// once it holds anything else, every change recalculates, including setText calls made
			// by the focus handling.
			if(startingPrice.getText().toString().replaceAll(",",".").equalsIgnoreCase("0.00")){
				shouldRecalculate = false;	
			}else{
				shouldRecalculate = true;
			}
		}
		
		@Override
		public void afterTextChanged(Editable s) {};
	};

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		// The confirmation dialog is requested first; hiding the keyboard does not wait for it.
		case R.id.Button_AddSavings:
			confirmAddSavings();
			hideKeyboard();
			break;
	}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		if (AppConfig.PORTRAIT_ONLY)
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		decimalFormat = (DecimalFormat) DecimalFormat.getInstance(Locale.ENGLISH);
		decimalFormat.applyPattern("0.00");
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first removes items already in the menu, so only the favorite-store and search
		// items inflated here remain.
		menu.clear();
		super.onCreateOptionsMenu(menu,inflater);
		inflater.inflate(R.menu.favorite_store_menu_items,menu);
		inflater.inflate(R.menu.search_menu_items,menu);		 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		// Required so that onCreateOptionsMenu and onOptionsItemSelected are called for this
		// fragment.
		setHasOptionsMenu(true);
		// Inflated with no parent, so layout params are not taken from a container and are set
		// explicitly to fill the parent.
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.fragment_saving_calculator, null);
		viewGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		bindViews(viewGroup);
		rootView = viewGroup;
		return viewGroup;
	}	
	
    @Override
	public void onDestroy() {
		if(rootView != null) {
			// Only runs when onCreateView has built the view tree.
			UIUtils.unbindViews(rootView.findViewById(R.id.fragment_saving_calc_root_view));
			System.gc();
		}
			    super.onDestroy();
	}
	
	/**
	 * Runs on both gaining and losing focus. On gaining focus, a field still holding its default
	 * is emptied; on losing focus, empty fields get their default back and non-empty ones are
	 * normalized and may trigger recalculation.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.EditText_StartingPrice:			
			formatField(v, hasFocus);
			clearIfDefault(v, hasFocus, "0.00");
			if(!hasFocus){
				// Results are zeroed first; recalculation then happens only if the starting price
				// is non-empty and at least one discount field is non-empty, otherwise the break
				// leaves the zeros.
				resetResults();
				EditText startingPriceEditText = (EditText)v;
				if (startingPriceEditText.getText().length() > 0) {
					if (!(percentDiscount.getText().toString().length() > 0 || dollarDiscount.getText().toString().replaceAll(",",".").length() > 0))
						break;
				
					recalculate();
				}else{
					// This setText passes through the watcher: the old text was empty, not "0.00",
					// so recalculate runs, reads 0 and zeroes the results.
					startingPriceEditText.setText(decimalFormat.format(0.00));
				}
			}			
			break;
			
		case R.id.EditText_DollerDiscount:
			formatField(v, hasFocus);
			EditText dollarDiscountEditText = (EditText)v;
			// The empty check ignores hasFocus, so an emptied field gets "0.00" back whether focus
			// arrives or leaves.
			if (dollarDiscountEditText.getText().length() <= 0) {
				dollarDiscountEditText.setText(decimalFormat.format(0.00));
			}else{
				clearIfDefault(v, hasFocus, "0.00");
				// Leaving this field recalculates only when a starting price has been entered.
				if(!hasFocus && startingPrice.getText().toString().replaceAll(",",".").length()>0){
					recalculate();
				}
			}
			break;

		case R.id.EditText_PercentDiscount:
			
			EditText percentDiscountEditText = (EditText)v;
			if (percentDiscountEditText.getText().length() <= 0) {
				// The percent field defaults to "0" and skips formatField because recalculate
				// reads it with Integer.parseInt; a value such as "12.5" makes that parse throw,
				// and the exception is only logged.
				percentDiscountEditText.setText("0");
			}else{
				clearIfDefault(v, hasFocus, "0");
				if(!hasFocus && startingPrice.getText().toString().replaceAll(",",".").length()>0){
					recalculate();
				}
				}
			break;

		case R.id.EditText_SalesTax:
			
			EditText salesTaxEditText = (EditText)v;
			if (salesTaxEditText.getText().length() <= 0) {
				salesTaxEditText.setText(decimalFormat.format(0.00));
			}else{
				clearIfDefault(v, hasFocus, "0.00");
				formatField(v, hasFocus);
				// Leaving the sales tax field recalculates when the dollar discount field is
				// non-empty.
				if(!hasFocus && dollarDiscount.getText().toString().replaceAll(",",".").length()>0){
					recalculate();
				}
			}
			break;
		}
	}

	/**
	 * Search and favorites open their screens with FLAG_ACTIVITY_CLEAR_TOP; cancel and home finish
	 * the host activity; every case still returns the superclass result.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_search:
			Intent searchIntent = new Intent(getActivity(), SearchResultActivity.class);
			searchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(searchIntent);
			break;
		case R.id.menu_favorite_store:
			Intent favoriteIntent = new Intent(getActivity(),FavoriteStoresActivity.class);
			favoriteIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(favoriteIntent);
			break;
		case R.id.menu_cancel:
				getActivity().finish();
			break;
		case android.R.id.home: 
			getActivity().finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Reads all four fields, rejects bad combinations with a toast and zeroed results, and
	 * otherwise fills the three result views. Example: start 100, 20 percent, 5 dollars off, 8
	 * percent tax gives 75.00, 81.00 and a saving of 27.00.
	 */
	private void recalculate() {
		try {
			// If there is no starting price, then don't do anything
			if (startingPrice.getText() == null || startingPrice.getText().toString().equals("")) {
				ToastHelper.showCenteredToast(R.string.enter_start_price, getActivity());
				resetResults();
				return;
			}

			// Try to get the percent discount
			int percentDiscountValue = 0;
			if (percentDiscount.getText() != null && !percentDiscount.getText().toString().equals(""))
				percentDiscountValue = Integer.parseInt("" + percentDiscount.getText().toString());

			// Try to get the dollar discount
			double dollarDiscountValue = 0;
			String newValue = null;
			
			newValue = dollarDiscount.getText().toString().replaceAll(",",".");			
			
			if (!TextUtils.isEmpty(newValue)) {				
				// A lone "." (or "," before replacement) becomes "0.", which Double.parseDouble
				// reads as 0.0, so typing the decimal point first does not throw.
				if (newValue.equalsIgnoreCase("."))
					newValue = "0.";
					dollarDiscountValue = roundToTwoDecimals(Double.parseDouble(newValue));
			}

			// Try to get the sales tax
			double salesTaxValue = 0;
			
			newValue = salesTax.getText().toString().replaceAll(",",".");
			
			if (!TextUtils.isEmpty(newValue)) {
				if (newValue.equalsIgnoreCase("."))
					newValue = "0.";
					salesTaxValue = roundToTwoDecimals(Double.parseDouble(newValue));
			}

			// Get startingPriceValue
			
			newValue = startingPrice.getText().toString().replaceAll(",",".");
			
			// No empty check is needed here because the first check in this method already
			// returned on an empty starting price.
			if (newValue.equalsIgnoreCase("."))
				newValue = "0.";
				double startingPriceValue = Double.parseDouble(newValue);

			// If the starting price is 0, then don't do any further calculation
			if (startingPriceValue <= 0) {
				resetResults();
				return;
			}

			// This check covers the dollar discount alone; the combined discount is checked after
			// yourPriceValue is computed.
			if (dollarDiscountValue > startingPriceValue) {
				ToastHelper.showCenteredToast(R.string.discount_amount_bigger_than_start_amount, getActivity());
				resetResults();
				return;
			}
			if (percentDiscountValue > 100) {
				ToastHelper.showCenteredToast(R.string.percent_discount_less_then_100, getActivity());
				resetResults();
				return;
			}
			// Both discounts come off the original price: 100 - 100*20/100 - 5 = 75. With 60
			// percent and 50 dollars off 100 the result is -10, which the next check rejects.
			double yourPriceValue = startingPriceValue - (startingPriceValue * percentDiscountValue) / 100 - dollarDiscountValue;
			if (yourPriceValue < 0) {
				ToastHelper.showCenteredToast(R.string.discount_amount_bigger_than_start_amount, getActivity());
				resetResults();
				return;
			}
			
			yourPriceAmount.setText(decimalFormat.format(roundToTwoDecimals(yourPriceValue)));
			// Tax is applied to the discounted price: 75 + 75*8/100 = 81.
			double finalPriceValue = yourPriceValue + ((yourPriceValue * salesTaxValue) / 100);
			finalPriceAmount.setText(decimalFormat.format(roundToTwoDecimals(finalPriceValue)));
			// The saving compares the taxed starting price with the taxed final price, so it
			// includes the tax avoided: 100*1.08 - 81 = 27, i.e. the 25 discount plus 2 tax.
			double totalSavingValue = (startingPriceValue * (1 + (salesTaxValue / 100))) - (finalPriceValue);
			totalSavingAmount.setText(decimalFormat.format(roundToTwoDecimals(totalSavingValue)));
		} catch (Exception e) {
			// Parse failures land here and are only logged; result views keep whatever they showed
			// before.
			Log.w(logTag, "Exception = " + e);
		}
	}

	private void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	private void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		// The token identifies the window, so this hides the keyboard whichever field currently
		// has focus.
		imm.hideSoftInputFromWindow(dollarDiscount.getWindowToken(), 0);
	}
	
	private void resetResults(){
		yourPriceAmount.setText(decimalFormat.format(0.00));
		finalPriceAmount.setText(decimalFormat.format(0.00));
		totalSavingAmount.setText(decimalFormat.format(0.00));
	}

	private void showKeyboard(){
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		// Called from clearIfDefault right after a field gained focus, so the focused view is that
		// field.
		imm.showSoftInput(getActivity().getCurrentFocus(), 0);
	}

	/**
	 * Assumes the host activity is an AppCompatActivity with a support action bar.
	 */
	private void bindViews(View viewGroup) {
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.savings_calc);
		
		startingPrice = (EditText) viewGroup.findViewById(R.id.EditText_StartingPrice);
		percentDiscount = (EditText) viewGroup.findViewById(R.id.EditText_PercentDiscount);		
		dollarDiscount = (EditText) viewGroup.findViewById(R.id.EditText_DollerDiscount);
		salesTax = (EditText) viewGroup.findViewById(R.id.EditText_SalesTax);
		
		yourPriceAmount = (TextView) viewGroup.findViewById(R.id.TextView_YourPriceAmount);
		finalPriceAmount = (TextView) viewGroup.findViewById(R.id.TextView_FinalPriceAmount);
		totalSavingAmount = (TextView) viewGroup.findViewById(R.id.TextView_TotalSavingAmount);

		addSavingsButton = (Button)viewGroup.findViewById(R.id.Button_AddSavings);
		addSavingsButton.getBackground().setColorFilter(Color.parseColor("#4399cf"), android.graphics.PorterDuff.Mode.SRC);

		addSavingsButton.setOnClickListener(this);

		// Each field gets the same focus, editor-action and text listeners.
		startingPrice.setOnFocusChangeListener(this);
		dollarDiscount.setOnFocusChangeListener(this);
		salesTax.setOnFocusChangeListener(this);
		percentDiscount.setOnFocusChangeListener(this);

		startingPrice.setOnEditorActionListener(editorActionListener);
		dollarDiscount.setOnEditorActionListener(editorActionListener);
		percentDiscount.setOnEditorActionListener(editorActionListener);
		salesTax.setOnEditorActionListener(editorActionListener);

		startingPrice.addTextChangedListener(textWatcher);
		dollarDiscount.addTextChangedListener(textWatcher);
		percentDiscount.addTextChangedListener(textWatcher);
		salesTax.addTextChangedListener(textWatcher);

	}

	private void confirmAddSavings() {
		// Parses the displayed saving text written by decimalFormat, so the dialog opens only when
		// a positive saving is shown; 24 selects the one dialog case showSaveDialog builds.
		if (Double.parseDouble(totalSavingAmount.getText().toString().replaceAll(",", ".")) > 0) {
			showSaveDialog(24);
		} else {
			ToastHelper.showCenteredToast(R.string.total_saving_is_zero, getActivity());
		}
	}

	/**
	 * Only acts on focus loss: "." and "0" become "0.00", text containing a dot is rounded and
	 * shown with two decimals ("3.4" becomes "3.40"), and other whole numbers such as "15" stay as
	 * typed.
	 */
	private void formatField(View v, boolean hasFocus) {
		if (hasFocus == false) {
			EditText editText = (EditText) v;
			String dollar = editText.getText().toString().replaceAll(",", ".") ;
				if (dollar.equals(".")) {
					editText.setText(decimalFormat.format(0.00));
				} else if (dollar.indexOf(".") != -1)
					editText.setText(decimalFormat.format(roundToTwoDecimals(Double.parseDouble(dollar))));
				else if (dollar.equals("0")) {
					editText.setText(decimalFormat.format(0.00));
				}			
		}
	}

	/**
	 * Only acts on gaining focus and only on an exact text match, so "0.0" is not cleared when the
	 * default is "0.00".
	 */
	private void clearIfDefault(View v, boolean hasFocus, String defaultText) {
		if (hasFocus == true) {
			EditText editText = (EditText) v;
			if (editText.getText().toString().equals(defaultText)) {
				editText.setText("");
				showKeyboard();
			}
		}
	}
	
	 /**
	  * Formats with at most two fraction digits in the English locale and parses the text back;
	  * grouping is off so 1234.567 becomes "1234.57" rather than "1,234.57", which
	  * Double.parseDouble could not read.
	  */
	 public double roundToTwoDecimals(double d) {
		    NumberFormat nf = DecimalFormat.getInstance(Locale.ENGLISH);
		    nf.setMaximumFractionDigits(2);
		    nf.setGroupingUsed(false); 
		    return Double.parseDouble(nf.format(d));
	 }
	 



/**
 * 
 * @param dialogIndex
 *            Index for constructing relevant Dialog
 */
private void showSaveDialog(int dialogIndex) {

	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	// Consumes the first press of the search key, without repeats, while the dialog is showing.
	builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if ((keyCode == KeyEvent.KEYCODE_SEARCH) && (event.getRepeatCount() == 0)) {
				return true;
			}
			return false;
		}
	});

	// Only index 24 sets a message and buttons; any other index creates a dialog without them.
	switch (dialogIndex) {
	case 24:
		builder.setMessage(getResources().getString(R.string.calculator_add_saving));
		builder.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				dismissDialog();
				// The running total is a string under "TotalSavings", defaulting to "0.00"; e.g.
				// stored "12.5" plus a shown 27.00 is written back as "39.5". commit writes
				// synchronously.
				SharedPreferences sharedPreference = AppPreferences.getPreferences();
				String alreadySaved = sharedPreference.getString("TotalSavings", "0.00");
				double saved = Double.parseDouble(alreadySaved);
				double saving = Double.parseDouble(totalSavingAmount.getText().toString().replaceAll(",", "."));
		
				sharedPreference.edit()
						.putString(
								"TotalSavings",
								"" + (roundToTwoDecimals(saved + saving)))
						.commit();

				ToastHelper.showCenteredToast(R.string.total_save_process_success, getActivity());
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				dismissDialog();
			}
		});
		break;
	}

	dialog = builder.create();
	dialog.show();
}

private void sendAnalytics(String Event, String Action, String Category, String Label, String cardName, String accountName) {
	// The call is enqueued and its outcome is only logged; nothing on screen depends on it.
	RequestManager.getInstance().getSendAnalyticEventService(getActivity()).sendAnalyticEvent("http://analytics.app.example/analytics/event", Event, Action, Category, Label, cardName, accountName).enqueue(new Callback<CommonResponse>() {
		@Override
		public void onFailure(Call<CommonResponse> call, Throwable t) {			
			AppLog.log(logTag, "Inside failure");

			// On failure the service is reset whether or not the fragment is still attached.
			RequestManager.getInstance().resetSendAnalyticEventService();
		}

		@Override
		public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {

			// The callback can arrive after the fragment is detached, when getActivity would be
			// null; in that case even the service reset below is skipped.
			if (!isAdded() || getActivity() == null || getActivity().isFinishing()) {
				return;
			}
			RequestManager.getInstance().resetSendAnalyticEventService();

			if (response.isSuccessful()) {
				AppLog.log(logTag, "Inside success");

				CommonResponse commonResponse = response.body();
				if (commonResponse.status == 200) {
					AppLog.log(logTag, "Inside success: response : Ok");

					if (commonResponse.error != null) {
						AppLog.log(logTag, "Inside success: response : Ok : failure");

					} else {
						AppLog.log(logTag, "Inside success: response : Ok : success");

					}
				} else {
					AppLog.log(logTag, "Inside success: response : fail");

				}
			} else {
				// A non-successful HTTP response is turned into an ApiError only to log its
				// message.
				ApiError apiError = ErrorParser.parse(response, getActivity());
				AppLog.log(logTag, "Inside Success: failure" + apiError.getMessage());
			}
		}

	});
}

}
