package tw.com.ralrotec.recharger.recharger.common;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class AppUtils
{
    /**
     * Hides the soft keyboard of the activity's window, whichever view has the focus.
     */
    public static void hideKeyboard(Activity activity)
    {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }
}
