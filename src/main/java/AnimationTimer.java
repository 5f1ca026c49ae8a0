/**
 * Handles input and drawing on a second thread. Each pass calls handleInput, and renders only when
 * audioEnabled is set and GameLoop has cleared playingMusic. It then sets playingMusic so GameLoop
 * runs next, and sleeps out the rest of the GameScreen.getEnergy period. Any exception is
 * swallowed.
 */
final class AnimationTimer extends Thread
{
	private final GameScreen canvas;
	
	AnimationTimer(GameScreen c)
	{
		canvas = c;
	}
	
	public final void run()
	{
		while (true)
		{
			long time = System.currentTimeMillis();

			try
			{
				canvas.handleInput();
				if (canvas.audioEnabled && !canvas.playingMusic)
                                {
                                    canvas.render();             
                                    
                                }
			}
			catch (Exception ex) { }
                        
			
			canvas.playingMusic = true;

			time = System.currentTimeMillis() - time;

			try
            		{
                		if (time < GameScreen.getEnergy(canvas))
                		{
                    			Thread.sleep(GameScreen.getEnergy(canvas) - time);
                		}
            		}
            		catch (InterruptedException ex) { }
		}
	}
}
