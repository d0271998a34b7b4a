/*
 * Reorders tracks by touch. A long press while editing records the pressed row, and each move over
 * another row takes that track out of the adapter's mTracks, inserts it at the row under the
 * finger and notifies the adapter. Lifting or cancelling ends the drag, and setEditing also drops
 * any drag under way.
 */
package cylenix.apps.androida;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.json.JSONObject;

// A ListView of a StableArrayAdapter's tracks: while editing, a long press picks a track up
// and dragging it over the other rows moves it there.
public class DynamicListView extends ListView {
	
	private boolean mIsEditing;
	/**
	 * Row being dragged, or INVALID_POSITION when no drag is under way.
	 */
	private int mDragPosition = INVALID_POSITION;
	
	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (!mIsEditing) {
					// Returning false lets the long press behave as usual outside editing.
					return false;
				}
				mDragPosition = position;
				return true;
			}
		});
	}
	
	public void setEditing(boolean isEditing) {
		mIsEditing = isEditing;
		mDragPosition = INVALID_POSITION;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without a drag, touches scroll and click as in any ListView.
		if (mDragPosition == INVALID_POSITION) {
			return super.onTouchEvent(event);
		}
		
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				int position = pointToPosition((int) event.getX(), (int) event.getY());
				if (position != INVALID_POSITION && position != mDragPosition) {
					StableArrayAdapter adapter = (StableArrayAdapter) getAdapter();
					// Remove then insert keeps the list's size: dragging row 4 onto row 2 shifts
					// rows 2 and 3 down by one.
					JSONObject track = adapter.mTracks.remove(mDragPosition);
					adapter.mTracks.add(position, track);
					mDragPosition = position;
					adapter.notifyDataSetChanged();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDragPosition = INVALID_POSITION;
				break;
		}
		// Every event is consumed during a drag, so the list doesn't scroll under the finger.
		return true;
	}
}
