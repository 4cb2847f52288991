package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/** Music playback manager.  Loads/plays MIDI tracks (menu, normal map, boss map),
 *  controls volume, and persists the music on/off setting via RMS.
 *  Singleton. */
public final class MusicPlayer{
    private static int volume = 50;
    private InputStream stream;
    private Player player;
    private VolumeControl volumeControl;
    private boolean musicOn = false;
    /**
     * Created on the first getInstance call, which loads the menu track.
     */
    private static MusicPlayer instance = null;
    private long[] playTimes = new long[3];

    private MusicPlayer(){ loadTrack(0); }

    /** Loads a MIDI track by index:
     *  0=menu, 1=normal map, 2=boss map.
     *  Closes the previous player if any. */
    public final void loadTrack(int trackIdx){
        // An unknown index falls through and reuses whatever stream is left from an earlier load.
        try{
            if (player != null){
                stopPlayback();
                player.close();
                player = null;
                // Play times are cleared together with the old player.
                playTimes[2] = 0;
                playTimes[1] = 0;
                playTimes[0] = 0;
            }

            switch (trackIdx){
                case 0: stream = getClass().getResourceAsStream("/music/menu.mid"); break;    // Menu track
                case 1: stream = getClass().getResourceAsStream("/music/normal.mid"); break;  // Normal map track
                case 2: stream = getClass().getResourceAsStream("/music/boss.mid"); break;    // Boss map track
            }

            player = Manager.createPlayer(stream, "audio/midi");
            // The stream is closed only after prefetch has read it.
            player.prefetch();
            player.setLoopCount(-1);  // Loop forever
            volumeControl = (VolumeControl)player.getControl("VolumeControl");
            volumeControl.setLevel(volume);
            stream.close();
        }catch (Exception error){
            System.out.println("create player error!");
            try{
                // On failure, the player is closed only if it never reached PREFETCHED.
                if (player != null && player.getState() < Player.PREFETCHED){ player.close(); player = null; }
                if (stream != null) stream.close();
            }catch (Exception closeError){}
            return; }
    }

    /** Starts the current track if music is enabled and not already playing. */
    public final void startPlayback(){
        // Does nothing while music is off, so only the "on" choice starts playback.
        if (!musicOn || player == null) return;
        if (player.getState() != Player.STARTED){
            try { player.start(); }
            catch (MediaException error){ System.out.println("player start error"); }
        }
    }

    /** Stops playback if currently running. */
    public final void stopPlayback(){
        if (player != null && player.getState() == Player.STARTED)
            try { player.stop(); }
            catch (MediaException error){ System.out.println("player start error"); }
    }

    /** Reads the persisted music setting from RMS.
     *  Returns true if a setting was found. */
    public final boolean readSettings(){
        byte buf[] = null;
        RecordStore store = null;
        try{
            store = RecordStore.openRecordStore("music", true);
            if (store.getNumRecords() == 0){
                store.closeRecordStore();
                return false;
            }
            // Record ID 1 is the one saveSettings adds to an empty store. Any nonzero first byte
            // means music on.
            buf = store.getRecord(1);
            if (buf[0] == 0) musicOn = false;
            else musicOn = true;
            store.closeRecordStore();
        }catch (Exception error){
            System.out.println("read rms  error!");
            try{ if (store != null) store.closeRecordStore(); }catch (Exception closeError){}
            return false; }
        return true;
    }

    public static MusicPlayer getInstance(){
        if (instance == null) instance = new MusicPlayer();
        return instance;
    }

    public final boolean isMusicOn(){ return musicOn; }

    /** Persists the music on/off setting to RMS. */
    public final void saveSettings(boolean enabled){
        // The in-memory flag changes even if writing to RMS fails below.
        musicOn = enabled;
        byte buf[] = new byte[1];
        RecordStore store = null;
        try{
            store = RecordStore.openRecordStore("music", true);
            if (store.getNumRecords() == 0){
                // Count is zero - add new record
                if (musicOn) buf[0] = 1;
                else buf[0] = 0;
                // The first record added to the new store gets ID 1, which setRecord overwrites on
                // later saves.
                store.addRecord(buf, 0, 1);
            }
            else{
                // Overwrite existing record
                if (musicOn) buf[0] = 1;
                else buf[0] = 0;
                store.setRecord(1, buf, 0, 1);    // ID = 1
            }
            store.closeRecordStore();
        }catch (Exception error){
            System.out.println("save rms  error!");
            try{ if (store != null) store.closeRecordStore(); }catch (Exception closeError){}
            return; }
    }

    /** Draws the music toggle prompt. */
    public static void drawMusicPrompt(Graphics g){
        GraphicsUtil.drawFrame(g, 0, 0, 240, 320);
        GraphicsUtil.drawWrappedText(g, "\u5f00\u542f\u97f3\u4e50\uff1f", 5, 160);
        GraphicsUtil.drawPageButtons(g);
    }

    /** Handles the music on/off choice. */
    public final void handleToggle(){
        if (GameCanvas.softLeft){
            // The key flag is cleared first so one press is handled only once. Both choices then
            // go to state 1.
            GameCanvas.softLeft = false;
            saveSettings(true);
            GameCanvas.state = 1;
            startPlayback();
        }
        else if (GameCanvas.softRight){
            GameCanvas.softRight = false;
            saveSettings(false);
            GameCanvas.state = 1;
        }
    }
}
