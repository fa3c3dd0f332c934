package hk.com.zalnotro.easter.summerfun.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.widget.ImageView;

/**
 * 
 * This class provides utility method for background treatment
 * 
 */
public class BackgroundHelper {
    
    /**
     * This method scales and positions the background for display.
     * 
     * @param bg image view for display.
     * @param dim dimension of screen
     * @param source source bitmap
     */
    public static void fitBackground( ImageView bg, Point dim, Bitmap source ){

        Canvas c = new Canvas();
        
        Bitmap tempBackground = Bitmap.createBitmap(dim.x, dim.y, Bitmap.Config.RGB_565);
        c.setBitmap(tempBackground);
        // Fills the full screen width and keeps the source aspect ratio. For example, 720 wide
        // with a 1000x2000 source gives a height of 1440. Rows past dim.y are cut off.
        c.drawBitmap(source, 
                new Rect(0,0, source.getWidth(), source.getHeight()), 
                new Rect(0,0, tempBackground.getWidth(), 
                        tempBackground.getWidth()*source.getHeight()/source.getWidth()), 
                new Paint());
        bg.setImageBitmap(tempBackground);
        
        // The source is recycled here, so callers must not draw it afterwards.
        source.recycle();
    }
}
