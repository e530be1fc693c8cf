/*
 * Hides the soft keyboard on any touch while a view holds focus, and gives subclasses a
 * null-or-empty text check.
 */
package tw.com.ralrotec.recharger.recharger;

import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;

import tw.com.ralrotec.recharger.recharger.common.AppUtils;

public class BaseActivity extends AppCompatActivity
{
    public static boolean isEmpty(CharSequence str){
        return str == null || str.length() == 0;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        if(this.getCurrentFocus() != null){
            /*
             hide Keyboard
            */
            AppUtils.hideKeyboard(BaseActivity.this);
        }
        // The touch still goes to normal dispatch, so taps keep working.
        return super.dispatchTouchEvent(ev);
    }

}
