import java.awt.Choice;
import java.awt.event.ItemListener;
import java.util.ArrayList;

/**
 * A Choice with a value for each label.
 */
public class OptionGroup
{
	public Choice				choice;
	/**
	 * values runs parallel to the choice's items; add and clear change both lists together to keep
	 * the indexes in step.
	 */
	public ArrayList<Integer>	values = new ArrayList<Integer>();

	public OptionGroup( ItemListener listener )
	{
		choice = new Choice();
		choice.addItemListener( listener );
	}

	public void add( String label, int value )
	{
		choice.add( label );
		values.add( value );
	}

	public void clear()
	{
		choice.removeAll();
		values.clear();
	}

	/** The value's position; for a value no item has, the position already selected. */
	public int indexOf( int value )
	{
		int i = values.indexOf( value );
		return ( i < 0 ) ? choice.getSelectedIndex() : i;
	}

	/** The label's value, or -99 for a label not in this group. */
	public int valueFor( String label )
	{
		for( int i = 0; i < values.size(); i++ )
		{
			// If labels repeat, the first matching item wins.
			if( choice.getItem( i ).equals( label ) )
				return values.get( i );
		}
		return -99;
	}
}
