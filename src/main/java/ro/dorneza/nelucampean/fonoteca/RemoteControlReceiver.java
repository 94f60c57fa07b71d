/*
 * Reacts to media button broadcasts. When the headset hook key is pressed down, it brings
 * MainActivity forward with a "headset" extra, and any other action or key is ignored.
 */
package ro.dorneza.nelucampean.fonoteca;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

public class RemoteControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String intentAction = intent.getAction();
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
			return;
		}
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_HEADSETHOOK:
				// Checking ACTION_DOWN opens the activity once per press, not again when the key
				// is released.
				if (KeyEvent.ACTION_DOWN == event.getAction()) {
					Intent myIntent = new Intent(context, MainActivity.class);
					// With CLEAR_TOP and SINGLE_TOP, a MainActivity already in the task receives
					// the intent instead of a new copy starting. NEW_TASK is required to start an
					// activity from a receiver's context.
					myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					myIntent.putExtra("headset", true);
					context.startActivity(myIntent);
				}
				break;
			default:
		}
	}
}
