/*
 * Drives R2D through its listener methods and canvas mouse events and checks the static state it
 * leaves in Automaton, R2D and Display. Each action ends in idle, which polls R2D.commandCount
 * until the worker thread has taken every queued command, and steps run through step, which waits
 * on R2D.stepping. The static helpers lowBitsSet, layer, changes, coloured and sleep read that
 * state and are shared with DiffuseTest. setUp resets the static options before building and
 * starting a new R2D, and tearDown stops it.
 */
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.function.IntSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of R2D's window, driven as its buttons, menus and mouse drive them: commands go through
 * R2D.queueCommand and the worker thread carries them out.
 */
public class R2DTest
{
	static R2D		r2d;

	@Before
	public void setUp()
	{
		// Mode 4 is Triumphant, as in RuleTables.named; statics outlive a test, so each is set
		// again before R2D is built.
		Automaton.mode = 4;
		Automaton.displayMode = 0;
		Automaton.phaseZero = 0;
		Automaton.phaseOne = 1;
		// A 40 by 48 grid, 1920 cells, which the set and randomise counts build on.
		R2D.gridWidth = 40;
		R2D.gridHeight = 48;
		R2D.showEvery = 0;
		R2D.nativeTest = 0;
		R2D.fillMode = 0;
		R2D.brushType = 4;
		R2D.pointsPerGen = 64;
		R2D.sampleCount = 67;
		R2D.densityBits = 512;
		r2d = new R2D();
		r2d.start();
		// a command the worker has taken shows it is running, so that stop() waits for it
		R2D.queueCommand( 3, 0, 0 );
		idle();
	}

	@After
	public void tearDown()
	{
		r2d.stop();
	}

	/** Wait until the worker has taken every queued command */
	static void idle()
	{
		long end = System.currentTimeMillis() + 10000;
		// Unlike DiffuseTest.idle this queues nothing, so it returns at once on an empty queue.
		while( R2D.commandCount != 0 )
		{
			assertTrue( "worker took the commands", System.currentTimeMillis() < end );
			sleep( 2 );
		}
	}

	static void sleep( int ms )
	{
		try { Thread.sleep( ms ); }
		catch( InterruptedException e ) { }
	}

	/** Choose a menu item or tick a box, as the window does */
	static void item( String label )
	{
		item( R2D.pausedBox, label );
	}

	/** Choose an item of the given menu, for labels that several menus share */
	static void item( ItemSelectable source, String label )
	{
		// The label goes in as the event's item; the source tells R2D which control it came from.
		r2d.itemStateChanged( new ItemEvent( source, ItemEvent.ITEM_STATE_CHANGED, label, ItemEvent.SELECTED ) );
		idle();
	}

	static void click( Button b )
	{
		r2d.actionPerformed( new ActionEvent( b, ActionEvent.ACTION_PERFORMED, b.getLabel() ) );
		idle();
	}

	/** Run n generations with the Step button while paused */
	static void step( int n )
	{
		// One Step click runs as many generations as this field holds.
		R2D.stepSizeField.setText( "" + n );
		click( R2D.stepButton );
		long end = System.currentTimeMillis() + 10000;
		// stepping is read as 0 while a run of steps is under way; cancelEndsALongStep expects 1
		// once it ends.
		while( R2D.stepping == 0 )
		{
			assertTrue( "steps ended", System.currentTimeMillis() < end );
			sleep( 2 );
		}
	}

	/** A mouse press and release at a pixel of the canvas */
	static void press( int px, int py )
	{
		R2D.canvas.dispatchEvent( new MouseEvent( R2D.canvas, MouseEvent.MOUSE_PRESSED, 0, 0, px, py, 1, false, MouseEvent.BUTTON1 ) );
		R2D.canvas.dispatchEvent( new MouseEvent( R2D.canvas, MouseEvent.MOUSE_RELEASED, 0, 0, px, py, 1, false, MouseEvent.BUTTON1 ) );
		idle();
	}

	/**
	 * Counts the set bits of mask over every cell; mask 0xff on a full cell adds 8.
	 */
	static int lowBitsSet( int mask )
	{
		int n = 0;
		for( int x = 0; x < Automaton.width; x++ )
			for( int y = 0; y < Automaton.height; y++ )
				n += Integer.bitCount( Automaton.cells[x][y] & mask );
		return n;
	}

	/** A copy of the grid's cells, masked */
	static int[][] layer( int mask )
	{
		// Indexed [x][y] like Automaton.cells: width arrays of height cells.
		int[][] copy = new int[ Automaton.width ][ Automaton.height ];
		for( int x = 0; x < Automaton.width; x++ )
			for( int y = 0; y < Automaton.height; y++ )
				copy[x][y] = Automaton.cells[x][y] & mask;
		return copy;
	}
	@Test
	public void startsRunningTriumphantNonUniformGas()
	{
		assertEquals( 4, Automaton.mode );
		assertTrue( R2D.triumphantBox.getState() );
		assertEquals( "Non-uniform gas", R2D.ruleChoice.choice.getSelectedItem() );
		assertEquals( 40, Automaton.width );
		int g = Automaton.generation;
		sleep( 300 );
		assertTrue( Automaton.generation > g );
	}

	@Test
	public void modeBoxesSwitchLatticeAndTypes()
	{
		String[] labels = { "Q*Bert", "Margolus", "Star of David", "Wolfram", "Triumphant" };
		// stepMask + 1 is the table length, 1 << bits in RuleTables.prepare: 7 is 3 bits and 8
		// entries, 63 is 6 bits and 64, and Wolfram's 1 is one bit and 2.
		int[] masks = { 7, 15, 63, 1, 7 };
		for( int i = 0; i < labels.length; i++ )
		{
			item( labels[i] );
			assertEquals( labels[i], i, Automaton.mode );
			assertEquals( labels[i], masks[i], Automaton.stepMask );
			assertEquals( labels[i], masks[i] + 1, Automaton.tiles[0].lookup.length );
		}
		// Slight interactions, rule 17 in RuleTables, is expected second to last in Triumphant's
		// list.
		assertEquals( "Slight interactions", R2D.ruleChoice.choice.getItem( R2D.ruleChoice.choice.getItemCount() - 2 ) );
		// a type that the new lattice lacks falls back to the first
		item( "Q*Bert" );
		item( "Still life" );
		item( "Triumphant" );
		assertEquals( -2, Automaton.rule );
		item( "Ultra noise" );
		item( "Star of David" );
		assertEquals( -2, Automaton.rule );
		assertEquals( "Non-uniform gas", R2D.ruleChoice.choice.getSelectedItem() );
		// Wolfram's steps change only the state bit and keep each cell's parity flags
		item( "Wolfram" );
		item( "Paused" );
		step( 4 );
		// Cell (2, 3) is expected to keep 0x4000 | 0x8000 = 0xc000 above bit 0, and cell (1, 0) to
		// keep 0.
		for( int x = 0; x < Automaton.width; x++ )
			for( int y = 0; y < Automaton.height; y++ )
				assertEquals( ( ( x & 1 ) == 0 ? 0x4000 : 0 ) | ( ( y & 1 ) != 0 ? 0x8000 : 0 ), Automaton.cells[x][y] & 0xfffe );
	}

	@Test
	public void typeMenuRebuildsTables()
	{
		// In Triumphant rule 2 gives neighbourMask8[p] for every pattern, so all tiles build the
		// same table, and phaseZero 0 makes lookup the forward one.
		item( "Make triangles" );
		assertEquals( 2, Automaton.rule );
		for( int t = 0; t < 16; t++ )
			assertEquals( Automaton.neighbourMask8[1], Automaton.tiles[t].lookup[1] );
	}

	@Test
	public void eachBrushDrawsAroundThePress()
	{
		item( "Paused" );
		String[] brushes = { "a pencil", "a brush", "potato printing", "a toothbrush", "an aerosol" };
		int[] counts = new int[ brushes.length ];
		for( int i = 0; i < brushes.length; i++ )
		{
			item( brushes[i] );
			click( R2D.clearButton );
			press( 240, 216 );
			// Dividing by 6 counts cells on the assumption that each painted cell has all six bits
			// of 0x3f set; one pencil cell gives 1.
			counts[i] = lowBitsSet( 0x3f ) / 6;
			// every painted cell lies within the brush's reach of cell (20, 24)
			for( int x = 0; x < Automaton.width; x++ )
				for( int y = 0; y < Automaton.height; y++ )
					if( ( Automaton.cells[x][y] & 0x3f ) != 0 )
						assertTrue( brushes[i], Math.abs( x - 20 ) <= 16 && Math.abs( y - 24 ) <= 16 );
		}
		assertEquals( 1, counts[0] );
		assertTrue( counts[1] > 1 );
		assertTrue( counts[2] > counts[1] );
		assertTrue( counts[3] > 0 );
		assertTrue( counts[4] > 0 );
	}

	@Test
	public void eachClickActionChangesThePaintedCells()
	{
		item( "Paused" );
		click( R2D.setButton );
		int[] c = Automaton.cells[20];
		String[] actions = { "clear", "set", "freeze", "melt", "make uniform" };
		// Each action is read only on the bits it changes: the low byte for clear and set, 0x3f00
		// for freeze and melt, the high 16 bits for make uniform.
		int[] masks = { 0xff, 0xff, 0x3f00, 0x3f00, 0xffff0000 };
		// After Set the low byte is 0xff; clear is expected to take off only 0x3f, leaving 0xff &
		// ~0x3f = 0xc0.
		int[] results = { 0xc0, 0xff, 0x3f00, 0, 0 };
		for( int i = 0; i < actions.length; i++ )
		{
			item( actions[i] );
			press( 240, 216 );
			assertEquals( actions[i], results[i], c[24] & masks[i] );
		}
		int[][] before = layer( 0xff );
		item( "randomise" );
		press( 240, 216 );
		assertFalse( java.util.Arrays.deepEquals( before, layer( 0xff ) ) );
		item( "make non-uniform" );
		press( 240, 216 );
		int tiled = 0;
		// Rows 16 to 31 of column 20 span the press; any of their bits in 0xCCCC0000 counts.
		for( int y = 16; y < 32; y++ )
			tiled |= Automaton.cells[20][y] & 0xCCCC0000;
		assertTrue( tiled != 0 );
	}

	@Test
	public void displayMenuShowsEachView()
	{
		// the smears draw a grid wider than it is tall
		R2D.widthField.setText( "48" );
		R2D.heightField.setText( "40" );
		click( R2D.resizeButton );
		String[] labels = { "types", "h-smear", "v-smear", "plot 32", "plot 64", "plot 128", "plot 256", "main" };
		for( int i = 0; i < labels.length; i++ )
		{
			item( labels[i] );
			while( Automaton.needsRedraw )
				R2DTest.sleep( 1 );
			assertEquals( labels[i], R2D.displayChoice.valueFor( labels[i] ), Automaton.displayMode );
			// The smears are expected to move frameCounter, and the plots to move engine.pos as
			// they read on.
			if( i == 1 || i == 2 )
				assertTrue( labels[i], changes( () -> Automaton.frameCounter ) );
			if( i >= 3 && i <= 6 )
				assertTrue( labels[i], changes( () -> R2D.engine.pos ) );
		}
		// the main view is in greys, the types view in the tiles' colours
		item( "Paused" );
		assertFalse( coloured() );
		item( "types" );
		// Gives the worker time to draw the new view before the pixels are read.
		sleep( 100 );
		assertTrue( coloured() );
	}

	/** True once the value moves within a second */
	static boolean changes( IntSupplier value )
	{
		int first = value.getAsInt();
		// At most 1000 sleeps of 1 ms, so at least a second when the value never moves.
		for( int i = 0; i < 1000 && value.getAsInt() == first; i++ )
			sleep( 1 );
		return value.getAsInt() != first;
	}

	static boolean coloured()
	{
		BufferedImage image = (BufferedImage) Display.image;
		// Looks in the columns the grid covers and the top 400 rows for a pixel whose red, green
		// and blue bytes differ; a grey has all three equal.
		for( int x = 0; x < Automaton.width * Automaton.cellSize; x++ )
			for( int y = 0; y < 400; y++ )
			{
				int rgb = image.getRGB( x, y );
				if( ( rgb & 0xff ) != ( ( rgb >> 8 ) & 0xff ) || ( rgb & 0xff ) != ( ( rgb >> 16 ) & 0xff ) )
					return true;
			}
		return false;
	}

	@Test
	public void sizeMenuResizesTheGrid()
	{
		item( "64x64 (x3)" );
		assertEquals( 64, Automaton.width );
		assertEquals( 64, Automaton.height );
		assertEquals( 64, Automaton.cells.length );
		// -1 makes Display.paint rebuild the picture at the new size on its next call.
		assertEquals( -1, Display.cacheKey );
	}

	@Test
	public void resizeTakesTheFieldsAndFallsBackTo32()
	{
		// abc is expected to give the fallback 32, as 0 does for the height below.
		R2D.widthField.setText( "abc" );
		R2D.heightField.setText( "20" );
		click( R2D.resizeButton );
		assertEquals( 32, Automaton.width );
		assertEquals( 20, Automaton.height );
		assertEquals( 20, Automaton.cells[0].length );
		R2D.widthField.setText( "24" );
		R2D.heightField.setText( "0" );
		click( R2D.resizeButton );
		assertEquals( 24, Automaton.width );
		assertEquals( 32, Automaton.height );
		assertTrue( changes( () -> Automaton.generation ) );
	}

	@Test
	public void showDrawsOneFrameInFour()
	{
		item( "one frame in four" );
		assertEquals( 3, R2D.showEvery );
		sleep( 200 );
		// showEvery 3 is expected to show only generations whose low two bits are 0, such as 4, 8
		// or 12.
		assertEquals( 0, Integer.parseInt( R2D.generationLabel.getText().trim() ) & 3 );
	}

	@Test
	public void delaySlowsTheGenerations()
	{
		// "1" is also in the sample menus, which keep their values
		item( R2D.delayChoice.choice, "1" );
		assertEquals( 1, R2D.delayMillis );
		assertEquals( 64, R2D.pointsPerGen );
		assertEquals( 67, R2D.sampleCount );
		item( R2D.delayChoice.choice, "200" );
		sleep( 300 );
		int g = Automaton.generation;
		sleep( 1000 );
		// At 200 ms a generation a second allows about 5; 6 leaves a little room.
		assertTrue( Automaton.generation - g <= 6 );
	}

	@Test
	public void noiseLevelFlipsBitsOfAStillGrid()
	{
		item( "Paused" );
		// No interactions is expected to keep an empty grid empty, so bits that appear after the
		// noise change come from noise.
		item( "No interactions" );
		click( R2D.clearButton );
		step( 3 );
		assertEquals( 0, lowBitsSet( 0xff ) );
		item( "very high" );
		assertEquals( 127, Automaton.noiseRate );
		step( 3 );
		assertTrue( lowBitsSet( 0xff ) > 0 );
	}

	@Test
	public void setAndClearFillAndEmptyEveryCell()
	{
		item( "Paused" );
		click( R2D.setButton );
		// Eight bits in each of the 40 * 48 cells: 15360.
		assertEquals( 8 * 40 * 48, lowBitsSet( 0xff ) );
		click( R2D.clearButton );
		assertEquals( 0, lowBitsSet( 0xff ) );
	}

	@Test
	public void randomiseReachesTheBitDensity()
	{
		item( "Paused" );
		click( R2D.randomiseButton );
		// 40 * 48 cells of 4 bits are 7680 = 80 * 96 bits; exactly half, 3840, are expected set.
		assertEquals( 80 * 96 / 2, lowBitsSet( 0xf ) );
		item( "75%" );
		// 75% is 758 of 1024: 7680 * 758 >> 10 = 5685 bits.
		assertEquals( 80 * 96 * 758 >> 10, lowBitsSet( 0xf ) );
	}

	@Test
	public void restartMeltsAndRefillsTheMiddle()
	{
		item( "Paused" );
		for( int[] column : Automaton.cells )
			java.util.Arrays.fill( column, 0x3f00 );
		click( R2D.restartButton );
		assertEquals( 0, lowBitsSet( 0x3f00 ) );
		assertEquals( 80 * 96 / 2, lowBitsSet( 0xf ) );
	}

	@Test
	public void resetCellsDealsNewTilesAndKeepsTheState()
	{
		item( "Paused" );
		int[][] before = layer( 0xff );
		int[][] tiles = layer( 0xffff0000 );
		click( R2D.resetCellsButton );
		assertArrayEquals( before, layer( 0xff ) );
		assertFalse( java.util.Arrays.deepEquals( tiles, layer( 0xffff0000 ) ) );
	}

	@Test
	public void pausedHoldsAndStepRunsTheStepSize()
	{
		item( "Paused" );
		int g = Automaton.generation;
		sleep( 200 );
		assertEquals( g, Automaton.generation );
		assertTrue( R2D.stepButton.isEnabled() );
		step( 5 );
		// One click runs all five generations before stepping turns non-zero.
		assertEquals( g + 5, Automaton.generation );
		assertEquals( "Step", R2D.stepButton.getLabel() );
	}

	@Test
	public void cancelEndsALongStep()
	{
		item( "Paused" );
		// A run far too long to finish, so the second click finds it under way.
		R2D.stepSizeField.setText( "100000000" );
		click( R2D.stepButton );
		assertEquals( "Cancel", R2D.stepButton.getLabel() );
		click( R2D.stepButton );
		assertEquals( 1, R2D.stepping );
		assertEquals( 0, R2D.stepsRemaining );
		assertEquals( "Step", R2D.stepButton.getLabel() );
	}

	@Test
	public void reverseCountsTheGenerationsBack()
	{
		item( "Paused" );
		int g = Automaton.generation;
		step( 4 );
		item( "Reverse" );
		// lookup is expected to be the inverse, which RuleTables builds only when the forward
		// table is a permutation.
		assertSame( Automaton.tiles[0].inverse, Automaton.tiles[0].lookup );
		step( 4 );
		assertEquals( g, Automaton.generation );
	}

	@Test
	public void samplingFeedsTheChosenPointsPerGeneration()
	{
		item( "Paused" );
		item( R2D.sampleChoice.choice, "8" );
		click( R2D.resetHistoryButton );
		step( 10 );
		// 8 points over 10 generations are 80 bits; Engine.feed stores a byte every 8 bits, so
		// limit is 10.
		assertEquals( 80, R2D.engine.total );
		assertEquals( 10, R2D.engine.limit );
	}

	@Test
	public void sampleFromChoosesPointsInsideTheGrid()
	{
		item( R2D.sampleFromChoice.choice, "13" );
		assertEquals( 13, R2D.samples.length );
		for( Sample s : R2D.samples )
			assertTrue( s.row < Automaton.width && s.col < Automaton.height );
	}

	@Test
	public void stopWaitsForRoomInAFullQueue() throws Exception
	{
		Thread stopper = new Thread( () -> r2d.stop() );
		// Holding R2D's class monitor holds back its static synchronized methods and any block
		// synchronized on R2D.class until the 100 ms are up, so all 32 commands and stop() are
		// issued first.
		synchronized( R2D.class )
		{
			// the first, a resize, keeps the worker busy
			R2D.queueCommand( 5, 256, 0 );
			for( int i = 1; i < 32; i++ )
				R2D.queueCommand( 3, 0, 0 );
			stopper.start();
			sleep( 100 );
		}
		stopper.join( 5000 );
		assertFalse( stopper.isAlive() );
		assertEquals( 1, R2D.runDone );
		// running again, for tearDown's stop
		r2d.start();
		R2D.queueCommand( 3, 0, 0 );
		idle();
	}

	@Test
	public void nativeGeneratorFeedsRandomBitsWhileTheGridHolds()
	{
		item( "Paused" );
		item( "Test native generator" );
		click( R2D.resetHistoryButton );
		int[][] before = layer( 0xff );
		step( 100 );
		assertArrayEquals( before, layer( 0xff ) );
		assertEquals( 6400, R2D.engine.total );
		// Within 0.05 of a half: 2880 to 3520 of the 6400 bits set.
		assertEquals( 0.5, R2D.engine.filled / 6400.0, 0.05 );
	}

	@Test
	public void statsShowGenerationTimeProportionAndHistory()
	{
		sleep( 500 );
		item( "Paused" );
		sleep( 100 );
		assertEquals( Automaton.generation, Integer.parseInt( R2D.generationLabel.getText().trim() ) );
		Integer.parseInt( R2D.timeLabel.getText().trim() );
		double p = Double.parseDouble( R2D.proportion.getText() );
		assertTrue( p > 0 && p < 1 );
		// The history size as digits then Kb, such as 12Kb.
		assertTrue( R2D.history.getText().matches( "\\d+Kb" ) );
	}

	@Test
	public void findPeriodReportsAStillGridAndWaitsWhilePaused()
	{
		item( "Paused" );
		click( R2D.clearButton );
		// While paused no generation passes, and ArrayUtil.matches is false at the generation the
		// record was made, so the search keeps waiting.
		click( R2D.findPeriodButton );
		sleep( 100 );
		assertEquals( "Finding period", R2D.findPeriodButton.getLabel() );
		// The second Paused item is expected to resume; an empty grid matches its record one
		// generation later, giving period 1.
		item( "Paused" );
		sleep( 100 );
		assertEquals( "Period = 1", R2D.findPeriodButton.getLabel() );
	}

	@Test
	public void resetHistoryEmptiesTheGenerator()
	{
		sleep( 200 );
		item( "Paused" );
		assertTrue( R2D.engine.limit > 0 );
		click( R2D.resetHistoryButton );
		assertEquals( 0, R2D.engine.limit );
		assertEquals( 0, R2D.engine.total );
	}

	@Test
	public void saveImageAndSaveDataWriteTheirFiles() throws Exception
	{
		sleep( 200 );
		item( "Paused" );
		sleep( 100 );
		File png = File.createTempFile( "r2d", ".png" );
		File data = File.createTempFile( "r2d", ".bin" );
		R2D.saveImage( png.getPath() );
		R2D.saveData( data.getPath() );
		BufferedImage read = ImageIO.read( png );
		assertEquals( Automaton.outWidth, read.getWidth() );
		// getRGB includes alpha, so the picture's pixel is compared with alpha forced to 0xff.
		assertEquals( ( (BufferedImage) Display.image ).getRGB( 100, 100 ) | 0xff000000, read.getRGB( 100, 100 ) );
		byte[] bytes = Files.readAllBytes( data.toPath() );
		assertEquals( R2D.engine.limit, bytes.length );
		for( int i = 0; i < bytes.length; i++ )
			assertEquals( R2D.engine.data[i], bytes[i] & 0xff );
		png.delete();
		data.delete();
	}
}
