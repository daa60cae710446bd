import java.applet.Applet;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Runs an applet as an application, in a window of its own.
 */
public class AppFrame extends Frame
{
	public Applet		applet;

	public AppFrame( String title, Applet applet, int width, int height )
	{
		super( title );
		this.applet = applet;
		add( "Center", applet );
		addWindowListener( new WindowAdapter()
		{
			public void windowClosing( WindowEvent e )
			{
				// Closing the window ends the whole program, so the applet is stopped first to let
				// its stop work run.
				AppFrame.this.applet.stop();
				System.exit( 0 );
			}
		} );
		setSize( width, height );
		setVisible( true );
		applet.init();
		applet.start();
		validate();
	}
}
