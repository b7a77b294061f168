/*
 * A RecyclerView decoration that adds gaps around items based on their adapter view type. Type 3
 * items get `dividerWidth` on the left, right and bottom, type 1 items only at the bottom, and
 * other types get none. `onDraw` only calls super, so what shows in the gaps is whatever lies
 * behind the items.
 */
package acti.tool.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridDividerItemDecoration extends RecyclerView.ItemDecoration {

    private Paint mPaint;

    private int mDividerWidth;


    public GridDividerItemDecoration(int dividerWidth, int color) {

        this.mDividerWidth = dividerWidth;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        mPaint.setColor(color);

        mPaint.setStyle(Paint.Style.FILL);

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildAdapterPosition(view);

        // Reads the view type through the adapter, so the RecyclerView must have an adapter set
        // when it lays out.
        int type=parent.getAdapter().getItemViewType(position);

        // With `dividerWidth` 4, a type 3 item is inset by 4 px on the left, right and bottom,
        // with nothing on top.
        if(type==3) {
            //垂直畫線
            outRect.left =mDividerWidth;

            outRect.right =mDividerWidth;

            outRect.bottom =mDividerWidth; //畫下面的線
        }else if(type==1){
            outRect.bottom =mDividerWidth;
        }



    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
    }

}
