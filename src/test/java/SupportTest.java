/*
 * Unit tests that set static fields directly and then check Display repainting, OptionGroup label
 * and value lookup, Engine's packing of samples into bytes, and ArrayUtil's period marking.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import org.junit.Test;

/**
 * The rules that the jobs rest on: menus' values, the generator's bytes, and the period record.
 */
public class SupportTest
{
	@Test
	public void displayClearsTheCanvasWhenItRebuildsASmallerPicture()
	{
		BufferedImage screen = new BufferedImage( 60, 40, BufferedImage.TYPE_INT_RGB );
		Graphics g = screen.getGraphics();
		g.setColor( Color.white );
		g.fillRect( 0, 0, 60, 40 );
		Automaton.outWidth = 30;
		Automaton.outHeight = 20;
		Display display = new Display( null );
		display.setSize( 60, 40 );
		// A cacheKey of -1 makes paint rebuild the picture at the 30x20 output size.
		Display.cacheKey = -1;
		display.paint( g );
		assertEquals( 20, Display.image.getHeight( null ) );
		// (45, 30) lies outside the 30x20 picture, so it must be cleared to opaque black instead
		// of keeping the white fill.
		assertEquals( 0xff000000, screen.getRGB( 45, 30 ) );
		// start() and the first paint may rebuild it at once; what is drawn is still what is shown
		for( int i = 0; i < 2000; i++ )
		{
			// Two threads rebuild at once, 2000 times. After each pass, drawing through
			// Display.gfx must land in Display.image.
			Thread other = new Thread( display::refreshCanvas );
			other.start();
			display.refreshCanvas();
			try { other.join(); }
			catch( InterruptedException e ) { }
			Display.gfx.setColor( Color.white );
			Display.gfx.fillRect( 0, 0, 1, 1 );
			assertEquals( 0xffffffff, ( (BufferedImage) Display.image ).getRGB( 0, 0 ) );
		}
	}

	@Test
	public void optionGroupKeepsTheSelectionForAMissingValueAndMarksStrangeLabels()
	{
		OptionGroup group = new OptionGroup( null );
		group.add( "16x16", 16 );
		group.add( "32x32", 32 );
		group.add( "64x64", 64 );
		group.choice.select( group.indexOf( 32 ) );
		// 40 has no entry, and the 32x32 selection must survive.
		group.choice.select( group.indexOf( 40 ) );
		assertEquals( "32x32", group.choice.getSelectedItem() );
		assertEquals( 64, group.valueFor( "64x64" ) );
		assertEquals( -99, group.valueFor( "Paused" ) );
		group.clear();
		assertEquals( -99, group.valueFor( "64x64" ) );
	}

	@Test
	public void enginePacksEightSamplesAByteAndResets()
	{
		Engine engine = new Engine();
		// Nonzero samples count as 1, with the first in the high bit. The first eight give
		// 1,0,1,1,0,0,0,1, which is 0xB1. The last three are not yet a whole byte.
		for( int v : new int[] { 1, 0, 4, 8, 0, 0, 0, 2, 1, 1, 1 } )
			engine.feed( v );
		assertEquals( 1, engine.limit );
		assertEquals( 0xB1, engine.data[0] );
		assertEquals( 11, engine.total );
		assertEquals( 7, engine.filled );
		engine.reset();
		assertEquals( 0, engine.limit );
		assertEquals( 0, engine.total );
		assertEquals( 0, engine.filled );
		// the three bits fed before the reset are gone, and the history grows as needed
		for( int i = 0; i < 8 * 5000; i++ )
			engine.feed( i & 8 );
		assertEquals( 5000, engine.limit );
		assertEquals( 0, engine.data[0] );
		assertEquals( 0xFF, engine.data[4999] );
	}

	@Test
	public void periodMatchesOnlyTheMaskedStateAfterTheGenerationMoved()
	{
		int[][] cells = { { 1, 2 }, { 3, 0x104 } };
		Automaton.generation = 10;
		ArrayUtil.markPeriod( cells, 7 );
		// At the same generation there is no match, even though the cells are unchanged.
		assertFalse( ArrayUtil.matches( cells ) );
		Automaton.generation = 12;
		// With mask 7, 0x104 and 0x204 agree in their low three bits.
		cells[1][1] = 0x204;
		assertTrue( ArrayUtil.matches( cells ) );
		// 3 differs from the marked 2 within the mask.
		cells[0][1] = 3;
		assertFalse( ArrayUtil.matches( cells ) );
	}
}
