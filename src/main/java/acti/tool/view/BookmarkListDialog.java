/*
 * Shows a list of bookmarks in a CustomDialog and opens the details of the one tapped. setData
 * supplies the list, and show opens the dialog before initView binds the ListView to an adapter
 * that reads the bookmarkList field directly. Tapping a row opens a BookmarkDetailDialogFragment
 * through the activity's fragment manager and then closes the list, so the Context passed in must
 * be an Activity.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.Bookmark;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class BookmarkListDialog implements AdapterView.OnItemClickListener {

    private Context context;
    private CustomDialog bookmarkDialog;
    private ArrayList<Bookmark> bookmarkList = new ArrayList<Bookmark>();
    private ListView listView;
    private BookmarkDetailDialog detailDialog;

    public BookmarkListDialog(Context context, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener cancelListener) {
        this.context = context;
        this.bookmarkDialog = new CustomDialog(context);
        this.bookmarkDialog.setParameters(R.string.bookmark_select_title, R.layout.bookmark_list, listener, cancelListener, false, true);
    }

    /**
     * Keeps the given list itself rather than a copy; the adapter reads this field whenever it
     * counts or draws rows.
     */
    public void setData(ArrayList<Bookmark> b) {
        this.bookmarkList = b;
    }

    public void show() {
        bookmarkDialog.show();
        // Runs after show because the ListView is looked up inside the shown dialog.
        initView();
    }

    public void initView() {
        listView = (ListView) bookmarkDialog.getDialog().findViewById(R.id.bookmarkList);
        // A colour of 0 makes the list background transparent; the divider is one
        // density-independent pixel, converted to pixels by JUtil.
        listView.setBackgroundColor(0);
        listView.setDivider(context.getResources().getDrawable(R.drawable.phone_zero_divider_horizontal_gray));
        listView.setDividerHeight(JUtil.dip2px(context, 1.0F));
        listView.setOnItemClickListener(this);
        MyAdapter adapter = new MyAdapter();
        listView.setAdapter(adapter);
    }

    /**
     * Closes the list only if it is showing, then closes the detail dialog if one is present and
     * showing.
     */
    public void dismiss() {
        if (bookmarkDialog != null && bookmarkDialog.isShow()) {
            bookmarkDialog.dismiss();
        }
        detailDialogDismiss();
    }

    public boolean isShow() {
        if (bookmarkDialog != null) {
            return bookmarkDialog.isShow();
        } else {
            return false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The cast needs the constructor's Context to be an Activity, since its fragment manager
        // hosts the detail fragment.
        BookmarkDetailDialogFragment bookmarkDetailDialogFragment = BookmarkDetailDialogFragment.newInstance(bookmarkList.get(position));
        bookmarkDetailDialogFragment.show(((Activity) context).getFragmentManager().beginTransaction(), "dialog");

        // The list closes once the detail is opened, so only one of the two is on screen.
        bookmarkDialog.dismiss();
    }

    private void detailDialogDismiss() {
        if (detailDialog != null && detailDialog.isShow()) {
            detailDialog.dismiss();
        }
    }

    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return bookmarkList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView mTextView;
            // A new row view keeps its TextView in its tag, so recycled rows can skip
            // findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.bookmarklist_item, null);
                convertView.setMinimumHeight(45);
                mTextView = (TextView) convertView.findViewById(R.id.info);
                convertView.setTag(mTextView);
            } else {
                mTextView = (TextView) convertView.getTag();
            }

            convertView.setBackgroundResource(R.drawable.item_middle_bg);

            // Each row shows the bookmark's time and name, for example "2020/01/02 10:00:00 Door";
            // JUtil then cuts off long text at the end.
            String name = bookmarkList.get(position).Time + " " + bookmarkList.get(position).name;

            mTextView.setText(name);

            JUtil.setTextEllipsizeToEnd(mTextView);

            return convertView;
        }
    }
}
