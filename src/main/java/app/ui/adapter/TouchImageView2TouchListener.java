/*
 * Drives panning for TouchImageView2. Every event goes first to the view's scale and gesture
 * detectors, so pinch and double tap are handled there, and one-finger dragging is handled here.
 * ACTION_DOWN (0) records the start point and sets touchMode to 1. ACTION_MOVE (2) translates the
 * matrix only while the mode is 1, ACTION_UP (1) ends the drag and may count as a click, and
 * ACTION_POINTER_UP (6) resets the mode so a lifted second finger doesn't pan. The matrix is
 * applied and the view redrawn after every event, and returning true consumes all touches.
 */
package app.ui.adapter;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import com.cyrotia.audioguide.ui.adapters.hotels.TouchImageView2;

public final class TouchImageView2TouchListener implements View.OnTouchListener {
	public final TouchImageView2 view;

	public TouchImageView2TouchListener(TouchImageView2 touchImageView2) {
		this.view = touchImageView2;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent motionEvent) {
		this.view.scaleDetector.onTouchEvent(motionEvent);
		this.view.gestureDetector.onTouchEvent(motionEvent);
		PointF point = new PointF(motionEvent.getX(), motionEvent.getY());
		int action = motionEvent.getAction();
		if (action != 0) {
			if (action != 1) {
				if (action != 2) {
					if (action == 6) {
						this.view.touchMode = 0;
					}
				} else if (this.view.touchMode == 1) {
					float dx = point.x - this.view.startPoint.x;
					float dy = point.y - this.view.startPoint.y;
					// An axis is locked when the zoomed content fits the view. Example: content
					// 400 wide at zoom 1.5 is 600, which is not more than a 720 view width, so dx
					// becomes 0.
					if (this.view.contentWidth * this.view.currentZoom <= this.view.viewWidth) {
						dx = 0.0f;
					}
					if (this.view.contentHeight * this.view.currentZoom <= this.view.viewHeight) {
						dy = 0.0f;
					}
					// A vertical drag keeps the parent from intercepting, so a scrolling container
					// doesn't take over the gesture; ACTION_UP releases this.
					if (dy != 0.0f) {
						this.view.getParent().requestDisallowInterceptTouchEvent(true);
					}
					this.view.matrix.postTranslate(dx, dy);
					TouchImageView2 touchImageView2 = this.view;
					// Images shown rotated to fit the orientation are not clamped while dragging
					if (!((touchImageView2.orientation == 2 && touchImageView2.aspectRatio > 1.2f && !touchImageView2.noRotation) || (touchImageView2.orientation == 1 && touchImageView2.aspectRatio < 0.8f && !touchImageView2.noRotation))) {
						touchImageView2.clampToBounds();
					}
					// startPoint moves with each event so every translation is the delta since the
					// previous one, while lastPoint stays at the down position for the tap test.
					this.view.startPoint.set(point.x, point.y);
				}
			} else {
				this.view.touchMode = 0;
				this.view.getParent().requestDisallowInterceptTouchEvent(false);
				int distanceX = (int) Math.abs(point.x - this.view.lastPoint.x);
				int distanceY = (int) Math.abs(point.y - this.view.lastPoint.y);
				// The check uses total movement since the down event, truncated to whole pixels.
				// Example: a down at (100, 100) and an up at (102.8, 101) give 2 and 1, so
				// performClick runs.
				if (distanceX < 3 && distanceY < 3) {
					this.view.performClick();
				}
			}
		} else {
			this.view.startPoint.set(point);
			this.view.lastPoint.set(this.view.startPoint);
			this.view.touchMode = 1;
		}
		this.view.setImageMatrix(this.view.matrix);
		this.view.invalidate();
		return true;
	}
}
