/*
 * Tests ZzzmainActivity, the splash screen that decides whether a tap on main2 goes straight to
 * Injection or first asks for offer wall coins. A local HTTP server, set as the JVM's HTTP proxy,
 * answers the remote switch fetch for /offers/cbcl.txt with whatever switchText holds. Each test
 * sets that text through launch before the activity is set up. Coin balances live in the
 * AppConnect singleton, which stopServer closes after each test so the next one starts from a zero
 * balance.
 */
package com.sysario.cn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import cn.waps.AppConnect;

import com.norrivan.Injection;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ZzzmainActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;
	/** What the remote switch URL answers; null answers 404. */
	private String switchText;

	@Before
	public void serveSwitch() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below for the proxy setting.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/offers/cbcl.txt", exchange -> {
			byte[] body = switchText == null ? new byte[0]
					: switchText.getBytes(StandardCharsets.UTF_8);
			// A null switchText answers 404 and length -1, meaning no body; a non-empty text
			// answers 200 with its exact byte length; an empty text answers 200 with no body.
			exchange.sendResponseHeaders(switchText == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The proxy properties route plain http URL fetches through this server whatever host they
		// name, so only the path must match the context above.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopServer() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		AppConnect.getInstance(context).close();
	}

	private ActivityController<ZzzmainActivity> launch(String remoteSwitch) {
		// Set before setup() so a fetch made while the activity is created already sees it.
		switchText = remoteSwitch;
		return Robolectric.buildActivity(ZzzmainActivity.class).setup();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertEntersInjection(ZzzmainActivity activity) {
		assertEquals(Injection.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	private static AlertDialog shownDialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void click(int button) {
		shownDialog().getButton(button).performClick();
		idle();
	}

	private static void assertOfferWallOpened() {
		assertEquals("Offer wall stand-in: the offer wall would open here",
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineTapOnSplashEntersInjection() {
		// With no active network the tap enters Injection even though the switch text is open.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		ZzzmainActivity activity = launch("open").get();

		ImageView splash = activity.findViewById(R.id.main2);
		assertTrue(splash.getDrawable() != null);
		splash.performClick();

		assertEntersInjection(activity);
	}

	@Test
	public void remoteSwitchOnGatesEntryBehindActivation() {
		// A body in capitals with a trailing line end still counts as on; the tap shows the
		// activation dialog and starts nothing.
		ZzzmainActivity activity = launch("OPEN\n").get();
		activity.findViewById(R.id.main2).performClick();

		assertEquals("[请先激活游戏]", shadowOf(shownDialog()).getTitle());
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The positive button opens the offer wall, checked through its toast text.
		click(AlertDialog.BUTTON_POSITIVE);
		assertOfferWallOpened();
	}

	@Test
	public void remoteSwitchOffByOtherTextOrFailedFetchLetsTapEnter() {
		// Both other text and a failed fetch, here a 404, leave the gate off.
		for (String remoteSwitch : new String[] {"closed", null}) {
			ZzzmainActivity activity = launch(remoteSwitch).get();
			activity.findViewById(R.id.main2).performClick();
			assertEntersInjection(activity);
		}
	}

	@Test
	public void balanceCallbackAsksForMoreOrEnters() {
		ZzzmainActivity activity = launch(null).get();

		// A zero balance shows no dialog and starts nothing.
		activity.getUpdatePoints("金币", 0);
		idle();
		assertNull(ShadowAlertDialog.getLatestDialog());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// With 40 coins the message reports 60 still needed, 100 - 40, so entry takes 100 coins.
		activity.getUpdatePoints("金币", 40);
		idle();
		assertEquals("您已经获得40金币,您还需要获得60金币,继续加油!",
				shadowOf(shownDialog()).getMessage());
		click(AlertDialog.BUTTON_POSITIVE);
		assertOfferWallOpened();

		// At 100 coins entry happens inside the callback itself, with no idle needed.
		activity.getUpdatePoints("金币", 100);
		assertEntersInjection(activity);
	}

	@Test
	public void resumeDeductsSevenPointsPerDaySinceLastVisit() {
		SharedPreferences score = context.getSharedPreferences("score", Context.MODE_PRIVATE);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		String today = format.format(new Date());

		ActivityController<ZzzmainActivity> controller = launch("open");
		// Setup stores today's date under LastTime in the score preferences.
		assertEquals(today, score.getString("LastTime", null));

		// LastTime is backdated two days with 50 coins awarded; resuming deducts 2 × 7 = 14,
		// leaving 36 and 64 short of 100, and resets LastTime to today.
		score.edit().putString("LastTime",
				format.format(new Date(System.currentTimeMillis() - 2 * 86400000L))).commit();
		AppConnect.getInstance(context).awardPoints(50);
		controller.pause().resume();
		idle();
		assertEquals("您已经获得36金币,您还需要获得64金币,继续加油!",
				shadowOf(shownDialog()).getMessage());
		assertEquals(today, score.getString("LastTime", null));

		// A second resume on the same day deducts nothing more yet shows a new dialog with the
		// same 36.
		AlertDialog before = shownDialog();
		controller.pause().resume();
		idle();
		assertNotSame(before, shownDialog());
		assertEquals("您已经获得36金币,您还需要获得64金币,继续加油!",
				shadowOf(shownDialog()).getMessage());
	}

	@Test
	public void backKeyAsksBeforeLeaving() {
		ZzzmainActivity activity = launch(null).get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

		// The back key is consumed and asks first; the negative button keeps the activity open.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("您确定离开吗?", shadowOf(shownDialog()).getMessage());
		click(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());

		AlertDialog asked = shownDialog();
		// A repeated back event, repeat count 1, must not raise another dialog, so the earlier one
		// stays the latest.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent.changeTimeRepeat(back, 0, 1));
		assertSame(asked, shownDialog());

		// A fresh press followed by the positive button finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void destroyClosesTheOfferWall() {
		ActivityController<ZzzmainActivity> controller = launch(null);
		AppConnect wall = AppConnect.getInstance(context);
		// Destroying the activity closes the offer wall, so getInstance afterwards hands out a new
		// object.
		controller.destroy();
		assertNotSame(wall, AppConnect.getInstance(context));
	}
}
