/*
 * Checks the saving calculator's live results and the Add Savings step that stores the total.
 * Results are read right after text is entered, with no button pressed, so they follow each field
 * as it changes. enter and text are small view helpers shared by both tests.
 */
package com.mm.views.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.mm.views.R;
import com.mm.views.TestSupport;
import com.mm.views.ui.phone.SavingCalculatorActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.core.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class SavingCalculatorTest {

    @Test
    public void thePriceWithDiscountsAndTaxGivesTheSavingThatIsThenAdded() {
        TestSupport.setUp();
        SavingCalculatorActivity calc = Robolectric.buildActivity(SavingCalculatorActivity.class).setup().get();

        enter(calc, R.id.EditText_StartingPrice, "100");
        enter(calc, R.id.EditText_PercentDiscount, "10");
        enter(calc, R.id.EditText_DollerDiscount, "5");
        enter(calc, R.id.EditText_SalesTax, "8");

        // 100 - 10% - 5 = 85; with 8% tax 91.80, against 108.00 for the taxed starting price.
        assertEquals("85.00", text(calc, R.id.TextView_YourPriceAmount));
        assertEquals("91.80", text(calc, R.id.TextView_FinalPriceAmount));
        // The saving is the taxed starting price minus the final price: 108.00 - 91.80 = 16.20.
        assertEquals("16.20", text(calc, R.id.TextView_TotalSavingAmount));

        calc.findViewById(R.id.Button_AddSavings).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper's queued tasks lets the stored total be written before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The total is stored as a string without the trailing zero, so 16.20 becomes "16.2".
        assertEquals("16.2", AppPreferences.getPreferences().getString("TotalSavings", null));
    }

    @Test
    public void aDiscountAboveThePriceIsRefusedAndTheResultsReset() {
        TestSupport.setUp();
        SavingCalculatorActivity calc = Robolectric.buildActivity(SavingCalculatorActivity.class).setup().get();

        enter(calc, R.id.EditText_StartingPrice, "20");
        // A $25 discount on a $20 price is refused as soon as it is typed, with no wait.
        enter(calc, R.id.EditText_DollerDiscount, "25");

        assertEquals(calc.getString(R.string.discount_amount_bigger_than_start_amount), ShadowToast.getTextOfLatestToast());
        // After the refusal, the total saving goes back to 0.00.
        assertEquals("0.00", text(calc, R.id.TextView_TotalSavingAmount));
    }

    private static void enter(SavingCalculatorActivity calc, int field, String value) {
        ((EditText) calc.findViewById(field)).setText(value);
    }

    private static String text(SavingCalculatorActivity calc, int id) {
        return ((TextView) calc.findViewById(id)).getText().toString();
    }
}
