import com.nokia.mid.sound.Sound;

import java.io.InputStream;

/**
 * Loads and plays the game's sound effects, addressed by numerical ids.
 */
public class SoundManager 
{
	public static final int TYPE_ONCE = 0;
	public static final int TYPE_LOOP = 1;
	/**
	 * Marks a slot whose type could not be read, so playSound skips it.
	 */
	public static final int NO_TYPE = 99;

	/**
	 * Indexed by type. With one entry, only TYPE_ONCE passes the check in loadSound.
	 */
	public static final String FILE_PREFIXES[] = {	"ott_sfx_"	};

	public static boolean enabled = true;

	private int capacity = 0;
	public String fileBase = null;
	public Object sounds[] = null;
	public int types[] = null;
	public Object lastSound = null;
	public int lastType = -1;


	public SoundManager(String path, int capacity)
	{
		this.capacity = capacity;
		this.fileBase = path;

		sounds = new Object[this.capacity];

		types = new int[this.capacity];
	}

	/**
	 * Returns true if loading was successful.
	 * When re-loading a sound id, the last sound is released from memory first
	 * and then the re-load attempt is made, so if reload fails, that id is
	 * left empty.
	 * @param id sound id
	 * @param type TYPE_ONCE or TYPE_LOOP
	 * @return true if the sound was loaded
	 */
	public synchronized boolean loadSound(int id, int type)
	{
		boolean success = true;
		Sound sound = null;

		// The id must be below capacity. A negative id reaches the array and throws.
		if(sounds == null || types == null || id >= sounds.length || type < 0 || type >= FILE_PREFIXES.length)
		{
			System.out.println("getting error here");
			return false;
		}

		//Free up the old reference if it exists
		if(sounds[id] != null) {sounds[id] = null; types[id] = -1;}

		try
		{
			//load the new sound by its type
			if(type == TYPE_ONCE)
			{
				// The name joins base, prefix, id and ".png". Example: base "/" and id 3 give
				// "/ott_sfx_3.png".
				sound = new Sound(readResource(
					this.fileBase + FILE_PREFIXES[type] + id + ".png"), Sound.FORMAT_TONE);
			}
			else if(type == TYPE_LOOP)
			{
				sound = new Sound(readResource(
					this.fileBase + FILE_PREFIXES[type] + id + ".png"), Sound.FORMAT_WAV);
			}
			sound.setGain(250/**Maximum value [0..255]*/);
		}
		catch(Exception e) {success = false;}

		if(success)
		{
			sounds[id] = sound;
			types[id] = type;
		}

		sound = null;
		// Asks for collection so the dropped sound's data can be reclaimed.
		System.gc();
		return success;
	}

	/**
	 * Returns null if the resource cannot be opened. The size comes from a full pass over a second
	 * stream.
	 */
	private byte[] readResource(String filename)
	{
		byte b[] = null;

		try
		{
			Class cls = this.getClass();

			//a second stream is read through once to count the bytes
			InputStream str = cls.getResourceAsStream(filename), temp = cls.getResourceAsStream(filename);
			int count = 0, i = 0;
			while((i = temp.read()) != -1)
				++count;
			temp.close();

			b = new byte[count];

			//read may return fewer bytes than asked, so it is called until the buffer is full
			int n = 0;
			while(n < count && (i = str.read(b, n, count - n)) != -1)
				n += i;
			str.close();
		}
		catch(Exception e) {}
		return b;
	}

	/**
	 *
	 * @param volume [above 0 sets the gain to 50 times this value,
	 * 0 or below turns off the sound]
	 */
	public void setVolume(int volume)
	{
		if(volume > 0)
		{
			enabled = true;
			// Gain is volume*50, so 5 gives 250. Empty slots are skipped.
			for(int i=0; i< sounds.length; ++i) if(sounds[i] != null) ((Sound)sounds[i]).setGain(volume*50);
		}
		else enabled = false;
	}

	/**
	 * Stops all sounds and plays the loaded sound.
	 * @param id sound id indicator.
	 * @param loopCount [0..inf] Loop count, 0 = infinite.
	 * @return false if sound is disabled, true otherwise
	 */
	public boolean playSound(int id, int loopCount)
	{
		if(enabled == false) return false;//If sound is disabled, don't play self

		// Stops everything first, so only one sound plays at a time.
		stopAll();

		Object obj = sounds[id]; int type = NO_TYPE;
		try
		{
			type = types[id];
		}
		catch(Exception e) {type = NO_TYPE;}

		try
		{
			switch(type)
			{
				case TYPE_ONCE:
				case TYPE_LOOP:
				{
					((Sound)obj).play(loopCount);
					lastSound = obj;
					lastType = type;
				}
				break;
			}
		}
		catch(Exception e) {}

		// Returns true even when the slot was empty or playback threw.
		return true;
	}

	public boolean stopAll()
	{
		boolean success = true;
		Object obj = null;

		int type = 0;
		for(int i=0; i<sounds.length; ++i)
		{
			// Stop errors are swallowed per sound, so one failure does not skip the rest.
			if(i < sounds.length && i < types.length && sounds[i] != null)
			{
				try
				{
					obj = sounds[i]; type = types[i];
					switch(type)
					{
						case TYPE_ONCE:
						case TYPE_LOOP:
						{
							((Sound)obj).stop();
						}
						break;
					}
				}
				catch(Exception e) {}
			}
		}
		return success;
	}
}
