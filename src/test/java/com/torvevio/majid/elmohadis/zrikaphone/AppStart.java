/*
 * Launches the app end to end under Robolectric and prints its first screen as text. It prints the
 * toolbar title, then each row in view with a marker on the activated one, then the track title,
 * the two times, whether play and pause are visible and whether the seek bar is enabled. The
 * StandInWebHost is started on the bundled asset folder for the whole run and is stopped in a
 * finally block, so a failed launch does not leave its fixed port bound for the next run.
 */
package com.torvevio.majid.elmohadis.zrikaphone;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start (README): `mvn -B test -Dtest=AppStart` launches the app from its launcher intent
 * under Robolectric, with the stand-in web host running, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() throws Exception {
		StandInWebHost web = new StandInWebHost(new File("src/main/assets/Audio234807"), StandInWebHost.PORT);
		try {
			AppHost host = new AppHost();
			Audio234807 screen = (Audio234807) host.launch().get();
			RecyclerView list = screen.findViewById(R.id.recycler);
			// The result of await is ignored, so after ten seconds the test prints whatever state
			// the screen has reached instead of failing.
			host.await(() -> Audio234807_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED && list.getChildCount() > 0);
			System.out.println("== " + screen.getSupportActionBar().getTitle() + " (" + list.getChildCount() + " of " + list.getAdapter().getItemCount() + " rows in view)");
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				System.out.println((row.isActivated() ? " > " : "   ") + text(row, R.id.item_title) + " - " + text(row, R.id.item_description));
			}
			System.out.println("[" + text(screen.getWindow().getDecorView(), R.id.track_title) + "] "
					+ text(screen.getWindow().getDecorView(), R.id.time_current) + " / " + text(screen.getWindow().getDecorView(), R.id.time_total)
					+ ", play " + shown(screen, R.id.play) + ", pause " + shown(screen, R.id.pause)
					+ ", seek bar " + (((SeekBar) screen.findViewById(R.id.seekbar)).isEnabled() ? "enabled" : "disabled"));
		} finally {
			web.stop();
		}
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String shown(Audio234807 screen, int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}
}
