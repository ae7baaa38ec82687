/*
 * Drives two separate pieces of audio-visual playback. Each instance steps through one track of a
 * Sprite, timing frames from sprite durations and a repeat count, and draws the current frame into
 * Game.backBuffer. The static half keeps a 7-slot command ring per channel. Game code fills the
 * ring through playTrack and stopSlot, and a background thread started by init drains it every 71
 * ms into MMAPI Player calls. init must run before any other static method, because every static
 * array is created there.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class AudioPlayer implements Runnable
{
	int x;

	int y;

	private int offset;

	/**
	 * Source of frame counts, durations and images; null means nothing is drawn or timed.
	 */
	Sprite sprite;

	int track;

	int index;

	/**
	 * Milliseconds built up toward the current frame's duration; update carries any leftover into
	 * the next frame.
	 */
	private int tick;

	/**
	 * Passes still to play after the current one; a negative value repeats forever.
	 */
	private int repeats;

	private boolean finished;

	/**
	 * Sprite frame durations are in steps of this many milliseconds, so a duration of 3 lasts 120
	 * ms.
	 */
	private static int msPerStep;

	int palette;

	private static int noTrack;

	private static final int channels;

	private static int volume;

	private static int soundCount;

	private static boolean enabled;

	private static byte[][] soundData;

	private static int[] soundTypes;

	/**
	 * Per channel: 0 no player, 1 prefetched or stopped, 2 started, 3 paused.
	 */
	private static boolean muted = false;

	private static Player[] players;

	private static int[] playingIds;

	/**
	 * Level of the sound now started on the channel; startSound refuses a request whose level is
	 * higher than this.
	 */
	private static int[] priority;

	private static int[] states;

	private static int[] volumeLevels;

	private static int[] loopCounts;

	private static Thread thread;

	private static AudioPlayer instance;

	// Per channel a ring of 7 commands, 5 ints each: type, sound id, priority, volume, loops
	private static int[] queue;

	private static int[] queueHead;

	private static int[] queueCount;

	private static volatile boolean processing;

	// One dequeued command; slot 5 holds the queue count before dequeuing
	private static int[] command;

	private static short[] indexTable;

	private static short[] stepTable;

	static
	{
		msPerStep = 40;
		noTrack = -1;
		channels = 1;
		indexTable = new short[] { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };

		stepTable = new short[] { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209,

		230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660,

		4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, Short.MAX_VALUE };
	}

	/**
	 * Builds an empty animator with no sprite and no track; used as the sound thread's Runnable.
	 */
	AudioPlayer()
	{
		reset();
	}

	AudioPlayer(Sprite sprite, int x, int y)
	{
		reset();
		this.x = x;
		this.y = y;
		setSprite(sprite);
	}

	private void reset()
	{
		x = 0;
		y = 0;
		track = noTrack;
		index = 0;
		sprite = null;
		offset = 0;
		tick = 0;
		repeats = 1;
		palette = -1;
		finished = true;
	}

	final void setSprite(Sprite sprite)
	{
		// Assigning a sprite clears the track through setTrack, so nothing draws until a track is
		// chosen.
		if (null != (this.sprite = sprite))
		{
			setTrack(noTrack, -1);
		}
		else
		{
			track = noTrack;
			return;
		}
	}

	/**
	 * Restarts only when the track differs or the last one finished, so asking again for the
	 * running track keeps its position. loops becomes repeats = loops - 1: loops 3 gives repeats 2
	 * and three passes, while loops 0 gives -1 and plays endlessly.
	 */
	final void setTrack(int trackId, int loops)
	{
		if (finished || trackId != track)
		{
			track = trackId;
			int frame = 0;
			if (track >= 0)
			{
				int length;
				if (track >= 0)
				{
					length = sprite.trackLength(track);
				}
				else
				{
					length = -1;
				}

				while (frame > length)
				{
					frame -= length;
				}

				index = frame;
				tick = 0;
			}

			repeats = loops - 1;
			finished = false;
		}
	}

	final int getFrame()
	{
		return null != sprite && track != noTrack ? sprite.frameId(track, index) : -1;
	}

	final boolean isFinished()
	{
		// An endless track (repeats below zero) never reports finished; otherwise it reports
		// whether the last pass has ended.
		return track < 0 ? true : (repeats < 0 ? false : finished);
	}

	final void paint()
	{
		if (track < 0)
		{
			return;
		}
		else if (finished)
		{
			return;
		}
		else
		{

			// A set palette is swapped in just for this draw and then restored, so the shared
			// sprite keeps its own palette for other users.
			if (palette != -1)
			{
				int savedPalette = sprite.getPalette();

				sprite.setPalette(palette);
				sprite.draw(Game.backBuffer, track, index, x, y, 0, 0, 0);
				sprite.setPalette(savedPalette);
				return;

			}
			else
			{
				sprite.draw(Game.backBuffer, track, index, x, y, 0, 0, 0);
				return;
			}
		}
	}

	final void update(int elapsed)
	{

		if (finished || track < 0)
		{
			return;
		}

		int duration;
		// A zero duration would make the catch-up loop below spin forever, so such frames never
		// advance.
		if ((duration = track >= 0 ? sprite.frameDuration(track, index) * msPerStep : 0) == 0)
		{
			return;
		}

		// Catches up on all built-up time. With 80 ms frames and tick 170, two frames advance and
		// 10 ms is left. At the last frame, repeats 0 ends the track, positive repeats count down,
		// and negative ones loop without counting.
		while (tick >= duration)
		{
			tick -= duration;
			if (index < sprite.trackLength(track) - 1)
			{
				++index;
			}
			else
			{

				if (repeats == 0)
				{
					finished = true;
					break;
				}

				if (repeats > 0)
				{
					--repeats;
				}

				index = 0;
			}

			if ((duration = track >= 0 ? sprite.frameDuration(track, index) * msPerStep : 0) == 0)
			{
				break;
			}
		}

		// Time is added after advancing, so this call's elapsed time only moves frames on the next
		// update.
		tick += elapsed;
	}

	/**
	 * Maps a ring position into 0..6, e.g. 8 becomes 1 and -1 becomes 6.
	 */
	private static final int wrap(int value)
	{
		while (value >= 7)
		{
			value -= 7;
		}

		while (value < 0)
		{
			value += 7;
		}

		return value;
	}

	/**
	 * Synchronized with dequeue, because game code and the sound thread both touch the ring.
	 */
	private static synchronized void enqueue(int channel, int type, int soundId, int level, int vol, int loops)
	{
		if (!enabled)
		{
			return;
		}
		else
		{
			int head = queueHead[channel];
			int count = queueCount[channel];
			int tail = wrap(head + count);

			// Cancel pending commands of the same type; play requests only if not outranked
			for (int i = 0; i < count; ++i)
			{
				// Walks pending commands newest first. Same-typed ones are blanked to type 0,
				// which processQueue matches to no case. Play types 1 and 3 are blanked only when
				// their level is at least the new one.
				int slot = wrap(tail - i - 1);
				int base = (channel * 7 * 5) + (slot * 5);
				if (queue[base + 0] == type && (type != 3 && type != 1 || queue[base + 2] >= level))
				{
					queue[base + 0] = 0;
				}
			}

			// A full ring gives up its oldest command, whose slot the new one takes.
			if (count == 7)
			{
				queueHead[channel] = wrap(head + 1);
				--queueCount[channel];
			}

			int base = (channel * 7 * 5) + (tail * 5);
			queue[base + 0] = type;
			queue[base + 1] = soundId;
			queue[base + 2] = level;
			queue[base + 3] = vol;
			queue[base + 4] = loops;
			++queueCount[channel];
			return;
		}
	}

	private static void enqueueCmd(int channel, int type, int soundId, int level, int vol, int loops)
	{
		enqueue(channel, type, soundId, level, vol, loops);
	}

	/**
	 * out[5] gets the count before removal; zero tells the caller nothing was taken.
	 */
	private static synchronized void dequeue(int channel, int[] out)
	{
		out[5] = queueCount[channel];
		if (queueCount[channel] > 0)
		{
			int base = (channel * 7 * 5) + (queueHead[channel] * 5);
			System.arraycopy(queue, base, out, 0, 5);
			queueHead[channel] = wrap(queueHead[channel] + 1);
			--queueCount[channel];
		}
	}

	/**
	 * Every array is sized by channels, which is 1; the ring holds 7 commands of 5 ints per
	 * channel.
	 */
	static void init(int unused)
	{
		players = new Player[channels];
		playingIds = new int[channels];
		priority = new int[channels];
		states = new int[channels];
		volumeLevels = new int[channels];
		loopCounts = new int[channels];
		queue = new int[channels * 7 * 5];
		queueHead = new int[channels];
		queueCount = new int[channels];
		command = new int[6];

		for (int channel = 0; channel < channels; ++channel)
		{
			playingIds[channel] = -1;
			queueHead[channel] = 0;
			queueCount[channel] = 0;
		}

		soundCount = 33;
		soundData = new byte[soundCount][];
		soundTypes = new int[soundCount];
		volume = 100;
		enabled = true;
		instance = new AudioPlayer();
		(thread = new Thread(instance)).start();
	}

	/**
	 * soundId must be below soundCount (33). Empty or null data leaves any earlier sound in place.
	 */
	static void load(String fileName, int soundId, boolean unused)
	{
		if (!enabled)
		{
			return;
		}
		else if (soundId < 0)
		{
			return;
		}
		else
		{
			Game.setSoundPack(fileName);

			byte[] data = Game.readSound(soundId);
			int format = Game.soundFormat;
			if (enabled)
			{
				if (data != null && data.length > 0)
				{
					soundData[soundId] = data;
					soundTypes[soundId] = format;
				}
			}
			return;
		}
	}

	static void playTrack(int channel, int soundId, int loops, int prio, int vol)
	{
		if (soundId < 0)
		{
			return;
		}

		// Always queues level 0 and volume 100; the prio and vol arguments are not passed on.
		enqueueCmd(channel, 3, soundId, 0, 100, loops);
	}

	static final void stopSlot(int channel)
	{
		enqueueCmd(channel, 4, -1, -1, -1, -1);
	}

	private static void startSound(int channel, int soundId, int level) throws IOException, MediaException
	{
		if (states[channel] == 2)
		{
			if (priority[channel] < level)
			{
				return;
			}
		}

		// A prefetched player for the same sound is reused. Otherwise the old one is released and
		// a new one is built from the stored bytes, ending in state 1.
		if (playingIds[channel] != soundId || states[channel] == 0)
		{
			releasePlayer(channel);
			if (players[channel] == null)
			{

				if (soundData[soundId] == null)
				{
					return;
				}

				players[channel] = Manager.createPlayer(new ByteArrayInputStream(soundData[soundId]), Game.mediaType(soundTypes[soundId]));
			}

			if (players[channel] == null)
			{
				return;
			}
			else
			{
				players[channel].realize();
				players[channel].prefetch();
				states[channel] = 1;
				playingIds[channel] = soundId;
				return;
			}
		}
	}

	/**
	 * Starts a fresh sound thread only if one existed and has died.
	 */
	static void restart()
	{
		if (null != thread)
		{

			if (!thread.isAlive())
			{
				(thread = new Thread(instance)).start();
				return;
			}
		}
	}

	private static void processQueue()
	{
		if (!enabled)
		{
			return;
		}
		else
		{
			// The game thread's stopAll and the sound thread both come here; one at a time passes.
			synchronized (AudioPlayer.class)
			{
				if (processing)
				{
					return;
				}
				processing = true;
			}

			for (int channel = 0; channel < channels; ++channel)
			{
				dequeue(channel, command);
				if (command[5] <= 0)
				{
					continue;
				}

				// A player that stopped by itself drops back to state 1, so the next play command
				// can start it again.
				if (states[channel] == 2)
				{
					boolean started = false;

					try
					{
						started = isPlaying(channel);
					}
					catch (Exception e)
					{
					}

					if (!started)
					{
						states[channel] = 1;
					}
				}

				// Drains the channel completely. Each command's exception is swallowed so one
				// failure does not block the rest.
				while (command[5] > 0)
				{
					try
					{
						switch (command[0])
						{
						case 1:
							startSound(channel, command[1], command[2]);
							break;
						case 2:
							releasePlayer(channel);
							break;
						case 3:
						{
							int soundId = command[1];
							int level = command[2];
							int loops = command[4];
							int vol = command[3];
							if (!Game.sfxOff)
							{
								startSound(channel, soundId, level);
								if (!Game.sfxOff)
								{
									if (states[channel] == 1)
									{
										if (players[channel] != null)
										{
											// MMAPI treats a loop count of -1 as endless, so loops
											// 0 means repeat forever.
											if (loops == 0)
											{
												players[channel].setLoopCount(-1);
											}
											else
											{
												players[channel].setLoopCount(loops);
											}

											players[channel].start();
											states[channel] = 2;
											volumeLevels[channel] = vol;
											loopCounts[channel] = loops;
											priority[channel] = level;
											playingIds[channel] = soundId;
										}
									}
								}
							}
							break;
						}
						case 4:
							if (players[channel] != null)
							{
								players[channel].stop();
								states[channel] = 1;
								releasePlayer(channel);
							}
							break;
						case 5:
							// Pause and resume keep the player in state 3 rather than releasing
							// it.
							if (states[channel] == 2 && players[channel] != null)
							{
								players[channel].stop();
								states[channel] = 3;
							}
							break;
						case 6:
							if (states[channel] == 3)
							{
								if (players[channel] != null)
								{
									players[channel].start();
									states[channel] = 2;
								}
							}
							break;
						}
					}
					catch (Exception e)
					{
					}

					dequeue(channel, command);
				}
			}

			processing = false;
			return;
		}
	}

	public final void run()
	{
		// Runs until thread is null, sleeping 71 ms between passes over the queues.
		while (thread != null)
		{
			processQueue();

			try
			{
				Thread.sleep(71);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Channels outside 0..channels-1, or without a player, report false.
	 */
	protected static boolean isPlaying(int channel)
	{
		if (!enabled)
		{
			return false;
		}
		else if (channel < channels)
		{
			if (players[channel] != null)
			{
				return players[channel].getState() == Player.STARTED;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	private static void releasePlayer(int channel) throws MediaException
	{
		if (!enabled)
		{
			return;
		}
		else
		{

			if (null != players[channel])
			{
				players[channel].stop();
				players[channel].deallocate();
				players[channel].close();
				players[channel] = null;
				// Requests collection right after closing, so the released player's memory can be
				// reclaimed before the next one is built.
				System.gc();
			}

			states[channel] = 0;
			playingIds[channel] = -1;
			return;
		}
	}

	/**
	 * The channel argument is not read; channel 0's id is returned, or -1 before init.
	 */
	static int currentTrack(int channel)
	{
		if (!enabled)
		{
			return -1;
		}
		else
		{

			if (null != playingIds)
			{
				return playingIds[0];
			}
			else
			{
				return -1;
			}
		}
	}

	/**
	 * Reads channel 0 whatever the argument, in microseconds as MMAPI reports.
	 */
	static long getDuration(int channel)
	{
		return !enabled ? 0L : players[0].getDuration();
	}

	/**
	 * Queues a stop on every channel. With effects off the queue is processed here at once,
	 * otherwise the sound thread picks it up. Any exception is dropped.
	 */
	static void stopAll()
	{
		try
		{
			for (int channel = 0; channel < channels; ++channel)
			{
				stopSlot(channel);
			}

			if (Game.sfxOff)
			{
				processQueue();
			}

			if (Game.sfxOff)
			{
				processQueue();
			}

		}
		catch (Exception e)
		{
		}
	}
}
