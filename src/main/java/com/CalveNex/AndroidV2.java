/*
 * Main viewer screen for a multi-channel video stream. It sizes a preview ImageView from the
 * display, wires 82 buttons (10 PTZ controls, 64 single-channel buttons, 7 multi-channel buttons
 * and one blank), and loads the first saved connection record from an XML history file into
 * StreamData's static fields. Playback goes through one static MEPlayerCore. A background thread
 * polls the player state every 500 ms while IsinPlayerView and ThreadisTrue hold, posting to two
 * handlers on the UI thread: one updates status text, the play/pause buttons and orientation, the
 * other restarts playback on connect or network errors.
 */
package com.CalveNex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.CalveNex.History.ReadXML;
import com.CalveNex.MEPlayerLayer.MEPlayerCore;
import com.CalveNex.MESourceLayer.StreamData;
import com.admob.android.ads.AdListener;
import com.admob.android.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Acts as the touch listener for the channel and PTZ buttons; the OnClickListener method it
 * implements is empty, and real click handling sits in anonymous listeners set up in onCreate.
 */
public class AndroidV2 extends Activity implements OnClickListener,
		OnTouchListener {
	private static final String LOG_TAG = "AndroidV2";
	private ImageButton mPlay;
	private ImageButton mPause;
	private ImageButton mSnap;
	private ImageButton mSettings;
	private ImageButton mGroup;
	private ImageButton mGroup_Back;
	private ImageButton mAbout;
	private TextView mTitle;

	/**
	 * Index layout: 0-9 are PTZ buttons matched to PTZ_List by position, 10-73 select channels
	 * 0-63 (labelled 1-64), 74-80 are group buttons selecting channels 64-70, and 81 is blank and
	 * gets no touch listener.
	 */
	private Button mBtns[] = new Button[82];

	private boolean mIsSel[] = new boolean[82];

	/**
	 * Static, so they can be reached without a reference to this activity; every run of onCreate
	 * replaces them.
	 */
	public static ImageView mImageView;
	public static TextView mStatusBar;

	static final boolean isHasAd = false; // 是否载入广告
	private AdView adView;

	private LinearLayout mCLinear; // CH Linearlayout

	public static final byte ACTION_ZOOMADD = 6;
	public static final byte ACTION_ZOOMReduce = 5;
	public static final byte ACTION_FOCUSADD = 7;
	public static final byte ACTION_FOCUSReduce = 8;
	public static final byte ACTION_Circle_Add = 13;
	public static final byte ACTION_Circle_Reduce = 14;
	public static final byte MD_STOP = 0;
	public static final byte MD_UP = 9;
	public static final byte MD_DOWN = 10;
	public static final byte MD_LEFT = 11;
	public static final byte MD_RIGHT = 12;
	/**
	 * Position i is the command sent for button i in onTouch, so button 0 sends MD_UP (9) and
	 * button 9 sends ACTION_Circle_Reduce (14); the order must match ch1..ch10 in the layout.
	 */
	private int[] PTZ_List = new int[] { MD_UP, MD_DOWN, MD_LEFT, MD_RIGHT,
			ACTION_ZOOMADD, ACTION_ZOOMReduce, ACTION_FOCUSADD,
			ACTION_FOCUSReduce, ACTION_Circle_Add, ACTION_Circle_Reduce };

	public static final int RESULT_SETTINGS = 4;
	public static final int RESULT_SNAP = 5;
	public static String DEF_ADDRESS = "dvr-server.example";

	public static boolean RESULT_AD = false;

	/**
	 * Set to true by myhandler when the player reports state 1 and cleared on state 2; the
	 * snapshot button only works while it is true.
	 */
	public static boolean mIsPlaying = false;
	public static boolean mSnapPicture = false; // /是否照相截图
	/**
	 * Zero-based channel index passed to Player_Start: 0-63 come from the single-channel buttons,
	 * 64-70 from the group buttons.
	 */
	public static short CurrentChannel = 0; // /当前通道
	public static MEPlayerCore mPlayerCore = null;
	/**
	 * While false, the polling thread skips its state reads and messages but keeps sleeping; it is
	 * cleared before opening settings and set again on return.
	 */
	public static boolean IsinPlayerView = true; // /是否在主界面

	/**
	 * Must hold exactly 82 ids in on-screen order, because onCreate fills mBtns[i] from entry i.
	 */
	private int[] IButton_List = new int[] { R.id.ch1, R.id.ch2, R.id.ch3,
			R.id.ch4, R.id.ch5, R.id.ch6, R.id.ch7, R.id.ch8, R.id.ch9,
			R.id.ch10, R.id.ch11, R.id.ch12, R.id.ch13, R.id.ch14, R.id.ch15,
			R.id.ch16, R.id.ch17, R.id.ch18, R.id.ch19, R.id.ch20, R.id.ch21,
			R.id.ch22, R.id.ch23, R.id.ch24, R.id.ch25, R.id.ch26, R.id.ch27,
			R.id.ch28, R.id.ch29, R.id.ch30, R.id.ch31, R.id.ch32, R.id.ch33,
			R.id.ch34, R.id.ch35, R.id.ch36, R.id.ch37, R.id.ch38, R.id.ch39,
			R.id.ch40, R.id.ch41, R.id.ch42, R.id.ch43, R.id.ch44, R.id.ch45,
			R.id.ch46, R.id.ch47, R.id.ch48, R.id.ch49, R.id.ch50, R.id.ch51,
			R.id.ch52, R.id.ch53, R.id.ch54, R.id.ch55, R.id.ch56, R.id.ch57,
			R.id.ch58, R.id.ch59, R.id.ch60, R.id.ch61, R.id.ch62, R.id.ch63,
			R.id.ch64, R.id.ch65, R.id.ch66, R.id.ch67, R.id.ch68, R.id.ch69,
			R.id.ch70, R.id.ch71, R.id.ch72, R.id.ch73, R.id.ch74, R.id.ch75,
			R.id.ch76, R.id.ch77, R.id.ch78, R.id.ch79, R.id.ch80, R.id.ch81,
			R.id.ch82 };

	/**
	 * Index of the page of channel buttons now shown, kept in 0..GroupNum-1; with 4 groups of 4,
	 * paging covers buttons 10-25 (channels 1-16).
	 */
	int mGroupNbr = 0;
	int GroupNum = 4; // 分组个数
	int NumEveryGroup = 4; // 每组CH个数

	/**
	 * Picks LP_S (true) or LP_B (false) when the preview is re-laid out in onResume and
	 * onConfigurationChanged.
	 */
	private boolean mIsOriginImage = true;
	/**
	 * Return value of onTouch for channel and group buttons: false after a press, true after a
	 * release.
	 */
	public boolean flag = false;

	private LinearLayout.LayoutParams LP_FULL;
	private LinearLayout.LayoutParams LP_S = null; // /竖屏 原始
	private LinearLayout.LayoutParams LP_B = null; // /竖屏 拉伸
	private LinearLayout.LayoutParams LP_S_A = null;
	private LinearLayout.LayoutParams LP_B_A = null;

	/**
	 * Both handlers are created inside onCreate on the UI thread, so their handleMessage runs
	 * there even though the polling thread posts to them.
	 */
	private Handler myhandler = null;
	private Handler myhandler1 = null;
	private boolean ThreadisTrue = false;

	// 屏幕宽度（像素）
	int screenWidth = 0;
	// 屏幕高度（像素）
	int screenHeight = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Starts locked to portrait; myhandler switches to sensor orientation once playback starts
		// and back to portrait when it stops.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 获取整机的分辨率
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		// Raw pixel size read while portrait is requested; the comparison below uses it to decide
		// which axis is the long one.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		setContentView(R.layout.main);
		mPlay = (ImageButton) findViewById(R.id.play);
		mPause = (ImageButton) findViewById(R.id.pause);
		mSnap = (ImageButton) findViewById(R.id.snap);
		mSettings = (ImageButton) findViewById(R.id.settings);
		mGroup = (ImageButton) findViewById(R.id.group);
		mGroup_Back = (ImageButton) findViewById(R.id.group1);
		mAbout = (ImageButton) findViewById(R.id.about);
		mTitle = (TextView) findViewById(R.id.maintitlebar);
		mImageView = (ImageView) findViewById(R.id.imageview);
		mStatusBar = (TextView) findViewById(R.id.statusbar);
		mCLinear = (LinearLayout) findViewById(R.id.controllinear);
		adView = (AdView) findViewById(R.id.ad);
		adView.setVisibility(View.GONE);

		// Example, portrait 480x800 with a title bar: LP_FULL is 800x480 (axes swapped for later
		// landscape use), LP_S is 480x577 (800-480+257), LP_S_A is 480x529, and LP_B is full width
		// by 515 (800-480+195).
		if (screenHeight > screenWidth) {
			LP_FULL = new LinearLayout.LayoutParams(screenHeight, screenWidth);
			if (mTitle == null) {
				// Without a title bar, a screen 320 pixels tall gets fixed heights of 195 and 147
				// rather than offsets from 480.
				if (screenHeight == 320) {
					LP_S = new LinearLayout.LayoutParams(screenWidth, 195);
					LP_S_A = new LinearLayout.LayoutParams(screenWidth, 147);
				} else {
					LP_S = new LinearLayout.LayoutParams(screenWidth,
							screenHeight - 480 + 300);
					LP_S_A = new LinearLayout.LayoutParams(screenWidth,
							screenHeight - 480 - 48 + 300);
				}
			} else {
				LP_S = new LinearLayout.LayoutParams(screenWidth,
						screenHeight - 480 + 257);
				LP_S_A = new LinearLayout.LayoutParams(screenWidth,
						screenHeight - 480 - 48 + 257);
			}
			LP_B = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, screenHeight - 480
							+ 195);
			LP_B_A = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, screenHeight - 480
							- 48 + 195);
		} else {// 横屏时
			// When the display is already wider than tall, heights are derived from the width
			// instead, and LP_FULL keeps the screen's own axes.
			LP_FULL = new LinearLayout.LayoutParams(screenWidth, screenHeight);
			if (mTitle == null) {
				if (screenWidth == 320) {
					LP_S = new LinearLayout.LayoutParams(screenWidth,
							screenHeight - 480 + 358);
					LP_S_A = new LinearLayout.LayoutParams(screenWidth,
							screenHeight - 480 - 48 + 358);
				} else {
					LP_S = new LinearLayout.LayoutParams(screenWidth,
							screenWidth - 480 + 300);
					LP_S_A = new LinearLayout.LayoutParams(screenWidth,
							screenWidth - 480 - 48 + 300);
				}
			} else {
				LP_S = new LinearLayout.LayoutParams(screenWidth,
						screenWidth - 480 + 257);
				LP_S_A = new LinearLayout.LayoutParams(screenWidth,
						screenWidth - 480 - 48 + 257);
			}
			LP_B = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, screenWidth - 480
							+ 369);
			LP_B_A = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, screenWidth - 480
							- 48 + 369);
		}

		// The preview starts at the original (non-stretched) size, matching mIsOriginImage being
		// true.
		mImageView.setLayoutParams(LP_S);

		// Labels are i-9, so button 10 shows "1" and button 73 shows "64". Buttons 74-81 get
		// numbers here too, but these are overwritten by the fixed labels below.
		for (int i = 0; i < 82; i++) {
			mBtns[i] = (Button) findViewById(IButton_List[i]);
			if (i > 9 && i < 82) {
				mBtns[i].setText(String.valueOf(i - 9));
			}
			if (i > 73) {
				mBtns[i].setTextSize(13);
			}
		}

		mBtns[74].setText("1-4");
		mBtns[75].setText("5-8");
		mBtns[76].setText("9-12");
		mBtns[77].setText("13-16");
		mBtns[78].setText("1-8");
		mBtns[79].setText("9-16");
		mBtns[80].setText("1-16");
		mBtns[81].setText("");

		// With NumEveryGroup at 4 this is skipped; a larger group size would hide PTZ buttons 6-9
		// (focus and circle) to make room.
		if (NumEveryGroup > 4) {
			for (int i = 6; i < 10; i++) {
				mBtns[i].setVisibility(View.GONE);
			}
		}

		// Shows the first page, buttons 10 to 13 (channels 1-4); mGroupNbr starts at 0 to match.
		for (int i = 10; i < NumEveryGroup + 10; i++)
			mBtns[i].setVisibility(View.VISIBLE);

		// ////////////////////////////////
		// 读取配置文件
		// ///////////////////////////////
		try {
			// A missing history file is created empty and StreamData keeps its current values;
			// otherwise only record 0 of the parsed list is applied. An IOException skips the rest
			// of the read and leaves the fields as they were.
			File RecordXmlfile = new File(StreamData.RecordXmlname);
			if (!RecordXmlfile.exists()) {
				RecordXmlfile.createNewFile();
			} else {
				FileInputStream RXML = new FileInputStream(RecordXmlfile);
				StreamData.myHistoryRecList = ReadXML.ReadoutXML(RXML);
				if (StreamData.myHistoryRecList.size() > 0) // 若文件有记录，读第一条记录
				{
					StreamData.ADDRESS = StreamData.myHistoryRecList.get(0)
							.getAddress();
					StreamData.PORT = StreamData.myHistoryRecList.get(0)
							.getPort();
					StreamData.USERID = StreamData.myHistoryRecList.get(0)
							.getUserName();
					StreamData.PASSWORD = StreamData.myHistoryRecList.get(0)
							.getPassword();
					StreamData.SHOWNAME = StreamData.myHistoryRecList.get(0)
							.getShowName();
				}
				RXML.close();
			}
		} catch (IOException e2) {
			e2.printStackTrace();
		}

		// StreamData gets this activity before MEPlayerCore is constructed a few lines below.
		StreamData.mContext = this;

		if (mTitle != null) {
			mTitle.setText(StreamData.SHOWNAME);
		}

		// Covers indices 0-80, so button 81 never reacts to touch.
		for (int i = 0; i < 81; i++) {
			mBtns[i].setOnTouchListener(this);
			mIsSel[i] = false;
		}
		
		// Must be true before the polling and license threads start below, or the polling loop
		// would exit at once.
		ThreadisTrue = true;
		mIsOriginImage = true;
		mIsPlaying = false;
		mGroupNbr = 0;
		// Marks button 10 (channel 0, the initial CurrentChannel) as selected.
		mBtns[10].setBackgroundResource(R.drawable.ch11_1);
		mPlayerCore = new MEPlayerCore();

		mSettings.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {

				final Intent intent = new Intent(AndroidV2.this,
						AndroidV2Settings.class);

				// Stops only when the state is 1 (playing); playback is restarted on the current
				// channel in onActivityResult.
				if (mPlayerCore.GetPlayerState() == 1)
					mPlayerCore.Player_Stop();

				IsinPlayerView = false;
				startActivityForResult(intent, RESULT_SETTINGS);
			}
		});

		// Tapping the ad hides it, stops playback and sets RESULT_AD, so onResume restarts the
		// player on the current channel.
		adView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				adView.setVisibility(View.GONE);
				if (mPlayerCore.GetPlayerState() == 1)
					mPlayerCore.Player_Stop();
				RESULT_AD = true;
			}
		});
		adView.setAdListener(new AdListener() {

			@Override
			public void onReceiveRefreshedAd(AdView ad) {
				Log.d("AD", "Receive Refresh AD");
			}

			@Override
			public void onReceiveAd(AdView ad) {
				Log.d("AD", "Receive AD");
			}

			@Override
			public void onFailedToReceiveRefreshedAd(AdView ad) {
				Log.d("AD", " failed to refrewsh Receive AD");
			}

			@Override
			public void onFailedToReceiveAd(AdView ad) {
				Log.d("AD", " failed to  Receive AD");
			}
		});

		mPlay.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				mPlayerCore.Player_Start(CurrentChannel);
				adView.requestFreshAd();
			}
		});

		mPause.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				mPlayerCore.Player_Stop();
			}
		});

		mSnap.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {

				// Only sets the mSnapPicture request flag after checking that external storage is
				// mounted; nothing is saved here.
				if (mIsPlaying) {

					// The flag only requests a snapshot and is acted on where mSnapPicture is read.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						mSnapPicture = true;
						Toast.makeText(AndroidV2.this, R.string.savetips, Toast.LENGTH_SHORT)
								.show();
					} else {

						Toast.makeText(AndroidV2.this, "No SDcard install!", Toast.LENGTH_SHORT)
								.show(); // 没有SD卡
					}
				} else {
					Toast.makeText(AndroidV2.this, "The player is not on!", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Pages forward. Example with 4 groups of 4 and mGroupNbr 0: buttons 10-25 are hidden,
		// 14-17 are shown, and mGroupNbr becomes 1. From the last page (3), the page wraps back to
		// buttons 10-13 and index 0. The j loop only locates j == mGroupNbr.
		mGroup.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				for (int j = 0; j < GroupNum; j++) {
					if (GroupNum == 1) {
						mGroupNbr = 0;
					}
					if (j == mGroupNbr) {
						if (mGroupNbr != (GroupNum - 1)) {
							for (int i = 10; i < (GroupNum * NumEveryGroup + 10); i++)
								mBtns[i].setVisibility(View.GONE);
							for (int i = NumEveryGroup * (j + 1) + 10; i < NumEveryGroup
									* (j + 2) + 10; i++)
								mBtns[i].setVisibility(View.VISIBLE);
						} else {
							for (int i = 10; i < (GroupNum * NumEveryGroup + 10); i++)
								mBtns[i].setVisibility(View.GONE);
							for (int i = 10; i < NumEveryGroup + 10; i++)
								mBtns[i].setVisibility(View.VISIBLE);
						}

						mGroupNbr = (mGroupNbr + 1) % GroupNum;
						if (mGroupNbr > (GroupNum - 1))
							mGroupNbr = 0;
						break;
					}
				}

			}
		});

		// Pages backward. From page 0 it shows buttons 22-25 (4*3+10 to 4*4+10). Java's % keeps
		// the sign, so (0-1)%4 is -1, and the check below turns it into 3.
		mGroup_Back.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				for (int j = 0; j < GroupNum; j++) {
					if (GroupNum == 1) {
						mGroupNbr = 0;
					}
					if (j == mGroupNbr) {
						if (mGroupNbr != 0) {
							for (int i = 10; i < (GroupNum * NumEveryGroup + 10); i++)
								mBtns[i].setVisibility(View.GONE);
							for (int i = NumEveryGroup * (j - 1) + 10; i < NumEveryGroup
									* j + 10; i++)
								mBtns[i].setVisibility(View.VISIBLE);
						} else {
							for (int i = 10; i < (GroupNum * NumEveryGroup + 10); i++)
								mBtns[i].setVisibility(View.GONE);
							for (int i = NumEveryGroup * (GroupNum - 1) + 10; i < NumEveryGroup
									* GroupNum + 10; i++)
								mBtns[i].setVisibility(View.VISIBLE);
						}
						mGroupNbr = (mGroupNbr - 1) % GroupNum;
						if (mGroupNbr < 0)
							mGroupNbr = (GroupNum - 1);
						break;
					}
				}
			}
		});
		mAbout.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				try {
					Intent myIntent = new Intent(AndroidV2.this,
							AndroidV2About.class);
					startActivity(myIntent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// 网络错误、连接失败、无数据、异常时重新连接
		myhandler1 = new Handler() {
			public void handleMessage(Message msg) {

				if (msg.what == -9
						|| msg.what == 3
						|| msg.what == -10
						|| msg.what == -11) {
					if (msg.what == 3) {
						Log.e("Reconect", "Statue_ConnectFail");
						mStatusBar.setText(R.string.connectserverfail);
					} else if (msg.what == -9) {
						Log.e("Reconect", "SDKError.NET_ERRO");
					} else if (msg.what == -10) {
						Log.e("Reconect", "SDKError.NET_NODATAERRO");
					} else if (msg.what == -11) {
						Log.e("Reconect", "SDKError.Exception_ERRO");
					}

					mPlayerCore.Player_Stop();
					mPlayerCore.Player_Start(CurrentChannel);
				}
				super.handleMessage(msg);
			}
		};

		// Reads the player state again when the message is handled instead of taking it from the
		// message, so the screen shows the state at handling time. Unlisted states leave the
		// status bar unchanged.
		myhandler = new Handler() {
			public void handleMessage(Message msg) {
				int ret = GetPlayerState();
				if (ret == 3) { // 连接服务器失败
					mStatusBar.setText(R.string.connectserverfail);
					mPlay.setVisibility(View.VISIBLE);
					mPause.setVisibility(View.GONE);
				} else if (ret == -9) {
					mStatusBar.setText("Network erro");
				} else if (ret == -10) {
					mStatusBar.setText("No response");
				}

				else if (ret == 1)// 播放中
				{
					mStatusBar.setText(R.string.play);
					mIsPlaying = true;
					mPlay.setVisibility(View.GONE);
					mPause.setVisibility(View.VISIBLE);
					AndroidV2.this
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

				} else if (ret == -1) // 密码错误 -1
				{
					// Password and user-name errors also stop the player after showing the dialog.
					// Login failure (-3) only updates the status text.
					openOptionsDialog(getResources()
							.getString(R.string.passworderro));
					mStatusBar.setText(R.string.passworderro);
					mPlayerCore.Player_Stop();
				} else if (ret == -2) // 用户名错误
				{
					openOptionsDialog(getResources()
							.getString(R.string.usererro));
					mStatusBar.setText(R.string.usererro);
					mPlayerCore.Player_Stop();
				} else if (ret == -3) // 登录失败
				{
					mStatusBar.setText(R.string.loginfail);
				} else if (ret == -5) {
					mStatusBar.setText("Locked user");
					mPlayerCore.Player_Stop();
				} else if (ret == 4) // 连接服务器中
																			// 4
				{
					mStatusBar.setText(R.string.connectserver);
				} else if (ret == 5)// 连接服务器成功
																				// 5
				{
					mStatusBar.setText(R.string.connectserversucess);
				} else if (ret == -12) {
					openOptionsDialog(getResources().getString(
							R.string.invaliddevice));
					mPlayerCore.Player_Stop();
				} else if (ret == -13) {
					openOptionsDialog("Beyond the max channel!");
					mPlayerCore.Player_Stop();
				} else if (ret == 2) // 以停止
																		// 2
				{
					mStatusBar.setText(R.string.stop);
					mPlay.setVisibility(View.VISIBLE);
					mPause.setVisibility(View.GONE);
					AndroidV2.this
							.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					mIsPlaying = false;
				}
				super.handleMessage(msg);
			}
		};

		// Priority 4 is one below the default thread priority of 5.
		Thread ThreadGetStatu = new Thread(new Runnable() {
			public synchronized void run() {
				GetPlayerStateThread();
			}
		});
		ThreadGetStatu.setPriority(4);
		ThreadGetStatu.start();

		// A negative code from P2plicense.Getp2pLicense ends polling, stops the player and kills
		// this process. A zero or positive code lets the thread finish with no effect.
		Thread ThreadGetP2plicense = new Thread(new Runnable() {
			public synchronized void run() {
				int p2pcode = P2plicense.Getp2pLicense();
				if (p2pcode < 0)
				{
					ThreadisTrue = false;
					mPlayerCore.Player_Stop();
					int pid = android.os.Process.myPid();
				    android.os.Process.killProcess(pid);

				}
			}
		});
		ThreadGetP2plicense.start();
	}

	/**
	 * Any return from settings restarts playback on CurrentChannel, whatever resultCode is, and
	 * the title is refreshed because settings may have changed SHOWNAME.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (RESULT_SETTINGS == requestCode) {
			if (mTitle != null) {
			    mTitle.setText(StreamData.SHOWNAME);
			}
			
	        IsinPlayerView = true;
            mPlayerCore.Player_Start(CurrentChannel);
            
        } else if (RESULT_SNAP == requestCode) {
            Log.i(LOG_TAG, "RESULT_SNAP");
        }
	}

	public void onClick(View btn) {

	}

	public boolean onTouch(View view, MotionEvent event) {
		// The state is read once per touch event and shared by all three branches below.
		int ret = GetPlayerState();
		for (int i = 10; i < 74; i++) {
			if (view == mBtns[i]) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (CurrentChannel != (i - 10)) {
						// Channel numbers are 0-based, so button 10 selects channel 0. Only the
						// press starts play, and on the same channel only if the player is not in
						// state 1.
						CurrentChannel = (short) (i - 10);
						mPlayerCore.Player_Start(CurrentChannel);
					} else {
						if (ret != 1) {
							mPlayerCore.Player_Start(CurrentChannel);
						}
					}
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mBtns[i].setBackgroundResource(R.drawable.ch11_1h);
					mBtns[i].setTextSize(30);
					flag = false;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mBtns[i].setBackgroundResource(R.drawable.ch11_1);
					mBtns[i].setTextSize(22);
					flag = true;
				}
				// Every other channel and group button (10-80) is reset to the unselected
				// background on both press and release.
				for (int j = 10; j < 81; j++) {
					if (j != i) {
						mBtns[j].setBackgroundResource(R.drawable.ch11_0);
					}
				}
				return flag;
			}
		}
		// Group buttons map to channels 64-70 by the same i-10 rule, so the "1-4" button (74)
		// selects channel 64. Unlike the channel buttons, their text size stays fixed.
		for (int i = 74; i < 81; i++) {
			if (view == mBtns[i]) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (CurrentChannel != (i - 10)) {
						CurrentChannel = (short) (i - 10);
						mPlayerCore.Player_Start(CurrentChannel);
					} else {
						if (ret != 1) {
							mPlayerCore.Player_Start(CurrentChannel);
						}
					}
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mBtns[i].setBackgroundResource(R.drawable.ch11_1h);
					flag = false;
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mBtns[i].setBackgroundResource(R.drawable.ch11_1);
					flag = true;
				}
				for (int j = 10; j < 81; j++) {
					if (j != i) {
						mBtns[j].setBackgroundResource(R.drawable.ch11_0);
					}
				}
				return flag;
			}
		}
		// PTZ buttons 0-9
		if (ret == 1) {

			for (int i = 0; i < 10; i++) {
				if (view == mBtns[i]) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						mPlayerCore.SetPtz(PTZ_List[i]);
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Log.w("test", "ptzcode is " + PTZ_List[i]);

					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						mPlayerCore.SetPtz(MD_STOP);
						Log.w("test", "STOP");
					}
					return false;
				}
			}
			return false;

		}
		return false;
	}

	/**
	 * Returns 0 when no player core exists yet, so callers never see the states 1 and 2 before
	 * onCreate has created one.
	 */
	public int GetPlayerState() {
		int ret = 0;
		if (mPlayerCore != null)
			ret = mPlayerCore.GetPlayerState();
		return ret;
	}

	/**
	 * Runs on the polling thread. On each tick it sends an empty message to myhandler and, for
	 * states 3, -9, -10 and -11, a second message to myhandler1 with what set to the state. Any
	 * exception, including an interrupted sleep, ends the loop for good.
	 */
	public void GetPlayerStateThread() {
		try {
			int ret = 0;
			Log.i("GetPlayerStateThread first", "player statu is:");
			while (ThreadisTrue) {
				if (IsinPlayerView) {
					ret = GetPlayerState();
				     Log.i("GetPlayerStateThread","player statu is:" + ret);

					myhandler.sendMessage(myhandler.obtainMessage());

					if (ret == -9
							|| ret == 3
							|| ret == -10
							|| ret == -11) {
						Message message = new Message();
						message.what = ret;
						myhandler1.sendMessage(message);
					}

				}
				Thread.sleep(500);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only after an ad tap set RESULT_AD. In that case it restores the preview size and
	 * title, re-enables polling and restarts the current channel.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (RESULT_AD) {
			if (mIsOriginImage) {
				mImageView.setLayoutParams(LP_S);
			} else {
				mImageView.setLayoutParams(LP_B);
			}
			if (mTitle != null) {
			    mTitle.setText(StreamData.SHOWNAME);
			}

			RESULT_AD = false;
			IsinPlayerView = true;
			mPlayerCore.Player_Start(CurrentChannel);
		}
	}

	/**
	 * In landscape the status bar, title and ad are hidden and the preview is stretched to LP_FULL
	 * with FIT_XY. Portrait restores them, including making the ad visible, although onCreate hid
	 * it.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mStatusBar.setVisibility(View.GONE);
			if (mTitle != null) {
			    mTitle.setVisibility(View.GONE);
			}
			adView.setVisibility(View.GONE);
			mImageView.setLayoutParams(LP_FULL);
			mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			mStatusBar.setVisibility(View.VISIBLE);
			if (mTitle != null) {
			    mTitle.setVisibility(View.VISIBLE);
			}
			adView.setVisibility(View.VISIBLE);
			mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// A stretched preview (LP_B) hides the control row so the image takes its space; the
			// original size keeps the controls and centres the image.
			if (mIsOriginImage) {
				mCLinear.setVisibility(View.VISIBLE);
				mImageView.setLayoutParams(LP_S);
				((LinearLayout.LayoutParams) mImageView.getLayoutParams()).gravity = Gravity.CENTER;
			} else {
				mCLinear.setVisibility(View.GONE);
				mImageView.setLayoutParams(LP_B);
				((LinearLayout.LayoutParams) mImageView.getLayoutParams()).gravity = Gravity.FILL;
			}
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Back clears the polling flag, stops the player only when it is playing, and then kills the
	 * whole process instead of finishing the activity. Other keys get default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ThreadisTrue = false;
			if (GetPlayerState() == 1)
				mPlayerCore.Player_Stop();
			int pid = android.os.Process.myPid();
		    android.os.Process.killProcess(pid);
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	protected void onDestroy() {
		// Clearing the flag first lets the polling thread leave its loop at the next check, which
		// can be up to 500 ms later.
		ThreadisTrue = false;
		super.onDestroy();
		mPlayerCore.Player_Stop();
	};

	/**
	 * Modal notice used for login and device errors; its OK button only dismisses the dialog.
	 */
	private void openOptionsDialog(String MessageTip) {
		new AlertDialog.Builder(this)
				.setTitle("Message")
				.setMessage(MessageTip)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();

	}

}
