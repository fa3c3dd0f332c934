/*
 * Redeem screen that checks the typed code against the redeem_code string array. A match is stored
 * through CaptureRecordManager, posted through PostRedeemRecorder and confirmed in a dialog that
 * closes the screen. A wrong code clears the field and shows an error dialog. While the code field
 * is in use, a placeholder is shown and the scroll view moves to its bottom. The placeholder is
 * hidden again when focus is lost or the keyboard is dismissed.
 */
package hk.com.zalnotro.easter.summerfun;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import hk.com.zalnotro.easter.eggHunt2014.R;
import hk.com.zalnotro.easter.summerfun.controller.CaptureRecordManager;
import hk.com.zalnotro.easter.summerfun.worker.PostRedeemRecorder;
import hk.com.zalnotro.view.ResponsiveEditText;

public class RedeemActivity extends BGMAbstractActivity implements View.OnClickListener, ResponsiveEditText.OnKeyboardDismissListener {

	public static final String EXTRA_REDEEM_ID = "id";
	private ResponsiveEditText codeView;
	private final static String TAG = RedeemActivity.class.getSimpleName();
	private View placeholder;
	private ScrollView scroll;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redeem);
		findViewById(R.id.redeem_confirm).setOnClickListener(this);
		scroll = (ScrollView) findViewById(R.id.redeem_scroll);
		placeholder = findViewById(R.id.redeem_placeholder);
		placeholder.setVisibility(View.GONE);
		codeView = (ResponsiveEditText) findViewById(R.id.redeem_code);
		codeView.setListener(this);
		codeView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				placeholder.setVisibility(View.VISIBLE);
				scroll.fullScroll(View.FOCUS_DOWN);
				// Returning false lets the edit text still handle the touch, so focus and the
				// cursor behave as usual.
				return false;
			}
		});
		codeView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				Log.i(TAG, "on focus change detected " + hasFocus);
				if (hasFocus) {
					placeholder.setVisibility(View.VISIBLE);
					scroll.fullScroll(View.FOCUS_DOWN);
				} else {
					placeholder.setVisibility(View.GONE);
				}
			}
		});
		// The screen opens with the placeholder showing and scrolled to the bottom, before any
		// touch or focus.
		placeholder.setVisibility(View.VISIBLE);
		scroll.fullScroll(View.FOCUS_DOWN);
	}
	@Override
	protected void onResume() {
		super.onResume();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void onClick(View v) {
		String code = codeView.getText().toString();
		String[] codes = getResources().getStringArray(R.array.redeem_code);
		// The id extra defaults to 0 when absent and is stored together with the code on success.
		int id = getIntent().getIntExtra(EXTRA_REDEEM_ID, 0);
		
		boolean ok = false;
		for(String valid:codes) {
			// Matching is exact and case-sensitive, and the loop stops at the first equal entry.
			if (valid.equals(code)) {
				ok = true;
				break;
			}
		}
		
		if (ok) {
			CaptureRecordManager manager = new CaptureRecordManager(this);
			manager.markRedeemed(id, code);
			new PostRedeemRecorder().record(this, id, code);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_title);
			builder.setMessage(R.string.redeem_successful);
			builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// The screen finishes only after the user dismisses the success dialog.
					finish();
				}
			}).show();
			
		} else {
			// The field is cleared so the next attempt starts empty, and the screen stays open.
			codeView.setText("");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_title);
			builder.setMessage(R.string.password_incorrect);
			builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
	}
	@Override
	public void onKeyboardDismiss() {
		Log.i(TAG, "onkeyboard dismissed");
		placeholder.setVisibility(View.GONE);
	}
}
