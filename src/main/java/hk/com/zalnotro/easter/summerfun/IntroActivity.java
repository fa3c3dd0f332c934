/*
 * Intro screen with three buttons: start opens TreeActivity, back closes the screen, and help
 * opens the game help pages.
 */
package hk.com.zalnotro.easter.summerfun;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import hk.com.zalnotro.easter.eggHunt2014.R;

public class IntroActivity extends BGMAbstractActivity implements View.OnClickListener {

	private View start;
	private View help;
	private View back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_countdown_intro);
		start = findViewById(R.id.intro_button);
		start.setOnClickListener(this);
		back = findViewById(R.id.intro_back_button);
		help = findViewById(R.id.intro_info_button);
		back.setOnClickListener(this);
		help.setOnClickListener(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Fade animations are applied each time the screen resumes.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}
	@Override
	public void onClick(View v) {
		if (start == v) {
			startActivity(new Intent(this, TreeActivity.class));
			// Finishing the intro after starting TreeActivity keeps it off the back stack, so
			// pressing back from the tree does not return here.
			finish();
		} else if (v == back) {
			finish();
		} else if (v == help) {
			startActivity(new Intent(this, HelpActivity.class));
		}
	}
}
