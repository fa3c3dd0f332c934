/*
 * Shows a grid of 25 day bubbles. A day's bubble opens once the server-reported unlock value or
 * the current date allows it. A captured day shows its character and leads to its wallpaper, and
 * an uncaptured one starts the capture screen. onResume rebuilds the grid through
 * enableTodayButton and then the four redeem buttons through enableRedeemButtons, which reads the
 * captured count the first method computes; an AvailabilityChecker callback later sets unlock and
 * redraws the grid. Capture results come back through onActivityResult and are stored in
 * CaptureRecordManager, while the share button runs CaptureAndShareTask, which snapshots the
 * screen without its controls, writes a PNG and hands its path to ShareActivity.
 */
package hk.com.zalnotro.easter.summerfun;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.zalnotro.easter.eggHunt2014.R;
import hk.com.zalnotro.easter.summerfun.controller.BGMManager;
import hk.com.zalnotro.easter.summerfun.controller.CaptureRecordManager;
import hk.com.zalnotro.easter.summerfun.util.BackgroundHelper;
import hk.com.zalnotro.easter.summerfun.worker.AvailabilityChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Vector;

public class TreeActivity extends BGMAbstractActivity implements View.OnClickListener {

	private static final String TAG = TreeActivity.class.getSimpleName();

	/**
	 * Request codes that onActivityResult uses to tell a finished capture from a finished share.
	 */
	private static final int REQUEST_CAPTURE = 200;
	private static final int REQUEST_SHARE = 300;
	

	/**
	 * View ids of the 25 day bubbles, filled by the static block below; the index is the day
	 * number, so slot 0 is never assigned and stays 0.
	 */
	private static final int[] BUBBLES = new int[26];

	/**
	 * The wallpaper, character, large-character and cart-character tables are all indexed by day 1
	 * to 25, with a 0 in slot 0 so that day i reads entry i directly.
	 */
	private final static int[] WALLPAPER = { 0, R.drawable.wallpaper_01,
			R.drawable.wallpaper_02, R.drawable.wallpaper_03,
			R.drawable.wallpaper_04, R.drawable.wallpaper_05,
			R.drawable.wallpaper_06,
			R.drawable.wallpaper_07, R.drawable.wallpaper_08,
			R.drawable.wallpaper_09, R.drawable.wallpaper_10,
			R.drawable.wallpaper_11, R.drawable.wallpaper_12,
			R.drawable.wallpaper_13, R.drawable.wallpaper_14,
			R.drawable.wallpaper_15, R.drawable.wallpaper_16,
			R.drawable.wallpaper_17, R.drawable.wallpaper_18,
			R.drawable.wallpaper_19, R.drawable.wallpaper_20,
			R.drawable.wallpaper_21, R.drawable.wallpaper_22,
			R.drawable.wallpaper_23, R.drawable.wallpaper_24,
			R.drawable.wallpaper_25, };

	private static final int CHAR[] = { 0, R.drawable.char1, R.drawable.char2,
			R.drawable.char3, R.drawable.char4, R.drawable.char5,
			R.drawable.char6, R.drawable.char7, R.drawable.char8,
			R.drawable.char9, R.drawable.char10, R.drawable.char11,
			R.drawable.char12, R.drawable.char13, R.drawable.char14,
			R.drawable.char15, R.drawable.char16, R.drawable.char17,
			R.drawable.char18, R.drawable.char19, R.drawable.char20,
			R.drawable.char21, R.drawable.char22, R.drawable.char23,
			R.drawable.char24, R.drawable.char25 };
	
	private static final int LARGE_CHAR[] = { 0, R.drawable.large_char1, R.drawable.large_char2,
		R.drawable.large_char3, R.drawable.large_char4, R.drawable.large_char5,
		R.drawable.large_char6, R.drawable.large_char7, R.drawable.large_char8,
		R.drawable.large_char9, R.drawable.large_char10, R.drawable.large_char11,
		R.drawable.large_char12, R.drawable.large_char13, R.drawable.large_char14,
		R.drawable.large_char15, R.drawable.large_char16, R.drawable.large_char17,
		R.drawable.large_char18, R.drawable.large_char19, R.drawable.large_char20,
		R.drawable.large_char21, R.drawable.large_char22, R.drawable.large_char23,
		R.drawable.large_char24, R.drawable.large_char25 };
	
	private static final int CART_CHAR[] = { 0, R.drawable.cart_char_1, R.drawable.cart_char_2,
		R.drawable.cart_char_3, R.drawable.cart_char_4, R.drawable.cart_char_5,
		R.drawable.cart_char_6, R.drawable.cart_char_7, R.drawable.cart_char_8,
		R.drawable.cart_char_9, R.drawable.cart_char_10, R.drawable.cart_char_11,
		R.drawable.cart_char_12, R.drawable.cart_char_13, R.drawable.cart_char_14,
		R.drawable.cart_char_15, R.drawable.cart_char_16, R.drawable.cart_char_17,
		R.drawable.cart_char_18, R.drawable.cart_char_19, R.drawable.cart_char_20,
		R.drawable.cart_char_21, R.drawable.cart_char_22, R.drawable.cart_char_23,
		R.drawable.cart_char_24, R.drawable.cart_char_25 };
	
	static {
		BUBBLES[1] = R.id.tree_1;
		BUBBLES[2] = R.id.tree_2;
		BUBBLES[3] = R.id.tree_3;
		BUBBLES[4] = R.id.tree_4;
		BUBBLES[5] = R.id.tree_5;
		BUBBLES[6] = R.id.tree_6;
		BUBBLES[7] = R.id.tree_7;
		BUBBLES[8] = R.id.tree_8;
		BUBBLES[9] = R.id.tree_9;
		BUBBLES[10] = R.id.tree_10;
		BUBBLES[11] = R.id.tree_11;
		BUBBLES[12] = R.id.tree_12;
		BUBBLES[13] = R.id.tree_13;
		BUBBLES[14] = R.id.tree_14;
		BUBBLES[15] = R.id.tree_15;
		BUBBLES[16] = R.id.tree_16;
		BUBBLES[17] = R.id.tree_17;
		BUBBLES[18] = R.id.tree_18;
		BUBBLES[19] = R.id.tree_19;
		BUBBLES[20] = R.id.tree_20;
		BUBBLES[21] = R.id.tree_21;
		BUBBLES[22] = R.id.tree_22;
		BUBBLES[23] = R.id.tree_23;
		BUBBLES[24] = R.id.tree_24;
		BUBBLES[25] = R.id.tree_25;
	}

	private View back;
	private View info;

	private View redeemButton1;
	private View redeemButton2;
	private View redeemButton3;
	private View redeemButton4;
	
	private ImageView redeemLock1;
	private ImageView redeemLock2;
	private ImageView redeemLock3;
	private ImageView redeemLock4;

	/**
	 * Day bubble views, indexed like BUBBLES; slot 0 is left null and every loop over this array
	 * starts at 1.
	 */
	private ImageView[] numbers;
	private CaptureRecordManager man;
	private View shareButton;
	private View notReadyView;
	private ImageView instructionView;
	private TextView chiMessage;
	private TextView engMessage;

	/**
	 * Highest day the availability check reported as open; it starts at 0, so until the check
	 * answers, only the current day in month index 11 and already captured days are made
	 * clickable.
	 */
	private int unlock;
	/**
	 * Views hidden while the share screenshot is taken so the image shows only the tree.
	 */
	private Vector<View> toBeHidden;
	private BGMManager bgm;
	/**
	 * Count of captured days, recomputed from scratch by enableTodayButton and read by
	 * enableRedeemButtons and onClick to decide which rewards are open.
	 */
	private int captured;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		unlock = 0;
		man = new CaptureRecordManager(this);
		setContentView(R.layout.activity_tree);

		// 26 slots so the index equals the day; the loop fills 1 to 25.
		numbers = new ImageView[26];
		for (int i = 1; i < numbers.length; i++) {
			numbers[i] = (ImageView) findViewById(BUBBLES[i]);
		}

		shareButton = findViewById(R.id.tree_facebook);
		shareButton.setOnClickListener(this);
		
		notReadyView = findViewById(R.id.tree_not_started);
		
		chiMessage = (TextView) findViewById(R.id.tree_message_chi);
		engMessage = (TextView) findViewById(R.id.tree_message_eng);
		instructionView = (ImageView) findViewById(R.id.tree_instruction_image);
		
		redeemButton1 = findViewById(R.id.tree_btn1);
		redeemButton2 = findViewById(R.id.tree_btn2);
		redeemButton3 = findViewById(R.id.tree_btn3);
		redeemButton4 = findViewById(R.id.tree_btn4);
		
		redeemLock1 = (ImageView) findViewById(R.id.tree_lock_1);
		redeemLock2 = (ImageView) findViewById(R.id.tree_lock_2);
		redeemLock3 = (ImageView) findViewById(R.id.tree_lock_3);
		redeemLock4 = (ImageView) findViewById(R.id.tree_lock_4);
		
		redeemButton1.setOnClickListener(this);
		redeemButton2.setOnClickListener(this);
		redeemButton3.setOnClickListener(this);
		redeemButton4.setOnClickListener(this);

		back = findViewById(R.id.tree_back_button);
		info = findViewById(R.id.tree_info_button);

		info.setOnClickListener(this);
		back.setOnClickListener(this);
		
		toBeHidden = new Vector<View>();
		toBeHidden.add(info);
		toBeHidden.add(back);
		toBeHidden.add(shareButton);
		toBeHidden.add(notReadyView);
		toBeHidden.add(chiMessage);
		toBeHidden.add(engMessage);

		toBeHidden.add(instructionView);
		toBeHidden.add(findViewById(R.id.tree_redeem_row));
		
		// Screen size in pixels, passed with the decoded tree background so BackgroundHelper can
		// fit the image to the display.
		WindowManager w = getWindowManager();
		Display d = w.getDefaultDisplay();
		Point size = new Point();
		d.getSize(size);
		
		//scale
		@SuppressWarnings("deprecation")
		Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.bg_tree);
		ImageView backgroundImage = (ImageView) findViewById(R.id.tree_background);
		
		BackgroundHelper.fitBackground(backgroundImage, size, bg);
		
		bgm = BGMManager.getInstance();
		bgm.setPlayed(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The music is paused after the superclass handling, which by default finishes this
		// screen.
		bgm.pause();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		// Order matters: enableTodayButton recounts captured, which enableRedeemButtons then
		// reads.
		enableTodayButton();
		enableRedeemButtons();
		// The answer arrives through ResponseHandler, which stores it in unlock and redraws the
		// grid; until then the grid reflects the previous unlock value.
		AvailabilityChecker check = new AvailabilityChecker(this);
		check.setListener(new ResponseHandler());
		check.check();
		bgm.start(this, R.raw.jingle_bells);
		Registrar.getInstance(getApplicationContext()).register();
	}

	/**
	 * Reward k opens once captured reaches 6 times k: full alpha plus a tick if
	 * CaptureRecordManager says it was redeemed, otherwise an unlock icon; below the threshold the
	 * button is dimmed to half alpha with a lock. For example, with 13 captured days rewards 1 and
	 * 2 are open and rewards 3 and 4 stay locked.
	 */
	private void enableRedeemButtons() {
		if(captured >= 6) {
			redeemButton1.setAlpha(1f);
			if(man.isRedeemed(1)) {
				redeemLock1.setImageResource(R.drawable.tick);
			}else {
				redeemLock1.setImageResource(R.drawable.unlock);
			}
		}
		else {
			redeemLock1.setImageResource(R.drawable.lock);
			redeemButton1.setAlpha(0.5f);
		}
		if(captured >= 12) {
			redeemButton2.setAlpha(1f);
			if(man.isRedeemed(2)) {
				redeemLock2.setImageResource(R.drawable.tick);
			}else {
				redeemLock2.setImageResource(R.drawable.unlock);
			}
		}
		else {
			redeemLock2.setImageResource(R.drawable.lock);
			redeemButton2.setAlpha(0.5f);
		}
		if(captured >= 18) {
			redeemButton3.setAlpha(1f);
			if(man.isRedeemed(3)) {
				redeemLock3.setImageResource(R.drawable.tick);
			}else {
				redeemLock3.setImageResource(R.drawable.unlock);
			}
		}
		else {
			redeemLock3.setImageResource(R.drawable.lock);
			redeemButton3.setAlpha(0.5f);
		}
		if(captured >= 24) {
			redeemButton4.setAlpha(1f);
			if(man.isRedeemed(4)) {
				redeemLock4.setImageResource(R.drawable.tick);
			}else {
				redeemLock4.setImageResource(R.drawable.unlock);
			}
		}
		else {
			redeemLock4.setImageResource(R.drawable.lock);
			redeemButton4.setAlpha(0.5f);
		}
	}

	private void enableTodayButton() {
		// Reset before counting because this runs on every resume, on each availability answer,
		// after each capture and after each share snapshot; without it the count would keep
		// growing.
		captured = 0;
		Calendar calendar = Calendar.getInstance();
		int day = calendar.get(Calendar.DATE);
		int month = calendar.get(Calendar.MONTH);
		int year = calendar.get(Calendar.YEAR);
		// Each day falls into one of three states: captured shows its small character on a number
		// background and stays clickable; uncaptured and above unlock is dimmed; uncaptured and at
		// or below unlock is shown in full and made clickable.
		for (int i = 1; i < numbers.length; i++) {
			if(!man.isCaptured(i)) {
				if(i > unlock) {
					numbers[i].setAlpha(0.5f);
				}
				else {
					numbers[i].setAlpha(1f);
					numbers[i].setOnClickListener(this);
				}
			} else {
				numbers[i].setImageResource(CHAR[i]);
				numbers[i].setBackgroundResource(R.drawable.number_small);
				numbers[i].setOnClickListener(this);
				captured++;
			}
		}
		// Hidden by default here; only the branch for other months in years before the cutoff
		// shows it again.
		notReadyView.setVisibility(View.GONE);
		
		// Calendar months count from 0, so 11 is the twelfth month, and only then does today's
		// date pick a bubble; day 26 and later skip the bubble step because numbers only reaches
		// index 25.
		if(month == 11) {
			if(day < numbers.length) {
				if (!man.isCaptured(day)) {
					numbers[day].setAlpha(1f);
					numbers[day].setOnClickListener(this);
					instructionView.setVisibility(View.VISIBLE);
					instructionView.setImageResource(R.drawable.today_instruction);
				}
				else {
					instructionView.setVisibility(View.GONE);
					// The name arrays are 0-based while days start at 1, hence day-1; a day beyond
					// an array's length leaves that name empty instead of indexing out of range.
					String chis[] = getResources().getStringArray(R.array.item_name_chinese);
					String engs[] = getResources().getStringArray(R.array.item_name_english);
					String chi = "";
					String eng = "";
					if(day <= chis.length) {
						chi = chis[day-1];
					}
					if(day <= engs.length) {
						eng = engs[day-1];
					}
					chiMessage.setText(getString(R.string.tree_message_chi, chi));
					engMessage.setText(getString(R.string.tree_message_eng, eng));
				}
			}
			// Checked after the per-day branch so the event-over image replaces whatever
			// instruction or message that branch set.
			if(day > 25 || year > 2014) {
				instructionView.setVisibility(View.VISIBLE);
				instructionView.setImageResource(R.drawable.event_over);
				chiMessage.setText("");
				engMessage.setText("");
			}
		} else {
			// Outside the event month, the not-started panel and a dark back icon appear only in
			// years before the cutoff; later years leave the grid as the loop set it.
			if(year < 2015) {
				notReadyView.setVisibility(View.VISIBLE);
				chiMessage.setText("");
				engMessage.setText("");
				// Local lookup of the same view as the back field, cast to ImageView so its icon
				// can be swapped.
				ImageView back = (ImageView)findViewById(R.id.tree_back_button);
				back.setImageResource(R.drawable.black_back);
			}
		}
	}

	private void showRedeemScreen(int redeemId) {
		Intent intent = new Intent(this, RedeemActivity.class);
		intent.putExtra(RedeemActivity.EXTRA_REDEEM_ID, redeemId);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// The back button pauses the music itself because finish() here does not pass through
		// onBackPressed.
		if (v == back) {
			bgm.pause();
			finish();
		} else if (v == info) {
			startActivity(new Intent(this, HelpActivity.class));
		} else if (v == shareButton) {
			// Runs on the thread pool executor so the file write does not wait behind other tasks
			// queued on AsyncTask's default serial executor.
			new CaptureAndShareTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else if (v == redeemButton1) {
			// The same thresholds as enableRedeemButtons are rechecked here, and an already
			// redeemed reward opens nothing.
			if(captured >= 6) {
				if(!man.isRedeemed(1)) {
					showRedeemScreen(1);
				}
			}
		} else if (v == redeemButton2) {
			if(captured >= 12) {
				if(!man.isRedeemed(2)) {
					showRedeemScreen(2);
				}
			}
		} else if (v == redeemButton3) {
			if(captured >= 18) {
				if(!man.isRedeemed(3)) {
					showRedeemScreen(3);
				}
			}
		} else if (v == redeemButton4) {
			if(captured >= 24) {
				if(!man.isRedeemed(4)) {
					showRedeemScreen(4);
				}
			}
		} else {
			// Any other view is treated as a day bubble: its id is matched against BUBBLES to
			// recover the day number, which then indexes the resource tables.
			int id = v.getId();
			Log.i(TAG, "id " + id + " is clicked");
			for (int i = 0; i < BUBBLES.length; i++) {
				if (id == BUBBLES[i]) {
					if (man.isCaptured(i)) {
						showWallpaperActivity(i, WALLPAPER[i]);
					} else {
						// For an uncaptured day, CaptureActivity gets the day number and both
						// character images, and returns the day in its result so onActivityResult
						// can mark it.
						Intent it = new Intent(this, CaptureActivity.class);
						it.putExtra(CaptureActivity.EXTRA_CHAR_RES, CART_CHAR[i]);
						it.putExtra(CaptureActivity.EXTRA_DAY, i);
						it.putExtra(CaptureActivity.EXTRA_LARGE_CHAR_RES, LARGE_CHAR[i]);
						startActivityForResult(it, REQUEST_CAPTURE);
					}
				}
			}
		}
	}

	private void showWallpaperActivity(int day, int wallpaperId) {
		Intent intent = new Intent(this, WallpaperActivity.class);
		intent.putExtra(WallpaperActivity.EXTRA_DAY, day);
		intent.putExtra(WallpaperActivity.EXTRA_WALLPAPER, wallpaperId);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "req: " + requestCode + " res:" + resultCode + " " );
		// A successful capture is recorded and the grid redrawn; onResume, which runs after this
		// on return, then refreshes the redeem buttons from the new count.
		if(requestCode == REQUEST_CAPTURE) {
			if(resultCode == RESULT_OK) {
				int day = data.getIntExtra(CaptureActivity.EXTRA_DAY, 0);
				man.markCaptured(day);
				Log.i(TAG, "mark captured of " + day);
				enableTodayButton();
			}
		} else if(requestCode == REQUEST_SHARE) {
			// Only a RESULT_OK share shows the success dialog; other results are ignored.
			if(resultCode == RESULT_OK) {
			AlertDialog.Builder builder = new AlertDialog.Builder(TreeActivity.this);
			builder.setTitle(R.string.share_facebook);
			builder.setMessage(R.string.share_success);
			builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
			}
		}
	}
	
	/**
	 * Work is split across threads: onPreExecute takes the snapshot on the UI thread,
	 * doInBackground crops and writes it, and onPostExecute opens ShareActivity with the file
	 * path.
	 */
	private class CaptureAndShareTask extends AsyncTask<Void, Void, String> {
		
		private Bitmap bitmap;

		@Override
		protected void onPreExecute() {
			// The drawing cache is enabled only for the snapshot and is disabled again once the
			// bitmap has been created.
			View v =  findViewById(R.id.tree_root);
			v.setDrawingCacheEnabled(true);
			
			for (View view : toBeHidden) {
				view.setVisibility(View.GONE);
			}
			
			// The snapshot is taken while every view in toBeHidden is gone, so buttons and
			// messages stay out of the shared image.
			bitmap = Bitmap.createBitmap(v.getDrawingCache());
			
			// Setting every view back to VISIBLE would also show panels whose visibility depends
			// on date and progress, such as notReadyView, so the two refresh calls below reapply
			// the correct visibility and alphas.
			for (View k : toBeHidden) {
				k.setVisibility(View.VISIBLE);
			}
			enableTodayButton();
			enableRedeemButtons();
			v.setDrawingCacheEnabled(false);
		}

		@Override
		protected String doInBackground(Void... args) {
			// A fixed name in the public Pictures directory, so each share overwrites the previous
			// capture.png.
			File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "capture.png");
			try {
				file.createNewFile();
				// The output is 70 percent of the snapshot's height, and drawing the full snapshot
				// at 0,0 clips off the bottom; a 1080 by 1920 snapshot becomes a 1080 by 1344
				// file.
				Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() * 7 / 10, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas();
				canvas.setBitmap(out);
				canvas.drawBitmap(bitmap, 0, 0, new Paint());
				FileOutputStream stream = new FileOutputStream(file);
				out.compress(Bitmap.CompressFormat.PNG, 100, stream);
				stream.close();
				bitmap.recycle();
				out.recycle();
				Log.i(TAG, "captured as " + file.getAbsolutePath());
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return file.getAbsolutePath();
		}
		
		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			if(res != null) {
				Intent intent = new Intent(TreeActivity.this, ShareActivity.class);
				intent.putExtra(ShareActivity.EXTRA_FILE, res);
				startActivityForResult(intent, REQUEST_SHARE);
			}
		}
		
	}
	/**
	 * Receives the availability value and redraws the grid with it as the new unlock limit.
	 */
	private class ResponseHandler implements AvailabilityChecker.AvailabilityListener {

		@Override
		public void onResult(int value) {
			Log.i(TAG, "checked from server, " + value);
			unlock = value;
			enableTodayButton();
		}
	}
	

}
