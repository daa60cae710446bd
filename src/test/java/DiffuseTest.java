/*
 * Drives Diffuse through the listener calls and mouse events its window makes, then checks the
 * static state left in Automaton, Diffuse, R2D and Display. Every action ends in idle, which waits
 * for the worker thread to drain the command queue, so each check sees the state after the command
 * ran. Grid bits are read with R2DTest's lowBitsSet and layer, and moving views with
 * R2DTest.changes. setUp sets the static options before Diffuse is built and started, and tearDown
 * stops it.
 */
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.Random;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of Diffuse's window, driven as its buttons, menus and mouse drive them.
 */
public class DiffuseTest
{
	static Diffuse		diffuse;

	@Before
	public void setUp()
	{
		// Statics outlive a test and carry into a new Diffuse, so each is put back before
		// construction.
		Automaton.displayMode = 0;
		Automaton.phaseZero = 0;
		Automaton.phaseOne = 1;
		R2D.showEvery = 0;
		R2D.nativeTest = 0;
		Diffuse.gridWidth = Diffuse.gridHeight = 64;
		Diffuse.clickAction = 0;
		Diffuse.brushType = 4;
		Diffuse.samplesPerGen = 64;
		// 512 of 1024: randomise is then expected to set half the bits.
		Diffuse.bitDensity = 512;
		diffuse = new Diffuse();
		diffuse.start();
		idle();
	}

	@After
	public void tearDown()
	{
		diffuse.stop();
	}

	/** Wait until the worker has taken every queued command and one more */
	static void idle()
	{
		// One more command at the last mouse position means commandCount reaches 0 only after the
		// worker has taken a command queued behind everything earlier.
		Diffuse.queueCommand( 3, Diffuse.lastX, Diffuse.lastY );
		long end = System.currentTimeMillis() + 10000;
		while( Diffuse.commandCount != 0 )
		{
			// A stalled worker fails the test after 10 seconds instead of hanging it.
			assertTrue( "worker took the commands", System.currentTimeMillis() < end );
			R2DTest.sleep( 2 );
		}
	}

	static void item( String label )
	{
		item( Diffuse.pausedBox, label );
	}

	/** Choose an item of the given menu, for labels that several menus share */
	static void item( ItemSelectable source, String label )
	{
		// The label goes in as the event's item; the source tells Diffuse which control it came
		// from.
		diffuse.itemStateChanged( new ItemEvent( source, ItemEvent.ITEM_STATE_CHANGED, label, ItemEvent.SELECTED ) );
		idle();
	}

	static void click( Button b )
	{
		diffuse.actionPerformed( new ActionEvent( b, ActionEvent.ACTION_PERFORMED, b.getLabel() ) );
		idle();
	}

	/** n generations, one Step click each, while paused */
	static void step( int n )
	{
		for( int i = 0; i < n; i++ )
		{
			click( Diffuse.stepButton );
			// Waits for R2D.stepping to turn non-zero, which these tests read as the step being
			// done.
			while( R2D.stepping == 0 )
				R2DTest.sleep( 1 );
		}
	}

	static void press( int px, int py )
	{
		// Display.mousePressed queues a type 1 command in half cells and starts a stroke, and the
		// release ends it; with a cell size of 8, x 256 gives 256 * 2 / 8 = 64 half cells, column
		// 32.
		Diffuse.canvas.dispatchEvent( new MouseEvent( Diffuse.canvas, MouseEvent.MOUSE_PRESSED, 0, 0, px, py, 1, false, MouseEvent.BUTTON1 ) );
		Diffuse.canvas.dispatchEvent( new MouseEvent( Diffuse.canvas, MouseEvent.MOUSE_RELEASED, 0, 0, px, py, 1, false, MouseEvent.BUTTON1 ) );
		idle();
	}

	@Test
	public void startsRunningQBertNonUniformGas()
	{
		assertEquals( 0, Automaton.mode );
		assertTrue( Diffuse.qbertBox.getState() );
		assertEquals( "Non-uniform gas", Diffuse.typeMenu.choice.getSelectedItem() );
		assertEquals( 64, Automaton.width );
		assertEquals( 64, Automaton.height );
		int g = Automaton.generation;
		R2DTest.sleep( 300 );
		assertTrue( Automaton.generation > g );
	}

	@Test
	public void modeBoxesSwitchLatticeAndTypes()
	{
		// Margolus patterns have the 4 bits that RuleTables lists, so stepMask is 15; Star of
		// David's 6 bits give 63.
		item( "Margolus" );
		assertEquals( 1, Automaton.mode );
		assertEquals( 15, Automaton.stepMask );
		assertTrue( Diffuse.typeMenu.valueFor( "BBM" ) == 2 );
		item( "Start of David" );
		assertEquals( 2, Automaton.mode );
		assertEquals( 63, Automaton.stepMask );
		item( "Q*Bert" );
		assertEquals( 0, Automaton.mode );
		// Q*Bert patterns have 3 bits: 8 table entries, the last at index 7.
		assertEquals( 7, Automaton.tiles[0].lookup.length - 1 );
		// a type that the new lattice lacks falls back to the first
		item( "Ultra noise" );
		item( "Start of David" );
		// -2 is the rule number that the first type, Non-uniform gas, is expected to carry.
		assertEquals( -2, Automaton.rule );
		assertEquals( "Non-uniform gas", Diffuse.typeMenu.choice.getSelectedItem() );
	}

	@Test
	public void typeMenuRebuildsTables()
	{
		// Q*Bert rule 3 gives neighbourMask8[p] for every p, and phaseZero 0 makes lookup the
		// forward table, so neighbourMask8[1] is expected to be 2.
		item( "Gaseous" );
		assertEquals( 3, Automaton.rule );
		assertEquals( 2, Automaton.tiles[9].lookup[1] );
	}

	@Test
	public void brushesAndClickActionsPaintAroundThePress()
	{
		item( "Paused" );
		String[] brushes = { "a pencil", "a brush", "potato printing", "a toothbrush", "an aerosol" };
		int[] counts = new int[ brushes.length ];
		for( int i = 0; i < brushes.length; i++ )
		{
			item( brushes[i] );
			click( Diffuse.clearButton );
			press( 256, 192 );
			// Dividing by 6 counts cells on the assumption that each painted cell has all six bits
			// of 0x3f set; one pencil cell gives 1.
			counts[i] = R2DTest.lowBitsSet( 0x3f ) / 6;
			// the pencil's cell shows while paused
			R2DTest.sleep( 50 );
			// Reads a pixel inside the pressed cell from the offscreen picture and compares only
			// its blue byte.
			if( i == 0 )
				assertEquals( 224, ( (BufferedImage) Display.image ).getRGB( 258, 193 ) & 0xff );
		}
		assertEquals( 1, counts[0] );
		assertTrue( counts[2] > counts[1] && counts[1] > 1 && counts[3] > 0 && counts[4] > 0 );
		// c[32] is cell (32, 32), the one under a press at (256, 192).
		int[] c = Automaton.cells[32];
		String[] actions = { "clear", "freeze", "make uniform", "melt", "set" };
		// Each action is read only on the bits it changes: 0x3f for clear and set, 0x3f00 for
		// freeze and melt, the high 16 bits for make uniform.
		int[] masks = { 0x3f, 0x3f00, 0xffff0000, 0x3f00, 0x3f };
		int[] results = { 0, 0x3f00, 0, 0, 0x3f };
		item( "a pencil" );
		// Set first gives clear bits to take off.
		click( Diffuse.setButton );
		for( int i = 0; i < actions.length; i++ )
		{
			item( actions[i] );
			press( 256, 192 );
			assertEquals( actions[i], results[i], c[32] & masks[i] );
		}
		item( "potato printing" );
		int[][] before = R2DTest.layer( 0xff );
		item( "randomise" );
		press( 256, 192 );
		assertFalse( Arrays.deepEquals( before, R2DTest.layer( 0xff ) ) );
		item( "make non-uniform" );
		press( 256, 192 );
		assertTrue( c[32] >>> 16 != 0 );
	}

	@Test
	public void displayMenuShowsEachView()
	{
		// Indexes 0 and 1 are the smears, 2 to 7 the sampled views, and 8 and 9 types and main.
		String[] labels = { "h-smear", "v-smear", "plot 32", "plot 64", "plot 128", "plot 256", "freq", "freq (sort)", "types", "main" };
		for( int i = 0; i < labels.length; i++ )
		{
			item( labels[i] );
			// The mode is read only once the worker has cleared needsRedraw.
			while( Automaton.needsRedraw )
				R2DTest.sleep( 1 );
			assertEquals( labels[i], Diffuse.displayMenu.valueFor( labels[i] ), Automaton.displayMode );
			if( i < 2 )
				assertTrue( labels[i], R2DTest.changes( () -> Automaton.frameCounter ) );
			else if( i < 8 )
				assertTrue( labels[i], R2DTest.changes( () -> Diffuse.sampler.pos ) );
			// the 256-row views draw their bars in colour, in the hex lattice too
			if( i == 5 || i == 6 )
				assertTrue( labels[i], R2DTest.coloured() );
		}
		item( "Paused" );
		// A paused main view is expected to be all greys.
		assertFalse( R2DTest.coloured() );
		item( "types" );
		R2DTest.sleep( 100 );
		assertTrue( R2DTest.coloured() );
	}

	@Test
	public void sizeMenuAndResizeSetTheGrid()
	{
		item( "32x32 (x3)" );
		assertEquals( 32, Automaton.width );
		assertEquals( 32, Automaton.cells[0].length );
		Diffuse.widthField.setText( "abc" );
		Diffuse.heightField.setText( "20" );
		click( Diffuse.resizeButton );
		assertEquals( 32, Automaton.width );
		assertEquals( 20, Automaton.height );
		// Sample.row indexes the first dimension of cells, which is width long, and col the
		// second, height long.
		for( Sample s : Diffuse.samplePath )
			assertTrue( s.row < 32 && s.col < 20 );
		// a grid 2 cells wide samples its own cells; a size under 1 gives 32
		Diffuse.widthField.setText( "2" );
		Diffuse.heightField.setText( "0" );
		click( Diffuse.resizeButton );
		assertEquals( 2, Automaton.width );
		assertEquals( 32, Automaton.height );
		assertTrue( R2DTest.changes( () -> Automaton.generation ) );
	}

	@Test
	public void showDrawsOneFrameInFourAndDelaySlows()
	{
		item( "one frame in four" );
		assertEquals( 3, R2D.showEvery );
		R2DTest.sleep( 200 );
		// With showEvery 3 the shown generation's low two bits are expected to be 0, as in 4, 8 or
		// 12.
		assertEquals( 0, Integer.parseInt( Diffuse.generationLabel.getText().trim() ) & 3 );
		item( "every frame" );
		// "1" is also in the sample menus, which keep their values
		item( Diffuse.delayMenu.choice, "1" );
		assertEquals( 1, Diffuse.delayMs );
		assertEquals( 64, Diffuse.samplesPerGen );
		assertEquals( 67, Diffuse.sampleFromCount );
		item( Diffuse.delayMenu.choice, "200" );
		// Waiting first lets the 200 ms delay take hold before counting.
		R2DTest.sleep( 300 );
		int g = Automaton.generation;
		R2DTest.sleep( 1000 );
		// At 200 ms a generation a second allows about 5; 8 leaves room for timing.
		assertTrue( Automaton.generation - g <= 8 );
	}

	@Test
	public void noiseLevelFlipsBitsOfAStillGrid()
	{
		item( "Paused" );
		// Still life is expected to keep an empty grid empty, so bits that appear after the noise
		// change come from noise.
		item( "Still life" );
		click( Diffuse.clearButton );
		step( 3 );
		assertEquals( 0, R2DTest.lowBitsSet( 0xff ) );
		item( "very high" );
		assertEquals( 127, Automaton.noiseRate );
		step( 3 );
		assertTrue( R2DTest.lowBitsSet( 0xff ) > 0 );
	}

	@Test
	public void gridButtonsSetClearRandomiseRestartAndReset()
	{
		item( "Paused" );
		click( Diffuse.setButton );
		// Eight bits in each of 64 * 64 cells: 32768; Set is also expected to put the generation
		// back to 0.
		assertEquals( 8 * 64 * 64, R2DTest.lowBitsSet( 0xff ) );
		assertEquals( 0, Automaton.generation );
		click( Diffuse.clearButton );
		assertEquals( 0, R2DTest.lowBitsSet( 0xff ) );
		click( Diffuse.randomiseButton );
		// 64 * 64 cells of 4 bits make 16384 = 128 * 128; half, exactly 8192, are expected set.
		assertEquals( 128 * 128 / 2, R2DTest.lowBitsSet( 0xf ) );
		item( "75%" );
		// 75% is 758 of 1024: 16384 * 758 >> 10 = 12128, again an exact count.
		assertEquals( 128 * 128 * 758 >> 10, R2DTest.lowBitsSet( 0xf ) );
		click( Diffuse.restartButton );
		// Restart is expected to fill the middle cell's low byte and randomise at the same
		// density.
		assertEquals( 0xff, Automaton.cells[32][32] & 0xff );
		assertEquals( 128 * 128 * 758 >> 10, R2DTest.lowBitsSet( 0xf ) );
		int[][] before = R2DTest.layer( 0xff );
		int[][] tiles = R2DTest.layer( 0xffff0000 );
		click( Diffuse.resetButton );
		// Reset is expected to keep every low byte and deal new values in the high 16 bits.
		assertArrayEquals( before, R2DTest.layer( 0xff ) );
		assertFalse( Arrays.deepEquals( tiles, R2DTest.layer( 0xffff0000 ) ) );
	}

	@Test
	public void pausedHoldsAndStepRunsAndShowsOneGeneration()
	{
		item( "Paused" );
		assertTrue( Diffuse.stepButton.isEnabled() );
		int g = Automaton.generation;
		R2DTest.sleep( 200 );
		assertEquals( g, Automaton.generation );
		step( 1 );
		R2DTest.sleep( 100 );
		assertEquals( g + 1, Automaton.generation );
		// The picture of one generation; a forced redraw without a new generation must give the
		// same pixels.
		int[] shown = picture();
		Automaton.needsRedraw = true;
		idle();
		idle();
		assertArrayEquals( picture(), shown );
	}

	static int[] picture()
	{
		// Every pixel as an ARGB int, row by row.
		BufferedImage image = (BufferedImage) Display.image;
		return image.getRGB( 0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth() );
	}

	@Test
	public void reverseRetracesAMiddlePatch()
	{
		item( "Paused" );
		click( Diffuse.clearButton );
		// A fixed seed gives the same 12 by 12 patch of 3-bit values each run, ORed in so each
		// cell's higher bits stay.
		Random random = new Random( 2 );
		for( int x = 26; x < 38; x++ )
			for( int y = 26; y < 38; y++ )
				Automaton.cells[x][y] |= random.nextInt() & 7;
		int[][] start = R2DTest.layer( 0xff );
		int g = Automaton.generation;
		step( 6 );
		// Retracing works only where every tile's table has an inverse; RuleTables keeps the
		// forward table where it has none.
		item( "Reverse" );
		step( 6 );
		assertEquals( g, Automaton.generation );
		assertArrayEquals( start, R2DTest.layer( 0xff ) );
	}

	@Test
	public void nativeGeneratorFeedsRandomBitsWhileTheGridHolds()
	{
		item( "Paused" );
		item( "Test native generator" );
		int[][] before = R2DTest.layer( 0xff );
		int total = Diffuse.sampler.total;
		step( 20 );
		assertArrayEquals( before, R2DTest.layer( 0xff ) );
		// 64 samples per generation over 20 Steps: 1280 more feeds.
		assertEquals( total + 20 * 64, Diffuse.sampler.total );
	}

	@Test
	public void samplingFeedsTheChosenPointsAndShowsTheProportion()
	{
		item( Diffuse.sampleMenu.choice, "8" );
		item( Diffuse.sampleFromMenu.choice, "13" );
		assertEquals( 13, Diffuse.samplePath.length );
		item( "Paused" );
		int total = Diffuse.sampler.total;
		step( 10 );
		// 8 samples a generation over 10 generations: 80 feeds.
		assertEquals( total + 80, Diffuse.sampler.total );
		item( "Paused" );
		R2DTest.sleep( 300 );
		// The proportion must parse as a number strictly between 0 and 1; the time label only as
		// an integer.
		double p = Double.parseDouble( Diffuse.proportionLabel.getText() );
		assertTrue( p > 0 && p < 1 );
		Integer.parseInt( Diffuse.timeLabel.getText().trim() );
	}

	@Test
	public void stopWaitsForRoomInAFullQueue() throws Exception
	{
		Thread stopper = new Thread( () -> diffuse.stop() );
		// Holding Diffuse's class monitor holds back its static synchronized methods and any block
		// synchronized on Diffuse.class until the 100 ms are up, so the 32 commands and stop() are
		// all issued before it is released.
		synchronized( Diffuse.class )
		{
			// the first, a resize, keeps the worker busy
			Diffuse.queueCommand( 5, 256, 0 );
			for( int i = 1; i < 32; i++ )
				Diffuse.queueCommand( 3, 0, 0 );
			stopper.start();
			R2DTest.sleep( 100 );
		}
		stopper.join( 5000 );
		assertFalse( stopper.isAlive() );
		assertEquals( 1, Diffuse.runFinished );
		// running again, for tearDown's stop
		diffuse.start();
		idle();
	}

	@Test
	public void saveImageWritesThePicture() throws Exception
	{
		item( "Paused" );
		R2DTest.sleep( 100 );
		File png = File.createTempFile( "diffuse", ".png" );
		Diffuse.saveImage( png.getPath() );
		BufferedImage read = ImageIO.read( png );
		assertEquals( 512, read.getWidth() );
		// getRGB includes alpha, so the picture's pixel is compared with alpha forced to 0xff, as
		// the PNG gives it.
		assertEquals( ( (BufferedImage) Display.image ).getRGB( 200, 150 ) | 0xff000000, read.getRGB( 200, 150 ) );
		png.delete();
	}
}
