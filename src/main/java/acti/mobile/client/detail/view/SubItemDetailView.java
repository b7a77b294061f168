package acti.mobile.client.detail.view;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.data.struct.DataManager;
import acti.data.struct.DisplayMode;
import acti.data.struct.ExtendedDevice;
import acti.data.struct.Filter;
import acti.data.struct.Item;
import acti.tool.listener.OnHttpGetListener;
import acti.tool.listener.PlaybackUILockListener;
import acti.tool.listener.ViewPagerChangedListener;
import acti.tool.view.GlobalMenuList;
import acti.tool.view.TouchableViewPager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The detail screen of one item of an extended device (a reader, station, plate camera, DI or
 * DO), opened from a notification or from the item button of its device. It shows the item's
 * camera or its event list, live or in playback, and returns the playback time it ended at as
 * "evenetTime".
 */
public class SubItemDetailView extends JActivity implements View.OnClickListener, ViewPagerChangedListener,
		PlaybackUILockListener, OnHttpGetListener
{
	private Item item;
	private DetailView.Mode mode;
	private DetailViewContent content;
	private TouchableViewPager pager;
	private GlobalMenuList mGlobalMenuList;
	private boolean isShowing;
	private boolean isUILocked;
	private long startTime;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_view_slide);

		Intent intent = getIntent();
		ExtendedDevice extendedDevice = DataManager.getInstance().getExtendedDeviceConfig().get(intent.getStringExtra("Extended Device id"));
		if (extendedDevice != null)
		{
			item = extendedDevice.getItem(intent.getStringExtra("Item id"));
		}
		if (item == null)
		{
			finish();
			return;
		}
		mode = intent.getIntExtra("Mode Index", DetailView.Mode.Live.ordinal()) == DetailView.Mode.Playback.ordinal() ? DetailView.Mode.Playback : DetailView.Mode.Live;
		startTime = intent.getLongExtra("evenetTime", System.currentTimeMillis() - 15000L);

		((TextView) findViewById(R.id.title)).setText(extendedDevice.getName() + " " + item.getName());
		int[] unused = { R.id.global_menu, R.id.channel_preview_switch, R.id.channel_preview_search, R.id.export_video,
				R.id.send_notification, R.id.display_mode_switch };
		for (int id : unused)
		{
			View view = findViewById(id);
			if (view != null)
				view.setVisibility(View.GONE);
		}
		findViewById(R.id.back).setOnClickListener(this);
		View playback = findViewById(R.id.playback);
		if (item.getParent().getExtendedDevicePermission().Playback)
		{
			playback.setVisibility(View.VISIBLE);
			playback.setOnClickListener(this);
			playback.setActivated(mode == DetailView.Mode.Playback);
		}
		else
		{
			playback.setVisibility(View.GONE);
		}

		mGlobalMenuList = new GlobalMenuList(this);
		pager = (TouchableViewPager) findViewById(R.id.pager);
		pager.init(getSupportFragmentManager(), this);
	}

	@Override
	public Fragment getItem(int containerId, int index)
	{
		String tag = "SubItem:" + item.getParent().getId() + "," + item.getId();
		boolean isEvent = item.getDefaultDisplayMode() == DisplayMode.Event;
		Item.ItemType type = item.getItemType();
		boolean isNetworkDIO = type == Item.ItemType.DI || type == Item.ItemType.DO;
		if (isEvent && isNetworkDIO)
		{
			content = NetworkDIODetailViewContent.newInstance(this, R.layout.networkdio_detail_view_content, getSupportFragmentManager(), containerId, tag);
		}
		else if (isEvent && type == Item.ItemType.Station)
		{
			content = ParkListModeDetailViewContent.newInstance(this, R.layout.carpark_list_detail_view_content, getSupportFragmentManager(), containerId, tag);
		}
		else if (isEvent && type == Item.ItemType.Reader)
		{
			content = AccessListModeDetailViewContent.newInstance(this, R.layout.access_list_detail_view_content, getSupportFragmentManager(), containerId, tag);
		}
		else if (isEvent && type == Item.ItemType.PlateCamera)
		{
			content = LicensePlateListModeDetailViewContent.newInstance(this, R.layout.plate_list_detail_view_content, getSupportFragmentManager(), containerId, tag);
		}
		else
		{
			content = VideoModeDetailViewContent.newInstance(this, isNetworkDIO ? R.layout.linked_device_detail_view_content : R.layout.camera_detail_view_content,
					getSupportFragmentManager(), containerId, tag);
		}
		content.setOnHttpGetListener(this);
		content.setPlaybackUILockListener(this);
		content.setFilter(item.getFilter() != null ? item.getFilter() : new Filter(item));
		content.setlistIndex(getIntent().getIntExtra("ListIndex", 0));
		content.setlistIndexkey(item.getParent().getId() + "," + item.getId());
		content.setGlobalMenuList(mGlobalMenuList);
		content.initView(item, mode);
		startContent();
		return content;
	}

	private void startContent()
	{
		if (content == null || isShowing)
			return;
		content.setParameter(null, mode, null);
		content.startShow(mode, mode == DetailView.Mode.Live ? 0 : startTime);
		pager.setPTZHandler(content.getPTZHandler());
		isShowing = true;
	}

	private void stopContent()
	{
		if (content == null || !isShowing)
			return;
		if (mode == DetailView.Mode.Playback)
			startTime = content.getPlaybackCurrentTime();
		content.stop(mode);
		isShowing = false;
	}

	@Override
	public int getCount()
	{
		return item == null ? 0 : 1;
	}

	@Override
	public void onPageSelected(Fragment fragment, int index)
	{
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (content != null)
		{
			content.initView(item, mode);
			startContent();
		}
	}

	@Override
	protected void onPause()
	{
		stopContent();
		super.onPause();
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == R.id.back)
		{
			onBackPressed();
		}
		else if (v.getId() == R.id.playback)
		{
			if (isUILocked || content == null)
				return;
			stopContent();
			if (mode == DetailView.Mode.Live)
			{
				mode = DetailView.Mode.Playback;
				startTime = System.currentTimeMillis() - 15000L;
			}
			else
			{
				mode = DetailView.Mode.Live;
			}
			v.setActivated(mode == DetailView.Mode.Playback);
			content.initView(item, mode);
			startContent();
		}
	}

	@Override
	public void onBackPressed()
	{
		Intent data = new Intent();
		if (content != null && mode == DetailView.Mode.Playback)
		{
			data.putExtra("evenetTime", isShowing ? content.getPlaybackCurrentTime() : startTime);
		}
		setResult(Activity.RESULT_OK, data);
		super.onBackPressed();
	}

	@Override
	public void LockUI(int action)
	{
		isUILocked = true;
	}

	@Override
	public void UnLockUI()
	{
		isUILocked = false;
	}

	@Override
	public boolean getLockUIStatus()
	{
		return isUILocked;
	}

	@Override
	public void onFinished(String command, boolean isSuccess)
	{
		UnLockUI();
	}
}
