package com.tortetro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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

/**
 * 자식 뷰들을 한 페이지씩 스크롤하여 넘기는 ViewSwitcher 개념의 ViewGroup 입니다.<br>
 * <br>
 * leftScrollLock 과 rightScrollLock 의 조작법에 주의해야합니다. 
 * leftScrollLock 이 true 이면 왼쪽 페이지로의 스크롤을 막고, rightScrollLock 은 오른쪽 스크롤을 막습니다.
 */

public class SpacesLayout extends ViewGroup {
	
	private OnTouchListener mOnTouchListener;

	public static final int ORIENTATION_HORIZONTAL = 0;
	public static final int ORIENTATION_VERTICAL = 1;
	
	private int orientation;
	
	private static final int MSG_SCROLL_BY = 0;
	private static final int TOUCH_MODE_NONE = 0;
	private static final int TOUCH_MODE_TOUCH = 1;
	private static final int TOUCH_MODE_MOVE = 2;
	private int touchMode;
	private View currentView;
	private View prevView;
	private View nextView;
	private int current;
	private Handler mHandler;
	private VelocityTracker vTracker;
	private float allowablePoint;
	private float allowableVelocity;
	private PointF latestPoint;
	private PointF firstPoint;
	
	private boolean isCircular;
	
	// 스크롤 조작법에 주의해야합니다.
	// leftScrollLock 이 true 이면 왼쪽 페이지로의 스크롤을 막고 rightScrollLock 은 오른쪽 스크롤을 막습니다.
	private boolean leftScrollLock;
	private boolean rightScrollLock;
	
	private int indicatorSize;
	private int indicatorPosition;
	private Bitmap indicatorOn;
	private Bitmap indicatorOff;
	
	private OnViewChangeListener mOnViewChangeListener;
	
	public interface OnViewChangeListener {
		public void onViewChange(int currentPosition);
	}
	
	
	/**
	 * XML 속성값의 사용이 가능합니다.
	 * @param context
	 * @param attrs
	 */
	public SpacesLayout(Context context, AttributeSet attrs){
		super(context, attrs);
		
		init(context);
		
		boolean useDefaultIndicator = false;
		for(int i=0; i<attrs.getAttributeCount(); i++){
			String attributeName = attrs.getAttributeName(i);
			if("orientation".equals(attributeName)){
				orientation = attrs.getAttributeIntValue(i, ORIENTATION_HORIZONTAL);
			}else if("circular".equals(attributeName)){
				isCircular = attrs.getAttributeBooleanValue(i, false);
			}else if("allowablePoint".equals(attributeName)){
				allowablePoint = attrs.getAttributeFloatValue(i, allowablePoint);
				// Only the fractional part is kept, so a value above 1 such as 1.4 becomes 0.4, a
				// fraction of a page.
				if(allowablePoint>1){
					allowablePoint -= (int)allowablePoint;
				}
			}else if("allowableVelocity".equals(attributeName)){
				allowableVelocity = attrs.getAttributeFloatValue(i, allowableVelocity);
			}else if("indicatorOn".equals(attributeName)){
				int resId = attrs.getAttributeResourceValue(i, -1);
				if(resId>-1){
					indicatorOn = BitmapFactory.decodeResource(context.getResources(), resId);
				}
			}else if("indicatorOff".equals(attributeName)){
				int resId = attrs.getAttributeResourceValue(i, -1);
				if(resId>-1){
					indicatorOff = BitmapFactory.decodeResource(context.getResources(), resId);
				}
			}else if("indicatorSize".equals(attributeName)){
				indicatorSize = attrs.getAttributeIntValue(i, indicatorSize);
			}else if("indicatorPosition".equals(attributeName)){
				indicatorPosition = attrs.getAttributeIntValue(i, indicatorPosition);
			}else if("useDefaultIndicator".equals(attributeName)){
				useDefaultIndicator = attrs.getAttributeBooleanValue(i, false);
			}
		}
		
		// Both bitmaps are required. If only one is given, both are cleared and no indicator is
		// drawn.
		if(indicatorOn!=null && indicatorOff!=null){
			indicatorOn = Bitmap.createScaledBitmap(indicatorOn, indicatorSize, indicatorSize, true);
			indicatorOff = Bitmap.createScaledBitmap(indicatorOff, indicatorSize, indicatorSize, true);
		}else{
			indicatorOn = null;
			indicatorOff = null;
		}
		
		// This runs after the attribute loop so that it uses any indicatorSize set in XML,
		// whatever the attribute order. It replaces any custom bitmaps.
		if(useDefaultIndicator){
			useDefaultIndicator();
		}
	}
	
	/**
	 * 코드에서 사용하기 위한 생성자 입니다.  setOrientation() 을 사용하지 않으면 가로모드로 초기화 되므로 주의해야합니다.
	 * @param context
	 */
	public SpacesLayout(Context context){
		super(context);
		
		init(context);
	}
	
	/**
	 * 컨스트럭터 오버로딩을 위하여 공통되는 요소들을 합쳤습니다.
	 */
	private void init(Context context){
		orientation = ORIENTATION_HORIZONTAL;
		touchMode = TOUCH_MODE_NONE;
		current = 0;
		allowablePoint = 0.3f;
		allowableVelocity = 1f;
		isCircular = false;
		leftScrollLock = false;
		rightScrollLock = false;
		indicatorSize = 8;
		indicatorPosition = 112;
		
		latestPoint = new PointF();
		firstPoint = new PointF();
		
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				switch(msg.what){
				case MSG_SCROLL_BY:
					// Each tick scrolls 30% of the distance that remains, every 10 ms, so the
					// motion slows as it nears the target. With arg1 = 100 the steps are 30, 21,
					// 14, 10, 7, 5, and so on, until the 30% step truncates to 0 and the remainder
					// is scrolled in one go.
					int d = (int)(msg.arg1 * 0.3);
					if(d!=0){
						scrollBy(d);
						msg.arg1 -= d;
						sendMessageDelayed(Message.obtain(msg), 10);
					}else{
						scrollBy(msg.arg1);
						// arg2 is the page step (-1, 0 or +1), and it is applied only after the
						// animation finishes. A relayout then re-centres the new current page, so
						// the view does not jump while it is still moving.
						if(msg.arg2!= 0){
							current += msg.arg2;
							
							// Wrapping only handles a single step past either end, which matches
							// arg2 being at most ±1. Without isCircular, the scroll locks and end
							// checks in onTouchEvent and showNext/showPrevious keep current from
							// reaching these values.
							if(current==-1){
								current = getChildCount()-1;
							}else if(current==getChildCount()){
								current = 0;
							}
							
							layoutChild(0, 0, getWidth(), getHeight());
							if(mOnViewChangeListener!=null){
								mOnViewChangeListener.onViewChange(current);
							}
						}
					}
					break;
				}
			}
			
			private void scrollBy(int d){
				if(getOrientation()==ORIENTATION_HORIZONTAL){
					SpacesLayout.this.scrollBy(d, 0);
				}else{
					SpacesLayout.this.scrollBy(0, d);
				}
			}
		};
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int count = getChildCount();
		for(int i=0; i<count; i++){
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are placed on every layout pass. Page changes also relayout through
		// layoutChild directly.
		layoutChild(0, 0, r-l, b-t);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		if(indicatorOn!=null && indicatorOff!=null){
			drawIndicator(canvas);
		}
	}
	
	private void drawIndicator(Canvas canvas){
		int childCount = getChildCount();
		// The dots alternate with gaps of the same size. With 3 children and size 8 the row spans
		// 5×8 = 40 px, and each dot is placed 16 px after the previous one.
		int length = childCount * 2 - 1;
		length = indicatorSize * length;
		float x = 0;
		float y = 0;
		
		Paint paint = new Paint();
		int height = getHeight();
		int width = getWidth();
		
		int _x = 0;
		int _y = 0;
		
		if(orientation==ORIENTATION_HORIZONTAL){
			y = indicatorPosition;
			// getScrollX is added so the indicator stays fixed on screen while the content
			// scrolls.
			x = getScrollX() + (width - length)/2f;
			
			_x = 1;
		}else{
			x = indicatorPosition;
			y = getScrollY() + (height - length)/2f;
			
			_y = 1;
		}
		
		for(int i=0; i<childCount; i++){
			float drawX = x + i*2*indicatorSize*_x;
			float drawY = y + i*2*indicatorSize*_y;
			
			if(i==current){
				canvas.drawBitmap(indicatorOn, drawX, drawY, paint);
			}else{
				canvas.drawBitmap(indicatorOff, drawX, drawY, paint);
			}
		}
	}
	
	/**
	 * Three pages share one layout frame: the page before current sits at offset 0, current at one
	 * page, the next at two pages, and scrolling by one page centres current. With width 480 that
	 * gives x ranges 0..480, 480..960 and 960..1440, then scrollTo(480, 0). Earlier views are
	 * first shifted back one page so a view no longer in the trio ends up off to the left.
	 */
	private void layoutChild(int l, int t, int r, int b){
		if(getChildCount()<1) return;
		int _x = 0;
		int _y = 0;
		if(orientation==ORIENTATION_HORIZONTAL){
			_x = getWidth();
		}else{
			_y = getHeight();
		}

		if(currentView!=null)
			currentView.layout(l-_x, t-_y, r-_x, b-_y);
		if(prevView!=null)
			prevView.layout(l-_x, t-_y, r-_x, b-_y);
		if(nextView!=null)
			nextView.layout(l-_x, t-_y, r-_x, b-_y);
		
		if(current==0){
			if(isCircular){
				prevView = getChildAt(getChildCount()-1);
				if(prevView!=null)
					prevView.layout(l, t, r, b);
			}
		}else{
			prevView = getChildAt(current-1);
			if(prevView!=null)
				prevView.layout(l, t, r, b);
		}
		
		currentView = getChildAt(current);
		if(currentView!=null)
			currentView.layout(l+_x, t+_y, r+_x, b+_y);
		
		if(current==getChildCount()-1){
			if(isCircular && getChildCount()>1){
				nextView = getChildAt(0);
				if(nextView!=null)
					nextView.layout(l+_x*2, t+_y*2, r+_x*2, b+_y*2);
			}
		}else{
			nextView = getChildAt(current+1);
			if(nextView!=null)
				nextView.layout(l+_x*2, t+_y*2, r+_x*2, b+_y*2);
		}
		
		scrollTo(_x, _y);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		int action = ev.getAction();
		
		int pointerAction = action & MotionEvent.ACTION_MASK;
		
		return super.dispatchTouchEvent(ev);
	}

	/* 
	 * 멀티터치가 되는 경우에 문제가 생길 수 있습니다.
	 * 한쪽이 외부로 나가서 이벤트가 PointerUp 으로 될때에는 좌표 계산을 잘 해야합니다.
	 * 이때에는 다른쪽좌표를 구해야합니다.
	 * 
	 * (non-Javadoc)
	 * @see android.view.View#onInterceptTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int action = event.getAction();
		
		switch(action & MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_DOWN:
			touchMode = TOUCH_MODE_TOUCH;
			
			if(mOnTouchListener!=null){
				mOnTouchListener.onTouch(SpacesLayout.this, event);
			}
			latestPoint.set(event.getX(), event.getY());
			firstPoint.set(latestPoint);
			break;
		case MotionEvent.ACTION_MOVE:
			// A touch becomes a drag only after 25 px of combined x+y movement. Once it does, the
			// event is intercepted so the children stop receiving the gesture.
			if((touchMode&TOUCH_MODE_TOUCH)==TOUCH_MODE_TOUCH
					&& Math.abs(firstPoint.x-event.getX()) + Math.abs(firstPoint.y-event.getY()) > 25){

				// The touch flags are bits, so a drag keeps TOUCH_MODE_TOUCH set and
				// TOUCH_MODE_MOVE is added to it.
				touchMode |= TOUCH_MODE_MOVE;
				latestPoint.set(event.getX(), event.getY());
			}
			break;
		case MotionEvent.ACTION_UP:
			if(mOnTouchListener!=null){
				mOnTouchListener.onTouch(SpacesLayout.this, event);
			}

			break;
		}
		return (touchMode&TOUCH_MODE_MOVE)==TOUCH_MODE_MOVE;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		
		if(vTracker==null){
			vTracker = VelocityTracker.obtain();
		}
		vTracker.addMovement(event);
		
		int pointerId = -1;
		
		
		switch(action & MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_MOVE:
			// The move is ignored unless a DOWN was seen first, in onInterceptTouchEvent.
			if((touchMode&TOUCH_MODE_TOUCH)==TOUCH_MODE_TOUCH){
				touchMode |= TOUCH_MODE_MOVE;
				// A new drag cancels any settle animation still in progress, so the two scrolls do
				// not fight.
				mHandler.removeMessages(MSG_SCROLL_BY);
				
				int dx = 0;
				int dy = 0;
				
				if(getOrientation()==ORIENTATION_HORIZONTAL){
					dx = (int)(latestPoint.x - event.getX());
					
					int scrollX = getScrollX();
					int widthDouble = getWidth()*2;
					// Scrolling is clamped to 0 .. 2×page, the span of the prev/current/next
					// frame, so a drag cannot go past the neighbouring pages.
					if(dx+scrollX>widthDouble){
						dx = widthDouble - scrollX;
					}else if( dx+scrollX < 0){
						dx = -scrollX;
					}
				}else{
					dy = (int)(latestPoint.y - event.getY());
					int scrollY = getScrollY();
					int heightDouble = getHeight()*2;
					if(dy+scrollY>heightDouble){
						dy = heightDouble - scrollY;
					}else if(dy+scrollY<0){
						dy = -scrollY;
					}
				}
				
				scrollBy(dx, dy);
				latestPoint.set(event.getX(), event.getY());
				vTracker.computeCurrentVelocity(1);
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			latestPoint.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The pointer index sits in the bits above the action mask. If pointer 0 lifts,
			// tracking switches to index 1 so the next move does not jump.
			pointerId = action >> 8;
			if(pointerId==0){
				latestPoint.set(event.getX(1), event.getY(1));
			}else{
				latestPoint.set(event.getX(), event.getY());
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			if((touchMode&TOUCH_MODE_MOVE)==TOUCH_MODE_MOVE){
				
				Message msg = new Message();
				msg.what = MSG_SCROLL_BY;
				int targetScroll = 0;		// 움직이고자 하는 거리 값
				int currentScroll = 0;		// 현재의 스크롤바 위치
				int max = 0;				// 한 페이지의 크기
				float eventPontion = 0f;
				float velocity = 0f;
				
				if(getOrientation()==ORIENTATION_HORIZONTAL){
					currentScroll = getScrollX();
					max = getWidth();
					eventPontion = firstPoint.x - event.getX();
					velocity = Math.abs(vTracker.getXVelocity());
				}else{
					currentScroll = getScrollY();
					max = getHeight();
					eventPontion = firstPoint.y - event.getY();
					velocity = Math.abs(vTracker.getYVelocity());
				}
				
				// A positive drift from the first touch means the finger moved toward the start,
				// which is a request for the next page. The settled position is exactly one page,
				// so currentScroll - max is how far the drag has gone past it.
				if(eventPontion>0){
					// 오른쪽으로 넘기려고 할때
					int rightScrollValue = currentScroll - max;
					if(!rightScrollLock && (isCircular || current!=getChildCount()-1)){
						// 오른쪽으로 넘겨야 할 때
						if(rightScrollValue>max*allowablePoint || velocity>allowableVelocity){
							// 다음페이지로 가야할 때
							targetScroll = max - rightScrollValue;
							msg.arg2 = 1;
						}else{
							// 제자리로 와야할 때
							targetScroll = -rightScrollValue;
							msg.arg2 = 0;
						}
					}else{
						// 오른쪽으로 넘기지 못할 때 제자리로 돌아옴
						targetScroll = - rightScrollValue;
						msg.arg2 = 0;
					}
				}else{
					// 왼쪽으로 넘기려고 할때
					int leftScrollValue = max - currentScroll;
					if(!leftScrollLock && (isCircular || current!=0)){
						// 왼쪽으로 넘겨야 할 때
						if(leftScrollValue>max*allowablePoint || velocity>allowableVelocity){
							// 이전페이지로 가야할 때
							targetScroll = - max + leftScrollValue;
							msg.arg2 = -1;
						}else{
							// 제자리로 와야할 때
							targetScroll = leftScrollValue;
							msg.arg2 = 0;
						}
					}else{
						// 왼쪽으로 넘기지 못할 때 제자리로 돌아옴
						targetScroll = leftScrollValue;
						msg.arg2 = 0;
					}
				}
				
				msg.arg1 = targetScroll;
				mHandler.sendMessage(msg);
				
				// The touch mode and velocity tracker are reset only when a drag ends. A tap that
				// never moved leaves touchMode set until the next DOWN overwrites it.
				touchMode = TOUCH_MODE_NONE;
				latestPoint.set(currentScroll + targetScroll, 0);
				if(vTracker!=null){
					vTracker.recycle();
					vTracker = null;
				}
			}
			break;
		}
		
		return true;
	}


	/**
	 * 이 SpacesLayout 의 기준이 되는 orientation 을 리턴합니다.
	 */
	public int getOrientation(){
		return orientation;
	}
	
	/**
	 * 이 SpacesLayout의 기준이 되는 orientation 을 설정합니다.
	 * @param o Either <code>ORIENTATION_HORIZONTAL</code> or <code>ORIENTATION_VERTICAL</code>
	 */
	public void setOrientation(int o){
		orientation = o;
		// Changing orientation relayouts at once, because the page offsets swap axes.
		layoutChild(0, 0, getWidth(), getHeight());
	}
	
	/**
	 * 이 SpacesLayout이 circular type으로 되어있으면 true를 리턴합니다.
	 */
	public boolean isCircular(){
		return isCircular;
	}

	/**
	 * 이 SpacesLayout이 circular type으로 되어있는지 여부를 설정합니다.
	 */
	public void setCircular(boolean c){
		isCircular = c;
	}
	
	/**
	 * 현재 보여지는 뷰의 인덱스를 리턴합니다.
	 */
	public int getCurrent(){
		return current;
	}
	
	/**
	 * 현재 보여질 뷰의 인덱스를 설정합니다. 0~childCount-1 사이의 값이 적절합니다.
	 * @param index
	 */
	public void setCurrent(int index){
		// The index is not checked. An out-of-range index leaves currentView null through
		// getChildAt.
		current = index;
		layoutChild(0, 0, getWidth(), getHeight());
		if(mOnViewChangeListener!=null){
			mOnViewChangeListener.onViewChange(index);
		}
	}
	
	/**
	 * 한페이지 뒤로 넘기는 액션을 주고 싶을 때 호출해주면 됩니다. (ex: click the next button)
	 */
	public void showNext(){
		Message msg = new Message();
		msg.what = MSG_SCROLL_BY;
		int arg1;
		int size;
		
		if(getOrientation()==ORIENTATION_HORIZONTAL){
			size = getWidth();
		}else{
			size = getHeight();
		}
		
		// This uses the same lock and end rules as a drag, but starts from the settled position,
		// so one full page size is scrolled. When blocked, arg1 is 0, which finishes at once
		// without changing the page.
		if(!rightScrollLock && (isCircular || current!=getChildCount()-1)){
			// 오른쪽으로 넘겨야 할 때
			// 다음페이지로 가야할 때
			arg1 = size;
			msg.arg2 = 1;
		}else{
			arg1 = 0;
			msg.arg2 = 0;
		}
		msg.arg1 = arg1;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * 한페이지 앞으로 넘기는 액션을 주고 싶을 때 호출해주면 됩니다. (ex: click the Prev Button)
	 */
	public void showPrevious(){
		Message msg = new Message();
		msg.what = MSG_SCROLL_BY;
		int arg1;
		int size;
		
		if(getOrientation()==ORIENTATION_HORIZONTAL){
			size = getWidth();
		}else{
			size = getHeight();
		}
		
		if(!leftScrollLock && (isCircular || current!=0)){
			// 왼쪽으로 넘겨야 할 때
			// 왼쪽 페이지로 가야 할때
			arg1 = - size;
			msg.arg2 = -1;
		}else{
			arg1 = 0;
			msg.arg2 = 0;
		}
		msg.arg1 = arg1;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * 인디케이터로 사용할 비트맵을 indicatorSize 크기로 조정하여 설정합니다.
	 * @param indicatorOn 현재 페이지를 나타내는 비트맵
	 * @param indicatorOff 나머지 페이지를 나타내는 비트맵
	 */
	public void setIndicatorBitmap(Bitmap indicatorOn, Bitmap indicatorOff){
		// The bitmaps are scaled to the size current at this call. Changing indicatorSize later
		// does not rescale them.
		this.indicatorOn = Bitmap.createScaledBitmap(indicatorOn, indicatorSize, indicatorSize, true);
		this.indicatorOff = Bitmap.createScaledBitmap(indicatorOff, indicatorSize, indicatorSize, true);
	}
	
	/**
	 * 기본 도트 모양 인디케이터를 사용합니다.
	 */
	public void useDefaultIndicator(){
		
		indicatorOn = Bitmap.createBitmap(indicatorSize, indicatorSize, Bitmap.Config.ARGB_8888);
		
		Canvas canvas = new Canvas(indicatorOn);
		Paint paint = new Paint();
		
		// The gradient centre is near the top-left corner in pixels, giving a shaded dot.
		paint.setShader(new RadialGradient(0.5f, 0.9f, indicatorSize*1.5f, Color.LTGRAY, Color.WHITE, Shader.TileMode.CLAMP));
		
		canvas.drawOval(new RectF(0, 0, indicatorSize, indicatorSize), paint);
		
		indicatorOff = Bitmap.createBitmap(indicatorSize, indicatorSize, Bitmap.Config.ARGB_8888);
		
		Canvas canvas2 = new Canvas(indicatorOff);
		Paint paint2 = new Paint();
		
		paint2.setShader(new RadialGradient(0.5f, 0.9f, indicatorSize*1.5f, 0xFF666666, 0xFF999999, Shader.TileMode.CLAMP));
		
		canvas2.drawOval(new RectF(0, 0, indicatorSize, indicatorSize), paint2);
	}
	
	public void setOnViewChangeListener(OnViewChangeListener listener){
		mOnViewChangeListener = listener;
	}
	
	/**
	 * ScrollLock 들을 설정합니다.<br>
	 * <br>
	 * leftScrollLock 이 true 이면 왼쪽 페이지로의 스크롤을 막고, rightScrollLock 은 오른쪽 스크롤을 막습니다.<br>
	 * 기본값은 두 값 모두 false 이고 수동으로 값을 바꾸기 전까지 계속 유지됩니다.
	 * @param leftScrollLockEnable
	 * @param rightScrollLockEnable
	 */
	public void setScrollLock(boolean leftScrollLockEnable, boolean rightScrollLockEnable){
		leftScrollLock = leftScrollLockEnable;
		rightScrollLock = rightScrollLockEnable;
	}
	
	/**
	 * 설정된 onTouchListener 는 onInterceptTouchEvent() 의 DOWN, UP 이벤트에서도 호출됩니다.
	 */
	@Override
	public void setOnTouchListener(OnTouchListener l) {
		super.setOnTouchListener(l);
		
		// A copy of the listener is kept so it can also receive the intercepted DOWN and UP
		// events.
		mOnTouchListener = l;
	}
}
