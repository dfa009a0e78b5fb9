/*
 * Stand-in for the MultiDirectionSlidingDrawer widget, which no registry here serves.
 * A plain drawer written from the project's callers: its children are stacked in layout order
 * (android:orientation, vertical by default, so the order of handle and content gives the
 * direction); app:handle and app:content name the two children. Closed, the content is hidden;
 * a tap on the handle opens or closes it while the drawer is enabled. No fling or animation.
 */
package it.sephiroth.demo.slider.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.galberio.sappasportlog.R;

public class MultiDirectionSlidingDrawer extends LinearLayout {

	/**
	 * Called when the drawer has been opened.
	 */
	public interface OnDrawerOpenListener {
		void onDrawerOpened();
	}

	/**
	 * Called when the drawer has been closed.
	 */
	public interface OnDrawerCloseListener {
		void onDrawerClosed();
	}

	private final int handleId;
	private final int contentId;
	private View content;
	private boolean opened;
	private OnDrawerOpenListener onDrawerOpenListener;
	private OnDrawerCloseListener onDrawerCloseListener;

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.orientation });
		setOrientation(a.getInt(0, VERTICAL));
		a.recycle();
		a = context.obtainStyledAttributes(attrs, R.styleable.MultiDirectionSlidingDrawer);
		handleId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_handle, 0);
		contentId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_content, 0);
		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		View handle = findViewById(handleId);
		content = findViewById(contentId);
		if (handle == null || content == null) {
			throw new IllegalStateException("MultiDirectionSlidingDrawer needs children with the ids given by its handle and content attributes");
		}
		handle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isEnabled()) {
					if (opened) {
						close();
					} else {
						open();
					}
				}
			}
		});
		content.setVisibility(View.GONE);
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener onDrawerOpenListener) {
		this.onDrawerOpenListener = onDrawerOpenListener;
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener onDrawerCloseListener) {
		this.onDrawerCloseListener = onDrawerCloseListener;
	}

	public boolean isOpened() {
		return opened;
	}

	public void open() {
		if (opened) {
			return;
		}
		opened = true;
		content.setVisibility(View.VISIBLE);
		if (onDrawerOpenListener != null) {
			onDrawerOpenListener.onDrawerOpened();
		}
	}

	public void close() {
		if (!opened) {
			return;
		}
		opened = false;
		content.setVisibility(View.GONE);
		if (onDrawerCloseListener != null) {
			onDrawerCloseListener.onDrawerClosed();
		}
	}
}
