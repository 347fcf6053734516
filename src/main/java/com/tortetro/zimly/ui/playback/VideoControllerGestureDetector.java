package com.tortetro.zimly.ui.playback;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.torbezo.lib.util.DebugLogger;

import java.lang.ref.WeakReference;

/**
 * 영상 플레이어의 제스처 들을 감지하기 위한 클래스 이다.
 * 단순한 제스처들만 감지하기 위하여 State 패턴으로 만들어졌다.
 */
public final class VideoControllerGestureDetector {

    /**
     * 클릭 후 LONG_CLICK_THREASHOLD 이상 있다면 SCROLL 로 간주 한다.
     */
    private static final int LONG_CLICK_THREASHOLD = 150;
    /**
     * 롱클릭 타임아웃을 전달하는 핸들러.
     */
    private final LocalHandler mLocalHandler = new LocalHandler(this);
    /**
     * 이전 MotionEvent
     */
    private MotionEvent mLastEvent;
    /**
     * 처음 클릭 장소
     */
    private PointF mClickedSpot = null;
    /**
     * 처음 클릭된 시간
     */
    private long mClickedTime;
    /**
     * 현재 State
     */
    private State mState = State.NONE;

    /**
     * 외부에 등록된 Listener
     */
    private VideoControllerGestureListener mGestureListener;

    /**
     * The listener receives every drag and tap callback and must not be null.
     */
    public VideoControllerGestureDetector(VideoControllerGestureListener listener) {
        mGestureListener = listener;
    }

    /**
     * SCROLL 즉 터치 와 함께 움직이는 경우 각 액션의 시작과 끝을 감지한다.
     */
    public interface VideoControllerGestureListener {
        /**
         * @param ev 타임아웃 시점의 마지막 이벤트
         */
        void onStartDrag(MotionEvent ev);

        /**
         * @param clickedSpot 터치가 다운된 스팟
         * @param ev          현재 움직인 위치
         */
        void onDrag(PointF clickedSpot, MotionEvent ev);

        /**
         * @param clickedSpot 터치가 다운된 스팟
         * @param ev          현재 움직인 위치
         */
        void onEndDrag(PointF clickedSpot, MotionEvent ev);

        /**
         * 원래 터치업과,  제스쳐에서는  SingleClick 이랑은 비슷 하지만.  그부분은 Controller 와 상관이 없음.
         * Touch 의 up 당 한번만 불리게 됨.
         */
        void onSingleTapUp();
    }

    /**
     * 가능한 제스처의 엑션을 간략히 들어낸다.
     */
    private enum State {
        /**
         * 클릭시,  State 변화만 상주.
         */
        CLICKED {
            // This constant is not read; actionMove compares against 100 directly.
            private static final int CLICK_POSITION_THREASHOLD = 100;

            @Override
            protected State timeOut(VideoControllerGestureDetector detector, MotionEvent ev) {
                detector.mGestureListener.onStartDrag(ev);
                return State.SCROLLING;
            }

            @Override
            protected State actionMove(VideoControllerGestureDetector detector, MotionEvent ev) {
                // This is the squared distance compared with 100, so moving more than 10 px before
                // the timeout cancels the gesture.
                double x = detector.mClickedSpot.x - ev.getX();
                double y = detector.mClickedSpot.y - ev.getY();
                State state = State.CLICKED;
                if (Math.pow(x, 2) + Math.pow(y, 2) > 100) {
                    // Cancelling the timer stops a late timeout from promoting NONE to a drag,
                    // since NONE ignores timeouts anyway.
                    resetTimer(detector);
                    state = State.NONE;
                }
                return state;
            }

            private void resetTimer(VideoControllerGestureDetector detector) {
                if (detector.mLocalHandler.hasMessages(LocalHandler.MESSAGE)) {
                    detector.mLocalHandler.removeMessages(LocalHandler.MESSAGE);
                }
            }

            @Override
            protected State actionDown(VideoControllerGestureDetector detector, MotionEvent ev) {
                return State.CLICKED;
            }

            @Override
            protected State actionUp(VideoControllerGestureDetector detector, MotionEvent ev) {
                // A release before the 150 ms timeout counts as a tap; the pending timeout is then
                // removed.
                detector.mGestureListener.onSingleTapUp();
                resetTimer(detector);
                return State.NONE;
            }
        },
        /**
         * 아무 일도 일어나지 않은 상태
         * actionDown 시간과, 장소를 저장한다.
         */
        NONE {

            @Override
            protected State actionDown(VideoControllerGestureDetector detector, MotionEvent ev) {
                detector.mClickedTime = System.currentTimeMillis();
                detector.mClickedSpot = new PointF(ev.getX(), ev.getY());
                // If the finger is still down after 150 ms, the timeout turns the press into a
                // drag.
                detector.mLocalHandler.sendEmptyMessageDelayed(LocalHandler.MESSAGE, LONG_CLICK_THREASHOLD);
                return State.CLICKED;
            }

            @Override
            protected State actionMove(VideoControllerGestureDetector detector, MotionEvent ev) {
                return State.NONE;
            }

            @Override
            protected State actionUp(VideoControllerGestureDetector detector, MotionEvent ev) {
                return State.NONE;
            }

            @Override
            protected State timeOut(VideoControllerGestureDetector detector, MotionEvent ev) {
                return State.NONE;
            }
        },
        /**
         * 스크롤중 상태
         */
        SCROLLING {

            @Override
            protected State actionDown(VideoControllerGestureDetector detector, MotionEvent ev) {
                return State.SCROLLING;
            }

            @Override
            protected State actionMove(VideoControllerGestureDetector detector, MotionEvent ev) {
                detector.mGestureListener.onDrag(detector.mClickedSpot, ev);
                return State.SCROLLING;
            }

            @Override
            protected State actionUp(VideoControllerGestureDetector detector, MotionEvent ev) {
                detector.mGestureListener.onEndDrag(detector.mClickedSpot, ev);
                return State.NONE;
            }

            @Override
            protected State timeOut(VideoControllerGestureDetector detector, MotionEvent ev) {
                return State.SCROLLING;
            }
        };

        /**
         * 터치 다운 시 다음 State 를 돌려준다.
         */
        protected abstract State actionDown(VideoControllerGestureDetector detector, MotionEvent ev);

        /**
         * 터치 이동 시 다음 State 를 돌려준다.
         *
         * @param detector the detector
         * @param ev       the event
         * @return the state
         */
        protected abstract State actionMove(VideoControllerGestureDetector detector, MotionEvent ev);

        /**
         * 터치 업 시 다음 State 를 돌려준다.
         */
        protected abstract State actionUp(VideoControllerGestureDetector detector, MotionEvent ev);

        /**
         * 롱클릭 타임아웃 시 다음 State 를 돌려준다.
         */
        protected abstract State timeOut(VideoControllerGestureDetector detector, MotionEvent ev);

    }

    /**
     * Feeds one touch event into the state machine; CANCEL ends a drag and returns it to NONE,
     * and events other than DOWN, MOVE, UP and CANCEL are ignored.
     */
    public void analysis(MotionEvent ev) {
        // The mask strips the pointer index so that multi-touch variants map to their base action.
        int action = ev.getAction() & MotionEvent.ACTION_MASK;
        // Stored so the timeout, which has no event of its own, can pass the latest one to
        // onStartDrag.
        if (mLastEvent != null) {
            mLastEvent.recycle();
        }
        mLastEvent = MotionEvent.obtain(ev);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mState = mState.actionDown(this, ev);
                break;
            case MotionEvent.ACTION_MOVE:
                mState = mState.actionMove(this, ev);
                break;
            case MotionEvent.ACTION_UP:
                mState = mState.actionUp(this, ev);
                break;
            case MotionEvent.ACTION_CANCEL:
                mLocalHandler.removeMessages(LocalHandler.MESSAGE);
                if (mState == State.SCROLLING) {
                    mGestureListener.onEndDrag(mClickedSpot, ev);
                }
                mState = State.NONE;
                break;
            default:
                break;
        }
    }

    private static final class LocalHandler extends Handler {

        private static final int MESSAGE = 0;

        private WeakReference<VideoControllerGestureDetector> mReferenceToParent;

        /**
         * @param detector the detector
         */
        private LocalHandler(VideoControllerGestureDetector detector) {
            mReferenceToParent = new WeakReference<VideoControllerGestureDetector>(detector);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            DebugLogger.d("controller", "timed out at handler");
            VideoControllerGestureDetector detector = mReferenceToParent.get();
            if (detector != null) {
                // Runs on the handler's thread; mState is changed here as well as in analysis.
                detector.mState = detector.mState.timeOut(detector, detector.mLastEvent);
            }
        }
    }

}
