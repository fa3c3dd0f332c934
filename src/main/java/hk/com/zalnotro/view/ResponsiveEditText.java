/*
 * Reports the back key to a listener before the input method handles it, then passes the event on
 * as usual.
 */
package hk.com.zalnotro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class ResponsiveEditText extends EditText{
    
    public ResponsiveEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnKeyboardDismissListener{
        public void onKeyboardDismiss();
    }
    
    private OnKeyboardDismissListener listener;

    public OnKeyboardDismissListener getListener() {
        return listener;
    }



    public void setListener(OnKeyboardDismissListener listener) {
        this.listener = listener;
    }



    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event){
        // The action is not checked, so both the down and the up event of one back press call the
        // listener.
        if ( event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            if ( this.listener != null ){
                this.listener.onKeyboardDismiss();
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
