/*
 * Runs the app's main screen. It holds four pager pages (door opening, life service, neighbor
 * chat, share), a bottom navigation bar that switches between them, and a side drawer with profile
 * details and shortcuts. onCreate builds the key agent and the page list before the pager that
 * uses that list. It then starts the message service and fires several ServerApi requests whose
 * replies come back through the handler. An accelerometer listener turns a strong shake into a
 * door scan, gated by the static needSensor flag, the current page and whether any virtual keys
 * are loaded.
 */
package com.tortano.handheldneighbor.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hzblzx.miaodou.sdk.MiaodouKeyAgent;
import com.tortano.handheldneighbor.MyApplication;
import com.tortano.handheldneighbor.adapter.FragmentListPagerAdapter;
import com.tortano.handheldneighbor.api.ServerApi;
import com.tortano.handheldneighbor.bean.OtherMenuBean;
import com.tortano.handheldneighbor.bean.TopMsgBean;
import com.tortano.handheldneighbor.bean.User;
import com.tortano.handheldneighbor.bean.VirtualKey;
import com.tortano.handheldneighbor.bean.type.NeighborUserInfo;
import com.tortano.handheldneighbor.db.DatabaseHolder;
import com.tortano.handheldneighbor.service.GetMessageService;
import com.tortano.handheldneighbor.util.ActivityStack;
import com.tortano.handheldneighbor.util.ImageUtils;
import com.tortano.handheldneighbor.util.LogUtils;
import com.tortano.handheldneighbor.util.ToastUtils;
import com.tb.emoji.Emoji;
import com.tb.emoji.FaceFragment;
import com.yahlj.yiyao.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity {

	/**
	 * Gates onShake. It is true only while the door page is shown and the shake preference is on.
	 * onShake clears it so one shake starts one scan, and onStop clears it too. onStart and
	 * selecting the door tab re-read the preference.
	 */
	public static boolean needSensor;
	@ViewInject(R.id.drawer_layout)
	public DrawerLayout drawerLayout;
	@ViewInject(R.id.tv_num)
	public TextView tvNum;
	@ViewInject(R.id.iv_opendoor)
	public ImageView openDoorView;
	@ViewInject(R.id.iv_lifeservice)
	public ImageView lifeServiceView;
	@ViewInject(R.id.iv_goodneighbor)
	public ImageView goodNeighborView;
	@ViewInject(R.id.iv_share)
	public ImageView shareView;
	@ViewInject(R.id.container)
	public FrameLayout container;
	/**
	 * Keys stored locally for the signed-in user's phone number. loadVirtualKeys converts them
	 * into the key agent's list.
	 */
	public List<VirtualKey> virtualKeys;
	/**
	 * Mirrors the pager index, 0 to 3, set in onNavigationClick. onShake acts only when it is 0.
	 */
	public int currentItem;
	Drawable opendoorIcon;
	Drawable lifeServiceIcon;
	Drawable neighborIcon;
	Drawable shareIcon;
	/**
	 * Used by onShake for a 300 ms buzz when the vibration preference is on.
	 */
	public Vibrator vibrator;
	@ViewInject(R.id.vp_content)
	private ViewPager viewPager;
	@ViewInject(R.id.fl_navigation)
	private FrameLayout navigationLayout;
	@ViewInject(R.id.iv_head_image)
	private ImageView headImage;
	@ViewInject(R.id.tv_nick_name)
	private TextView nickNameText;
	@ViewInject(R.id.tv_integral)
	private TextView integralText;
	@ViewInject(R.id.tv_badge)
	private TextView badgeText;
	@ViewInject(R.id.iv_red_dian)
	private ImageView redDot;
	@ViewInject(R.id.tv_repairer)
	private TextView repairerText;
	@ViewInject(R.id.ll_repairer)
	private LinearLayout repairerLayout;
	@ViewInject(R.id.iv_repairer)
	private ImageView repairerIcon;
	/**
	 * The order is fixed: 0 door, 1 life service, 2 neighbor chat, 3 share. onNavigationClick and
	 * onActivityResult look pages up by these indexes.
	 */
	private ArrayList<Fragment> fragments;
	private SensorManager sensorManager;
	/**
	 * Also registered as the key agent's action listener, so door events reach the page that shows
	 * them.
	 */
	private OpenDoorFragment openDoorFragment;
	private Dialog updateDialog;// 版本更新提示dialog
	/**
	 * Supplies replyInput, the text field edited by onEmojiSelected and onDeleteClicked.
	 */
	private GoodNeighborFragment chatFragment;
	/**
	 * Set by the first back press and cleared by handler message 0 one second later.
	 */
	public boolean exitPending = false;
	/**
	 * Message codes: 0 is posted by onBackPressed; the others answer the ServerApi calls made in
	 * onCreate.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Each case casts msg.obj to a fixed type, so a sender must post that type with that
			// code, or a ClassCastException is thrown.
			switch (msg.what) {
				case 0: // 重置退出标记
					// The one-second back-press window has passed, so the next back press shows
					// the toast again instead of exiting.
					exitPending = false;
					break;
				case ServerApi.CHECK_UPDATE_SUCCESSFUL:// 获取服务器新版本成功
					JSONObject jsonObject = (JSONObject) msg.obj;
					handleUpdate(jsonObject);

					break;
				case ServerApi.GET_NEIGHBOR_USER_INFO_SUCCESSFUL:// 获取邻居用户信息成功
					// Kept in a static field of MyApplication rather than on this activity.
					MyApplication.neighborUserInfo = (NeighborUserInfo) msg.obj;
					break;
				case ServerApi.CHECK_REPAIRER_STATE_SUCCESSFUL:// 维修菜单
					List<OtherMenuBean> menuList = (List<OtherMenuBean>) msg.obj;
					showRepairerMenu(menuList);
					break;

				case ServerApi.GET_COMMUNITY_MSG_SUCCESSFUL:// 指定公告
					showCommunityMessage(msg);
					break;
				default:
					break;
			}
		}
	};

	// 悬浮消息框
	private void showCommunityMessage(Message msg) {
		// 获取的指定公告数据
		final TopMsgBean topMsg = (TopMsgBean) msg.obj;
		// A null message, or one without a url, shows nothing.
		if (topMsg != null && topMsg.url != null) {
			View addView = View.inflate(this, R.layout.dialog_community_message, null);
			TextView tv_title = (TextView) addView.findViewById(R.id.tv_title);
			TextView tv_content = (TextView) addView.findViewById(R.id.tv_content);
			Button bt_left = (Button) addView.findViewById(R.id.bt_left);
			Button bt_right = (Button) addView.findViewById(R.id.bt_right);
			// The dialog is created before the buttons get their listeners so both listeners can
			// be given it to dismiss.
			final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this).setView(addView).create();
			tv_title.setText(topMsg.tip_title);
			tv_content.setText(topMsg.content);
			bt_left.setOnClickListener(DialogClickListener.create(dialog));
			bt_right.setOnClickListener(TopMsgClickListener.create(this, topMsg, dialog));

			// A fully transparent window background leaves only the inflated layout's own
			// background visible.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
			dialog.show();
		}
	}

	/**
	 * Scans every entry for code "fixer_order". A match always makes the repairer entry visible,
	 * but only doType "1" binds its icon, name and click handler. With several matches, the last
	 * "1" entry wins. A null or empty list leaves the entry as it was.
	 */
	private void showRepairerMenu(List<OtherMenuBean> menuList) {
		if (menuList != null && menuList.size() > 0) {
			for (int i = 0; i < menuList.size(); i++) {
				OtherMenuBean menuBean = menuList.get(i);
				if ("fixer_order".equals(menuBean.code)) {
					if ("1".equals(menuBean.doType)) {
						x.image().bind(repairerIcon, menuBean.icon);
						repairerText.setText(menuBean.name);
						repairerLayout.setOnClickListener(ActivityMenuClickListener.create(this, menuBean));
					}
					repairerLayout.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * All five fields are read before anything is saved. If any is missing, a JSONException skips
	 * both the saved check time and the dialog. The next check time is now plus next_time seconds.
	 * For example, "86400" stores now + 86,400,000 ms, so onCreate skips checkUpdate for a day.
	 */
	private void handleUpdate(JSONObject json) {
		try {
			String update = json.getString("update");// 更新类型
			String ver = json.getString("ver");// 最新版本号
			String updateTip = json.getString("update_tip");// 更新提示
			String nextTime = json.getString("next_time");// 服务器端下次检查更新时间
			final String url = json.getString("url");// 更新地址
			prefs.edit()
				.putLong(getString(R.string.sp_next_checkupdate_time),
							System.currentTimeMillis() + Long.parseLong(nextTime) * 1000).apply();
			// "0" means no update. "1" offers an update the user may put off. "2" replaces the
			// later button with an exit button.
			if (!"0".equals(update)) {
				updateDialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
				View view = View.inflate(this, R.layout.dialog_update, null);// 自定义的dialog界面
				updateDialog.setContentView(view);// 设置dialog为自定义的布局
				// Not cancelable, so the back key cannot close it. Only its buttons act.
				updateDialog.setCancelable(false);
				TextView tv_versionName = (TextView) view.findViewById(R.id.tv_version_name);
				TextView tv_Updetails = (TextView) view.findViewById(R.id.tv_update_details);
				Button btn_later = (Button) view.findViewById(R.id.bt_left);
				Button btn_now = (Button) view.findViewById(R.id.bt_right);
				btn_now.setText("立即去更新");
				btn_now.setOnClickListener(TextMenuClickListener.create(this, url));
				if ("1".equals(update)) {
					btn_later.setText("稍后再说");
					btn_later.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							updateDialog.dismiss();
						}
					});
				} else if ("2".equals(update)) {
					btn_later.setText("退出");
					btn_later.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Exit ends every activity held by ActivityStack, leaving the user no
							// way to keep using the old version.
							ActivityStack.getInstance().finishAllActivities();
						}
					});
				}
				tv_versionName.setText("发现新版本" + ver);
				tv_Updetails.setText(updateTip);
				updateDialog.show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Drawer entries. Each case opens its screen, then the drawers close after the switch. Any id
	 * without its own case only closes the drawers.
	 */
	@Event({ R.id.ll_self, R.id.ll_good_neighor, R.id.ll_le_share, R.id.ll_integral, R.id.ll_open_record,
			R.id.ll_my_wallet, R.id.ll_pay_record, R.id.ll_about_us, 2131624103 })
	private void doThing(View v) {
		switch (v.getId()) {
			case R.id.ll_self: {
				Intent it = new Intent(this, LeShareUpdataInfoActivity.class);
				// Passes the current profile so the editor opens prefilled. Its result returns to
				// onActivityResult under the same request code.
				it.putExtra("nickname", MyApplication.userResponse.bizobj.nickname);
				it.putExtra("head", MyApplication.userResponse.bizobj.photo);
				it.putExtra("sex", MyApplication.userResponse.bizobj.sex);
				startActivityForResult(it, ShareFragment.OPEN_UPDATE_USERINFO_ACTIVITY);
			}
			break;
			case R.id.ll_good_neighor: {// 好邻居
				Intent it = new Intent(this, PersionPostsActivity.class);
				it.putExtra("userid", MyApplication.userResponse.bizobj.userid);

				startActivity(it);

			}
			break;
			case R.id.ll_le_share: {// 乐共享
				Intent it = new Intent(this, UnReadMessageActivity.class);
				it.putExtra("userId", MyApplication.userResponse.bizobj.userid);
				it.putExtra("communityId", MyApplication.currentCommunityId);
				it.putExtra("is_community", false);
				startActivity(it);
			}
			break;
			case R.id.ll_integral: {// 我的积分
				Intent it = new Intent(this, WebActivity.class);
				// The URL is the string resource followed by userid and token. For example, a base
				// plus user 12 and token ab gives base + "userid=12&token=ab".
				it.putExtra("url", getString(R.string.integral_url) + "userid=" + MyApplication.userResponse.bizobj.userid
									+ "&token=" + MyApplication.userResponse.bizobj.token);
				startActivity(it);
			}
			break;
			case R.id.ll_open_record: {// 开锁记录
				startActivity(new Intent(this, OpenDoorRecordActivity.class));
			}
			break;
			case R.id.ll_my_wallet: {
				Intent intent = new Intent(this, MyWolletActivity.class);
				intent.putExtra("type", 1);
				intent.putExtra("walletUrl", getString(R.string.red_wollet_url));
				// CLEAR_TOP finishes any activities above an existing wallet screen in its task
				// instead of stacking another on top.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			break;
			case R.id.ll_pay_record: {
				Intent intent = new Intent(this, WebActivity.class);
				intent.putExtra("url", getString(R.string.url) + "lifes/fee/feeRecord.do");
				startActivity(intent);
			}
			break;
			case R.id.ll_about_us: {
				Intent intent = new Intent(this, WebActivity.class);
				intent.putExtra("url", getString(R.string.url) + "/common/aboutUs.do?appid="
										+ getString(R.string.appid) + "&os_type=0&app_version=1.1.5");
				startActivity(intent);
			}
			break;

			default:
				break;
		}
		// Runs for every entry, including ones that fall to default.
		drawerLayout.closeDrawers();
	}

	@Event(type = View.OnClickListener.class, value = R.id.iv_back)
	private void leftMenu(View view) {
		// Toggles the start drawer: a tap closes it if open, and opens it otherwise.
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		} else {
			drawerLayout.openDrawer(Gravity.START);
		}
	}

	@Event(type = View.OnClickListener.class, value = R.id.ll_settings)
	private void onClick(View v) {
		Intent it = new Intent(this, SettingsActivity.class);
		startActivity(it);
		drawerLayout.closeDrawers();
	}

	@Event({ R.id.iv_opendoor, R.id.iv_lifeservice, R.id.iv_goodneighbor, R.id.iv_share })
	private void onNavigationClick(View view) {
		// The initial 1 is always overwritten, because every branch assigns index.
		int index = 1;
		switch (view.getId()) {
			case R.id.iv_opendoor:
				index = 0;
				// Only the door page re-reads the shake preference. Every other page turns shaking
				// off.
				needSensor = prefs.getBoolean(getString(R.string.sp_switch_yaoyiyao), true);
				// The chosen icon is disabled and the other three enabled. The current tab can't
				// be tapped again, and its tint follows the disabled state of the color list set
				// in initNavIcons.
				openDoorView.setEnabled(false);
				lifeServiceView.setEnabled(true);
				goodNeighborView.setEnabled(true);
				shareView.setEnabled(true);
				break;
			case R.id.iv_lifeservice:
				index = 1;
				needSensor = false;
				openDoorView.setEnabled(true);
				lifeServiceView.setEnabled(false);
				goodNeighborView.setEnabled(true);
				shareView.setEnabled(true);
				break;
			case R.id.iv_goodneighbor:
				index = 2;
				needSensor = false;
				openDoorView.setEnabled(true);
				lifeServiceView.setEnabled(true);
				goodNeighborView.setEnabled(false);
				shareView.setEnabled(true);
				break;
			case R.id.iv_share:
				index = 3;
				needSensor = false;
				openDoorView.setEnabled(true);
				lifeServiceView.setEnabled(true);
				goodNeighborView.setEnabled(true);
				shareView.setEnabled(false);

				break;
			default:
				index = 0;
				break;
		}

		viewPager.setCurrentItem(index);
		((BaseFragment) fragments.get(index)).setupActionBar();
		currentItem = index;

	}

	// 初始化viewPager
	private void initViewPager() {

		FragmentListPagerAdapter pagerAdapter = new FragmentListPagerAdapter(getSupportFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		// A limit of 3 on each side keeps all four pages alive, so switching tabs never recreates
		// them. This keeps chatFragment's reply input in place for the emoji callbacks.
		viewPager.setOffscreenPageLimit(3);

	}

	private void initKeyAgent() {
		MiaodouKeyAgent.init(this);
		// The agent's own sensor is switched off. Shaking is detected by this activity's
		// sensorListener instead.
		MiaodouKeyAgent.setNeedSensor(false);
		MiaodouKeyAgent.registerBluetooth(this);// 注册蓝牙扫描
		openDoorFragment = new OpenDoorFragment();
		// Registered as the listener before the page is added to the pager.
		MiaodouKeyAgent.setMDActionListener(openDoorFragment);// 注册开门监听
		// The page list must exist before initViewPager and onNavigationClick, which both read it.
		fragments = new ArrayList<Fragment>();
		fragments.add(openDoorFragment);
		fragments.add(new LeftServiceFragment());
		chatFragment = new GoodNeighborFragment();
		fragments.add(chatFragment);
		fragments.add(new ShareFragment());
	}

	private void initNavIcons() {
		Resources res = getResources();
		int selectedColor = res.getColor(R.color.blue_shen);
		opendoorIcon = res.getDrawable(R.drawable.opendoor);
		lifeServiceIcon = res.getDrawable(R.drawable.life_service);
		neighborIcon = res.getDrawable(R.drawable.neighbor);
		shareIcon = res.getDrawable(R.drawable.share);
		// All four icons share one color state list, so their colors change only with each view's
		// enabled state.
		openDoorView.setImageDrawable(tintDrawable(opendoorIcon, getResources().getColorStateList(R.color.selector_nav)));
		lifeServiceView.setImageDrawable(tintDrawable(lifeServiceIcon,
															getResources().getColorStateList(R.color.selector_nav)));
		goodNeighborView.setImageDrawable(tintDrawable(neighborIcon,
															getResources().getColorStateList(R.color.selector_nav)));
		shareView.setImageDrawable(tintDrawable(shareIcon, getResources().getColorStateList(R.color.selector_nav)));
	}

	public Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
		// DrawableCompat.wrap returns a drawable that takes a tint list on older platform levels
		// as well. The tint follows the view's state.
		final Drawable wrappedDrawable = DrawableCompat.wrap(drawable);
		DrawableCompat.setTintList(wrappedDrawable, colors);
		return wrappedDrawable;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initDb();
		MyApplication.mainActivity = this;
		// 开始获取消息
		startService(new Intent(this, GetMessageService.class));
		initNavIcons();
		initKeyAgent();
		loadVirtualKeys();
		initViewPager();
		// Selecting the door tab first sets currentItem to 0 and sets up its action bar.
		onNavigationClick(openDoorView);

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		needSensor = prefs.getBoolean(getString(R.string.sp_switch_yaoyiyao), true);
		FaceFragment faceFragment = FaceFragment.newInstance();
		getSupportFragmentManager().beginTransaction().add(R.id.container, faceFragment).commit();// emoji表情框
		// A default of 0 means the first launch, or a launch with no saved time, always checks for
		// updates.
		long nextMillis = prefs.getLong(getString(R.string.sp_next_checkupdate_time), 0);
		if (System.currentTimeMillis() >= nextMillis) {
			ServerApi.checkUpdate(this, handler);
		}
		// Falls back to community "0" when none is saved.
		MyApplication.currentCommunityId = prefs.getString("current_communityid", "0");
		ServerApi.getNeighborUser(MainActivity.this, MyApplication.userResponse.bizobj.userid, handler);// 获取用户信息
		ServerApi.checkRepairer(this, handler);
		// 加载指定公告
		ServerApi.getTopMessages(this, handler);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the key agent and the accelerometer listener registered in onStart.
		MiaodouKeyAgent.unregisterMiaodouAgent();
		sensorManager.unregisterListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
	}

	@Override
	protected void onStart() {
		super.onStart();
		refreshUserInfo();
		needSensor = prefs.getBoolean(getString(R.string.sp_switch_yaoyiyao), true);
		// Registered on every start. onStop clears needSensor instead of unregistering, so events
		// keep arriving but onShake ignores them until the flag is set again.
		sensorManager.registerListener(sensorListener,
										sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
										SensorManager.SENSOR_DELAY_NORMAL);

		// A non-empty "repairer_order" preference shows the red dots. onRepairerClick empties it.
		if (!TextUtils.isEmpty(prefs.getString("repairer_order", ""))) {
			redDotIcon.setVisibility(View.VISIBLE);
			if (redDot != null) {
				redDot.setVisibility(View.VISIBLE);
			}

		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		needSensor = false;
		// Hidden on stop. onStart decides again from the preference.
		redDotIcon.setVisibility(View.GONE);
		if (redDot != null) {
			redDot.setVisibility(View.GONE);
		}
	}

	/**
	 * Photo and nickname come from preferences, while score and badge come from the user object
	 * held by MyApplication. Both head images load the same portrait.
	 */
	public void refreshUserInfo() {
		User user = MyApplication.userResponse.bizobj;
		String portrait = prefs.getString("photo", "");
		String nickname = prefs.getString("nickname", "");
		x.image().bind(headImage, portrait, ImageUtils.headOptions);
		x.image().bind(leftIcon, portrait, ImageUtils.headOptions);
		nickNameText.setText(nickname);
		integralText.setText("积分:" + user.score);
		badgeText.setText("徽章:" + user.badge);
	}

	/**
	 * Keys are ordered by deadline, then by key_id. A database error leaves virtualKeys null, and
	 * an empty result keeps it empty. In both cases the agent's existing keyList is left
	 * unchanged.
	 */
	public void loadVirtualKeys() {
		virtualKeys = null;
		try {
			virtualKeys = DatabaseHolder.db.selector(VirtualKey.class)
							.orderBy("deadline")
							.where("userId", "=", MyApplication.userResponse.bizobj.tel)
							.orderBy("key_id")
							.findAll();
		} catch (DbException e) {
			e.printStackTrace();
		}
		if (virtualKeys != null && virtualKeys.size() > 0) {
			MiaodouKeyAgent.keyList = VirtualKey.getMDVirtualKeys(this, virtualKeys);
		}
	}

	/**
	 * Acts only when shaking is allowed, at least one key is loaded and the door page is showing.
	 * needSensor is cleared before the scan so the rest of the same shake does not start another.
	 */
	public void onShake() {
		if (needSensor && MiaodouKeyAgent.keyList != null && MiaodouKeyAgent.keyList.size() > 0) {
			if (currentItem == 0) {
				if (prefs.getBoolean(getString(R.string.sp_switch_zhendong), true)) {
					vibrator.vibrate(300);
				}
				openDoorFragment.playSound(this, R.raw.shake);
				LogUtils.logWithObjectTag(MainActivity.this,
											"needSensor : " + needSensor + "\t currentItem : " + currentItem);
				needSensor = false;
				openDoorFragment.showSurprisedDialog(null);
				MiaodouKeyAgent.scanDevices();
			}
		}
	}

	void onRepairerClick(OtherMenuBean menuBean, View v) {
		// Clearing the preference hides the red dots on the next onStart.
		prefs.edit().putString("repairer_order", "").apply();
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("url", menuBean.url);
		startActivity(intent);
	}

	public SensorEventListener sensorListener = new SensorEventListener() {

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			float[] values = event.values;
			float x = values[0];
			float y = values[1];
			float z = values[2];

			// About twice gravity is needed on any axis, since a phone at rest reads near 9.8 on
			// its vertical axis. For example, values (2, 21, 5) pass on y and call onShake, while
			// (3, 9.8, 4) do not.
			if (Math.abs(x) > 19 || Math.abs(y) > 19 || Math.abs(z) > 19) {
				onShake();
			}
		}
	};

	static void dismissDialog(AlertDialog dialog, View v) {
		dialog.dismiss();
	}

	void onMessageDetailClick(TopMsgBean msg, AlertDialog dialog, View v) {
		Intent intent = new Intent(this, WebActivity.class);
		// NEW_TASK lets the web page open in a separate task from this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("url", msg.url);
		startActivity(intent);
		dialog.dismiss();
	}

	@Override
	public void onEmojiSelected(Emoji emoji) {
		if (emoji != null) {
			// The selection start is -1 when the field has no cursor. In that case the emoji text
			// is appended instead of inserted.
			int selectionStart = chatFragment.replyInput.getSelectionStart();
			Editable editable = chatFragment.replyInput.getEditableText();
			if (selectionStart < 0) {
				editable.append(emoji.getContent());
			} else {
				editable.insert(selectionStart, emoji.getContent());
			}
		}
	}

	void onUrlClick(String url, View v) {
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
	}

	public void setNavigationVisible(boolean visible) {
		if (visible) {
			// GONE frees the bar's space as well as hiding it, unlike INVISIBLE.
			navigationLayout.setVisibility(View.VISIBLE);
		} else {
			navigationLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Emoji are stored as bracketed text. A trailing "]" deletes back to the last "[" in one step.
	 * For example, "hi[smile]" has "[" at 2, so characters 2 to 9 go and "hi" remains. Any other
	 * ending, or a "]" with no "[", sends a single DEL key. Empty text is left alone.
	 */
	@Override
	public void onDeleteClicked() {
		String text = chatFragment.replyInput.getText().toString();
		if (!text.isEmpty()) {
			String endPrefix = text.substring(text.length() - 1, text.length());
			if ("]".equals(endPrefix)) {
				int lastIndexOf = text.lastIndexOf("[");
				if (lastIndexOf == -1) {
					KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
					chatFragment.replyInput.onKeyDown(KeyEvent.KEYCODE_DEL, keyEvent);
				} else {
					chatFragment.replyInput.getText().delete(lastIndexOf, text.length());
				}
			} else {
				KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
				chatFragment.replyInput.onKeyDown(KeyEvent.KEYCODE_DEL, keyEvent);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 判断用户信息更新
		if (requestCode == ShareFragment.OPEN_UPDATE_USERINFO_ACTIVITY && data != null) {
			// OPEN_UPDATE_USERINFO_ACTIVITY is the profile editor started from ll_self.
			// Only the "update_state" result refreshes the drawer and the share page.
			String update_state = data.getExtras().getString("update_state");
			if ("update_state".equals(update_state)) {
				// Index 3 is the ShareFragment added in initKeyAgent.
				ShareFragment shareFragment = (ShareFragment) fragments.get(3);
				shareFragment.onRefresh();
				refreshUserInfo();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first. Otherwise two presses within one second exit the app.
		// For example, a press at 0 s shows the toast, and a second press at 0.6 s exits. A second
		// press at 1.2 s would show the toast again, because message 0 has already cleared
		// exitPending.
		if (drawerLayout.isDrawerOpen(Gravity.START)) {
			drawerLayout.closeDrawer(Gravity.START);
		} else if (exitPending) {
			ActivityStack.getInstance().finishAllActivities();
		} else {
			exitPending = true;
			ToastUtils.getInstance(this).show(getString(R.string.again_click_exit));
			handler.sendEmptyMessageDelayed(0, 1000);
		}
	}
}
