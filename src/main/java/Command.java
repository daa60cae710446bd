/**
 * One queued command; queueCommand overwrites the fields in place.
 */
public class Command
{
	/**
	 * param1 and param2 carry the command's arguments; for mouse commands they are a position in
	 * half cells.
	 */
	public int		type;
	public int		param1;
	public int		param2;

	public Command( int type, int param1, int param2 )
	{
		this.type = type;
		this.param1 = param1;
		this.param2 = param2;
	}
}
