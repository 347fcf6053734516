/*
 * Pages through its children one at a time with drag gestures, optionally wrapping from the last
 * child to the first. layoutChild places the previous, current and next child in three adjacent
 * page-sized slots and scrolls to the middle one. A drag scrolls across those slots; on release,
 * onTouchEvent posts a message whose handler eases the scroll into a slot, then advances current
 * and lays the children out again. onInterceptTouchEvent and onTouchEvent share the touchMode,
 * latestPoint and firstPoint state, and dispatchDraw overlays indicator dots and direction arrows
 * after the children are drawn.
 */
package com.torbezo.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;

import com.ralromex.air.R;

public class SpacesLayout extends ViewGroup {
  
  /**
   * The touch modes are bit flags combined with |, so a touch that has become a drag holds 3
   * (TOUCH | MOVE).
   */
  private static final int TOUCH_MODE_NONE = 0;
  private static final int TOUCH_MODE_TOUCH = 1;
  private static final int TOUCH_MODE_MOVE = 2;
  
  public static final int ORIENTATION_HORIZONTAL = 0;
  public static final int ORIENTATION_VERTICAL = 1;
  
  /**
   * The settle messages use this what code; removeMessages(0) in onTouchEvent relies on it being
   * 0.
   */
  private static final int MSG_SCROLL_BY = 0;
  
  private Bitmap indicatorOn;
  private Bitmap indicatorOff;
  private int indicatorSize;
  /**
   * Offset in pixels of the dot row across the paging axis: its y for horizontal paging, its x for
   * vertical, 112 by default.
   */
  private int indicatorPosition;
  
  private int arrowSize;
  private Bitmap arrowLeft;
  private Bitmap arrowRight;
  private Bitmap arrowUp;
  private Bitmap arrowDown;
  
  private int orientation;
  
  private VelocityTracker vTracker;
  /**
   * Fraction of a page a drag must exceed to switch pages; allowableVelocity is in pixels per
   * millisecond because computeCurrentVelocity(1) is used.
   */
  private float allowablePoint;
  private float allowableVelocity;
  
  private Handler mHandler;
  
  private OnViewChangeListener onViewChangeListener;
  
  /**
   * Views placed in the slots by the last layoutChild call, kept so the next call can move them
   * out of the visible range first.
   */
  private View prevView;
  private View currentView;
  private View nextView;
  
  private boolean isCircular;
  private boolean leftScrollLock;
  private boolean rightScrollLock;
  private int touchMode;
  
  private PointF latestPoint;
  private PointF firstPoint;
  
  private int current;
  
  public SpacesLayout(Context context) {
    super(context);
    init(context);
  }

  public SpacesLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
    
    boolean useDefaultIndicator = false;
    
    // Attributes are matched by raw name; any that are absent keep the defaults set in init, which
    // runs first.
    for(int i = 0; i < attrs.getAttributeCount(); i ++) {
      String name = attrs.getAttributeName(i);
      if("orientation".equals(name)) {
        orientation = attrs.getAttributeIntValue(i, ORIENTATION_HORIZONTAL);
      }
      else if("circular".equals(name)) {
        isCircular = attrs.getAttributeBooleanValue(i, false);
      }
      else if("allowablePoint".equals(name)) {
        allowablePoint = attrs.getAttributeFloatValue(i, allowablePoint);
        // Only the fractional part of a value above 1 is kept, e.g. 1.4 becomes 0.4; exactly 1 is
        // kept as is.
        if(allowablePoint > 1)
          allowablePoint = allowablePoint - (int)allowablePoint;
      }
      else if("allowableVelocity".equals(name)) {
        allowableVelocity = attrs.getAttributeFloatValue(i, allowableVelocity);
      }
      else if("indicatorOn".equals(name)) {
        // The -1 default is returned when the attribute holds no resource reference, and decoding
        // is then skipped.
        int resourceId = attrs.getAttributeResourceValue(i, -1);
        if(resourceId > -1)
          indicatorOn = BitmapFactory.decodeResource(context.getResources(), resourceId);
      }
      else if("indicatorOff".equals(name)) {
        int resourceId = attrs.getAttributeResourceValue(i, -1);
        if(resourceId > -1)
          indicatorOff = BitmapFactory.decodeResource(context.getResources(), resourceId);
      }
      else if("indicatorSize".equals(name)) {
        indicatorSize = attrs.getAttributeIntValue(i, indicatorSize);
      }
      else if("indicatorPosition".equals(name)) {
        indicatorPosition = attrs.getAttributeIntValue(i, indicatorPosition);
      }
      else if("useDefaultIndicator".equals(name)) {
        useDefaultIndicator = attrs.getAttributeBooleanValue(i, false);
      }
    }
    
    // Both bitmaps are required, and a lone one is dropped. Scaling happens after the loop, so
    // indicatorSize applies whatever order the attributes come in.
    if(indicatorOn == null || indicatorOff == null) {
      indicatorOn = null;
      indicatorOff = null;
    }
    else {
      indicatorOn = Bitmap.createScaledBitmap(indicatorOn, indicatorSize, indicatorSize, true);
      indicatorOff = Bitmap.createScaledBitmap(indicatorOff, indicatorSize, indicatorSize, true);
    }
    
    // The generated indicator replaces any indicatorOn/indicatorOff bitmaps set above.
    if(useDefaultIndicator) {
      useDefaultIndicator();
    }
  }
  
  private void init(Context context) {
    orientation = ORIENTATION_HORIZONTAL;
    touchMode = TOUCH_MODE_NONE;
    current = 0;
    allowablePoint = 0.3f;
    allowableVelocity = 1;
    isCircular = false;
    leftScrollLock = false;
    rightScrollLock = false;
    indicatorSize = 8;
    indicatorPosition = 112;
    
    Bitmap bmArrowRight = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_indicator_right);
    Bitmap bmArrowLeft = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_indicator_left);
    
    arrowSize = 18;
    
    // Arrows are scaled to a fixed 18 px square.
    arrowRight = Bitmap.createScaledBitmap(bmArrowRight, arrowSize, arrowSize, true);
    arrowLeft = Bitmap.createScaledBitmap(bmArrowLeft, arrowSize, arrowSize, true);
    
    // The vertical arrows are the horizontal ones rotated by 90 degrees
    Matrix matrix = new Matrix();
    // A 90 degree clockwise rotation turns the right arrow into a down arrow and the left arrow
    // into an up arrow.
    matrix.preRotate(90);
    arrowDown = Bitmap.createBitmap(arrowRight, 0, 0, arrowSize, arrowSize, matrix, true);
    arrowUp = Bitmap.createBitmap(arrowLeft, 0, 0, arrowSize, arrowSize, matrix, true);
    
    latestPoint = new PointF();
    firstPoint = new PointF();
    
    // The handler runs on the looper of the thread that constructs the view and drives the settle
    // animation one step per message.
    mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch(msg.what) {
          case MSG_SCROLL_BY :
            // Scroll 30% of the remaining distance per step; once the step rounds to zero,
            // finish the scroll and switch to the neighbouring page if requested in arg2
            int move = (int)(msg.arg1*0.3);
            if(move == 0) {
              scrollBy(msg.arg1);
              // arg2 is the page step chosen on release: -1 previous, 1 next, 0 snap back.
              if(msg.arg2 != 0) {
                current = current + msg.arg2;
                
                // Wraps the index, so stepping back from 0 lands on the last child and stepping
                // past the last lands on 0.
                if(current == -1)
                  current = getChildCount() - 1;
                else if(current == getChildCount())
                  current = 0;
                
                // The finished scroll rests at 0 or at twice the page size. Re-laying out moves
                // the new current child into the middle slot and scrolls back to it, so nothing
                // visibly jumps.
                layoutChild(0, 0, getWidth(), getHeight());
                
                if(onViewChangeListener != null)
                  onViewChangeListener.onViewChange(current);
              }
            }
            else {
              scrollBy(move);
              msg.arg1 = msg.arg1 - move;
              // A copy is sent because the Looper recycles the handled message after handleMessage
              // returns.
              this.sendMessageDelayed(Message.obtain(msg), 10);
            }
            break;
        }
      }

      // Applies the single distance along the paging axis.
      private void scrollBy(int dX) {
        if(getOrientation() == ORIENTATION_HORIZONTAL)
          SpacesLayout.this.scrollBy(dX, 0);
        else
          SpacesLayout.this.scrollBy(0, dX);
      }
    };
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    
    int childCount = getChildCount();
    
    for(int i = 0 ; i < childCount ; i ++) {
      View child = getChildAt(i);
      // Each child gets the parent's own measure specs, so it can fill one whole page.
      child.measure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Children are positioned on every layout pass; page changes also lay them out through
    // layoutChild.
    layoutChild(0, 0, r-l, b-t);
  }
  
  @Override
  protected void dispatchDraw(Canvas canvas) {
    // The indicator is drawn after the children so it sits on top of them.
    super.dispatchDraw(canvas);
    
    if(indicatorOn != null && indicatorOff != null)
      drawIndicator(canvas);
  }

  private void drawIndicator(Canvas canvas) {
    int count = getChildCount();
    // Dots are spaced with one indicatorSize gap. For example, 3 children of size 8 span 5 × 8 =
    // 40 px, with dots at offsets 0, 16 and 32.
    int totalIndicatorWidth = (count*2-1)*indicatorSize;
    
    Paint paint = new Paint();
    int height = getHeight();
    int width = getWidth();
    
    float startX = 0;
    float startY = 0;
    
    int dx = 0;
    int dy = 0;
    
    if(orientation == ORIENTATION_HORIZONTAL) {
      startY = indicatorPosition;
      // The canvas is in scrolled coordinates, so adding the scroll offset keeps the row centred
      // on the visible page.
      startX = this.getScrollX()+(width-totalIndicatorWidth)/2.0f;
      
      dx = 1;
      dy = 0;
      
      // The back arrow shows off the first page and the forward arrow off the last page, with a 7
      // px margin from the edge.
      if(current != 0)
        canvas.drawBitmap(arrowLeft, this.getScrollX()+7, (height-arrowSize)/2, paint);
      
      if(current < count - 1)
        canvas.drawBitmap(arrowRight, this.getScrollX()+width-arrowSize-7, (height-arrowSize)/2, paint);
      
    }
    else {
      startX = indicatorPosition;
      startY = this.getScrollY()+(height-totalIndicatorWidth)/2.0f;
      
      dx = 0;
      dy = 1;
      
      // Vertical arrows sit 2 px from the top and bottom edges.
      if(current != 0)
        canvas.drawBitmap(arrowUp, (width-arrowSize)/2, this.getScrollY()+2, paint);
      
      if(current < count - 1)
        canvas.drawBitmap(arrowDown, (width-arrowSize)/2, this.getScrollY()+height-arrowSize-2, paint);
    }
    
    for(int i = 0; i < count; i ++) {
      float x = startX + i*2*indicatorSize*dx;
      float y = startY + i*2*indicatorSize*dy;
      
      if(i == current) {
        canvas.drawBitmap(indicatorOn, x, y, paint);
      }
      else {
        canvas.drawBitmap(indicatorOff, x, y, paint);
      }
    }
  }
  
  /*
   * Moves the previously shown views out of the way, then places the previous, current and
   * next child side by side and scrolls so that the current child is visible.
   */
  private void layoutChild(int l, int t, int r, int b) {
    int childCount = getChildCount();
    
    if(childCount >= 1) {
      int dX = 0;
      int dY = 0;
      
      if(orientation == ORIENTATION_HORIZONTAL) {
        dX = getWidth();
      }
      else {
        dY = getHeight();
      }
      
      // Old slot views are moved one page before slot 0, outside the 0 to 2-page scroll range,
      // which hides them. Any that are still neighbours are placed again below.
      if(currentView != null) {
        currentView.layout(l-dX, t-dY, r-dX, b-dY);
      }
      
      if(prevView != null) {
        prevView.layout(l-dX, t-dY, r-dX, b-dY);
      }
      
      if(nextView != null) {
        nextView.layout(l-dX, t-dY, r-dX, b-dY);
      }
      
      // A non-circular first page gets no previous view, and prevView keeps its old reference,
      // already moved out of view.
      if(current == 0) {
        if(isCircular) {
          prevView = getChildAt(getChildCount()-1);
          prevView.layout(l, t, r, b);
        }
      }
      else {
        prevView = getChildAt(current-1);
        prevView.layout(l, t, r, b);
      }
      
      currentView = getChildAt(current);
      currentView.layout(l+dX, t+dY, r+dX, b+dY);
      
      if(current == getChildCount()-1) {
        // The count check stops a lone child from also taking the next slot. With one circular
        // child, child 0 is first put in the previous slot, and that placement is overridden by
        // the current slot.
        if(isCircular && getChildCount() > 1) {
          nextView = getChildAt(0);
          nextView.layout(l+dX*2, t+dY*2, r+dX*2, b+dY*2);
        }
      }
      else {
        nextView = getChildAt(current+1);
        nextView.layout(l+dX*2, t+dY*2, r+dX*2, b+dY*2);
      }
      
      // Scrolls to the middle slot, so the current child fills the view.
      scrollTo(dX, dY);
    }
  }
  
  /*
   * Takes over the gesture once the finger has moved more than 25px from the down point,
   * so that the drag is handled by onTouchEvent.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    int action = event.getAction();
    
    switch(action & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_DOWN:
        touchMode = TOUCH_MODE_TOUCH;
        
        latestPoint.set(event.getX(), event.getY());
        firstPoint.set(latestPoint);
        
        break;
      case MotionEvent.ACTION_MOVE :
        if((touchMode & TOUCH_MODE_TOUCH) == TOUCH_MODE_TOUCH) {
          // The drag starts when the sum of x and y distance from the down point exceeds 25 px.
          if(Math.abs(firstPoint.x - event.getX()) + Math.abs(firstPoint.y - event.getY()) > 25) {
            touchMode |= TOUCH_MODE_MOVE;

            latestPoint.set(event.getX(), event.getY());
          }
        }
        
        break;
    }
    
    // Returning true steals the gesture from the children, so later events reach onTouchEvent.
    return ((touchMode & TOUCH_MODE_MOVE) == TOUCH_MODE_MOVE);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    int dX = 0;
    int dY = 0;
    
    int action = event.getAction();
    
    // The tracker is created lazily and recycled when a drag ends.
    if(vTracker == null)
      vTracker = VelocityTracker.obtain();
    
    vTracker.addMovement(event);
    
    switch(action & MotionEvent.ACTION_MASK) {
      case MotionEvent.ACTION_POINTER_DOWN :
        if(orientation == ORIENTATION_HORIZONTAL)
          latestPoint.set(event.getX(), event.getY());
        else
          latestPoint.set(event.getX(), event.getY());
        break;
      case MotionEvent.ACTION_POINTER_UP :
        // action >> 8 extracts the pointer index. If pointer 0 lifts, tracking continues from
        // pointer 1 so the drag does not jump.
        int pointId = action >> 8;
        if(pointId == 0)
          latestPoint.set(event.getX(1), event.getY(1));
        else
          latestPoint.set(event.getX(), event.getY());
        break;
      case MotionEvent.ACTION_MOVE :
        // Scrolling requires the down event seen by onInterceptTouchEvent.
        if((touchMode & TOUCH_MODE_TOUCH) == TOUCH_MODE_TOUCH) {
          touchMode |= TOUCH_MODE_MOVE;
          
          // Cancels any running settle animation so the finger takes over.
          mHandler.removeMessages(0);
          
          int currentPosition;
          int maxPosition;
          
          if(getOrientation() == ORIENTATION_HORIZONTAL) {
            // The scroll is clamped to the three slots. For example, with width 400 and scrollX
            // 780, a move of 50 is cut to 20.
            dX = (int)(latestPoint.x - event.getX());
            
            currentPosition = getScrollX();
            maxPosition = getWidth() * 2;
            
            if(dX + currentPosition > maxPosition)
              dX = maxPosition - currentPosition;
            else if(dX + currentPosition < 0)
              dX = 0 - currentPosition;
          }
          else {
            dY = (int)(latestPoint.y - event.getY());
            
            currentPosition = getScrollY();
            maxPosition = getHeight() * 2;
            
            if(dY + currentPosition > maxPosition)
              dY = maxPosition - currentPosition;
            else if(dY + currentPosition < 0)
              dY = 0 - currentPosition;
          }
          
          scrollBy(dX, dY);
          
          latestPoint.set(event.getX(), event.getY());
          
          // The release reads the velocity last computed here.
          vTracker.computeCurrentVelocity(1);
        }
        break;
      case MotionEvent.ACTION_CANCEL :
      case MotionEvent.ACTION_UP :
        // Only a real drag settles; a plain tap leaves the scroll alone.
        if((touchMode & TOUCH_MODE_MOVE) == TOUCH_MODE_MOVE) {
          Message msg = new Message();
          
          msg.what = MSG_SCROLL_BY;
          
          int currentPosition;
          int maxPosition;
          
          if(getOrientation() == ORIENTATION_HORIZONTAL) {
            // Worked example with width 400 and a rest scroll of 400: dragging to 550 gives dX
            // 150. That exceeds 400 × 0.3 = 120, so the remaining 250 is scrolled to reach the
            // next slot at 800. Otherwise -150 returns to 400.
            currentPosition = getScrollX();
            dX = currentPosition;
            maxPosition = getWidth();
            
            float moveX = firstPoint.x - event.getX();
            
            float velocity = Math.abs(vTracker.getXVelocity());
            
            if(moveX > 0) {
              dX = dX - maxPosition;
              
              if(rightScrollLock == false && (isCircular || current != getChildCount()-1)) {
                if(dX > maxPosition*allowablePoint || velocity > allowableVelocity) {
                  dX = maxPosition - dX;
                  msg.arg2 = 1;
                }
                else {
                  dX = 0 - dX;
                  msg.arg2 = 0;
                }
              }
              else {
                dX = 0 - dX;
                msg.arg2 = 0;
              }
            }
            else {
              // Dragging to 250 gives dX 150 of backward movement. Past the threshold, arg1
              // becomes -250, reaching the previous slot at 0; otherwise it is +150, back to 400.
              dX = maxPosition - dX;
              
              if(leftScrollLock == false && (isCircular || current != 0)) {
                if(dX > maxPosition*allowablePoint || velocity > allowableVelocity) {
                  dX = - maxPosition + dX;
                  msg.arg2 = -1;
                }
                else {
                  msg.arg2 = 0;
                }
              }
              else {
                msg.arg2 = 0;
              }
            }
            
            msg.arg1 = dX;
          }
          else {
            currentPosition = getScrollY();
            dY = currentPosition;
            maxPosition = getHeight();
            
            float moveY = firstPoint.y - event.getY();
            
            float velocity = Math.abs(vTracker.getYVelocity());
            
            if(moveY > 0) {
              dY = dY - maxPosition;
              
              // Vertical paging uses the same locks: right for the next page, left for the
              // previous one.
              if(rightScrollLock == false && (isCircular || current != getChildCount()-1)) {
                if(dY > maxPosition*allowablePoint || velocity > allowableVelocity) {
                  dY = maxPosition - dY;
                  msg.arg2 = 1;
                }
                else {
                  dY = 0 - dY;
                  msg.arg2 = 0;
                }
              }
              else {
                dY = 0 - dY;
                msg.arg2 = 0;
              }
            }
            else {
              dY = maxPosition - dY;
              
              if(leftScrollLock == false && (isCircular || current != 0)) {
                if(dY > maxPosition*allowablePoint || velocity > allowableVelocity) {
                  dY = - maxPosition + dY;
                  msg.arg2 = -1;
                }
                else {
                  msg.arg2 = 0;
                }
              }
              else {
                msg.arg2 = 0;
              }
            }
            
            msg.arg1 = dY;
          }
          
          mHandler.sendMessage(msg);
          
          touchMode = TOUCH_MODE_NONE;
          latestPoint.set(currentPosition + msg.arg1, 0);
          
          // The tracker is released so the next drag obtains a fresh one.
          if(vTracker != null) {
            vTracker.recycle();
            vTracker = null;
          }
        }
        break;
    }
    // Always consumes the event so the rest of the gesture keeps arriving here.
    return true;
  }
  
  public int getOrientation() {
    return orientation;
  }
  
  public void setOrientation(int orientation) {
    this.orientation = orientation;
    // Lays out again at once, so the slots move to the new axis.
    layoutChild(0, 0, getWidth(), getHeight());
  }

  public boolean isCircular() {
    return isCircular;
  }

  public void setCircular(boolean isCircular) {
    // No layout is done here; the change applies at the next layoutChild call.
    this.isCircular = isCircular;
  }
  
  public int getCurrent() {
    return current;
  }

  public void setCurrent(int current) {
    // current must be a valid child index, since layoutChild lays out getChildAt(current). The
    // listener is notified even if the index is unchanged.
    this.current = current;
    layoutChild(0, 0, getWidth(), getHeight());
    
    if(onViewChangeListener != null)
      onViewChangeListener.onViewChange(current);
  }
  
  public void setIndicatorBitmap(Bitmap indicatorOn, Bitmap indicatorOff) {
    // The bitmaps are scaled to the current indicatorSize.
    this.indicatorOn = Bitmap.createScaledBitmap(indicatorOn, indicatorSize, indicatorSize, true);
    this.indicatorOff = Bitmap.createScaledBitmap(indicatorOff, indicatorSize, indicatorSize, true);
  }
  
  public void useDefaultIndicator() {
    // Generated dots use a radial gradient: light grey to white for the current page, darker greys
    // for the others.
    indicatorOn = Bitmap.createBitmap(indicatorSize, indicatorSize, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(indicatorOn);
    
    Paint paint = new Paint();
    Shader shader = new RadialGradient(0.5f, 0.9f, indicatorSize*1.5f, 0xffcccccc, 0xffffffff, Shader.TileMode.CLAMP);
    paint.setShader(shader);
    
    canvas.drawOval(new RectF(0, 0, indicatorSize, indicatorSize), paint);
    
    indicatorOff = Bitmap.createBitmap(indicatorSize, indicatorSize, Bitmap.Config.ARGB_8888);
    Canvas canvasOff = new Canvas(indicatorOff);
    
    Paint paintOff = new Paint();
    Shader shaderOff = new RadialGradient(0.5f, 0.9f, indicatorSize*1.5f, 0xff666666, 0xff999999, Shader.TileMode.CLAMP);
    paintOff.setShader(shaderOff);
    
    canvasOff.drawOval(new RectF(0, 0, indicatorSize, indicatorSize), paintOff);
  }
  
  public void setOnViewChangeListener(OnViewChangeListener onViewChangeListener) {
    this.onViewChangeListener = onViewChangeListener;
  }
  
  public void setScrollLock(boolean left, boolean right) {
    // left blocks moving to the previous page and right blocks moving to the next, in either
    // orientation.
    leftScrollLock = left;
    rightScrollLock = right;
  }

  /**
   * Receives the new index after a page switch finishes or setCurrent is called.
   */
  public interface OnViewChangeListener {
    public void onViewChange(int position);
  }

}
