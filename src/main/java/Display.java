import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;

/**
 * The drawing surface: an offscreen picture of the grid, shown on the canvas, and the mouse
 * strokes that draw on the grid through the host's command queue.
 */
public class Display extends Canvas implements MouseListener, MouseMotionListener
{
	public static Image			image;						// offscreen picture
	public static Graphics		gfx;						// its Graphics
	public static Image			backBuffer;					// shifted by the h-smear display
	public static int			cacheKey	= -1;			// -1: rebuild the picture

	public Applet				host;

	public Display( Applet host )
	{
		this.host = host;
		addMouseListener( this );
		addMouseMotionListener( this );
	}

	/** Build the picture at the grid's pixel size; start() and the first paint may both do so at once */
	public synchronized void refreshCanvas()
	{
		image = new BufferedImage( Automaton.outWidth, Automaton.outHeight, BufferedImage.TYPE_INT_RGB );
		gfx = image.getGraphics();
		// The back buffer starts as the same picture, not a separate one.
		backBuffer = image;
		cacheKey = 0;
		// A fresh picture is blank, so the grid must be drawn into it again.
		Automaton.needsRedraw = true;
	}

	public void update( Graphics g )
	{
		// This replaces AWT's default update, which clears the canvas before painting; the picture
		// is drawn straight over the old one.
		paint( g );
	}

	public void paint( Graphics g )
	{
		if( cacheKey == -1 )
		{
			// The whole canvas is cleared, since the picture may cover only part of it.
			refreshCanvas();
			g.clearRect( 0, 0, getWidth(), getHeight() );
		}
		g.drawImage( image, 0, 0, this );
	}

	/* Mouse positions in half cells */
	private void queue( int type, MouseEvent e )
	{
		// In alternate mode rows lie cellStride apart rather than cellSize, so y is divided by the
		// row spacing.
		int rowSpacing = ( Automaton.isAlternateMode() == 1 ) ? Automaton.cellStride : Automaton.cellSize;
		// Doubling before dividing keeps half-cell precision: with a cellSize of 8, pixel 12 gives
		// 3, the middle of cell 1.
		int x = e.getX() * 2 / Automaton.cellSize;
		int y = e.getY() * 2 / rowSpacing;
		// A host that is not an R2D always sends its commands to Diffuse's queue.
		if( host instanceof R2D )
			R2D.queueCommand( type, x, y );
		else
			Diffuse.queueCommand( type, x, y );
	}

	private void setStroke( int on )
	{
		if( host instanceof R2D )
			R2D.strokeActive = on;
		else
			Diffuse.strokeActive = on;
	}

	public void mousePressed( MouseEvent e )
	{
		queue( 1, e );
		setStroke( 1 );
	}

	public void mouseDragged( MouseEvent e )
	{
		queue( 2, e );
	}

	public void mouseReleased( MouseEvent e )
	{
		// A release queues nothing; it only ends the stroke.
		setStroke( 0 );
	}

	public void mouseClicked( MouseEvent e ) { }
	public void mouseEntered( MouseEvent e ) { }
	public void mouseExited( MouseEvent e ) { }
	public void mouseMoved( MouseEvent e ) { }
}
