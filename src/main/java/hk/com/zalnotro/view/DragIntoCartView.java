/*
 * A view in which the user drags an item picture onto a cart picture. init decodes and shrinks the
 * images and lays out, top to bottom, a caption, the item, an arrow and the cart, and start then
 * turns drawing on. Touch events move the item's rectangle, and when the finger lifts, the
 * listener is told if that rectangle overlaps the cart. init must run before the view draws or is
 * touched, because onDraw and onTouchEvent use the bitmaps and rectangles it creates.
 */
package hk.com.zalnotro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import hk.com.zalnotro.easter.eggHunt2014.R;

public class DragIntoCartView extends View {

    private int lastX, lastY;

    private Rect itemRect;

    private Rect cartRect;

    private Paint paint;

    private boolean isDragging;

    private Bitmap cart;

    private Bitmap item;

    private Bitmap arrow;

    private Bitmap gotIt;

    private OnDragIntoCartListener listener;

    private static final String TAG = DragIntoCartView.class.getSimpleName();

    private int gotItLeft;

    private int gotItTop;

    private int cartX;

    private int cartY;

    private int itemX;

    private int itemY;

    private int arrowX;

    private int arrowY;

    public DragIntoCartView(Context context) {
        super(context);
    }

    public DragIntoCartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(true);
    }

    public void init(int itemRes, int cartRes, int width, int height) {

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The item is decoded at half size by sampling, while the cart, arrow and caption are
        // decoded at full size and halved by scaling below.
        opts.inSampleSize = 2;

        item = BitmapFactory.decodeResource(getResources(), itemRes, opts);
        cart = BitmapFactory.decodeResource(getResources(), cartRes);
        arrow = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_down);
        arrow = Bitmap.createScaledBitmap(arrow, arrow.getWidth() / 2, arrow.getHeight() / 2, true);
        
        gotIt = BitmapFactory.decodeResource(getResources(), R.drawable.got_it);
        gotIt = Bitmap.createScaledBitmap(gotIt, gotIt.getWidth()/2, gotIt.getHeight()/2, true);
        gotItLeft = (width-gotIt.getWidth())/2;
        
        cart = Bitmap.createScaledBitmap(cart, cart.getWidth() / 2, cart.getHeight() / 2, true);
        
        int aw = arrow.getWidth();
        int ah = arrow.getHeight();

        int cw = cart.getWidth();
        int ch = cart.getHeight();

        cartX = (width-cw)/2;
        // The cart's top is half of three quarters of the height plus the cart's height, plus 100
        // pixels; for height 800 and a 100-pixel cart, (600+100)/2+100 = 450.
        cartY = (height*3/4+ch)/2+100;
        
        gotItTop = 20;
        
        int iw = item.getWidth();
        int ih = item.getHeight();
        
        itemX = (width-iw)/2;
        itemY = gotItTop+40; 
        
        arrowX = (width-aw)/2;
        // Puts the arrow at the midpoint between the item's bottom and the cart's top, raised by a
        // quarter of the arrow's height.
        arrowY = (itemY+item.getHeight()+cartY-arrow.getHeight()/2)/2;

        // After a drag, itemRect alone holds the item's position; itemX and itemY keep only its
        // starting point.
        itemRect = new Rect(itemX, itemY, itemX + iw, itemY + ih);
        cartRect = new Rect(cartX, cartY, cartX + cw, cartY + ch);

        paint = new Paint();

    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        c.drawBitmap(gotIt, gotItLeft, gotItTop, paint);
        c.drawBitmap(arrow, arrowX, arrowY, paint);
        c.drawBitmap(cart, cartX, cartY, paint);
        c.drawBitmap(item, itemRect.left, itemRect.top, paint);
    }

    public OnDragIntoCartListener getListener() {
        return listener;
    }

    public void setListener(OnDragIntoCartListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return false;
    }
    
    public void start(){
        setWillNotDraw(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int eventX = (int) event.getX();
        int eventY = (int) event.getY();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (itemRect.contains(eventX, eventY)) {
                lastX = eventX;
                lastY = eventY;
                isDragging = true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {

            isDragging = false;
            // Any overlap counts as success, not full containment, and the item stays where it was
            // dropped either way.
            if ( Rect.intersects(cartRect, itemRect) && listener != null ){
                listener.onDragged();
            }

        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {

            isDragging = false;

        } else {
            
            // Every action other than down, up and cancel moves the item by the change since the
            // previous event.
            if ( isDragging ){
                itemRect.offset(eventX - lastX, eventY - lastY);
                lastX = eventX;
                lastY = eventY;
                invalidate();
            }

        }

        // Returning true for every event keeps later move and up events coming to this view even
        // when the press missed the item.
        return true;

    }

    public interface OnDragIntoCartListener {

        public void onDragged();
    }
}
