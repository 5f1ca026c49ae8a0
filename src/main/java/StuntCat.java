/*
 * Launches the game: on first start it creates the single GameScreen, shows it full screen and
 * initialises it. On destroy it closes the music player and clears the canvas references before
 * telling the platform the MIDlet is done.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class StuntCat extends MIDlet
{

    public static GameScreen cnv;
        
    public StuntCat()
    {
    }

    public void startApp()
    {
                // The static cnv check makes startApp, which the platform also calls on resume,
                // build and initialise the screen only once.
                if (cnv == null)
                {
                        cnv = new GameScreen(true, this);
                        Display.getDisplay(this).setCurrent(cnv);
                        cnv.setFullScreenMode(true);
                        cnv.initGame();

                }
        
    }
    
    
    public void pauseApp()
    {
    }
    
    
    public void destroyApp(boolean unconditional)
    {

     String me="http://wapdam.com/?partner=PARTNER_ID";
     try {
     platformRequest(me);

}     catch (Exception ex) { }


        if (cnv.musicPlayer != null)
                cnv.musicPlayer.close();
                
        cnv.musicStream = null;
        cnv.musicPlayer = null;
        cnv.animationTimer = null;
        cnv.gameLoop = null;
        cnv = null;
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }
}
