package quanero.apps.weddingcardmaker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextNames extends AppCompatEditText{

    /**
     * Set only through setBackKeyListener. A back key released before that call throws a
     * NullPointerException.
     */
    BackKeyListener listener ;

    public EditTextNames(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Report a released back key before the keyboard handles it
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            if(event.getAction() == KeyEvent.ACTION_UP) {
                // Always reports false for isSoftKey here.
                listener.onBackKey(false);
            }
        }

        return super.dispatchKeyEvent(event);
    }


    public interface BackKeyListener {

        void onBackKey(boolean isSoftKey);
    }

    public void setBackKeyListener(Context context)
    {
        // The Context must implement BackKeyListener, or the cast throws ClassCastException.
        listener = (BackKeyListener)context;
    }
}
