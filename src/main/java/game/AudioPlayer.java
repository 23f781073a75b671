/*
 * Wraps one MIDP media Player, loaded from a class resource, and keeps a simple play state so
 * callers can play, pause, resume and stop it. The state field holds one of the STATE constants
 * and starts at stopped. It is changed by the synchronized control methods and by playerUpdate,
 * which the Player calls as a listener. play only starts from stopped and rewinds to the
 * beginning, while resume only continues from paused.
 */
package game;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class AudioPlayer
    implements PlayerListener
{

    private Player player;
    private boolean looping;
    /**
     * Holds 0 playing, 1 paused or 2 stopped, matching the STATE constants; pause, play and resume
     * check it first, so calling one in the wrong state does nothing.
     */
    private int state;
    public static final int STATE_PLAYING = 0;
    public static final int STATE_PAUSED = 1;
    public static final int STATE_STOPPED = 2;
    public static final String MIME_BASIC = "audio/basic";
    public static final String MIME_WAV = "audio/x-wav";
    public static final String MIME_MIDI = "audio/midi";
    public static final String MIME_MPEG = "audio/mpeg";
    public static final String MIME_TONE_SEQ = "audio/x-tone-seq";

    public AudioPlayer(String resource, String mime, boolean loop)
    {
        looping = loop;
        try
        {
            // Any failure here is caught and printed, and the constructor still ends with state
            // set to stopped.
            player = Manager.createPlayer(getClass().getResourceAsStream(resource), mime);
            // A loop count of -1 asks the Player to repeat without end.
            if(looping)
                player.setLoopCount(-1);
            player.addPlayerListener(this);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        state = 2;
    }

    public synchronized int getState()
    {
        return state;
    }

    public synchronized void pause()
    {
        try
        {
            if(state == 0)
            {
                player.stop();
                state = 1;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public synchronized void play()
    {
        try
        {
            if(state == 2)
            {
                player.prefetch();
                // Rewinding makes play always restart from the beginning, unlike resume, which
                // keeps the paused position.
                player.setMediaTime(0L);
                player.start();
                state = 0;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public synchronized void playerUpdate(Player player, String event, Object eventData)
    {
        // A looping player never drops to stopped here, so its state stays playing until pause or
        // stop. A one-shot player returning to stopped lets play start it again.
        if(event == "endOfMedia" && !looping)
            state = 2;
    }

    public void close()
    {
        try
        {
            // After this the Player is released and the reference dropped, so the object holds no
            // Player afterwards.
            if(player != null)
            {
                player.stop();
                player.removePlayerListener(this);
                player.close();
                player = null;
                state = 2;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public synchronized void resume()
    {
        try
        {
            if(state == 1)
            {
                player.start();
                state = 0;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    public synchronized void stop()
    {
        try
        {
            player.stop();
            state = 2;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
}
