/*
 * Static utilities: little-endian conversion between primitives and byte arrays, copying between
 * lists and arrays, filling buffers with a repeating hex pattern per logical block, adding a
 * native library directory through reflection, running commands and capturing their output, and
 * emptying a directory tree. Both pattern fills first turn the hex text into bytes with
 * CreatePatternByteArray. The command runners share GetShellResult and return an empty string when
 * the process cannot be started or read.
 */
package talvodor.Common;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public	final	class Helper
{	
	private	static	final	String	JAVA_LIBRARY_PATH 			= "java.library.path";
	private	static	final	String	USR_PATHS_FIELD_NAME 		= "usr_paths";
	private	static	final	String	BASH_COMMAND 				= "/bin/bash";
	private	static	final	String	BASH_COMMAND_OPTION			= "-c"; 
	
	
	/**
	 * Turns hex text into bytes, two characters per byte, high nibble first. An empty pattern
	 * becomes "0", and an odd-length one is repeated to even length, so "abc" becomes "abcabc" and
	 * yields 0xAB, 0xCA, 0xBC, while "0" becomes "00" and yields a single zero byte.
	 */
	private	static	byte[] CreatePatternByteArray (String pattern)
	{
		if (pattern.length () == 0)
			pattern = "0";			
		
		//  We should ensure that its length is even (for simplifying later on
		// the algorithm).
		if (pattern.length () % 2 == 1)
		{
			pattern = pattern + pattern;
		}
				
		int patternLength = pattern.length ();
		byte bHigh = 0;		
		//  We have patternLength/2 bytes in the pattern array:
		byte[] patternBytes = new byte[patternLength / 2];			
		//  Fill it sequentially with corresponding bytes
		for (int i = 0; i < patternLength; ++i)
		{
			char symbol = pattern.charAt (i);
			//  Get the byte corresponding to the symbol
			byte b = (byte)Character.digit (symbol, 16);
			//  Each two symbols correspond to 1 byte
			if (i % 2 == 1)
			{
				// bHigh holds the previous character's value times 16, so "7f" gives 0x70 | 0x0F =
				// 0x7F.
				patternBytes [i / 2] = (byte)(bHigh | b);
			}
			else
				bHigh = (byte)(b * 16);
		}
		return patternBytes;
	}
	
	public static <T> ArrayList<T> ConvertToList (T[] objects)
	{
		if (objects == null)
			throw new IllegalArgumentException ("objects");
		
		ArrayList<T> list = new ArrayList<T> ();
		for (T obj : objects)
			list.add (obj);
		return list;
	}
	
	public static <T> T[] ConvertToArray (ArrayList<T> objects, Class<T> type)
	{
		if (objects == null)
			throw new IllegalArgumentException ("objects");
		
		// A generic array cannot be created directly, so it is built reflectively from the element
		// class; an element not of that class makes the store throw ArrayStoreException.
		@SuppressWarnings("unchecked")
		T[] result = (T[])Array.newInstance(type, objects.size ()); 
		
		for (int i = 0; i < objects.size (); ++i)
		{
			result[i] = objects.get (i);
		}
		return result;
	}
	
	/**
	 * Writes the least significant byte first: 0x12345678 becomes {0x78, 0x56, 0x34, 0x12}, which
	 * ConvertToInt reads back.
	 */
	public static byte[] 	ConvertToBytes (int i)
	{
		byte[] result = new byte[CommonConstants.INTEGER_SIZE];
		result[3] = (byte)(0xFF & (i >> 24));
		result[2] = (byte)(0xFF & (i >> 16));
		result[1] = (byte)(0xFF & (i >> 8));
		result[0] = (byte)(0xFF & i);		
		return result;
	}
	
	/**
	 * Same little-endian order on two bytes: 0x1234 becomes {0x34, 0x12}, reversed by
	 * ConvertToShort.
	 */
	public static byte[] 	ConvertToBytes (short i)
	{
		byte[] result = new byte[2];
		result[1] = (byte)(0xFF & (i >> 8));
		result[0] = (byte)(0xFF & i);		
		return result;
	}
	
	public static byte[]	ConvertToBytes (long i)
	{
		byte[] result = new byte[CommonConstants.LONG_SIZE];
		result[7] = (byte)(0xFFL & (i >> 56));
		result[6] = (byte)(0xFFL & (i >> 48));
		result[5] = (byte)(0xFFL & (i >> 40));
		result[4] = (byte)(0xFFL & (i >> 32));
		result[3] = (byte)(0xFFL & (i >> 24));
		result[2] = (byte)(0xFFL & (i >> 16));
		result[1] = (byte)(0xFFL & (i >> 8));
		result[0] = (byte)(0xFFL & i);
		return result;
	}
	
	/**
	 * Stores the IEEE 754 bit pattern in the little-endian long layout, so ConvertToDouble
	 * restores the value exactly.
	 */
	public static byte[] ConvertToBytes (double value)
	{
		long longValue= Double.doubleToLongBits (value);
		byte[] result = ConvertToBytes (longValue);
		return result;
	}
	
	public static byte[] ConvertToBytes (float value)
	{
		int intValue = Float.floatToIntBits (value);
		byte[] result = ConvertToBytes (intValue);
		return result;		
	}
	
	public static byte[] ConvertToBytes (char value)
	{
		byte[] result = new byte[1];
		result[0] = (byte)value;
		return result;		
	}
	
	public static byte[]	ConvertToBytes (ArrayList<Byte> list)
	{
		byte[] result = new byte[list.size ()];
		for (int i = 0; i < list.size (); ++i)
		{
			byte b = list.get(i);
			result[i] = b;
		}
		return result;
	}
	
	public static char ConvertToChar (byte[] bytes)
	{
		if (bytes == null)
			throw new IllegalArgumentException ("bytes");
		
		char result = (char)bytes[0];
		return result; 
	}
	
	/**
	 * Reinterprets the int as unsigned: -1 becomes 4294967295.
	 */
	public static long ToUInt (int value)
	{
        return value & 0xFFFFFFFFL;
	}
	
	/**
	 * The byte 0xF0, which is -16, becomes 240.
	 */
	public static int ToUByte (byte value)
	{
        return value & 0xFF;
	}
	
	/**
	 * Reads only bytes 0 to 3, least significant first; extra bytes are ignored and a shorter
	 * array throws ArrayIndexOutOfBoundsException. The masks stop sign extension, so {0xFF, 0, 0,
	 * 0} gives 255 rather than -1.
	 */
	public static int	ConvertToInt (byte[] bytes)
	{
		if (bytes == null)
			throw new IllegalArgumentException ("bytes");
		
		int result = (bytes[3] & 0xFF) << 24;
		result |= (bytes[2] & 0xFF) << 16;
		result |= (bytes[1] & 0xFF) << 8;
		result |= bytes[0] & 0xFF;
		return result;
	}
	
	public static double ConvertToDouble (byte[] bytes)
	{
		if (bytes == null)
			throw new IllegalArgumentException ("bytes");
		
		long longValue = ConvertToLong (bytes);
		double result = Double.longBitsToDouble (longValue);
		return result;
	}
	
	public static float ConvertToFloat (byte[] bytes)
	{
		if (bytes == null)
			throw new IllegalArgumentException ("bytes");
		
		int intValue = ConvertToInt (bytes);
		float result = Float.intBitsToFloat (intValue);
		return result;
	}
	
	public static long ConvertToLong (byte[] bytes)
	{
		if (bytes == null)
			throw new IllegalArgumentException ("bytes");
		
		// Each byte is cast to long before shifting, since an int shift by 32 or more would wrap
		// its shift distance.
		long result = (long)(bytes[7] & 0xFF) << 56;
		result |= (long)(bytes[6] & 0xFF) << 48;
		result |= (long)(bytes[5] & 0xFF) << 40;
		result |= (long)(bytes[4] & 0xFF) << 32;
		result |= (long)(bytes[3] & 0xFF) << 24;
		result |= (long)(bytes[2] & 0xFF) << 16;
		result |= (long)(bytes[1] & 0xFF) << 8;
		result |= (long)bytes[0] & 0xFF;
		return result;
	}
	
	public static short ConvertToShort (byte[] bytes)
	{
		if (bytes == null)
			throw new IllegalArgumentException ("bytes");
		
		// The mask keeps a negative low byte from setting the high bits: {0x80, 0x01} gives
		// 0x0180.
		short result = (short)((bytes[1] & 0xFF) << 8);
		result |= bytes[0] & 0xFF;
		return result;
	}	
	
	/**
	 * Copies capacity bytes by absolute index, so the buffer's position is left unchanged.
	 */
	public static byte[]	GetBytesFromDirectBuffer (ByteBuffer jniResult)
	{
		if (jniResult == null)
			throw new IllegalArgumentException ("jniResult");
		
		byte[] result = new byte[jniResult.capacity ()];
		for (int i = 0; i < result.length; ++i)
			result[i] = jniResult.get (i);
		return result;
	}	

	/**
	 * Builds one block of bytesPerLB bytes by tiling the pattern, then writes it LBCount times
	 * back to back from index 0, leaving the position at LBCount * bytesPerLB; put throws
	 * BufferOverflowException when the buffer is too small.
	 */
	public static	void	FillByteDataWithPattern (ByteBuffer byteBuffer, String pattern, int LBCount, int bytesPerLB)
	{
		if (byteBuffer == null)
			throw new IllegalArgumentException ("byteBuffer");
		byte[] patternBytes = CreatePatternByteArray (pattern);
		
		byte[] patternSector = new byte[bytesPerLB];
		int patternBytesLength = patternBytes.length;
		
		//  Fill it sequentially with corresponding bytes
		for (int firstSectorIndex = 0; firstSectorIndex < bytesPerLB; firstSectorIndex += patternBytesLength)
		{
			int length = patternBytesLength;
			// The last copy is cut short when the block size is not a multiple of the pattern
			// length: with a 2-byte pattern and bytesPerLB 5, copies start at 0, 2 and 4, and the
			// last is 1 byte.
			if (firstSectorIndex + length > bytesPerLB)
				length = bytesPerLB - firstSectorIndex;
			System.arraycopy (patternBytes, 0, patternSector, firstSectorIndex, length);			
		}
		
		//  Fill sectors one by one
		for (int sectorIndex = 0; sectorIndex < LBCount; ++sectorIndex)
		{
			byteBuffer.position (sectorIndex * bytesPerLB);
			byteBuffer.put (patternSector, 0, bytesPerLB);			
		}
	}
	
	/**
	 * Fills the first block in place, then copies it forward into each later block, so the array
	 * must hold LBCount * bytesPerLB bytes; the first block is written even when LBCount is 0.
	 */
	public static	void	FillByteDataWithPattern (byte[] byteData, String pattern, int LBCount, int bytesPerLB)
	{
		if (byteData == null)
			throw new IllegalArgumentException ("byteData");

		byte[] patternBytes = CreatePatternByteArray (pattern);
		
		int patternBytesLength = patternBytes.length;
				
		//  Fill it sequentially with corresponding bytes
		for (int firstSectorIndex = 0; firstSectorIndex < bytesPerLB; firstSectorIndex += patternBytesLength)
		{
			int length = patternBytesLength;
			if (firstSectorIndex + length > bytesPerLB)
				length = bytesPerLB - firstSectorIndex;
			System.arraycopy (patternBytes, 0, byteData, firstSectorIndex, length);
		}
		
		int byteCount = LBCount * bytesPerLB;
		//  Fill sectors one by one
		for (int sectorIndex = bytesPerLB; sectorIndex < byteCount; sectorIndex += bytesPerLB)
		{
			System.arraycopy (byteData, 0, byteData, sectorIndex, bytesPerLB);
		}		
	}
	
	//  Appends the directory to the class loader's native library search paths
	public static void AddLibraryDirectory (String libraryPath) throws IOException
	{
		if (libraryPath == null || libraryPath.isEmpty ())
			throw new IllegalArgumentException ("libraryPath");		
		
		try
		{
			// Edits the class loader's private static usr_paths array through reflection: a path
			// already present returns with no change, otherwise a one-longer copy with the path
			// appended replaces it and java.library.path is extended to match. A missing field is
			// reported as IOException.
			Field field = ClassLoader.class.getDeclaredField(USR_PATHS_FIELD_NAME);
			field.setAccessible (true);
			String[] paths = (String[])field.get (null);
			for (int i = 0; i < paths.length; i++)
			{
				if (libraryPath.equals (paths[i]))
				{
					return;
				}
			}
			String[] tmp = new String[paths.length + 1];
			System.arraycopy(paths, 0, tmp, 0, paths.length);
			tmp[paths.length] = libraryPath;
			field.set (null, tmp);
			System.setProperty (JAVA_LIBRARY_PATH, System.getProperty (JAVA_LIBRARY_PATH) + File.pathSeparator + libraryPath);
		}
		catch (IllegalAccessException e)
		{		
			throw new IOException ("Failed to get permissions to set library path");
		}
		catch (NoSuchFieldException e)
		{
			throw new IOException ("Failed to get field handle to set library path");
		}			
	}
		
	/**
	 * Joins non-empty output lines with no separator, while each empty line adds NEW_LINE: lines
	 * "a", "b", "", "c" give "ab", a separator, then "c". Closing the readers also closes the
	 * process's output stream.
	 */
	private static	String	GetShellResult (Process p) throws IOException
	{
		InputStreamReader reader = new InputStreamReader(p.getInputStream ());
	    BufferedReader buf_reader = new BufferedReader (reader);
	    StringBuilder sb = new StringBuilder ();
	    String line = "";
	    
	    while ((line = buf_reader.readLine ()) != null)
	    {
	    	//  Empty lines of the output become line separators
	    	if (line.equals (""))
	    	{
	    		sb.append (CommonConstants.NEW_LINE);
	    	}
	    	else
	    		sb.append (line);
	    }
	    String result = sb.toString ();
	    buf_reader.close ();
	    reader.close ();
		return result;
	}
	
	public static String RunShellCommand (String command)
	{
		if (command == null || command.length () == 0)
			throw new IllegalArgumentException ("command");
		String result = "";
		try
		{
			// stderr is discarded, and the output is read before the wait, so no full pipe
			// blocks the command.
			Process p = new ProcessBuilder (BASH_COMMAND, BASH_COMMAND_OPTION, command)
				.redirectError (ProcessBuilder.Redirect.DISCARD).start ();
			// If reading fails, result keeps the empty string and the IOException is logged below.
			// An interrupt during the wait is logged, the thread's interrupt flag is restored, and
			// the output already read is still returned.
			result = GetShellResult (p);
			try
			{
				p.waitFor ();
			}
			catch (InterruptedException ex)
			{
				TalvodorLogger.WriteError ("Helper.RunShellCommand: " + command + " - " + ex.toString());
				Thread.currentThread ().interrupt ();
			}				
		}
		catch (IOException ex)
		{
			TalvodorLogger.WriteCritical ("Running of " + command + " was unsuccessful: " + ex.toString());
		}		
		return result;
	}
	
	/**
	 * Prepends the runner and starts the process directly, without a shell: RunShScript("run.sh
	 * -v") starts /bin/sh with arguments run.sh and -v. Failures are handled as in
	 * RunShellCommand.
	 */
	private static String RunScript (String runner, String command)
	{
		if (command == null || command.length () == 0)
			throw new IllegalArgumentException ("command");
		String result = "";
		try
		{
			// The line is split on whitespace, so quoted arguments are not kept together. stderr
			// is discarded, and the output is read before the wait, so no full pipe blocks the
			// script.
			Process p = new ProcessBuilder ((runner + " " + command).trim ().split ("\\s+"))
				.redirectError (ProcessBuilder.Redirect.DISCARD).start ();
			result = GetShellResult (p);
			
			try
			{
				p.waitFor ();
			}
			catch (InterruptedException ex)
			{
				TalvodorLogger.WriteError ("Helper.RunScript: " + command + " - " + ex.toString());
				Thread.currentThread ().interrupt ();
			}				
		}
		catch (IOException ex)
		{
			TalvodorLogger.WriteCritical ("Running of " + command + " was unsuccessful: " + ex.toString());
		}		
		return result;
	}
		
	public static String RunShScript (String command)
	{
		return RunScript ("/bin/sh", command);	
	}
	
	public static String RunPythonScript (String command)
	{
		return RunScript ("/usr/bin/python", command);	
	}
	
	/**
	 * Deletes everything under the directory but not the directory itself. Subdirectories are
	 * emptied first because File.delete removes only empty directories, and delete results are not
	 * checked. listFiles returns null when the path is not a readable directory, which ends the
	 * call.
	 */
	public static void	EmptyDirectory (String directoryName)
	{
		File dir = new File (directoryName);
		File[] contents = dir.listFiles();
		if (contents == null)
				return;		
		for (File file : contents)
		{
			if (file.isDirectory ())			
				EmptyDirectory (file.getAbsolutePath ());					
			file.delete ();				
		}
	}
}
