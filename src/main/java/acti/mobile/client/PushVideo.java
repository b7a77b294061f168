package acti.mobile.client;

import acti.android.ActiveMobileClient.libary.R;
import acti.com.framework.JActivity;
import acti.com.util.JUtil;
import acti.data.struct.DataManager;
import acti.data.struct.GPSAttribute;
import acti.data.struct.PushVideoTransferParameter;
import acti.data.struct.SitesListData;
import acti.data.struct.Source;
import acti.tool.listener.RecordingInfoListener;
import acti.tool.listener.TransferStatusListener;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zendeza.connection.PushVideoTransfer;
import com.zendeza.connection.Transfer;

import java.util.Locale;

/**
 * Shows the phone camera and, while the push button is on, sends its video and sound to the
 * server through PushVideoTransfer, with the phone's uuid and position. With a "SourceId" extra
 * the video goes to that source of a CMS, otherwise to the logged-in site.
 */
public class PushVideo extends JActivity implements View.OnClickListener, TransferStatusListener, RecordingInfoListener {

	private static final int PERMISSION_REQUEST = 1;
	private static final String[] PERMISSIONS = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };

	private static final int STATUS_DISCONNECTED = 0;
	private static final int STATUS_CONNECTED = 1;
	private static final int STATUS_UNSTABLE = 2;

	private PushVideoTransfer mTransfer;
	private TextureView mTextureView;
	private SurfaceView mSurfaceView;
	private PushButton mPushButton;
	private StatusDot mStatusDot;
	private TextView mDurationText;
	private Handler mHandler;

	private boolean mIsPushing;
	private boolean mIsPreviewing;
	private boolean mSurfaceReady;
	private long mPushStartTime;

	private final Runnable mDurationRunnable = new Runnable() {
		@Override
		public void run() {
			if (mIsPushing) {
				long seconds = (System.currentTimeMillis() - mPushStartTime) / 1000;
				mDurationText.setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60));
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler(Looper.getMainLooper());
		initView();

		PushVideoTransferParameter parameter = new PushVideoTransferParameter();
		parameter.context = this;
		parameter.surfaceView = mSurfaceView;
		parameter.textureView = mTextureView;
		parameter.recordingInfoListener = this;
		parameter.transferStatusListener = this;
		parameter.uuid = DataManager.getInstance().getUUID();
		parameter.GPSAttribute = getPosition();

		SitesListData site = DataManager.getInstance().getSitesListData();
		String sourceId = getIntent().getStringExtra("SourceId");
		Source source = sourceId == null ? null : DataManager.getInstance().getSource(sourceId);
		if (source != null) {
			parameter.ip = source.getIP();
			parameter.httpPort = source.getHTTPPort();
			parameter.account = source.getAccount();
			parameter.password = source.getPassword();
		} else {
			parameter.ip = site.LoginHost;
			parameter.httpPort = site.LoginPort;
			parameter.account = site.LoginAccount;
			parameter.password = site.LoginPassword;
		}
		parameter.connectTimeOut = site.TimeoutValue != null ? site.TimeoutValue : "10";

		mTransfer = new PushVideoTransfer(parameter);
	}

	/**
	 * The phone's last known position. Longitude "0" makes the transfer take the phone position
	 * known at connect time; with no phone position at all, "0.0" is sent as it is.
	 */
	private GPSAttribute getPosition() {
		GPSAttribute location = DataManager.getInstance().getMobileLocation();
		if (location != null && location.getLongitude() != null && location.getLatitude() != null) {
			GPSAttribute copy = new GPSAttribute();
			copy.setLatitude(location.getLatitude());
			copy.setLongitude(location.getLongitude());
			return copy;
		}
		GPSAttribute unknown = new GPSAttribute();
		unknown.setLatitude("0");
		unknown.setLongitude(location == null ? "0.0" : "0");
		return unknown;
	}

	private void initView() {
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			mSurfaceView = new SurfaceView(this);
			mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
				@Override
				public void surfaceCreated(@NonNull SurfaceHolder holder) {
					mSurfaceReady = true;
					startPreview();
				}

				@Override
				public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
				}

				@Override
				public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
					mSurfaceReady = false;
				}
			});
			root.addView(mSurfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			mTextureView = new TextureView(this);
			mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
				@Override
				public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
					mSurfaceReady = true;
					startPreview();
				}

				@Override
				public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
				}

				@Override
				public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
					mSurfaceReady = false;
					return true;
				}

				@Override
				public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
				}
			});
			root.addView(mTextureView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		int margin = JUtil.dip2px(this, 12);
		LinearLayout titleBar = new LinearLayout(this);
		titleBar.setOrientation(LinearLayout.HORIZONTAL);
		titleBar.setGravity(Gravity.CENTER_VERTICAL);
		titleBar.setPadding(margin, margin, margin, margin);
		titleBar.setBackgroundColor(0x80000000);

		TextView title = new TextView(this);
		title.setText(R.string.push_video);
		title.setTextColor(Color.WHITE);
		titleBar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

		mStatusDot = new StatusDot(this);
		int dotSize = JUtil.dip2px(this, 12);
		LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dotSize, dotSize);
		dotParams.rightMargin = margin / 2;
		titleBar.addView(mStatusDot, dotParams);

		mDurationText = new TextView(this);
		mDurationText.setTextColor(Color.WHITE);
		mDurationText.setText("00:00:00");
		titleBar.addView(mDurationText);

		root.addView(titleBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));

		mPushButton = new PushButton(this);
		int buttonSize = JUtil.dip2px(this, 64);
		FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		buttonParams.bottomMargin = JUtil.dip2px(this, 24);
		root.addView(mPushButton, buttonParams);
		mPushButton.setOnClickListener(this);

		setContentView(root);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (hasPermissions()) {
			startPreview();
		} else {
			ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_REQUEST);
		}
	}

	@Override
	protected void onPause() {
		stopPush();
		stopPreview();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private boolean hasPermissions() {
		for (String permission : PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
				return false;
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != PERMISSION_REQUEST)
			return;
		if (hasPermissions()) {
			startPreview();
		} else {
			Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private void startPreview() {
		if (mIsPreviewing || !mSurfaceReady || !hasPermissions())
			return;
		mIsPreviewing = true;
		mTransfer.getVideoRecording().startPreview();
	}

	private void stopPreview() {
		if (!mIsPreviewing)
			return;
		mIsPreviewing = false;
		mTransfer.getVideoRecording().stopPreview();
	}

	private void startPush() {
		if (mIsPushing || !mIsPreviewing)
			return;
		mIsPushing = true;
		mPushStartTime = System.currentTimeMillis();
		mTransfer.startTransfer();
		mPushButton.setPushing(true);
		mHandler.post(mDurationRunnable);
	}

	private void stopPush() {
		if (!mIsPushing)
			return;
		mIsPushing = false;
		mTransfer.stopTransfer();
		mPushButton.setPushing(false);
		mHandler.removeCallbacks(mDurationRunnable);
		mStatusDot.setStatus(STATUS_DISCONNECTED);
	}

	@Override
	public void onClick(View v) {
		if (v == mPushButton) {
			if (mIsPushing)
				stopPush();
			else
				startPush();
		}
	}

	@Override
	public void onTransferConnect() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mStatusDot.setStatus(STATUS_CONNECTED);
			}
		});
	}

	@Override
	public void onTransferDisconnect() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mIsPushing && mStatusDot.getStatus() != STATUS_DISCONNECTED) {
					Toast.makeText(PushVideo.this, getString(R.string.connection_failed), Toast.LENGTH_SHORT).show();
				}
				mStatusDot.setStatus(STATUS_DISCONNECTED);
			}
		});
	}

	@Override
	public void onTransferConnectionStatus(final int status) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mIsPushing)
					mStatusDot.setStatus(status == Transfer.Connection_Unstable ? STATUS_UNSTABLE : STATUS_CONNECTED);
			}
		});
	}

	@Override
	public void onTransferFinished(int result) {
	}

	@Override
	public void onRecordingLock() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPushButton.setEnabled(false);
			}
		});
	}

	@Override
	public void onRecordingUnlock() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mPushButton.setEnabled(true);
			}
		});
	}

	@Override
	public void onError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stopPush();
				Toast.makeText(PushVideo.this, getString(R.string.error), Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void onSizeNotEnough() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stopPush();
				Toast.makeText(PushVideo.this, getString(R.string.error), Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Round push button: a red dot while idle, a red square while pushing.
	 */
	private static class PushButton extends View {
		private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private boolean mPushing;

		PushButton(Context context) {
			super(context);
			mRingPaint.setColor(Color.WHITE);
			mRingPaint.setStyle(Paint.Style.STROKE);
			mRingPaint.setStrokeWidth(JUtil.dip2px(context, 3));
			mFillPaint.setColor(Color.RED);
			mFillPaint.setStyle(Paint.Style.FILL);
			setClickable(true);
		}

		void setPushing(boolean pushing) {
			mPushing = pushing;
			invalidate();
		}

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			setAlpha(enabled ? 1.0f : 0.5f);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			float cx = getWidth() / 2f;
			float cy = getHeight() / 2f;
			float radius = Math.min(cx, cy) - mRingPaint.getStrokeWidth();
			canvas.drawCircle(cx, cy, radius, mRingPaint);
			if (mPushing) {
				float half = radius / 2.5f;
				canvas.drawRect(cx - half, cy - half, cx + half, cy + half, mFillPaint);
			} else {
				canvas.drawCircle(cx, cy, radius * 0.75f, mFillPaint);
			}
		}
	}

	/**
	 * Connection state: grey disconnected, green connected, orange unstable.
	 */
	private static class StatusDot extends View {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private int mStatus = STATUS_DISCONNECTED;

		StatusDot(Context context) {
			super(context);
			mPaint.setStyle(Paint.Style.FILL);
		}

		void setStatus(int status) {
			mStatus = status;
			invalidate();
		}

		int getStatus() {
			return mStatus;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (mStatus == STATUS_CONNECTED)
				mPaint.setColor(Color.GREEN);
			else if (mStatus == STATUS_UNSTABLE)
				mPaint.setColor(Color.rgb(0xff, 0xa5, 0x00));
			else
				mPaint.setColor(Color.GRAY);
			canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, mPaint);
		}
	}
}
