/**
 * One sampling point, read as cells[row][col] & mask.
 */
public class Sample
{
	/**
	 * row indexes the outer array, whose length is the grid's width, so row stays below the width
	 * and col below the height.
	 */
	public int		row;
	public int		col;
	public int		mask;

	public Sample( int row, int col, int mask )
	{
		this.row = row;
		this.col = col;
		this.mask = mask;
	}
}
