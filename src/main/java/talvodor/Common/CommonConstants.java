/*
 * Constants shared across the package: the platform line separator, byte sizes of int and long,
 * working folder paths under /dev/shm, and a 2 MiB data buffer limit.
 */
package talvodor.Common;

public final class CommonConstants 
{
	public	static	final		String		NEW_LINE = System.getProperty ("line.separator").toString ();

	public	static	final		int		NANOSECS_IN_MICROSEC = 1000;
	
	//  Integer size in bytes
	public	static	final		int		INTEGER_SIZE = 4;
	
	//	Long size in bytes
	public	static	final		int		LONG_SIZE = 8;
	
	public	static	final		String		WORKING_FOLDER = "/dev/shm/Talvodor";	
	public	static	final		String		TEMP_FOLDER = "/dev/shm/Talvodor/Temp";
	public	static	final		String		VERSION_FILE_NAME = "Version";
	
	public static final int 		MAX_DATA_BUFFER_SIZE	= 2 * 1024 * 1024;
}
