/*
 * Splash screen that stands before Injection and, when online with a remote switch on, holds back
 * entry until the user has 100 points from the AppConnect offer wall. onCreate checks connectivity
 * once and, only when online, builds the handler, fetches the remote flag into opened and builds
 * the activation dialog. onResume asks for the point total through spendPoints, and
 * getUpdatePoints either moves on to Injection or posts message 1, which the handler turns into a
 * progress dialog. Offline, a tap on the main view goes straight on.
 */
package com.sysario.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import cn.waps.AppConnect;
import cn.waps.UpdatePointsNotifier;

import com.norrivan.Injection;
import com.mt.httpservice.ConfigLoader;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ZzzmainActivity extends Activity implements UpdatePointsNotifier {

	/**
	 * Read once in onCreate for the click handler, while onResume and onDestroy check connectivity
	 * again.
	 */
	private boolean internetFlag;

	/**
	 * Last positive total from getUpdatePoints; stays 0 until a callback reports more, so a gated
	 * user with no report yet sees the activation dialog.
	 */
	private int downPoint;
	private Handler handler;
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * True only when the remote text equals open, ignoring case; it is set only in the online
	 * branch of onCreate.
	 */
	private boolean opened = false;

	private AlertDialog activationDialog;

	private void createActivationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage("尊敬的用户 ,本游戏需要免费下载应用以获得100个金币才能继续游戏。");
		builder.setTitle("[请先激活游戏]");
		builder.setPositiveButton("免费激活",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						AppConnect.getInstance(ZzzmainActivity.this)
								.showAppOffers(ZzzmainActivity.this);
					}
				});

		activationDialog = builder.create();
	}

	private void initActivationDialog() {
		createActivationDialog();
	}

	@Override
	public void getUpdatePoints(String currencyName, int pointTotal) {
		if (pointTotal > 0) {
			downPoint = pointTotal;

			if (downPoint < 100) {

				handler.sendEmptyMessage(1);
			} else {
				Intent intent = new Intent(this, Injection.class);
				startActivity(intent);
				finish();
			}
		}

	}

	@Override
	public void getUpdatePointsFailed(String error) {

	}

	public boolean haveInternet() {
		boolean flag = false;
		try {
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			flag = ((info != null) && info.isConnected());

		} catch (Exception e) {

		}

		return flag;
	}

	// Deducts 7 points for every day passed since the last recorded visit
	private void spendPoints() {
		// Triggers getUpdatePoints with the current total before any deduction below.
		AppConnect.getInstance(this).getPoints(this);

		SharedPreferences sharedPreferences = getSharedPreferences("score",
				Context.MODE_PRIVATE);
		Date date = new Date();
		String dateStr = format.format(date);
		// LastTime holds a date only, so parsing it gives midnight of that day.
		String str = sharedPreferences.getString("LastTime", null);
		if (str == null) {
			Editor editor = sharedPreferences.edit();
			editor.putString("LastTime", dateStr);
			editor.commit();
		} else {

			try {
				Date date1 = format.parse(str);
				long elapsed = date.getTime() - date1.getTime();
				// Whole days since that midnight: 3 days and 5 hours later gives 3 and spends 21
				// points; later the same day gives 0 and nothing changes. A parse failure is
				// ignored.
				long day = elapsed / DateUtils.DAY_IN_MILLIS;

				if (day > 0) {
					AppConnect.getInstance(this).spendPoints((int) (day * 7),
							this);

					// Stored only when points were spent, so the baseline moves to today's
					// midnight.
					Editor editor = sharedPreferences.edit();
					editor.putString("LastTime", dateStr);
					editor.commit();
				}

			} catch (Exception e) {

			}
		}
	}

	private void showExitDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage("您确定离开吗?");
		builder.setTitle("提示");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});

		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.create().show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.zzzmain);

		internetFlag = haveInternet();
		View view = findViewById(R.id.main2);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The gate applies only online with the remote switch on and under 100 points;
				// every other case goes on to Injection and finishes.
				if (internetFlag) {
					if (downPoint < 100 && opened) {
						activationDialog.show();
					} else {
						Intent intent = new Intent(ZzzmainActivity.this,
								Injection.class);
						startActivity(intent);
						finish();
					}

				} else {

					Intent intent = new Intent(ZzzmainActivity.this,
							Injection.class);
					startActivity(intent);
					finish();

				}

			}
		});
		if (internetFlag) {
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 1) {
						// For example 40 points gives 60 still needed.
						int neededPoints = 100 - downPoint;
						String info = "您已经获得" + downPoint + "金币,您还需要获得"
								+ neededPoints + "金币,继续加油!";

						AlertDialog.Builder builder = new AlertDialog.Builder(
								ZzzmainActivity.this);

						builder.setMessage(info);
						builder.setTitle("提示");
						builder.setPositiveButton("继续",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										AppConnect.getInstance(
												ZzzmainActivity.this)
												.showAppOffers(
														ZzzmainActivity.this);
									}
								});

						builder.create().show();
					}
				}
			};
			AppConnect.getInstance(this);
			AppConnect.getInstance(this).setCrashReport(false);

			try {
				String openOffer = ConfigLoader
						.getConfig("http://config.example/offers/cbcl.txt");

				// Any exception from the fetch leaves the gate off.
				if (openOffer != null && "open".equalsIgnoreCase(openOffer)) {
					opened = true;
				}

			} catch (Exception e) {
				opened = false;
			}

			initActivationDialog();
		}
	}

	@Override
	protected void onResume() {

		// Runs on each resume, including a return from the offer wall, so the refreshed total can
		// move the user on.
		if (haveInternet() && opened) {
			spendPoints();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Connectivity is checked again here rather than using the stored flag.
		if (haveInternet()) {
			AppConnect.getInstance(this).close();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first Back press opens the exit dialog and is consumed; held-key repeats and other
		// keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {

			showExitDialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
