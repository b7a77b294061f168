package acti.tool.Adapter;

import android.content.Context;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearLayoutManager that survives a layout pass run while rows are being inserted or removed
 * by range (the list mode's expand and collapse): the inconsistency RecyclerView reports then is
 * logged instead of crashing, and the next pass lays the rows out again.
 */
public class ExtandLinearLayoutManager extends LinearLayoutManager {

    private static final String TAG = "ExtandLinearLayoutManager";

    public ExtandLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "onLayoutChildren: " + e.getMessage());
        }
    }
}
