/**
 * Runs game updates on its own thread, taking turns with AnimationTimer through
 * canvas.playingMusic. While that flag is set, it calls canvas.update only if sfxEnabled is set,
 * clears the flag, and sleeps out the rest of the GameScreen.getMaxEnergy period. An exception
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
			if (canvas.playingMusic)
			{
				long time = System.currentTimeMillis();

				if (canvas.sfxEnabled)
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
                                
				canvas.playingMusic = false;

				time = System.currentTimeMillis() - time;

				try
				{
					if (time < GameScreen.getMaxEnergy(canvas))
					{
						Thread.sleep(GameScreen.getMaxEnergy(canvas) - time);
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
