package com.cisco.android.reference.playback;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.cisco.android.megacable.R;
import com.nexstreaming.nexplayerengine.NexALFactory;
import com.nexstreaming.nexplayerengine.NexLog;
import com.nexstreaming.nexplayerengine.NexPlayer;
import com.nexstreaming.nexplayerengine.NexUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NexPlayerHandler {

	public final static String TAG = "NexPlayerHandler";

	/**
	 * Guards creation and release of the single shared player and its factory.
	 */
	public static Lock mNexPlayerLock = new ReentrantLock();

	/**
	 * At most one player exists; null means none was created yet or it was released.
	 */
	private static NexPlayer nexPlayer = null;

	private static NexALFactory mNexALFactory;
	private static String mNexRenderer = "";

	/**
	 * Utility method to get the data from an InputStream
	 * @param is the {@link InputStream} to read from
	 * @return a string containing the data from the input stream
	 */
	@SuppressWarnings("resource")
	private static String getInputStreamData(InputStream is){
		try {
			
			// readLine strips line terminators and lines are joined directly, e.g. "a\nb" yields
			// "ab". The reader is closed in every case, and failures rethrow as RuntimeException.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
		    try {
		    	String line;
		        while ((line = reader.readLine()) != null) {
		            sb.append(line);
		        }
		    } finally {
		        reader.close();
		    }
		    return sb.toString();
		    
		}
		catch( Exception ex ) {
			Log.e(TAG, "Error while reading input stream data: " + ex, ex);
			throw new RuntimeException("Error while reading input stream data: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Creates the shared player under the lock. If one already exists, it is returned unchanged
	 * and colorDepth is ignored.
	 */
	public static NexPlayer instantiateNexPlayer(Context context, int colorDepth) {

		mNexPlayerLock.lock();

		try {

			long startTime = System.currentTimeMillis();

			// A repeat call without release returns the existing instance rather than creating a
			// second one.
			if (nexPlayer != null) {

				Log.w(TAG, "Received call for NexPlayer but guard has not been released, check your code for logic flaws?");
				return nexPlayer;
			}

			/**
			 * Instantiate new NEXPlayer
			 */
			nexPlayer = new NexPlayer();


			//load shared preferences
			SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.PREFERENCES_FILENAME, Context.MODE_PRIVATE);
			int logLevel = sharedPreferences.getInt(Constants.PREFERENCES_NEXTREAMING_LOG_LEVEL, -1);

			Log.i(TAG, "Initializing NexPlayer");
			Log.i(TAG, "Log level: " + logLevel);
			Log.i(TAG, "Color depth: " + colorDepth);

			// the stored log level is only logged; NexPlayer logging is always disabled
			logLevel = -1;

			if(logLevel > 0){
				NexLog.Debug = true;
			}
			
			mNexALFactory = new NexALFactory();

			// init(context, config, userAgent, log level, color depth)
			mNexALFactory.init(context, android.os.Build.MODEL, android.os.Build.MODEL,logLevel,colorDepth);
			
			/**
			 * Read the content of nexplayer_license_file into a String and pass it to the player in
			 * setLicenseBuffer.
			 */
			try {
				nexPlayer.setLicenseBuffer(getInputStreamData(context.getResources().openRawResource(R.raw.nexplayer_license_file)));
			}
			catch(Exception ex) {
				Log.e(TAG, "Error setting license: " + ex.getMessage(), ex);
				throw new RuntimeException("Error setting license: " + ex.getMessage(), ex);
			}

			/**
			 * Pass the al Factory to NexPlayer
			 */
			nexPlayer.setNexALFactory(mNexALFactory);

			/**
			 * Set the NexPlayer ANDROID context & logging level 
			 */
			boolean result = nexPlayer.init(context, logLevel);

			/**
			 * If result is true, NexPlayer instance has been created, proceed with playback
			 */
			if (result) {

				Log.v(TAG, "Setting Nexplayer user agent.");
				// The header name is part of the value, e.g. "User-Agent: ObmeLia/X (DRM
				// Fusion Agent Reference Player)".
				nexPlayer.setProperty(NexPlayer.NexProperty.USERAGENT_STRING,String.format("User-Agent: %s", Constants.DRM_AGENT_USER_STRING));

				long endTime = System.currentTimeMillis();
				Log.i(TAG, "NexPlayer Initialized in "
						+ (endTime - startTime) + " millisecond(s)");
			} 
			else {
				Log.w(TAG, "NexPlayerSDK Initialize Failed");
				throw new RuntimeException("Error creating the NexPlayer instance: " + result);
			}

			/**
			 * Collect info about the player
			 */
			int renderMode = nexPlayer.GetRenderMode();
			// Example: render mode 3 gives "(3) - " followed by the name NexUtils resolves.
			mNexRenderer = ("(" + renderMode + ") -" + " " + NexUtils.resolveRendererMode(renderMode));
			Log.i(TAG, "NexPlayer Renderer Mode: " + mNexRenderer);

		}
		catch(RuntimeException ex) {

			// A player whose setup failed is not kept: it and its factory are released.
			releaseNexPlayer();
			throw ex;

		}
		finally {

			// Unlocked in finally so an exception during setup does not leave the lock held.
			mNexPlayerLock.unlock();

		}

		return nexPlayer;
	}

	public static void releaseNexPlayer() {


		mNexPlayerLock.lock();

		try {

			Log.d(TAG, "Releasing nexPlayer instance");

			// Calling release twice is harmless; the second call only logs.
			if(nexPlayer == null) {

				Log.d(TAG, "NexPlayer has already been released, ignoring call");
				return;	
			}

			int currentState = nexPlayer.getState();

			// This only logs; release goes ahead in every state.
			switch(currentState) {

			case NexPlayer.NEXPLAYER_STATE_NONE:
			case NexPlayer.NEXPLAYER_STATE_CLOSED: {
				Log.d(TAG, "Player seems closed, should be safe to release");
				break;
			}
			case NexPlayer.NEXPLAYER_STATE_STOP:
			case NexPlayer.NEXPLAYER_STATE_PLAY:
			case NexPlayer.NEXPLAYER_STATE_PAUSE: {
				Log.w(TAG, "Player not in closed state, may cause instability");
				break;
			}
			default:
				break;

			}

			Log.i(TAG, "Releasing NexPlayer: " + NexUtils.toStateStr(nexPlayer.getState()));

			// Release NexPlayer instance.
			nexPlayer.release();
			// Cleared at once so later calls see null and hit the early return or ensureAvailable.
			nexPlayer = null;

			Log.i(TAG, "NexPlayer released");

			// Release NexALFactory
			mNexALFactory.release();
			// The player is released before the factory it was given; keep this order.
			mNexALFactory = null;

			Log.i(TAG, "NexALFactory released");

		}
		finally {

			mNexPlayerLock.unlock();

		}


	}

	/**
	 * Read without the lock; returns null after release.
	 */
	public static NexPlayer getNexPlayerInstance() {
		return nexPlayer;
	}

	public static String getRenderer() {
		return mNexRenderer;
	}

	/**
	 * Creates the player with color depth 4 if none exists and leaves it created. The output is
	 * "\nNexPlayer Version:\t" followed by four numbers joined by dots.
	 */
	public static String getVersion(Context context) {
		if (nexPlayer == null)
			instantiateNexPlayer(context, 4);

		String mPlayerVersion = "";
		// NexPlayerSDK version information: major, minor, revision, build
		mPlayerVersion += "\nNexPlayer Version:"
				+ '\t'
				+ nexPlayer.getVersion(0)
				+ "."
				+ nexPlayer.getVersion(1)
				+ "."
				+ nexPlayer.getVersion(2)
				+ "."
				+ nexPlayer.getVersion(3);
		return mPlayerVersion;
	}

	public static boolean isPlaying() {
		// Throws IllegalStateException after release. Returns true only in the play or pause state
		// on an initialized player.
		ensureAvailable();
		if (nexPlayer.isInitialized()
				&& (nexPlayer.getState() == NexPlayer.NEXPLAYER_STATE_PLAY || nexPlayer.getState() == NexPlayer.NEXPLAYER_STATE_PAUSE))
			return true;
		else
			return false;
	}

	public static void ensureSameNexPlayer(NexPlayer player) {
		// Null passes. Only a different non-null instance throws, e.g. one kept from before a
		// release and re-creation.
		if (player != null && player != nexPlayer) {
			throw new IllegalStateException ( "NexPlayer mismatch" );
		}

	}

	private static void ensureAvailable() {

		if (nexPlayer == null) {
			throw new IllegalStateException ( "No NexPlayer instance available, has it been released" );
		}
	}
}
