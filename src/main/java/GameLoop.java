/**
 * Runs game updates on its own thread, taking turns with AnimationTimer through
 * canvas.updatePending. While that flag is set, it calls canvas.update only if updateEnabled is set,
 * clears the flag, and sleeps out the rest of GameScreen.getUpdatePeriod. An exception
 * from update is swallowed, and if more than 2000 ms have passed since the stored start time, it
 * requests garbage collection and resets that time. While the flag is clear it yields.
 */
final class GameLoop extends Thread
{
	private final GameScreen canvas;

	GameLoop (GameScreen c)
	{
		canvas = c;
	}
	
	public final void run()
	{	
		while( true )
		{
			if (canvas.updatePending)
			{
				long time = System.currentTimeMillis();

				if (canvas.updateEnabled)
                                    {
                                        try
                                        {
					canvas.update();
					}
                                        catch (Exception ex)
                                        {
                                            if (time - GameScreen.getStartTime(canvas) > 2000)
                                                {
                                                System.gc();
                                                GameScreen.setStartTime(canvas, time);
                                                }

                                        }
				}
                                
				canvas.updatePending = false;

				time = System.currentTimeMillis() - time;

				try
				{
					if (time < GameScreen.getUpdatePeriod(canvas))
					{
						Thread.sleep(GameScreen.getUpdatePeriod(canvas) - time);
					}
				}
				catch (InterruptedException ex) { }
			}
			else
			{
				Thread.yield();
			}
		}
	}
}
