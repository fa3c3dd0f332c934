/*
 * Fills a container with help images decoded from drawables and closes when the button is clicked.
 * The help type extra picks the set: any nonzero value gives the nine note pages, and 0 or no
 * extra gives the seven game pages.
 */
package hk.com.zalnotro.easter.summerfun;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import hk.com.zalnotro.easter.eggHunt2014.R;
import hk.com.zalnotro.view.FitImageView;

public class HelpActivity extends BGMAbstractActivity implements View.OnClickListener {

	public static final String EXTRA_HELP_TYPE = "type";
	private Bitmap bitmap;
	private ImageButton btnClose;
	private LinearLayout container;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	setContentView(R.layout.activity_help);
    	
    	btnClose = (ImageButton)findViewById(R.id.help_btnClose);
    	container = (LinearLayout) findViewById(R.id.help_image);
    	
    	int type = getIntent().getIntExtra(EXTRA_HELP_TYPE, 0);
    	if (type != 0) {
    		createAndAdd(R.drawable.note_help_01);
    		createAndAdd(R.drawable.note_help_02);
    		createAndAdd(R.drawable.note_help_03);
    		createAndAdd(R.drawable.note_help_04);
    		createAndAdd(R.drawable.note_help_05);
    		createAndAdd(R.drawable.note_help_06);
    		createAndAdd(R.drawable.note_help_07);
    		createAndAdd(R.drawable.note_help_08);
    		createAndAdd(R.drawable.note_help_09);
    	} else {
    		createAndAdd(R.drawable.game_help_01);
    		createAndAdd(R.drawable.game_help_02);
    		createAndAdd(R.drawable.game_help_03);
    		createAndAdd(R.drawable.game_help_04);
    		createAndAdd(R.drawable.game_help_05);
    		createAndAdd(R.drawable.game_help_06);
    		createAndAdd(R.drawable.game_help_07);
    	}
    	
    	// The close button is wired only when the layout contains it.
    	if (btnClose != null) {
    		btnClose.setOnClickListener(this);
    	}
	}

	/**
	 * Each call decodes one drawable and appends a FitImageView to the container, so the pages
	 * appear in call order.
	 */
	private void createAndAdd(int res) {
		FitImageView image = new FitImageView(this);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// A sample size of 2 decodes at half width and half height, which is a quarter of the
		// pixels. For example, a 1080x1920 image becomes 540x960.
		opts.inSampleSize = 2;
		// CENTER_CROP scales the image to cover the view and crops whatever overflows.
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setImageBitmap(BitmapFactory.decodeResource(getResources(), res, opts));
		container.addView(image);
	}

	@Override
	public void onClick(View v) {
		finish();
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

}
