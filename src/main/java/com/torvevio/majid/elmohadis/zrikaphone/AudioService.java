package com.torvevio.majid.elmohadis.zrikaphone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player service. This first step holds only its states; the player follows.
 */
public class AudioService extends Service {

	public enum State { Preparing, Playing, Paused, Stopped }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
