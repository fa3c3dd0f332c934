/*
 * Keeps the path from EXTRA_FILE in a field because both the preview decoded in onCreate and the
 * intent built on click use it. The click also reports RESULT_OK and finishes, so this screen
 * closes as the chooser opens.
 */
package hk.com.zalnotro.easter.summerfun;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import hk.com.zalnotro.easter.eggHunt2014.R;

import java.io.File;

/**
 * Shows the tree picture in EXTRA_FILE; its button sends it with the system's share chooser.
 */
public class ShareActivity extends BGMAbstractActivity implements View.OnClickListener {

	public static final String EXTRA_FILE = "extra_file";
	private String file;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		file = getIntent().getStringExtra(EXTRA_FILE);
		ImageView image = (ImageView) findViewById(R.id.share_image);
		image.setImageBitmap(BitmapFactory.decodeFile(file));
		findViewById(R.id.button).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applies the fade animations on every resume, not only on first start.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public void onClick(View v) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("image/png");
		send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
		startActivity(Intent.createChooser(send, getString(R.string.share_facebook)));
		// RESULT_OK is set as soon as the chooser opens, whether or not anything is shared.
		setResult(RESULT_OK);
		finish();
	}
}
