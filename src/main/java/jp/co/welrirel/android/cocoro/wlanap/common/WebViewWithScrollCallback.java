/*
 * Extends WebView to tell a listener when the page scrolls and when the bottom is reached, and to
 * judge whether the content is taller than the view. invalidate caches the content height, and
 * needsScrolling compares it with the view height converted to dp. onScrollChanged reports each
 * scroll and latches onScrollEnd once the bottom is hit. setOnScrollCallback resets that latch.
 */
package jp.co.welrirel.android.cocoro.wlanap.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.webkit.WebView;

import app.debug.LogFlags;

public class WebViewWithScrollCallback extends WebView {

	/**
	 * log
	 */
	private final static String TAG = "WebViewWithScrollCallback";
	
	/* スクロールの変化を通知するためのオブジェクト */
	private ScrollCallback scrollCallback;
	
	/* スクロールの終端まで行ったか */
	private boolean onScrollEnd;
	
	/* getContentHeight()の戻り値 */
	public int contentHeight;
		
	/* px を dp に変換する */
	private int pxToDp2(int px){
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		
		if( LogFlags.logEnabled ){			
			Log.d(TAG, "px = " + px + ", height = " + dm.heightPixels + ", width = " + dm.widthPixels);
		}
		
		// Rounds up: with density 2.0, a height of 301 px gives 150.5, which becomes 151.
		int dp = (int)(Math.ceil(px / dm.density));
		
		if( LogFlags.logEnabled ){			
			Log.d(TAG, "getHeight() -> (dp)" + String.valueOf(dp));
		}
		
		return dp;
	}
    
    /**
     * スクロールが必要かどうか
     * @return  true:スクロールが必要な状態
     *          false:スクロールが不要な状態
     */
    public boolean needsScrolling(){
        boolean bNeedsScrolling;
        
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        if( LogFlags.logEnabled ){                 
            Log.d(TAG, "displayMetrics.density = " + dm.density);
        }

        /* 1dp分の余裕を見る */
    	int margin1dp = (int)(dm.density + 1.5);

        
        if( LogFlags.logEnabled ){        
        	Log.d(TAG, "mContentHeight = " + this.contentHeight + ", margin1dp = " + margin1dp + ", pxToDp(getHeight()) = " + pxToDp2(getHeight()));
        }
    	
        // Scrolling is needed only when contentHeight exceeds the view height by more than the
        // margin. For example, 800, margin 3 and a 700 dp view give true. While contentHeight is
        // still 0, the result is false.
        if(this.contentHeight - margin1dp > pxToDp2(getHeight())){
            bNeedsScrolling = true;
            if( LogFlags.logEnabled ){
            	Log.d(TAG, "This needs scrolling.");
            }
        }else{
            bNeedsScrolling = false;
            if( LogFlags.logEnabled ){
            	Log.d(TAG, "This doesn't need scrolling.");
            }
        }
        return bNeedsScrolling;
    }

    public WebViewWithScrollCallback(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getOnScrollEnd() {
    	return onScrollEnd;
    }

    @Override
    public void invalidate(){
        super.invalidate();
        // Keeps the last positive height, so a momentary 0 during a reload does not overwrite it.
        // The cached value changes only when something invalidates the view.
        if( 0 < getContentHeight() ){
        	contentHeight = getContentHeight();
			if( LogFlags.logEnabled ){ 
		        Log.d(TAG, "ContentHeight=" + String.valueOf(contentHeight));
			}
        }
    }
    
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if( LogFlags.logEnabled ){			
		    Log.d(TAG, "l=" + String.valueOf(l) + ", t=" + String.valueOf(t)
			    + ", oldl=" + String.valueOf(oldl) + ", oldt=" + String.valueOf(oldt) );
        }
        // Without a callback, nothing is reported and the end flag is never set.
        if (scrollCallback != null){
	        scrollCallback.onScrolled(l, t);
	        
	        // The bottom is reached when the top offset plus the visible extent covers the whole
	        // range. Once the flag is set, every later scroll, even upward, reports onScrollEnd
	        // again until setOnScrollEnd(false) or a new callback clears it.
	        if (computeVerticalScrollRange() <= t + computeVerticalScrollExtent()
	        		|| onScrollEnd) {
	        	scrollCallback.onScrollEnd();
	        	onScrollEnd = true;
	        }
        }
    }

    /**
     * The callback must not be null, since onScrollReady is called on it at once. The flag is
     * cleared after that call, so any value set through setOnScrollEnd inside onScrollReady is
     * overwritten.
     */
    public void setOnScrollCallback(final ScrollCallback callback) {
        scrollCallback = callback;
        callback.onScrollReady();
    	onScrollEnd = false;
    }

    public void setOnScrollEnd(boolean end) {
    	this.onScrollEnd = end;
    }

    /**
     * Listener for scroll events: onScrolled receives the new left and top offsets on every
     * change, and onScrollEnd can fire repeatedly while the end flag stays set.
     */
    public static interface ScrollCallback {
        void onScrollReady();
        void onScrollEnd();
        void onScrolled(int l, int t);
    }
}
