/*
 * Shows the video screen and resolves the URL to play. When the DRM agent has content for that
 * URL, it also sets up HDMI control and its broadcast receiver. It then takes the shared player,
 * opens it and starts it. A runnable posted on the handler refreshes the play/pause icon, the seek
 * bar, the state and the times from the player every 500 ms. onDestroy stops the refresh first,
 * then stops, closes and releases the player, and unregisters the HDMI receiver only when it was
 * registered.
 */
package com.cisco.android.reference.playback;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cisco.android.megacable.R;
import com.nexstreaming.nexplayerengine.NexPlayer;
import com.nexstreaming.nexplayerengine.NexUtils;
import com.obmelia.drmagent.v2.DRMContent;

import java.net.URI;

/**
 * Plays the URL given in the CUSTOM_URL extra through the shared NexPlayer, with play and pause,
 * a seek bar, the player's status and the position and duration. When the DRM agent gave content
 * for the URL, the player opens the content's playback URL (the agent's local proxy) instead, and
 * its HDMI control is set up.
 */
public class PlayMediaNexPlayerActivity extends Activity {

	private static final String TAG = "PlayMediaNexPlayer";
	private static final int UPDATE_INTERVAL_MS = 500;

	private NexPlayer _player;
	private DRMContent _content;
	private ImageButton _playPauseButton;
	private SeekBar _seekBar;
	private TextView _statusText;
	private TextView _durationText;
	/**
	 * Created on the main thread, so the updater runs on the UI thread and may touch the views.
	 */
	private final Handler _handler = new Handler();

	private final Runnable _updater = new Runnable() {
		@Override
		public void run() {
			updateControls();
			// Posts itself again, so the refresh repeats until onDestroy removes it.
			_handler.postDelayed(this, UPDATE_INTERVAL_MS);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video);
		_playPauseButton = (ImageButton) findViewById(R.id.PlayPauseButton);
		_seekBar = (SeekBar) findViewById(R.id.SeekBar);
		_statusText = (TextView) findViewById(R.id.StatusTextView);
		_durationText = (TextView) findViewById(R.id.DurationTextView);

		String url = getIntent().getStringExtra(Constants.CUSTOM_URL);
		// URI.create throws on a null or malformed extra, before any player is taken.
		_content = PlayerManager.getDRMContent(URI.create(url));
		// HDMI setup and its receiver happen only for DRM content, and onDestroy removes the
		// receiver under the same condition.
		if (_content != null) {
			PlayerManager.setupHDMIControl(this, _content, getIntent().getExtras());
			PlayerManager.addHDMIBroadcastReceiver(this);
		}

		try {
			_player = NexPlayerHandler.instantiateNexPlayer(this, 4);
		} catch (RuntimeException e) {
			// Without a player, the screen shows the reason and closes. _player stays null, which
			// onDestroy checks, and the updater never starts.
			Log.e(TAG, "Player not available", e);
			_statusText.setText(e.getMessage());
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		_playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button goes by the state the player reports: any state other than playing
				// leads to resume.
				if (_player.getState() == NexPlayer.NEXPLAYER_STATE_PLAY) {
					_player.pause();
				} else {
					_player.resume();
				}
				updateControls();
			}
		});
		_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Seeks only when the user lets go of the thumb. The bar's range is the player's
				// duration, so the progress is a position on the same scale.
				_player.seek(seekBar.getProgress());
				updateControls();
			}
		});

		// DRM content plays from its playback URL, and other content from the URL that was given.
		_player.open(_content != null ? _content.getPlaybackUrl() : url);
		_player.start(0);
		// The first refresh runs on the next pass of the main loop, then every UPDATE_INTERVAL_MS.
		_handler.post(_updater);
	}

	private void updateControls() {
		int state = _player.getState();
		_playPauseButton.setImageResource(state == NexPlayer.NEXPLAYER_STATE_PLAY ? R.drawable.pause_selector : R.drawable.play_selector);
		int position = _player.getCurrentPosition();
		int duration = _player.getDuration();
		// The maximum is set before the progress, so the progress is not clamped to an old
		// maximum.
		_seekBar.setMax(duration);
		_seekBar.setProgress(position);
		_statusText.setText(NexUtils.toStateStr(state));
		_durationText.setText(formatTime(position) + " / " + formatTime(duration));
	}

	private static String formatTime(int ms) {
		int seconds = ms / 1000;
		// For example, 125400 ms gives 125 s, shown as 2:05. Hours are not split out, so 3725 s
		// shows as 62:05.
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}

	@Override
	protected void onDestroy() {
		// Removed first, so no refresh runs against a closed player.
		_handler.removeCallbacks(_updater);
		if (_player != null) {
			_player.stop();
			_player.close();
			NexPlayerHandler.releaseNexPlayer();
		}
		if (_content != null) {
			PlayerManager.removeHDMIBroadcastReceiver(this);
		}
		super.onDestroy();
	}
}
