/*
 * Hosts a native-driven view inside a support-library Fragment and carries requests between that
 * native code and Android. onCreateView inflates a layout found by name, binds the buttons and
 * then calls begin, which sets up the libraries, hands the package name and a manifest key to
 * native code, and adds a 1x1 preview surface and a MySurface to the frame. Button clicks are
 * matched against the view ids resolved at inflate time, and most of them go to native handlers.
 * Several public methods move onto the UI thread before they touch views, show dialogs or start
 * activities. The surface is paused and resumed with the fragment lifecycle, while a text dialog
 * is open and around video playback.
 */
package com.talnelix.AndroidSceneGraph;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.talnelix.GifShareActivity;
import com.talnelix.MySurface;
import com.talnelix.SaveToDevice;
import com.talnelix.SnapshotShareActivity;
import com.talnelix.StatsManager;
import com.talnelix.VideoDisplay;
import com.talnelix.module.Module;
import com.talnelix.module.Zapcode;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each button click, the media-prepared callback and the fragment lifecycle all go through this
 * one object, so the views bound in onCreateView and the surface made in begin are shared by every
 * method below.
 */
public class SceneGraph extends Fragment
	implements MediaPlayer.OnPreparedListener, View.OnClickListener
{
	/**
	 * Callback for the optional left action-bar button, registered with setOnLeftMenuButton and
	 * called from onClick.
	 */
	public interface OnLeftMenuButton {
		void onLeftMenuButton();
	};
	/**
	 * Set in onAttach before any other lifecycle call, and used as the Context for every intent,
	 * dialog, resource lookup and runOnUiThread call here.
	 */
	private Activity mActivity = null;
	
	/**
	 * Frame found by the name erArView, into which begin adds the preview and the rendering
	 * surface, and whose size onPrepared uses to lay out the video.
	 */
	private FrameLayout mLayout = null;
	
	/**
	 * Stays null until begin runs, which is why setModule and onResume check it before use.
	 */
	private MySurface mSurf = null;
	
    private VideoView mVideoView = null;
	
    private SurfaceView mCameraPreview = null;
    
    /**
     * These ids are looked up by name in onCreateView, and a name that is missing gives 0. onClick
     * compares a clicked view's id against them, so they must be set before any listener can fire.
     */
    private int mRescanId = 0;
    private int mPhotoId = 0;
    private int mGifId = 0;
    private int mSwitchCameraId = 0;
    private int mToolbarOpenId = 0;
    private int mToolbarCloseId = 0;
    private int mToolbarId = 0;
    private int mLeftButtonId = 0;
    private int mActionBarId = 0;
    private int mInfoId = 0;
    
    private ImageButton mRescan = null;
    private ImageButton mPhoto = null;
    private ImageButton mGif = null;
    private ImageButton mSwitchCamera = null;
    private ImageButton mToolbarOpen = null;
    private ImageButton mToolbarClose = null;
    private View mToolbar = null;
    private boolean mToolbarIsOpen = false;
    private ImageButton mLeftButton = null;
    private View mActionBar = null;
    private ImageButton mInfo = null;
    
    
    /**
     * True while video playback replaces the surface, and it keeps onPause and onResume from
     * pausing or resuming the hidden surface.
     */
    private boolean mViewingVideo = false;
    
    /**
     * The module held here is created at most once per setModule call, either by begin or by
     * setModule itself.
     */
    private Module mModule = null;    
    
    /**
     * Set at the end of begin, just before the stored module is created. Once true, setModule
     * creates each new module itself instead of leaving it for begin.
     */
    private boolean mHasInitialised = false;
    
    /**
     * -1 means no left button was requested, and onCreateView then hides the button. Any other
     * value is used as an image resource.
     */
    private int mLeftMenuButtonResource = -1;
    private OnLeftMenuButton mLeftMenuButtonTarget = null;
    
    
    /**
     * begin calls this after the stats session is set up and before prepare, so the controller
     * exists before the native package is prepared.
     */
    public void constructController()
    {
        nativeConstructStandardController();
    }
    
    @Override
	public void onAttach(Activity activity)
	{
		// The activity is stored before super.onAttach, and every later method relies on it not
		// being null.
		mActivity = activity;
		super.onAttach(activity);
	}
    
    /**
     * This takes effect only if it is called before onCreateView, because the button's visibility,
     * image and listener are applied only there.
     */
    public void setOnLeftMenuButton(int resource, OnLeftMenuButton target)
    {
    	mLeftMenuButtonResource = resource;
    	mLeftMenuButtonTarget = target;
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		String packageName = mActivity.getPackageName();
		Resources res = getResources();
        
        // The layout and every view id below are resolved by name through getIdentifier in the
        // host package, so the app must supply resources with exactly these names.
        View v = inflater.inflate(res.getIdentifier("erscenegraph","layout", packageName), container, false);
        
        mRescanId = res.getIdentifier("erRescan", "id", packageName);
        mPhotoId = res.getIdentifier("erPhoto", "id", packageName);
        mGifId = res.getIdentifier("erGif", "id", packageName);
        mSwitchCameraId = res.getIdentifier("erSwitchCamera", "id", packageName);
        mToolbarOpenId = res.getIdentifier("erToolbarOpen", "id", packageName);
        mToolbarCloseId = res.getIdentifier("erToolbarClose", "id", packageName);
        mToolbarId = res.getIdentifier("erToolbar", "id", packageName);
        mLeftButtonId = res.getIdentifier("erLeftButton", "id", packageName);
        mActionBarId = res.getIdentifier("erActionBar", "id", packageName);
        mInfoId = res.getIdentifier("erInfo", "id", packageName);
        
        mRescan = (ImageButton)v.findViewById(mRescanId);
        mPhoto = (ImageButton)v.findViewById(mPhotoId);
        mGif = (ImageButton)v.findViewById(mGifId);
        mSwitchCamera = (ImageButton)v.findViewById(mSwitchCameraId);
        mToolbarOpen = (ImageButton)v.findViewById(mToolbarOpenId);
        mToolbarClose = (ImageButton)v.findViewById(mToolbarCloseId);
        mToolbar = v.findViewById(mToolbarId);
        mLayout = (FrameLayout)v.findViewById(res.getIdentifier("erArView", "id", packageName));
        mLeftButton = (ImageButton)v.findViewById(mLeftButtonId);
        mActionBar = v.findViewById(mActionBarId);
        mInfo = (ImageButton)v.findViewById(mInfoId);
        
        // These five buttons are dereferenced without a null check, so the layout must contain
        // them or inflation fails here.
        mRescan.setOnClickListener(this);
        mPhoto.setOnClickListener(this);
        mGif.setOnClickListener(this);
        mSwitchCamera.setOnClickListener(this);
        mToolbarOpen.setOnClickListener(this);
        
        // The info button may be absent from the layout
        if (mInfo != null)
        	mInfo.setOnClickListener(this);
        
		// With the default -1 the left button is removed from the layout. Otherwise it gets the
		// supplied image and routes clicks to onClick.
		if (mLeftMenuButtonResource == -1)
			mLeftButton.setVisibility(View.GONE);
        else
        {
        	mLeftButton.setVisibility(View.VISIBLE);
    		mLeftButton.setImageResource(mLeftMenuButtonResource);
    		mLeftButton.setOnClickListener(this);
    	}
		
		// begin runs after all the views are bound, because it adds surfaces to mLayout.
		begin();
        
		return v;
	}
	
	public void begin()
	{
		// The order matters: the library is initialised first, then the stats session, then the
		// native controller, then prepare, then nativeOnCreate with the key.
		com.talnelix.SceneGraph.initialize(mActivity.getApplicationContext(), "Velvaro");
		
		// The guard starts a stats session only once per process, even when the fragment's view is
		// created again.
		if (!StatsManager.isInited())
		{
			StatsManager.init("MyChoice", "3.2");
			StatsManager.appSessionStart();
		}
		
		constructController();
		
		com.talnelix.SceneGraph.prepare(mActivity.getApplicationContext(), "Velvaro");
	
		// Retrieve API key from manifest meta tag
		byte[] key = new byte[]{};

        // When the meta-data bundle or the key entry is absent, the resulting NullPointerException
        // is caught and key stays the empty array, so nativeOnCreate still runs.
        try {
            ApplicationInfo ai = mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), PackageManager.GET_META_DATA);
            key = Base64.decode(ai.metaData.getString("com.velvaro.embed.API_KEY"), Base64.DEFAULT);
        } catch (PackageManager.NameNotFoundException e) {
        	Log.e("ASG", "Unable to find API key in your manifest");
        } catch (NullPointerException e) {
        	Log.e("ASG", "Unable to find API key in your manifest");
        }
		
		// nativeOnCreate is the one instance native method here, so native code receives this
		// fragment as well as the package name and the decoded key bytes.
		nativeOnCreate(mActivity.getPackageName(), key);

		mActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// The 1x1 preview is added before MySurface, so MySurface sits above it in the frame's
		// drawing order and fills the visible area.
		mCameraPreview = new SurfaceView(mActivity);
        mCameraPreview.setLayoutParams(new ViewGroup.LayoutParams(1,1));
        mLayout.addView(mCameraPreview);
        
        mSurf = new MySurface(mActivity, mCameraPreview);
        mLayout.addView(mSurf);
        
        // The flag is set before mModule.create so that a setModule call made from inside create
        // takes the initialised path.
        mHasInitialised = true;
        if (mModule != null)
    	   	mModule.create();
        
        // Refreshing the toolbar comes last, once the surface and any module are in place.
        nativePerformUpdateToolbar();
	}

	public void setModule(final Module module)
	{
		mModule = module;
		 
	   	// Before begin has run, only the reference is stored and begin creates it later.
	   	// Afterwards, creation is queued onto the surface when one exists and otherwise runs here
	   	// on the caller's thread.
	   	if (mHasInitialised)
	   	{
	   		if (mSurf != null)
	   		{
				mSurf.queueEvent(new Runnable() {
					@Override
					public void run()
					{
						// The module passed in, so two calls before the queue drains create each
						// of their modules once.
						module.create();					
					}});
	   		}
	   		else
	   		{
	   			mModule.create();
	   		}
	   	}
	}

	public void closePackage()
    {
        nativeClearResources();
    }
    
    /**
     * Dispatches on the request type: 1 and 4 open the URL with ACTION_VIEW, 2 plays it, 3 closes
     * the package, 5 opens SaveToDevice, and 6 streams it. Any other type is ignored.
     */
    public void launchUrl(int type, String url)
    {
        switch (type)
        {   
            case 1: // URL
            case 4:
            {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
                break;
            }

            case 2: // Video
            {
                launchVideo(url);
                break;
            }
                                        
            case 3: // Close Package
            {
                // A close request takes effect only when the URL begins with closepackage. Native
                // resources are cleared before the activity finishes.
                if (url.startsWith("closepackage"))
                {
                    closePackage();
                    mActivity.finish();
                }
                break;
            }
                
            // Save to device
            case 5:
            {
                Intent si = new Intent(getActivity(),SaveToDevice.class);
                si.putExtra(SaveToDevice.EXTRA_URL, url);
                startActivity(si);
                break;
            }
                
                
            case 6: // Streaming video
            {
                // Only a fixed suffix is appended, so a base of abc plays abc/streaming.mp4.
                launchVideo(url + "/streaming.mp4");
                break;
            }
                
            default:
                break;
        }
    }
    
    public void openInfo()
	{
		Intent intent = new Intent(mActivity,HowToUseActivity.class);
		startActivity(intent);
	}
    
    /**
     * Every argument is passed through unchanged as an extra to GifShareActivity, and this method
     * does no work on the GIF file itself.
     */
    public void saveGif(String filepath, int w, int h, final int totalFrames, final int[] frameTimes, String subject, String message, boolean socialEnabled, boolean global13required)
    {
    	Intent intent = new Intent(mActivity,GifShareActivity.class);
		intent.putExtra(GifShareActivity.EXTRA_GIF_DATA, filepath);
		intent.putExtra(GifShareActivity.EXTRA_WIDTH, w);
		intent.putExtra(GifShareActivity.EXTRA_HEIGHT, h);
		intent.putExtra(GifShareActivity.EXTRA_TOTAL_FRAMES, totalFrames);
		intent.putExtra(GifShareActivity.EXTRA_FRAME_TIMES, frameTimes);
		intent.putExtra(GifShareActivity.EXTRA_SUBJECT, subject);
		intent.putExtra(GifShareActivity.EXTRA_MESSAGE, message);
		intent.putExtra(GifShareActivity.EXTRA_SOCIALENABLED, socialEnabled);
		intent.putExtra(GifShareActivity.EXTRA_GLOBAL13REQUIRED, global13required);
		startActivity(intent);
    }
    
    /**
     * The data must hold at least w*h*4 bytes in RGBA order, row by row. Orientation 0 and 2 give
     * an h-wide by w-high bitmap, and 3 and any other value keep w by h.
     */
    public void saveSnapshot(byte[] data, int w, int h, int orientation, String subject, String message, boolean socialEnabled, boolean global13required)
    {
    	int[] dest = new int[w*h];
    	
    	Log.w("ASG", "Data size: " + data.length);
    	
    	Bitmap bitmap;
    	
    	/**
    	 * Convert the RGBA snapshot into ARGB pixels, rotating it according to orientation.
    	 * 
    	 * Alpha is always set to 0xFF.
    	 */
    	
    	if (orientation == 2)
    	{
    		for (int x=0; x<w; ++x)
    		{
    			for (int y=0; y<h; ++y)
    			{
    				// The source pixel (x,y) starts at byte (y*w+x)*4, and the fourth byte is
    				// ignored because alpha is forced.
    				int pixelOffset = (y*w+x)*4;
    				
    				int r = (data[pixelOffset]&0xff) << 16;
    				int g = (data[pixelOffset+1]&0xff) << 8;
    				int b = data[pixelOffset+2]&0xff;
    				int a = 0xff << 24;

    				// This rotates 90° clockwise: with w=4 and h=2, source (0,0) lands at index 1,
    				// the top-right of the 2-wide result, and source (3,1) lands at index 6, row 3
    				// column 0.
    				dest[x*h+(h-(y+1))] = a | r | g | b;
    			}
    		}
    		bitmap = Bitmap.createBitmap(dest, h, w, Bitmap.Config.ARGB_8888);
    	}
    	else if (orientation == 3)
    	{
    		for (int x=0; x<w; ++x)
    		{
    			for (int y=0; y<h; ++y)
    			{
    				int pixelOffset = (y*w+x)*4;
    				
    				int r = (data[pixelOffset]&0xff) << 16;
    				int g = (data[pixelOffset+1]&0xff) << 8;
    				int b = data[pixelOffset+2]&0xff;
    				int a = 0xff << 24;

    				// This rotates 180°: with w=4 and h=2, source (0,0) lands at index 1*4+3=7,
    				// the last pixel.
    				dest[(h-(y+1))*w+(w-(x+1))] = a | r | g | b;
    			}
    		}
    		bitmap = Bitmap.createBitmap(dest, w, h, Bitmap.Config.ARGB_8888);
    	}
    	else if (orientation == 0)
    	{
    		for (int x=0; x<w; ++x)
    		{
    			for (int y=0; y<h; ++y)
    			{
    				int pixelOffset = (y*w+x)*4;
    				
    				int r = (data[pixelOffset]&0xff) << 16;
    				int g = (data[pixelOffset+1]&0xff) << 8;
    				int b = data[pixelOffset+2]&0xff;
    				int a = 0xff << 24;

    				// This rotates 90° counter-clockwise: with w=4 and h=2, source (0,0) lands at
    				// index 3*2+0=6, which is row 3 column 0, the bottom-left of the 2-wide
    				// result.
    				dest[(w-(x+1))*h+y] = a | r | g | b;
    			}
    		}
    		bitmap = Bitmap.createBitmap(dest, h, w, Bitmap.Config.ARGB_8888);
    	}
    	else
    	{
    		for (int x=0; x<w; ++x)
    		{
    			for (int y=0; y<h; ++y)
    			{
    				int pixelOffset = (y*w+x)*4;
    				
    				int r = (data[pixelOffset]&0xff) << 16;
    				int g = (data[pixelOffset+1]&0xff) << 8;
    				int b = data[pixelOffset+2]&0xff;
    				int a = 0xff << 24;

    				// Any other orientation value copies the pixels without rotating them.
    				dest[y*w+x] = a | r | g | b;
    			}
    		}
    		bitmap = Bitmap.createBitmap(dest, w, h, Bitmap.Config.ARGB_8888);
    	}
    	
    	FileOutputStream out = null;
    	try
    	{
    		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyy-hhmmss-SSS");
    		// The file goes to the root of external storage and is named with a timestamp down to
    		// milliseconds, for example Velvaro-Snapshot-ddMMyy-hhmmss-SSS.jpg.
    		String filename = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Velvaro-Snapshot-"+simpleDateFormat.format(new Date())+".jpg";
    		out = new FileOutputStream(filename);
    		// The bitmap is written as JPEG at quality 80.
    		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
    		out.flush();
    		out.close();
    		
    		// The share activity is started only after the file is written and closed. When
    		// writing fails, the stack trace is printed and nothing is shared.
    		Intent intent = new Intent(mActivity,SnapshotShareActivity.class);
    		intent.putExtra(SnapshotShareActivity.EXTRA_SNAPSHOT_FILENAME, filename);
    		intent.putExtra(SnapshotShareActivity.EXTRA_SUBJECT, subject);
    		intent.putExtra(SnapshotShareActivity.EXTRA_MESSAGE, message);
    		intent.putExtra(SnapshotShareActivity.EXTRA_SOCIALENABLED, socialEnabled);
    		intent.putExtra(SnapshotShareActivity.EXTRA_GLOBAL13REQUIRED, global13required);
    		startActivity(intent);
        }
        catch (FileNotFoundException e)
        {
        	e.printStackTrace();
        }
        catch (IOException e)
        {
        	e.printStackTrace();
        }
        finally
        {
        	// This closes the stream on the paths where an exception skipped the close inside the
        	// try.
        	try { if (out != null) out.close(); } catch (IOException e) {}
        }
    }

	
	/**
	 * The steps run in this order: playback stops, the video view leaves the frame, the surface is
	 * shown, the flag is cleared, and only then is the surface resumed.
	 */
	public void endVideo()
    {
        mVideoView.stopPlayback();
        mLayout.removeView(mVideoView);
        mSurf.setVisibility(View.VISIBLE);
        mViewingVideo = false;
        mSurf.onResume();
        mVideoView = null;
    }
    
    @Override
    public void onPause()
    {
        // While a video is showing, the surface is left alone, so that onResume and endVideo stay
        // paired with the right pause.
        if (!mViewingVideo)
        	mSurf.onPause();
        
        super.onPause();
        // Stats are submitted on every pause, whether or not a video is showing.
        StatsManager.submitStats();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // The null check covers a resume that arrives before begin has created the surface.
        if (!mViewingVideo && mSurf != null)
        	mSurf.onResume();
    }
    
    private void doStartVideo(String url)
    {
    	Intent i = new Intent(getActivity(),VideoDisplay.class);
    	i.putExtra(VideoDisplay.BUNDLE_VIDEO_URL, url);
    	startActivity(i);
    }
    
    
    public void launchVideo(final String url)
    {
        // The work is posted to the UI thread, so this may be called from any thread, including
        // the surface's own.
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
            	doStartVideo(url);
            }
        });
    }
    
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // The steps run on the UI thread because they change views: the surface is hidden, then
        // the video starts and is stretched to the frame's current size.
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                mSurf.setVisibility(View.INVISIBLE);
                mVideoView.start();
                Log.e("ASG", "Width: " + mVideoView.getWidth() + "x" + mVideoView.getHeight());
                mVideoView.layout(0, 0, mLayout.getWidth(), mLayout.getHeight());
            }
        });
    }
	
	@SuppressLint({ "NewApi", "InlinedApi" })
    public void addToCalendar(final long startSeconds, final long endSeconds, final boolean allDay, final String title, final String description, final String location)
    {
		// The dialog and activity work is posted to the UI thread, so callers on other threads can
		// use this.
		mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            	{
    				try
    				{
    					// The times arrive in seconds and are multiplied into the milliseconds the
    					// calendar extras expect, so 1,000 s becomes 1,000,000 ms.
    					Intent intent = new Intent(Intent.ACTION_INSERT)
    							.setData(CalendarContract.Events.CONTENT_URI)
    							.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, startSeconds * 1000)
    							.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endSeconds * 1000)
    							.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, allDay)
    							.putExtra(CalendarContract.Events.TITLE, title)
    							.putExtra(CalendarContract.Events.DESCRIPTION, description)
    							.putExtra(CalendarContract.Events.EVENT_LOCATION, location);
    					startActivity(intent);
    				}
    				catch (Exception e)
    				{
    					// When no calendar activity can take the insert, or any other exception is
    					// thrown, the user sees the same notice as on releases too old for
    					// CalendarContract.
    					AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
    					b.setTitle("Add Calendar Entry");
    					b.setMessage("Your phone doesn't support adding calendar entries from apps.");
    					b.setNeutralButton("OK", null);
    					b.create().show();
    				}
		        }
            	else
            	{
            		AlertDialog.Builder b = new AlertDialog.Builder(mActivity);
					b.setTitle("Add Calendar Entry");
					b.setMessage("Your phone doesn't support adding calendar entries from apps.");
					b.setNeutralButton("OK", null);
					b.create().show();
            	}
            }
        });
    }
	
	/**
	 * Every string argument must be non-null, because empty fields are detected with length().
	 * Only the email is added without a check.
	 */
	public void addContact(final String firstName, final String lastName, final String emailAddress, final String phoneNumber, final String facebook, final String twitter, final String linkedIn, final String mobileNumber, final String homeNumber, final String workNumber, final String organization, final String websiteUrl, final String postalStreet1, final String postalStreet2, final String postalCity, final String postalState, final String postalZIP, final String postalCountry)
    {
		mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
            	// The last name is appended after a space only when it is non-empty, so an empty
            	// last name leaves just the first name.
            	String name = firstName;
				if (lastName.length() > 0)
					name += " " + lastName;

				Intent i = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
				i.putExtra(ContactsContract.Intents.Insert.NAME,  name);
				i.putExtra(ContactsContract.Intents.Insert.EMAIL,  emailAddress);

				// On Honeycomb and later, structured data rows are sent. Older releases get only
				// the name, the email and the main phone number.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					ArrayList<ContentValues> data = new ArrayList<ContentValues>();

					// Each optional row is added only when its field is non-empty, so blank inputs
					// create no empty entries.
					if (organization.length() > 0)
					{
						// The organisation
						ContentValues row0 = new ContentValues();
						row0.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
						row0.put(ContactsContract.CommonDataKinds.Organization.COMPANY, organization);
						data.add(row0);
					}

					// The main phone number
					if (phoneNumber.length() > 0)
					{
						ContentValues row1 = new ContentValues();
						row1.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
						row1.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber);
						// The main number has no built-in phone type, so it is stored as
						// TYPE_OTHER with the custom label Main.
						row1.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
						row1.put(ContactsContract.CommonDataKinds.Phone.LABEL, "Main");
						data.add(row1);
					}
					
					// The home phone number
					if (homeNumber.length() > 0)
					{
						ContentValues row1 = new ContentValues();
						row1.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
						row1.put(ContactsContract.CommonDataKinds.Phone.NUMBER, homeNumber);
						row1.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
						data.add(row1);
					}

					// The mobile phone number
					if (mobileNumber.length() > 0)
					{
						ContentValues row1 = new ContentValues();
						row1.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
						row1.put(ContactsContract.CommonDataKinds.Phone.NUMBER, mobileNumber);
						row1.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
						data.add(row1);
					}
					
					// The work phone number
					if (workNumber.length() > 0)
					{
						ContentValues row1 = new ContentValues();
						row1.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
						row1.put(ContactsContract.CommonDataKinds.Phone.NUMBER, workNumber);
						row1.put(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
						data.add(row1);
					}

					if (websiteUrl.length() > 0)
					{
						// The website
						ContentValues row4 = new ContentValues();
						row4.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
						row4.put(ContactsContract.CommonDataKinds.Website.URL, websiteUrl);
						row4.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE);
						data.add(row4);
					}

					// The formatted address joins only the non-empty parts with comma and space,
					// so parts A, an empty one and C give "A, C".
					ArrayList<String> formattedAddress = new ArrayList<String>();
					if (postalStreet1.length() > 0) formattedAddress.add(postalStreet1);
					if (postalStreet2.length() > 0) formattedAddress.add(postalStreet2);
					if (postalCity.length() > 0) formattedAddress.add(postalCity);
					if (postalState.length() > 0) formattedAddress.add(postalState);
					if (postalZIP.length() > 0) formattedAddress.add(postalZIP);
					if (postalCountry.length() > 0) formattedAddress.add(postalCountry);

					StringBuilder builder = new StringBuilder();
					int length = formattedAddress.size();
					for (int x=0; x<length; ++x)
					{
						builder.append(formattedAddress.get(x));
						if (x < length-1)
							builder.append(", ");
					}

					// The address details
					ContentValues row5 = new ContentValues();
					row5.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
					row5.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, builder.toString());
					row5.put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, postalStreet1);
					row5.put(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD, postalStreet2);
					row5.put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, postalCity);
					row5.put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, postalState);
					row5.put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, postalZIP);
					row5.put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, postalCountry);
					row5.put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
					row5.put(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, "Main");
					data.add(row5);
					
					i.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);
                }
                else
                {
                	i.putExtra(ContactsContract.Intents.Insert.PHONE,  phoneNumber);
                }

                startActivity(i);
            }
        });
    }
    
    /**
     * While the dialog is up the surface is paused, and the OK, Cancel and back-cancel paths each
     * resume it, so every way out leaves it running.
     */
    public void editText(final String title, final String text, final String existing, final int maxlength, final boolean profanityFilter)
    {
    	mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
		    	mSurf.onPause();
		    	
		    	AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
		
		    	alert.setTitle(title);
		    	alert.setMessage(text);
		    	
		    	// Set an EditText view to get user input 
		    	final EditText input = new EditText(mActivity);
		    	input.setText(existing);
		    	
		    	// A negative maxlength means no limit, and zero blocks all input.
		    	if (maxlength >= 0)
		    	{
		    		InputFilter[] filterArray = new InputFilter[1];
		    		filterArray[0] = new InputFilter.LengthFilter(maxlength);
		    		input.setFilters(filterArray);
		    	}
		    	
		    	alert.setView(input);
		    	
		    	alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int whichButton) {
		    		mSurf.onResume();
		    		// After resuming, the processing is queued on the surface, so the filtering
		    		// and the native call run there and not on the UI thread.
		    		mSurf.queueEvent(new Runnable() {
						@Override
						public void run()
						{
							String entry = input.getText().toString();
							
							// Two patterns supplied Base64-encoded by native code run one after
							// the other, each matched case-insensitively, and every match is
							// replaced with the fixed mask before the text reaches native code.
							byte[] partwordRegex = Base64.decode(nativeGetPartWordRegex(), Base64.DEFAULT);
							String partwordRegexStr = new String(partwordRegex);
							
					    	Pattern p = Pattern.compile(partwordRegexStr, Pattern.CASE_INSENSITIVE);
					    	Matcher m = p.matcher(entry);
							entry = m.replaceAll("*#%!");
							
							byte[] wordRegex = Base64.decode(nativeGetWordRegex(), Base64.DEFAULT);
							String wordRegexStr = new String(wordRegex);
							
					    	p = Pattern.compile(wordRegexStr, Pattern.CASE_INSENSITIVE);
					    	m = p.matcher(entry);
							entry = m.replaceAll("*#%!");
					    	
					    	nativePerformEditText(entry);
						}});
		    	}});
		
		    	alert.setNegativeButton("Cancel",
		    		new DialogInterface.OnClickListener()
		    		{
		    			@Override
						public void onClick(DialogInterface dialog, int which) {
		    				mSurf.onResume();
		    			}
		    	});
		    	alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						mSurf.onResume();
					}
			    	});
		
		    	alert.show();
            }
	    });
    }
    
    @SuppressLint("InlinedApi")
	public boolean hasMultiTouch()
    {
    	boolean hasMultitouch = false;
    	// Distinct multitouch is only queried on Froyo and later, and on older releases this
    	// reports false.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
    		hasMultitouch = mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT);
    	return hasMultitouch;
    }
    
    public void updateToolbar(final boolean photo, final boolean gif, final boolean switchCamera, final boolean torch, final boolean info, final int barR, final int barG, final int barB)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // The toolbar stays visible when any one of the photo, GIF, switch-camera or info
                // buttons is enabled.
                mToolbar.setVisibility((photo|gif|switchCamera|info) ? View.VISIBLE : View.GONE);
                
                mPhoto.setVisibility(photo ? View.VISIBLE : View.GONE);
                mGif.setVisibility(gif ? View.VISIBLE : View.GONE);
                mSwitchCamera.setVisibility(switchCamera ? View.VISIBLE : View.GONE);
                
                if (mInfo != null)
                	mInfo.setVisibility(info ? View.VISIBLE : View.GONE);
                
                // From Honeycomb on, the bar colour is animated over 600 ms. ArgbEvaluator blends
                // the channels separately, so the midway colours stay real colours and do not jump
                // as raw packed integers would.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                {
              	  // The cast requires the action bar's background to be a ColorDrawable.
              	  ColorDrawable currentColor = (ColorDrawable) mActionBar.getBackground();
              	  ValueAnimator va = ObjectAnimator.ofInt(mActionBar, "backgroundColor", currentColor.getColor(), Color.rgb(barR, barG, barB));
              	  if (va != null)
              	  {
              		  va.setDuration(600);
              		  va.setEvaluator(new ArgbEvaluator());
              		  va.start();
              	  }
              	  else
              	  {
              		  mActionBar.setBackgroundColor(Color.rgb(barR, barG, barB));
              	  }
                }
                else
                {
                    mActionBar.setBackgroundColor(Color.rgb(barR, barG, barB));
                }
            }
        });
    }
    
    public void updateRescan(final boolean rescan)
    {
        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Enabled and clickable are set together, so a disabled rescan button neither
                // looks active nor reacts.
                mRescan.setEnabled(rescan);
                mRescan.setClickable(rescan);
            }
        });
    }

	@Override
	public void onClick(View v)
	{
		// Photo, GIF and switch-camera clicks go to native handlers. Toolbar-open clicks do
		// nothing, and any other id is checked against rescan, the left button and info.
		int id = v.getId();
		
		if (id == mPhotoId)
		{
			nativeOnPhoto();
		}
		else if (id == mGifId)
		{
			nativeOnGif();
		}
		else if (id == mSwitchCameraId)
		{
			nativeOnSwitchCamera();
		}
		else if (id != mToolbarOpenId)
		{
			if (id == mRescanId)
				rescan();
			
			// The left button fires the callback only when one was registered.
			if (id == mLeftButtonId && mLeftMenuButtonTarget != null)
				mLeftMenuButtonTarget.onLeftMenuButton();
			
			if (id == mInfoId)
				openInfo();
		}
	}
	
	@Override
    public void onDestroy()
	{
		// Native teardown runs after the fragment's own destruction.
		super.onDestroy();
        nativeOnDestroy();
    }

    /**
     * A rescan installs a fresh Zapcode module through setModule, so its creation follows the same
     * initialised and queued rules.
     */
    public void rescan()
    {
    	setModule(new Zapcode());
    }
    
    /**
     * These methods are implemented in native code through JNI. nativeOnCreate is an instance
     * method and receives this fragment, while the rest are static.
     */
    private native void nativeOnCreate(String packageName, byte[] key);
    private static native void nativeOnDestroy();
    private static native void nativeClearResources();
    
    private static native void nativePerformUpdateToolbar();
    
    private static native void nativeRescan();
    private static native void nativeOnPhoto();
    private static native void nativeOnGif();
    private static native void nativeOnSwitchCamera();

	private static native void nativeConstructStandardController();	
	
	/**
	 * Both return Base64 text, which editText decodes into the patterns for its two replacement
	 * passes.
	 */
	private static native String nativeGetPartWordRegex();
	private static native String nativeGetWordRegex();
	
	private static native void nativePerformEditText(String text);

}
