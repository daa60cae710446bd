/*
 * Tests that drive the R2D program through the R2DTest helpers. setUp starts it with "Paused"
 * chosen, and tearDown stops it. Each test picks a mode and a rule by menu label, writes to or
 * reads the static Automaton grid, and steps it a set number of generations. They check four
 * things: reversible modes retrace a patch, the Margolus lookup tables, the Lichen rules' growth,
 * and the rule numbers dealt by "Linear rules".
 */
import static org.junit.Assert.*;

import java.util.Random;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rule behind each Type, as R2D runs it: the mode and rule are chosen as the window chooses
 * them, and the grid is stepped by the worker.
 */
public class RuleTablesTest
{
	@Before
	public void setUp()
	{
		new R2DTest().setUp();
		R2DTest.item( "Paused" );
	}

	@After
	public void tearDown()
	{
		R2DTest.r2d.stop();
	}

	@Test
	public void reversibleRulesRetraceAMiddlePatchInEveryMode()
	{
		Random random = new Random( 1 );
		for( String mode : new String[] { "Q*Bert", "Margolus", "Star of David", "Triumphant" } )
		{
			R2DTest.item( mode );
			// Each of these four modes must leave Automaton.rule at the same value, -2.
			assertEquals( mode, -2, Automaton.rule );
			R2DTest.click( R2D.clearButton );
			// Seeds a 12x12 patch (x 14..25, y 18..29), ORing in only bits inside stepMask. Random
			// is seeded with 1, so the patch is the same on every run.
			for( int x = 14; x < 26; x++ )
				for( int y = 18; y < 30; y++ )
					Automaton.cells[x][y] |= random.nextInt() & Automaton.stepMask;
			int[][] start = R2DTest.layer( 0xff );
			R2DTest.step( 8 );
			// The patch must change, or retracing it would prove nothing.
			assertFalse( mode, java.util.Arrays.deepEquals( start, R2DTest.layer( 0xff ) ) );
			R2DTest.item( "Reverse" );
			R2DTest.step( 8 );
			assertArrayEquals( mode, start, R2DTest.layer( 0xff ) );
			R2DTest.item( "Reverse" );
		}
	}

	/** Each rule's results for a single particle, a diagonal pair and a full block */
	@Test
	public void margolusRulesGiveTheirListedResults()
	{
		R2DTest.item( "Margolus" );
		String[] rules = { "HPP-GAS", "BBM", "CRITTERS", "TRON", "Rotations I" };
		// Columns are lookup indices 1, 9 and 15: one particle, bits 0 and 3 as the diagonal pair,
		// and the full block. For example, HPP-GAS maps 1 to 8, 9 to 6 and 15 to 15.
		int[][] results = { { 8, 6, 15 }, { 8, 6, 15 }, { 7, 9, 0 }, { 1, 9, 0 }, { 2, 6, 15 } };
		for( int i = 0; i < rules.length; i++ )
		{
			R2DTest.item( rules[i] );
			// All 16 tiles must carry the same results.
			for( int t = 0; t < 16; t++ )
			{
				int[] lookup = Automaton.tiles[t].lookup;
				assertArrayEquals( rules[i], results[i], new int[] { lookup[1], lookup[9], lookup[15] } );
			}
		}
	}

	@Test
	public void stillLifeKeepsTheMargolusGrid()
	{
		R2DTest.item( "Margolus" );
		R2DTest.item( "Still life" );
		R2DTest.click( R2D.randomiseButton );
		int[][] start = R2DTest.layer( 0xff );
		R2DTest.step( 10 );
		assertArrayEquals( start, R2DTest.layer( 0xff ) );
	}

	@Test
	public void lichenNeverLightsAnEmptyGrid()
	{
		for( String rule : new String[] { "Lichen I", "Lichen II" } )
		{
			R2DTest.item( rule );
			R2DTest.click( R2D.clearButton );
			R2DTest.step( 20 );
			assertEquals( rule, 0, R2DTest.lowBitsSet( 0xff ) );
		}
		// and grows from a seed
		R2DTest.press( 240, 216 );
		int seeded = R2DTest.lowBitsSet( 0xff );
		R2DTest.step( 20 );
		assertTrue( R2DTest.lowBitsSet( 0xff ) > seeded );
	}

	@Test
	public void wolframLinearRulesDealOnlyLinearRules()
	{
		R2DTest.item( "Wolfram" );
		R2DTest.item( "Linear rules" );
		// The eight rule numbers a cell may hold in its top byte.
		java.util.List<Integer> linear = java.util.Arrays.asList( 60, 90, 102, 150, 105, 153, 165, 195 );
		java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
		for( int[] column : Automaton.cells )
			for( int cell : column )
			{
				assertTrue( linear.contains( cell >>> 24 ) );
				// Bits 16..23 must repeat the rule number held in bits 24..31.
				assertEquals( cell >>> 24, ( cell >>> 16 ) & 0xff );
				seen.add( cell >>> 24 );
			}
		// All eight rules must appear somewhere on the grid.
		assertEquals( 8, seen.size() );
	}
}
