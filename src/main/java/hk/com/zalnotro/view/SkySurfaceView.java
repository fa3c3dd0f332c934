package hk.com.zalnotro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

import hk.com.zalnotro.easter.eggHunt2014.R;

/**
 * This class draws a horizontally repeating sky picture with a star merged
 * into it, and reports when the user touches the star.
 * 
 */
public class SkySurfaceView extends SurfaceView implements View.OnTouchListener{
    
    private static final String TAG = SkySurfaceView.class.getSimpleName();
    
    private Bitmap target;
    
    private int targetWidth;
    private int targetHeight;
    
    private Bitmap star;
    
    private int starX;
    private int starY;
    
    private int vpWidth;
    private int vpHeight;
    
    private double viewPortX = 0;
    private double viewPortY = 0;
    
    private Rect touchRect;
    private Rect touchRect2;
    private Rect touchRect3;
    
    private Matrix skyMatrix = new Matrix();
    private Matrix skyMatrix2 = new Matrix();
    private Matrix skyMatrix3 = new Matrix();
    
    private Paint  paint = new Paint();
    
    private OnStarCaptureListener listener;

    public interface OnStarCaptureListener{
        public void onCaptured();
    }

    /**
     * Constructor used when inflating from XML.
     * 
     * @param context
     *            the context from the activity
     * @param attrs
     *            XML attributes
     */
    public SkySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(1.0f);
        paint.setDither(true);
        paint.setColor(0xffff0000);
        
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Decoded at half size with no density scaling, so the touch rects match the decoded pixel
        // size on every screen.
        opt.inSampleSize = 2;
        opt.inScaled = false;
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        star = BitmapFactory.decodeResource(getResources(), R.drawable.star, opt);
        
        touchRect = new Rect(0,0,star.getWidth(), star.getHeight());
        touchRect2 = new Rect(0,0,star.getWidth(), star.getHeight());
        touchRect3 = new Rect(0,0,star.getWidth(), star.getHeight());
        
        // Drawing stays off until init() has merged the star into the target.
        setWillNotDraw(true);
        setLayerType(LAYER_TYPE_HARDWARE, null);
        setOnTouchListener(this);
        getHolder().setFormat(PixelFormat.RGB_565);
    }
    
    /**
     * Bind the image with this class
     * 
     * @param bitmap
     *            the image to be bound with the view
     */
    public void setTarget(Bitmap bitmap) {
        // Must be called before init() and setViewPort(); the cached sizes drive the wrap
        // arithmetic.
        this.target = bitmap;
        targetHeight = target.getHeight();
        targetWidth = target.getWidth();
    }
    
    /**
     * This method merges the star into the target bitmap and starts the view
     * drawing.
     * 
     */
    public void init(){
        // merge the star with background
        starX = (int) (vpWidth * Math.random()) + vpWidth ;
        starY = (int) ((vpHeight - star.getHeight()) * Math.random());
        Log.i(TAG, "drawn star on " + starX + "," + starY);
        
        Canvas c = new Canvas();
        Log.i(TAG, "target dimension is " + target.getWidth() + "x" + target.getHeight());
        
        Bitmap bitmap = Bitmap.createBitmap(target.getWidth(), target.getHeight(),
                Bitmap.Config.RGB_565);
        c.setBitmap(bitmap);
        c.drawBitmap(target, 0f, 0f, paint);
        c.drawBitmap(star, starX, starY, paint);
        
        // draw the wrapped copy of the star
        c.drawBitmap(star, starX - targetWidth, starY, paint);
        
        // The previous target is recycled, so the bitmap passed to setTarget must not be used
        // after init().
        target.recycle();
        
        // bind the new bitmap to draw
        setTarget(bitmap);
        setWillNotDraw(false);
    }
    
    @Override
    public boolean performClick() {
        super.performClick();
        return false;
    }
    
    /**
     * Public method to change the display view.
     * 
     * @param x the x-axis location
     * @param y the y-axis location
     */
    public void setViewPort( double x, double y){
        
        viewPortX = x;
        viewPortY = y;
        
        // x and y are fractions of the target size, and y = 1.0 means no vertical shift. For
        // example, height 2000 and y 0.8 give -400 before clamping.
        int tempX = (int) (targetWidth * viewPortX);
        int tempY = (int) (targetHeight * (viewPortY - 1.0));
        
        // boundary restriction
        tempY = Math.max(tempY, -(targetHeight - vpHeight) / 2);
        tempY = Math.min(tempY, targetHeight - (vpHeight / 2));
        
        Log.i(TAG, String.format("%d %d , %d %d, %d %d", tempX, tempY, 
                tempX-targetWidth, tempY,
                targetWidth+tempX, tempY));
        
        // Three copies one target width apart make the sky repeat horizontally.
        skyMatrix.reset();
        skyMatrix.postTranslate(tempX, tempY);
        skyMatrix2.reset();
        skyMatrix2.postTranslate(tempX - targetWidth, tempY);
        skyMatrix3.reset();
        skyMatrix3.postTranslate(targetWidth + tempX, tempY);
        
        // want to get the x after matrix translation
        int xx = tempX + starX;
        while ( xx < targetWidth ) xx += targetWidth;
        
        // relocate the touch rect
        touchRect.offsetTo(xx % targetWidth, 
                (starY + tempY) % targetHeight );
        // The loop above lifts x to at least targetWidth because Java's % keeps a negative sign.
        // For example, width 3000, tempX -4000 and starX 1000 give -3000, then 3000, then 0. The
        // three touch rects use the same offsets as the three sky copies.
        touchRect2.offsetTo(xx % targetWidth - targetWidth,
                (starY + tempY) % targetHeight );
        touchRect3.offsetTo(xx % targetWidth + targetWidth,
                (starY + tempY) % targetHeight );
        
        // postInvalidate lets setViewPort be called from any thread.
        postInvalidate();
    }
    
    /**
     * Set the viewport dimension.
     * 
     * @param x screen x
     * @param y screen y
     */
    public void setViewportSize(int x, int y){
        this.vpWidth = x;
        this.vpHeight = y;
    }
    
    @Override
    protected void onDraw( Canvas c ){
        super.onDraw(c);
        
        c.drawBitmap(target, skyMatrix, paint);
        c.drawBitmap(target, skyMatrix2, paint);
        c.drawBitmap(target, skyMatrix3, paint);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float x = event.getX(); 
        float y = event.getY();
        
        Log.i(TAG,"touched " + x + " " + y);
        
        // At most one onCaptured per event, but every event inside a rect fires, including moves
        // and up, so one gesture can report several times.
        if ( touchRect.contains((int)x, (int)y) ){
            if ( listener != null){
                listener.onCaptured();
            }
        } else if ( touchRect2.contains((int)x, (int)y) ){
            if ( listener != null){
                listener.onCaptured();
            }
        } else if ( touchRect3.contains((int)x, (int)y) ){
            if ( listener != null){
                listener.onCaptured();
            }
        }
        
        // Returns false so the touch also reaches the view's own onTouchEvent.
        return false;
    }

    public OnStarCaptureListener getListener() {
        return listener;
    }

    public void setListener(OnStarCaptureListener listener) {
        this.listener = listener;
    }
}
