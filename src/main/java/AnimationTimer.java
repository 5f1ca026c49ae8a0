/**
 * Handles input and drawing on a second thread. Each pass calls handleInput, and renders only when
 * renderEnabled is set and GameLoop has cleared updatePending. It then sets updatePending so GameLoop
 * runs next, and sleeps out the rest of GameScreen.getRenderPeriod. Any exception is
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
				if (canvas.renderEnabled && !canvas.updatePending)
                                {
                                    canvas.render();             
                                    
                                }
			}
			catch (Exception ex) { }
                        
			
			canvas.updatePending = true;

			time = System.currentTimeMillis() - time;

			try
            		{
                		if (time < GameScreen.getRenderPeriod(canvas))
                		{
                    			Thread.sleep(GameScreen.getRenderPeriod(canvas) - time);
                		}
            		}
            		catch (InterruptedException ex) { }
		}
	}
}
