/*
 * Shows the unread alarm notifications stored in the database in an AlertDialog with a ViewPager
 * page for each message. show reloads the list, resizes the per-page view arrays, builds the
 * dialog on first use and rebuilds every page. When the current page is created or selected,
 * getSnapshot draws the stored thumbnail, shows a failure image, or starts one
 * NotificationSnapShotDownloadTool. Any earlier tool is stopped first, so only one runs at a time.
 * The tool calls onSnapshotDataReceived, which decodes into the shared bitmap field, saves the
 * bytes and posts to MyHandler; the handler draws the bitmap only if the current page still shows
 * that message.
 */
package acti.tool.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.util.JUtil;
import acti.data.struct.NotificationMessage;
import acti.mobile.client.notification.ActivityDispatcher;
import acti.tool.db.NotificationMsgDBHelper;
import acti.tool.db.SiteDBHelper;
import acti.tool.listener.NotificationSnapshotListener;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zendeza.connection.NotificationSnapShotDownloadTool;
import com.zendeza.data.UrlManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 警報訊息 dialog
 */
public class NotificationDialog implements NotificationSnapshotListener, android.content.DialogInterface.OnClickListener, DialogInterface.OnDismissListener {
    /**
     * Context
     */
    private Context context;
    /**
     * 警報訊息 dialog
     */
    private AlertDialog dialog;
    /**
     * 切換頁面 Adapter
     */
    private SlidePagerAdapter adapter;
    /**
     * 警報訊息 dialog 內的畫面左右滑動頁面
     */
    private ViewPager pager;
    /**
     * 滑動頁面左邊箭頭
     */
    private ImageView leftArrow;
    /**
     * 滑動頁面右邊箭頭
     */
    private ImageView rightArrow;
    /**
     * 拿來只放不同時間 DB 的 Notification Data
     */
    private ArrayList<NotificationMessage> data;
    /**
     * At most one download tool exists; show, getSnapshot and onSnapshotDataReceived each stop and
     * drop it before going on.
     */
    private NotificationSnapShotDownloadTool snapShotDownloadTool;
    /**
     * 顯示 Dialog
     */
    private final int showDialog = 0;
    /**
     * 取得 bitmap
     */
    private final int bitmapReceived = 1;
    /**
     * Created in the constructor with the no-argument Handler constructor, so messages run on the
     * constructing thread's looper.
     */
    private MyHandler myHandler;
    /**
     * Thumnail bitmap
     */
    private Bitmap bitmap;
    /**
     * 顯示 Thumnail ImageView
     */
    private ImageView[] img;
    /**
     * 顯示 Thumnail 的 Loading 圖案
     */
    private ProgressBar[] loading;
    /**
     * ImageView 長寬
     */
    private int width = 0;
    /**
     * Image size computed by the first laid-out page, reused by pages created later.
     */
    private RelativeLayout.LayoutParams img_params;
    private NotificationMsgDBHelper dbHelper;
    private SiteDBHelper mSiteDBHelper;
    /**
     * When false, initView gives the window the system-alert type so it can appear over other
     * apps.
     */
    private boolean mIsScreenLock;

    /**
     * Only data sources are set up here; the dialog and pager are built on the first show.
     */
    public NotificationDialog(Context context, boolean isScreenLock) {
        this.context = context;
        myHandler = new MyHandler();
        data = new ArrayList<>();
        dbHelper = NotificationMsgDBHelper.getInstance(context);
        mSiteDBHelper = new SiteDBHelper(context);
        this.mIsScreenLock = isScreenLock;
    }


    /**
     * 從資料庫取得未讀資料並更新、顯示 Dialog
     */

    public void show(android.content.DialogInterface.OnDismissListener o) {
        // Stops any running download and discards queued bitmap messages before the list is
        // replaced.
        if (null != snapShotDownloadTool) {
            snapShotDownloadTool.stop();
            snapShotDownloadTool = null;
        }
        myHandler.removeMessages(bitmapReceived);
        // img and loading are reallocated to the new list size before the pages are rebuilt,
        // because instantiateItem stores into them by position.
        data = dbHelper.getLastUnReadData();
        img = new ImageView[data.size()];
        loading = new ProgressBar[data.size()];
        // The dialog is built only once; later calls reuse it with fresh data.
        if (dialog == null) {
            initView();
        }

        // Because getItemPosition returns POSITION_NONE, this call recreates every page from the
        // new list.
        adapter.notifyDataSetChanged();
        pager.setCurrentItem(0, false);
        // The caller's listener replaces the one set in initView.
        dialog.setOnDismissListener(o);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * 建立警報訊息 dialog
     */
    public void initView() {
        View contentView = LayoutInflater.from(context).inflate(
                R.layout.notification_dialog, null);

        pager = (ViewPager) contentView.findViewById(R.id.viewPager);
        leftArrow = (ImageView) contentView.findViewById(R.id.left);
        rightArrow = (ImageView) contentView.findViewById(R.id.right);
        adapter = new SlidePagerAdapter();
        pager.setAdapter(adapter);
        pager.setCurrentItem(0, false);
        pager.setOnPageChangeListener(new PageChangedListener());

        AlertDialog.Builder builder;
        builder = new android.app.AlertDialog.Builder(context,
                android.app.AlertDialog.THEME_DEVICE_DEFAULT_DARK);

        builder.setTitle(R.string.app_name);
        builder.setPositiveButton(R.string.open, this);
        builder.setNegativeButton(R.string.close, null);
        builder.setView(contentView);

        dialog = builder.create();
        // The window is made translucent and allowed to show over the lock screen; the
        // system-alert type is added only when not in screen-lock mode.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.format = PixelFormat.TRANSPARENT;
        if (!mIsScreenLock) {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        params.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;

        dialog.getWindow().setAttributes(params);
        // Touching outside does not close the dialog, but the back key does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);
        dialog.setOnDismissListener(this);
    }

    /**
     * 判斷點開來自的site是否為ssl
     */
    private boolean getSiteSSL(String siteID) {


        // Requires the site row to exist: the first row is read, and its SSL column equal to 1
        // means SSL.
        Cursor mCursor = mSiteDBHelper.selectSiteTable(siteID);
        mCursor.moveToPosition(0);
        boolean issitessl = false;
        if (mCursor.getInt(mCursor.getColumnIndex("SSL")) == 1) {
            issitessl = true;
        }

        mCursor.close();

        Log.e("devlog", "ssl:" + issitessl);

        return issitessl;


    }

    /**
     * 依照 警報訊息 顯示的頁碼顯示不同的 Thumnail Bitmap
     *
     * @param index 頁碼
     */
    public void getSnapshot(int index) {

        // Switching pages cancels a download still running for the previous page.
        if (null != snapShotDownloadTool) {
            snapShotDownloadTool.stop();
            snapShotDownloadTool = null;
        }

        // A null slot means the page has not been created yet, so nothing is loaded.
        if (img[index] != null) {
            byte[] snapshot = data.get(index).snapshot;
            // A null snapshot means no attempt has been made yet; an empty array records an
            // earlier failure.
            if (snapshot == null) {
                // Downloads are tried only for events under 1,800,000 ms (30 minutes) old; older
                // events, and events with no usable URL, are marked failed at once.
                if (System.currentTimeMillis() - data.get(index).eventTime < 1800000) {
                    if (!getURL(index).equals("")) {
                        // The site's SSL setting is written to the static UrlManager flag and also
                        // passed to the tool.
                        UrlManager.UseSSLConnection = getSiteSSL(data.get(index).siteID);
                        snapShotDownloadTool = new NotificationSnapShotDownloadTool(UrlManager.UseSSLConnection, getURL(index), data.get(index).siteAccount, data.get(index).sitePassword, this, data.get(index).notifyDBIndex, data.get(index));
                        snapShotDownloadTool.start();
                    } else {
                        setSnapshotNull(index);
                    }
                } else {
                    setSnapshotNull(index);
                }
            } else {

                // Stored bytes are decoded in place with no network call; an empty array shows the
                // failure image on grey.
                if (!snapshot.equals(new byte[]{}) && snapshot.length != 0) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(snapshot, 0, snapshot.length);
                    img[index].setImageBitmap(bitmap);
                } else {
                    img[index].setImageResource(R.drawable.notify_imag_catch_fail);
                    img[index].setBackgroundColor(Color.parseColor("#808080"));
                }

                // The spinner is hidden in both branches.
                loading[index].setVisibility(View.GONE);
            }
        }
    }

    /**
     * 取得下載 Thumnail 的 URL
     */
    private String getURL(int index) {
        // An empty result tells getSnapshot there is nothing to download.
        String url = "";

        // Cam, VideoServer and ERC server types use the ERC snapshot URL with credentials and
        // channel. Other types request an event-time snapshot of a square size.
        if (data.get(index).siteServerType.contains("Cam") || data.get(index).siteServerType.contains("VideoServer") || data.get(index).siteServerType.contains("ERC")) {
            url = UrlManager.getInstance().getERCSnapshotUrl(data.get(index).siteIP, data.get(index).sitePort, data.get(index).siteAccount, data.get(index).sitePassword, data.get(index).channel);
        } else {
            // Before the image width is known the size is "200x200"; after that it comes from
            // getResolution.
            String resolution = "200";
            if (width != 0) {
                resolution = getResolution(width);
            }
            // 若 channelType 包含 Camera
            if (data.get(index).channelType.contains("Camera")) {
                url = UrlManager.getInstance().getNotifiSnapshotUrl(data.get(index).siteIP, data.get(index).sitePort, data.get(index).channel, String.valueOf(data.get(index).eventTime), resolution + "x" + resolution);

                // 若 channelType 包含 POS
            } else if (data.get(index).channelType.contains("POS") && !data.get(index).channelLink.equals("")) {
                url = UrlManager.getInstance().getNotifiSnapshotUrl(data.get(index).siteIP, data.get(index).sitePort, data.get(index).channelLink, String.valueOf(data.get(index).eventTime), resolution + "x" + resolution);

                // 若 channelType 包含 ExtendedDevice Link
            } else if (data.get(index).channelType.contains("ExtendedDevice") && !data.get(index).ItemID.equals("")) {
                if (!data.get(index).ItemLink.equals("")) {
                    url = UrlManager.getInstance().getNotifiSnapshotUrl(data.get(index).siteIP, data.get(index).sitePort, data.get(index).ItemLink, String.valueOf(data.get(index).eventTime), resolution + "x" + resolution);
                }

                // 若 channelType 包含 ExtendedDevice Not Link
            } else if (data.get(index).channelType.contains("ExtendedDevice")) {
                if (!data.get(index).channelLink.equals("")) {
                    url = UrlManager.getInstance().getNotifiSnapshotUrl(data.get(index).siteIP, data.get(index).sitePort, data.get(index).channelLink, String.valueOf(data.get(index).eventTime), resolution + "x" + resolution);
                }

            }

        }


        return url;
    }

    public String getResolution(int width) {
        // Rounds down to a multiple of 4, e.g. 347 - 3 = 344, giving the size "344x344".
        int resolution = width - (width % 4);
        return String.valueOf(resolution);

    }

    /**
     * 若無法取得檢視圖，則填下預設圖片
     */
    private void setSnapshotNull(int index) {

        // The empty array is saved to the database and to the message, so later views skip the
        // download and show the failure image directly.
        ContentValues values = new ContentValues();
        byte[] snapshot = new byte[]{};

        values.put("SNAPSHOT_DATA", snapshot);
        data.get(index).snapshot = snapshot;
        dbHelper.updateData(data.get(index).notifyDBIndex, values);

        img[index].setImageResource(R.drawable.notify_imag_catch_fail);
        img[index].setBackgroundColor(Color.parseColor("#808080"));
        loading[index].setVisibility(View.GONE);
    }

    /**
     * 設定 Thumnail 左右方向箭頭顯示或隱藏
     *
     * @param index 頁碼
     */
    private void adjustArrow(int index) {
        // For three pages: page 0 shows only the right arrow, page 2 only the left, and page 1
        // both.
        if (data.size() <= 1) {
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
        } else if (index == 0) {
            leftArrow.setVisibility(View.INVISIBLE);
            rightArrow.setVisibility(View.VISIBLE);
        } else if (index == (data.size() - 1)) {
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.INVISIBLE);
        } else {
            leftArrow.setVisibility(View.VISIBLE);
            rightArrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Safe to call before the first show; setListenerNull, setCurrentItem and getCurrentItem
     * instead need initView to have run.
     */
    public void Dissmiss() {
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void setListenerNull() {
        dialog.setOnDismissListener(null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Called only by the Open button, because Close has no listener. The message used is the
        // one on the current page.
        dialog.dismiss();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, ActivityDispatcher.class);
        intent.putExtra("isFromNotifi", true);
        intent.putExtra("Site_id", data.get(pager.getCurrentItem()).siteID);
        intent.putExtra("NotifyDBIndex", data.get(pager.getCurrentItem()).notifyDBIndex);
        intent.putExtra("NotificationID", data.get(pager.getCurrentItem()).notificationID);
        context.startService(intent);

    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }

    /**
     * Called by the download tool with the fetched bytes, the row index and the message the
     * download was started for.
     */
    @Override
    public void onSnapshotDataReceived(byte[] data, String notifyDBIndex, NotificationMessage notificationMessage) {

        if (null != snapShotDownloadTool) {
            snapShotDownloadTool.stop();
            snapShotDownloadTool = null;
        }
        // A failed download gives no bytes; the empty array stored below marks "no image".
        if (data == null) {
            data = new byte[]{};
        }
        // Data over 1,048,576 bytes is first decoded at half width and half height.
        if (data.length > 1048576) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inInputShareable = true;
            options.inPurgeable = true;
            options.inSampleSize = 2;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } else {

            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        // If the page width is known and smaller, the raw bytes are decoded again with a
        // whole-number sample size. For example, an 800 px bitmap and a width of 344 give 800 /
        // 344 = 2, so it is decoded at 400 px.
        if (bitmap != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inInputShareable = true;
            options.inPurgeable = true;

            if (this.width != 0 && this.width < bitmap.getWidth()) {
                options.inSampleSize = bitmap.getWidth() / this.width;
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }
        }

        // The raw bytes are saved, not the scaled bitmap. The in-memory entry updated is the
        // notification the download was started for, while the DB row is chosen by notifyDBIndex.
        ContentValues values = new ContentValues();
        values.put("SNAPSHOT_DATA", data);
        notificationMessage.snapshot = data;
        dbHelper.updateData(notifyDBIndex, values);

        // The bitmap goes out through myHandler and lands on the current page only if that page
        // is still the notification it was downloaded for.
        Message msg = new Message();
        msg.what = bitmapReceived;
        msg.obj = notificationMessage;
        // The bitmap field is shared; the handler reads it later, so a newer decode overwrites it
        // first.
        myHandler.sendMessage(msg);
    }

    /**
     * Builds one page for each message in data, holding its texts, thumbnail and loading spinner.
     */
    private class SlidePagerAdapter extends PagerAdapter {

        private SlidePagerAdapter() {

        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Each page records its ImageView and ProgressBar in img and loading at its position,
            // for getSnapshot and the handler.
            View layout = LayoutInflater.from(context).inflate(R.layout.notification_dialog_item, null);

            TextView eventTime = (TextView) layout.findViewById(R.id.eventTime);
            TextView event = (TextView) layout.findViewById(R.id.event);
            TextView site = (TextView) layout.findViewById(R.id.site);
            TextView device_name = (TextView) layout.findViewById(R.id.device_name);
            TextView sender_name = (TextView) layout.findViewById(R.id.sender_name);
            TextView description = (TextView) layout.findViewById(R.id.description);
            img[position] = (ImageView) layout.findViewById(R.id.notify_image);

            loading[position] = (ProgressBar) layout.findViewById(R.id.loading);
            eventTime.setText(new SimpleDateFormat(
                    "yyyy/MM/dd HH:mm:ss").format(new Date(data.get(position).eventTime)));
            event.setText(String.valueOf(data.get(position).title));
            site.setText(String.valueOf(data.get(position).siteName));
            device_name.setText(String.valueOf(data.get(position).channelName));
            sender_name.setText(data.get(position).identifyInfo);
            description.setText(data.get(position).description.replace("\r\n", "").replace("\n", ""));
            img[position].setBackgroundColor(Color.BLACK);
            img[position].setClickable(false);
            // The first page to be created sizes the images after layout: a third of the pager
            // width, at least 115 dp, e.g. 1080 px gives 360. The pager height is then that width
            // plus 20 dp.
            if (width == 0) {
                final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) img[position].getLayoutParams();
                final RelativeLayout.LayoutParams page_params = (RelativeLayout.LayoutParams) pager.getLayoutParams();

                img[position].post(new Runnable() {

                    @Override
                    public void run() {
                        width = pager.getWidth() / 3;
                        if (width < JUtil.dip2px(context, 115)) {
                            width = JUtil.dip2px(context, 115);
                        }

                        params.height = width;
                        params.width = width;

                        page_params.height = width + JUtil.dip2px(context, 20);
                        // The new size is applied to the image on the current page; pages created
                        // later take img_params instead.
                        img[pager.getCurrentItem()].setLayoutParams(params);
                        pager.setLayoutParams(page_params);
                        img_params = params;
                    }
                });
            } else {
                img[position].setLayoutParams(img_params);
            }

            // Only the current page starts loading and sets the arrows; neighbouring pages the
            // pager prepares wait for onPageSelected.
            if (pager.getCurrentItem() == position) {
                getSnapshot(position);
                adjustArrow(position);
            }

            container.addView(layout);
            return layout;
        }

        @Override
        public int getItemPosition(Object object) {
            // Treating every page as changed makes notifyDataSetChanged rebuild the whole pager.
            return PagerAdapter.POSITION_NONE;
        }
    }

    /**
     * 檢視圖滑動事件
     */
    private class PageChangedListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            // A queued bitmap for the page being left is dropped before this page loads.
            myHandler.removeMessages(bitmapReceived);
            getSnapshot(position);
            adjustArrow(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

    }

    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Refreshes the pager to page 0 and shows the dialog if it is hidden.
                case showDialog:
                    adapter.notifyDataSetChanged();
                    pager.setCurrentItem(0, false);

                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                    break;
                case bitmapReceived:
                    int index = pager.getCurrentItem();
                    // Compares object identity. If the user has paged away, the bitmap is not
                    // drawn, but the bytes are already stored, so revisiting the page decodes
                    // them.
                    if (msg.obj == data.get(index)) {
                        img[index].setImageBitmap(bitmap);
                        loading[index].setVisibility(View.GONE);
                    }
                    break;

            }
        }
    }

    public void setCurrentItem(int item) {
        pager.setCurrentItem(item, false);
    }

    public int getCurrentItem() {
        return pager.getCurrentItem();
    }

}
