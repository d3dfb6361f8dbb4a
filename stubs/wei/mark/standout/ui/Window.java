// Stand-in for the StandOut floating-window library's Window: a small working replacement written
// from this project's callers (FloatWindow, SecondWindow). It is the view put on the WindowManager;
// it holds the body frame the service fills, its flags, focus, ratio and the display size.
package wei.mark.standout.ui;

import android.content.Context;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import wei.mark.standout.StandOutWindow;
import wei.mark.standout.StandOutWindow.StandOutLayoutParams;
import wei.mark.standout.constants.StandOutFlags;

public class Window extends FrameLayout {
    public int id;
    public int flags;
    /** 0 gone (not on the WindowManager), 1 visible. */
    public int visibility;

    /** The window of this app that has the focus, in either service; it has it while visible. */
    private static Window focusedWindow;

    private final StandOutWindow service;
    private float ratio;
    private int displayWidth, displayHeight;
    private float pinchDistance;
    private int pinchWidth, pinchHeight;

    public Window(StandOutWindow service, final int id) {
        super(service);
        this.service = service;
        this.id = id;
        FrameLayout body = new FrameLayout(service);
        addView(body, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        body.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return (flags & StandOutFlags.FLAG_BODY_MOVE_ENABLE) != 0
                        && Window.this.service.onTouchHandleMove(id, Window.this, v, event);
            }
        });
        updateDisplaySize();
        service.createAndAttachView(id, body);
    }

    @Override
    public StandOutLayoutParams getLayoutParams() {
        return (StandOutLayoutParams) super.getLayoutParams();
    }

    public void setFlag(int flag) {
        flags |= flag;
    }

    public void clearFlag(int flag) {
        flags &= ~flag;
    }

    public void updateRatio(float ratio) {
        this.ratio = ratio;
    }

    /** Reads the display size again (after a rotation) for the edge limits. */
    public void updateDisplaySize() {
        Point size = new Point();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
        displayWidth = size.x;
        displayHeight = size.y;
    }

    private boolean focused() {
        return focusedWindow == this && visibility == 1;
    }

    /**
     * Gives or takes the focus: a focused window is focusable, so key events reach it. The window
     * that had the focus loses it first. Returns true when the focus changed; onFocusChange
     * answering true cancels the change.
     */
    public boolean onFocus(boolean focus) {
        if (focus == focused())
            return false;
        if (focus && focusedWindow != null && focusedWindow.focused())
            focusedWindow.onFocus(false);
        if (service.onFocusChange(id, this, focus))
            return false;
        focusedWindow = focus ? this : null;
        StandOutLayoutParams params = getLayoutParams();
        if (focus)
            params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        else
            params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        service.updateViewLayout(id, params);
        return true;
    }

    /** Moves the window, kept on the display under FLAG_WINDOW_EDGE_LIMITS_ENABLE. */
    public void move(int x, int y) {
        StandOutLayoutParams params = getLayoutParams();
        if ((flags & StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE) != 0) {
            x = Math.max(0, Math.min(x, displayWidth - params.width));
            y = Math.max(0, Math.min(y, displayHeight - params.height));
        }
        params.x = x;
        params.y = y;
        service.updateViewLayout(id, params);
    }

    /**
     * Resizes the window keeping the ratio (FLAG_WINDOW_ASPECT_RATIO_ENABLE), the min and max sizes
     * (a max of 0 means none) and, under FLAG_WINDOW_EDGE_LIMITS_ENABLE, the display's size, then
     * moves it back inside the display.
     */
    public void resize(int width, int height) {
        StandOutLayoutParams params = getLayoutParams();
        boolean keepRatio = (flags & StandOutFlags.FLAG_WINDOW_ASPECT_RATIO_ENABLE) != 0 && ratio > 0;
        if (keepRatio)
            height = (int) (width / ratio);
        int maxWidth = params.maxWidth > 0 ? params.maxWidth : Integer.MAX_VALUE;
        int maxHeight = params.maxHeight > 0 ? params.maxHeight : Integer.MAX_VALUE;
        if ((flags & StandOutFlags.FLAG_WINDOW_EDGE_LIMITS_ENABLE) != 0) {
            maxWidth = Math.min(maxWidth, displayWidth);
            maxHeight = Math.min(maxHeight, displayHeight);
        }
        int w = Math.max(params.minWidth, Math.min(width, maxWidth));
        int h = Math.max(params.minHeight, Math.min(height, maxHeight));
        if (keepRatio) {
            // The clamped side leads and the other follows the ratio.
            if (w != width || h == height)
                h = (int) (w / ratio);
            else
                w = (int) (h * ratio);
        }
        params.width = w;
        params.height = h;
        move(params.x, params.y);
    }

    /**
     * A touch down focuses the window and a touch outside unfocuses it. Under
     * FLAG_WINDOW_PINCH_RESIZE_ENABLE two fingers resize the window by their change in distance.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN)
            onFocus(true);
        else if (action == MotionEvent.ACTION_OUTSIDE)
            onFocus(false);
        if ((flags & StandOutFlags.FLAG_WINDOW_PINCH_RESIZE_ENABLE) != 0 && event.getPointerCount() == 2) {
            float distance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                pinchDistance = distance;
                pinchWidth = getLayoutParams().width;
                pinchHeight = getLayoutParams().height;
            } else if (action == MotionEvent.ACTION_MOVE && pinchDistance > 0) {
                float scale = distance / pinchDistance;
                resize((int) (pinchWidth * scale), (int) (pinchHeight * scale));
                service.onResize(id, this, this, event);
            }
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /** A focused window's key events go to onKeyEvent first; true consumes them. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (focused() && service.onKeyEvent(id, this, event))
            return true;
        return super.dispatchKeyEvent(event);
    }
}
