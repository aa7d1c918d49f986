/*
 * MIDlet base that builds the input canvas and its scenes from subclass factories, then runs a
 * repaint loop on its own thread. initialize must run before the lifecycle callbacks touch canvas
 * or display. The loop spaces repaints at least 90 ms apart, and on N70 or N72 platforms it also
 * waits for each paint with serviceRepaints. The first startApp starts a GameCanvas; later calls
 * only show the canvas again.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable
{
	public InputHandler canvas;

	public Display display;

	private boolean ready;

	private boolean isNokia;
	
	private static GameMidlet instance;
		
	public static GameMidlet getInstance()
	{
		return instance;
	}
	
	protected abstract SplashScene createScene();
	protected abstract GameCanvas createEngine();
		
	protected abstract GameMidlet createGame();
	
	protected void pauseApp()
	{
		canvas.hideNotify();
	}

	public static int startCount = 0;
	protected void startApp()
	{
		if(startCount == 0)
		{
			new GameCanvas(this).start2();
			startCount++;
		}
		else
			showCanvas();
	}

	protected void destroyApp(boolean unconditional)
	{
		display.setCurrent(null);
	}

	public void run()
	{
		try
		{
			long now = 0L;
			long past = 0L;
			long fpsPast = 0L;
			long fpsNow = 0L;
			
			fpsPast = GameCanvas.currentTimeMillis();
			frameCounter = 0;
			now = GameCanvas.currentTimeMillis();
			// The Nokia loop never exits normally, so the second loop runs only on other
			// platforms. Either loop ends only through an exception, which is printed and ends the
			// thread.
			if (this.isNokia)
			{
				// Nokia devices also need serviceRepaints
				while (true)
				{
					if (this.canvas.isNotPainting())
					{
						now = GameCanvas.currentTimeMillis();
						// Example: if the last repaint was 30 ms ago, this sleeps 60 ms. While
						// isNotPainting is false, the loop checks again at once without sleeping.
						if ((now - fpsPast) < 90L)
						{
							Thread.sleep(90L
									- (now - fpsPast));
						}
						this.canvas.repaint();
						this.canvas.serviceRepaints();
						fpsPast = GameCanvas.currentTimeMillis();
					}
				}
			}
			while (true)
			{
				if (this.canvas.isNotPainting())
				{
					now = GameCanvas.currentTimeMillis();
					if ((now - fpsPast) < 90L)
					{
						Thread.sleep(90L - (now - fpsPast));
					}
					this.canvas.repaint();
					fpsPast = GameCanvas.currentTimeMillis();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void initialize()
	{
		instance = createGame();
		this.ready = false;
		this.display = Display.getDisplay(this);
		this.canvas = new InputHandler(this.display);
		this.canvas.setScenes(createScene(), createEngine());
		String str = null;
		if ((str = System.getProperty("microedition.platform")) != null)
		{
			// Stays false when the platform property is absent.
			this.isNokia = ((str.indexOf("N72") >= 0) || (str.indexOf("N70") >= 0));
		}
		Thread localThread = new Thread(this);
		localThread.start();
	}

	public void showCanvas()
	{
		display.setCurrent(canvas);
	}

	private static int frameCounter;
	private static boolean platformChecked;
}
