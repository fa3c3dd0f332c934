/*
 * Shows one day's wallpaper chosen in TreeActivity and lets the user save it to the device's
 * Pictures folder. The day number and drawable id arrive as intent extras and are read on each
 * resume, and the download button calls saveToAlbum and reports the outcome in a dialog whose OK
 * button closes the screen.
 */
package hk.com.zalnotro.easter.summerfun;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import hk.com.zalnotro.easter.eggHunt2014.R;

import java.io.File;
import java.io.FileOutputStream;

public class WallpaperActivity extends BGMAbstractActivity implements View.OnClickListener {

	private static final String TAG = WallpaperActivity.class.getSimpleName();
	
	public static final String EXTRA_DAY = "day";
	public static final String EXTRA_WALLPAPER = "wallpaper";
	
	private ImageView background;
	private ImageView downloadButton;
	private View back;
	private View help;
	
	/**
	 * Day number, used only to name the saved file; wallpaperResource is the drawable id decoded
	 * both for display and for saving.
	 */
	private int wallpaperId;
	private int wallpaperResource;
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallpaper);
		
		background = (ImageView) findViewById(R.id.wallpaper_background);
		
		downloadButton = (ImageView) findViewById(R.id.wallpaper_download);
		
		downloadButton.setOnClickListener(this);
		
		help = findViewById(R.id.wallpaper_info_button);
		back = findViewById(R.id.wallpaper_back_button);
		
		back.setOnClickListener(this);
		help.setOnClickListener(this);
	}
	

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		wallpaperId = getIntent().getIntExtra(EXTRA_DAY, 0);
		wallpaperResource = getIntent().getIntExtra(EXTRA_WALLPAPER, 0);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inSampleSize 2 decodes at half width and half height, a quarter of the pixels, to keep
		// the on-screen copy small; saveToAlbum decodes the resource again at full size.
		opts.inSampleSize = 2;
		background.setImageBitmap(BitmapFactory.decodeResource(getResources(), wallpaperResource, opts));
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}


	@Override
	public void onClick(View v) {
		if (v == back) {
			finish();
		} else if (v == help) {
			startActivity(new Intent(this, HelpActivity.class));
		} else if(v == downloadButton) {
			// saveToAlbum catches its own exceptions and tells whether the file was saved. The dialog
			// below says which, and its OK button closes this screen.
			boolean saved = saveToAlbum();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.dialog_title);
			builder.setMessage(saved ? R.string.wallpaper_set : R.string.wallpaper_not_saved);
			builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			builder.show();
		}
		
	}
	
	@SuppressWarnings("deprecation")
	private boolean saveToAlbum() {
		try {
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), wallpaperResource);
			File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			// Files go in a FunCorner folder under public Pictures, created on first save; day 7
			// is written as wallpaper7.png, replacing any earlier file of that name.
			File folder = new File(directory, "FunCorner");
			if(!folder.exists()) {
				folder.mkdir();
			}
			File out = new File(folder, "wallpaper" + wallpaperId + ".png");
			FileOutputStream stream = new FileOutputStream(out);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			stream.close();
			// The media scanner broadcast makes the new file show up in gallery apps without
			// waiting for a rescan.
			Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri contentUri = Uri.fromFile(out);
			mediaScanIntent.setData(contentUri);
			sendBroadcast(mediaScanIntent);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

}
