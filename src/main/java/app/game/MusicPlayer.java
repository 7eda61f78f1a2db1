package app.game;

import app.util.AppUtil;
import mojo.AssetFile;
import mojo.Assets;
import mojo.BitStreamReader;
import mojo.Datum;
import mojo.Platform;
import mojo.Sound;
import mojo.audio.SoundSystem;

import net.hexage.reaper.MainActivity;

// ###################################################################
//# BACKGROUND MUSIC                                      (APP GAME)
// ###################################################################
public final class MusicPlayer extends Datum
{
	// ===============================================================
	// Playback state
	// ===============================================================

	/** Currently playing track asset id, or -1 if none. */
	public static int currentAssetId = -1;

	/** Active audio handle for the playing track. */
	public static Sound playing;

	/** Track queued while the current one fades out. */
	public static SoundEntry pending;

	/** Whether the queued track should loop. */
	public static boolean pendingLoop;

	/** Music on/off. */
	public static int musicEnabled;

	// ===============================================================
	// Track table (shared across all MusicPlayer instances)
	// ===============================================================

	/** Global track table. Each {@link #trackRange} points into this
	 *  array via a global base index. */
	public static final SoundEntry[] tracks = new SoundEntry[5];
	/**
	 * Next free slot in tracks; every readDatum claims count slots from here, so all playlists
	 * together must fit in five entries.
	 */
	public static int trackCursor;

	/** Currently selected player instance (set by {@link #switchTo}). */
	public static MusicPlayer current;

	// ===============================================================
	// Instance fields
	// ===============================================================

	/** Selection algorithm: 0 = random, avoiding the last pick;
	 *  1 = random; 2 = sequential. */
	public byte selectionMode;

	/** Packed {@code (trackCount << 24) | trackOffset}. */
	public int trackRange;

	/** Last-picked slot index. */
	public int lastIndex;

	// ===============================================================
	/** Set the music on/off flag and start or stop playback. */
	public static void setMusicEnabled(int enabled) {
		musicEnabled = enabled;

		// Play or stop the current track. With no track loaded,
		// start one from the current player.
		Sound playing = MusicPlayer.playing;
		// A loaded track is resumed or stopped in place; with none loaded, enabling starts a pick,
		// looped only for a one-track player.
		if (playing != null) {
			if (enabled > 0) {
				playing.play();
			} else {
				playing.stop();
			}
		} else if (enabled > 0 && current != null) {
			SoundEntry s = current.pickTrack();
			int q = current.trackRange >> 24;
			MusicPlayer.playTrack(s, q == 1);
		}
	}

	// ===============================================================
	/** Start the given track. If a track is playing, queue the new
	 *  one and fade the current one out. */
	public static void playTrack(SoundEntry track, boolean loop)
	{
		// If a track is playing, queue the new one and fade the
		// current one out.
		Sound channel = playing;
		// While a track plays, the new one is only queued; handleEvent plays it once the fading
		// channel finishes.
		if (channel != null) {
			pending = track;
			pendingLoop = loop;
			channel.stop(-50, 0x1EF0);
			return;
		}

		// Play the track
		currentAssetId = track.assetId;
		AssetFile assetFile = Assets.openAsset(currentAssetId);
		MainActivity activity = Platform.activity;
		channel = SoundSystem.createSound(0, assetFile);
		channel.setLooping(true);
		// The second call decides looping.
		channel.setLooping(loop);
		channel.setVolume(track.volume);
		// The current player receives the finished event.
		channel.addListener(current);
		channel.play();
		// Playing directly clears any queued track.
		pending = null;
		playing = channel;
	}

	// ===============================================================
	/** Select the player with the given registry id and start one of
	 *  its tracks. Ignored if it is already selected and playing. */
	public static void switchTo(int id) {

		// Ignore if already playing the current track
		MusicPlayer current = (MusicPlayer) Datum.table[id];
		// Ignored only when the same player is selected and something is playing.
		if (MusicPlayer.current == current && playing != null) return;

		// Set the new track as current
		MusicPlayer.current = current;
		int enabled = musicEnabled;
		// The selection is stored even with music off, so enabling later starts this player.
		if (enabled == 0) {
			playing = null;
			return;
		}
		SoundEntry track = MusicPlayer.current.pickTrack();
		int q = MusicPlayer.current.trackRange >> 24;
		playTrack(track, q == 1);
	}

	// ===============================================================
	/** Pick the next track according to {@code selectionMode} and
	 *  return it. If the pick is the track already playing and there
	 *  is more than one track, the following track is returned. */
	public final SoundEntry pickTrack()
	{
		// Base index and track count
		int first = trackRange & 0xFFFF;
		// Count sits at bit 24 and the base in the low bits; count 3 at base 2 gives 0x03000002.
		int count = trackRange >> 24;

		// Select the next track
		int index = (AppUtil.nextBits(31) & 0xFFFF) % (trackRange >> 24);
		int last = lastIndex;
		byte mode = selectionMode;
		if (mode == 0) {
			// Mode 0 avoids repeating the last index, mode 2 steps on from it (last 2 of 3 gives
			// 0), mode 1 keeps the random pick.
			if (index == last) {
				index = (index + 1) % (trackRange >> 24);
			}
		} else if (mode == 2) {
			index = (last + 1) % (trackRange >> 24);
		}
		lastIndex = index;

		// If the selection algorithm picks the same track as the current
		// one, select the next item in the list instead.
		SoundEntry track = tracks[first + index];
		if (track.assetId != currentAssetId) return track;
		// With one track the repeat is returned anyway.
		if (count <= 1) return track;
		return tracks[first + ((index + 1) % count)];
	}

	// ===============================================================
	/** Called when the currently-playing channel finishes.  Plays the
	 *  queued track, or else the current player's next pick. */
	@Override
	public final void handleEvent(int eventId, Object source, Object e)
	{
		// Stop the current track
		playing = null;

		// If there is a pending track, play it. Otherwise, pick a
		// new track and play it.
		SoundEntry pending = MusicPlayer.pending;
		// playing is cleared first so playTrack starts at once instead of queueing again.
		if (pending != null) {
			boolean pendingLoop = MusicPlayer.pendingLoop;
			playTrack(pending, pendingLoop);
		} else {
			SoundEntry track = current.pickTrack();
			int q = current.trackRange >> 24;
			playTrack(track, q == 1);
		}
	}

	// ===============================================================
	/** Read the playlist: an optional selection-mode byte, the track
	 *  count, and for each track its asset id and optional volume
	 *  in percent.
	 */
	@Override
	public final void readDatum(BitStreamReader r)
	{
		// Read the optional selection mode
		int v0 = r.readBits(1);
		// Selection mode stays 0 unless given.
		int flags = v0 << 1 >> 1 & 1;
		if (flags != 0) {
			int v1 = r.readByte();
			selectionMode = (byte) v1;
		}
		int count = r.readShort();
		int base = trackCursor;
		// This player's tracks take slots base to base + count - 1 in the shared table.
		trackRange = (count << 24) | (base);
		trackCursor = base + count;

		// Read the tracks
		SoundEntry[] tracks = MusicPlayer.tracks;
		for (int i = 0; i < count; i++)
		{
			// Create a new sound entry
			SoundEntry track = new SoundEntry();
			int v2 = r.readShort();
			track.assetId = (short) v2;

			// Read the volume
			int v4 = r.readBits(1);
			int hasRelGain = v4 << 1 >> 1 & 1;
			if (hasRelGain != 0) {
				int v5 = r.readShort();
				// Volume in percent: 80 becomes 0.8; without it the volume stays 0.
				track.volume = v5 / 100.0f;
			}

			// Store the entry in the global table
			tracks[base + i] = track;
		}
	}
}

//##################################################################
//# END CLASS
//##################################################################
