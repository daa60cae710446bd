import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import org.junit.Test;

/**
 * Each program started from its own main in a window, then closed as the window's close box
 * closes it; each runs in a JVM of its own, since closing exits.
 */
public class WindowTest
{
	/** Start the named program, report its window, then close the window */
	public static void main( String[] args ) throws Exception
	{
		if( args[0].equals( "R2D" ) )
			R2D.main( args );
		else
			Diffuse.main( args );
		// Gives the window time to show and the automaton time to step, because the line below
		// reports generation > 0.
		Thread.sleep( 1500 );
		Frame frame = Frame.getFrames()[0];
		System.out.println( "WINDOW " + frame.getTitle() + " " + frame.isShowing() + " " + ( Automaton.generation > 0 ) );
		frame.dispatchEvent( new WindowEvent( frame, WindowEvent.WINDOW_CLOSING ) );
		// Only reached if closing the window did not end the JVM; startAndClose expects exit code
		// 0.
		System.exit( 3 );
	}

	static void startAndClose( String program, String title ) throws Exception
	{
		String java = System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder( java, "-cp", System.getProperty( "java.class.path" ), "WindowTest", program )
			.redirectErrorStream( true ).start();
		// Output is read to the end before waitFor, so a full pipe cannot stall the child JVM.
		String out = new String( p.getInputStream().readAllBytes() );
		assertEquals( out, 0, p.waitFor() );
		assertTrue( out, out.contains( "WINDOW " + title + " true true" ) );
	}

	@Test
	public void r2dOpensItsWindowAndClosingEndsIt() throws Exception
	{
		startAndClose( "R2D", "Random2D" );
	}

	@Test
	public void diffuseOpensItsWindowAndClosingEndsIt() throws Exception
	{
		startAndClose( "Diffuse", "Diffuse" );
	}
}
