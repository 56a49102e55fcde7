/*
 * Plays one MIDI sound at a time from 18 preloaded slots through a single shared Player.
 * loadSounds fills the slots and initVolumeLevels picks the per-platform volume table; both must
 * run before play, which indexes each. A MidiPlayer must also be constructed so that play can
 * register it as the listener. playerUpdate restarts the current sound when it ends while loopFlag
 * is -1, and otherwise closes the player.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements PlayerListener
{
  public static Player player;
  public static int currentSound = -1;
  public static int loopFlag = 0;
  public static int lastSound = -1;
  public static StreamDecoder[] sounds = new StreamDecoder[18];
  /**
   * Five levels indexed by vol, from silent at 0 up to the loudest at 4. Two platforms get a
   * quieter table.
   */
  public static int[] volumeLevels;
  public static byte vol;
  
  public static MidiPlayer instance;
  
  static
  {
    vol = 2;
    instance = null;
  }
  
  public MidiPlayer()
  {
    instance = this;
  }
  
  final public static void initVolumeLevels() 
  {
    String platform = System.getProperty("microedition.platform");
    
    if (platform != null && (platform.startsWith("Nokia6630"))) 
      volumeLevels = new int[] { 0, 10, 14, 18, 38 }; // Nokia 6630
    else if (platform != null && (platform.startsWith("NokiaN70"))) 
      volumeLevels = new int[] { 0, 10, 14, 18, 38 }; // Nokia N70
    else 
      volumeLevels = new int[] { 0, 25, 57, 88, 127 }; 
  }
  
  /**
   * Re-encodes every loaded sound at the given volume and releases the current player, so the next
   * play creates a new one from the re-encoded data. Errors while releasing are ignored.
   */
  final public static void setAllVolumes(int volume)
  {
    int i = 0;
    
    for(i=0; i < 18; i++)
    {
      if( sounds[i] == null ) continue;
      
      sounds[i].decode(volume);
    }
    
    try
    {
      if (player != null)
      {
        player.deallocate();
        player.close();
        player = null;
      }
    } 
    catch (Exception ex)
    {
    }
    
  }
  
  final public static void setVolume(int nSnd, int volume)
  {
    try
    {
      if (sounds[nSnd] != null)
      {
        sounds[nSnd].decode(volume);
      }
      
      if (player != null)
      {
        player.deallocate();
        player.close();
        player = null;
      }
    } 
    catch (Exception ex)
    {
    }
  }
  
  public static final void loadSounds()
  {
    for (int i = 0; i < 18; i++)
      sounds[i] = new StreamDecoder(Resources.getChunk((byte) 2, i));
  }
  
  public static final void playTone()
  {
    try
    {
      Manager.playTone(50, 50, 20);
    }
    catch (MediaException e)
    {
      e.printStackTrace();
    }
  }
  
  final public static void play(int nSnd, int loop,boolean force)
  {
    // While GameState.soundError is set, each call returns here. A sound that is already playing
    // is not restarted.
    if (GameState.soundError)   return;
    if (AppHost.soundBlocked) return;
    if (vol == 0)  return;
    if (nSnd < 0) return;
    if (nSnd != lastSound || player == null
        || player.getState() != Player.STARTED)
    {	
      
      currentSound = nSnd;
      loopFlag = loop;
      stopPlayer();
      
      // A sound not yet encoded is encoded at the current volume; one that setVolume or
      // setAllVolumes encoded keeps its level.
      if (sounds[nSnd].output == null)
        sounds[nSnd].decode(volumeLevels[vol]);
      
      try
      {
        player = Manager.createPlayer(sounds[nSnd].openStream(), "audio/midi");
        player.addPlayerListener(instance);
        
        player.start();
        
        lastSound = nSnd;
        GameState.soundError = false;
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
        GameState.soundError = true;
      }
    }
  }
  
  /**
   * Sound 15 is re-encoded at the requested level before every play, while the others keep
   * whatever level they were encoded at. loop 1 means the sound plays once.
   */
  final public static void playSound(int nSnd, int level)
  {
    if ( nSnd == 15 )
      setVolume(nSnd,volumeLevels[level]);
    
    play(nSnd,1,true);        
  }
  
  
  final public static void stopPlayer()
  {
    try
    {
      if (player != null)
      {
        if (player.getState() == Player.STARTED)
          player.stop();
        
        player.close();
      }
      
      // currentSound is kept only for a looping sound (loopFlag -1), which playerUpdate replays.
      if (loopFlag != -1) currentSound = -1;
      
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    
    player = null;
    
  }
  
  public final void playerUpdate(Player p, String event, Object eventData)
  {
    // Events from a player that has since been replaced or released are ignored.
    if (player != p)
      return;
    
    if (event == PlayerListener.END_OF_MEDIA)
    {
      if (loopFlag != -1)
      {
        player.close();
        player = null;
        return;
      }
      
      play(currentSound, loopFlag,true);
    }	
  }
}
