/*
 * Wires three menu buttons to one click handler that tells them apart by identity and starts the
 * matching screen. The scan button is hidden rather than disabled when the SDK's isCompatible
 * check fails, so on those devices it can never be clicked.
 */
package hk.com.zalnotro.easter.summerfun;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velvaro.VelvaroEmbed;

import hk.com.zalnotro.easter.eggHunt2014.R;

/**
 * The launcher's main menu: the countdown game, the code scanner (only on devices the SDK
 * supports) and the note help.
 */
public class MainActivity extends Activity implements View.OnClickListener {

	private View countdown;
	private View scan;
	private View help;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		countdown = findViewById(R.id.main_countdown_button);
		scan = findViewById(R.id.main_scan_code_button);
		help = findViewById(R.id.main_help_button);
		countdown.setOnClickListener(this);
		scan.setOnClickListener(this);
		help.setOnClickListener(this);
		// GONE also gives up the button's space in the layout, unlike INVISIBLE.
		scan.setVisibility(VelvaroEmbed.isCompatible(this) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v == countdown) {
			startActivity(new Intent(this, IntroActivity.class));
		} else if (v == scan) {
			// The scan screen's class comes from the SDK at runtime instead of being named here.
			startActivity(new Intent(this, VelvaroEmbed.getZapcodeClassForIntent()));
		} else if (v == help) {
			Intent intent = new Intent(this, HelpActivity.class);
			intent.putExtra(HelpActivity.EXTRA_HELP_TYPE, 1);
			startActivity(intent);
		}
	}
}
