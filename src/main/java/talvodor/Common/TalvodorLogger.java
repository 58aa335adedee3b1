package talvodor.Common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Static logger. The first use of the class creates the log folders, picks a log file and
 * redirects System.out and System.err into it.
 */
public final class TalvodorLogger 
{
	private static final String	LOGS_FOLDER_NAME 	= "/dev/shm/Talvodor/Logs";
	/**
	 * Limit used to decide when to move to the next part file; 10000000 bytes, not 10 * 1024 *
	 * 1024.
	 */
	private static final int	MAX_FILE_LENGTH		= 10000000;	// Actually 10 MBs
	/**
	 * The date format serves only the class initialization; concurrent Write calls share the
	 * time format, which is thread-safe.
	 */
	private static final DateFormat	DATE_FORMAT			= new SimpleDateFormat ("yy-MM-dd");
	private static final DateTimeFormatter	TIME_FORMAT		= DateTimeFormatter.ofPattern ("HH:mm:ss");	
	private static String		__CurrentLogFileName;
	
	//  ---------- Protected & private functions ---------------------
	
	static
	{
		File	dir;
		String	fileName;
		
		// The working folder is created first because the logs folder lies inside it and mkdir
		// does not create parents.
		dir = new File (CommonConstants.WORKING_FOLDER);
		if (!dir.exists ())
			dir.mkdir ();		
		dir = new File (LOGS_FOLDER_NAME);
		if (!dir.exists ())
			dir.mkdir ();
		
		// Get a fresh log file
		for (int partIndex = 0; ; )
		{
			__CurrentLogFileName = CreateLogFileName (partIndex);
			fileName = GetCurrentLogFileName ();
			File logFile = new File (fileName);
			if (!logFile.exists ())
			{
				try
				{
					logFile.createNewFile();
				}
				catch (IOException e)
				{
					// No log file can be had: the program runs on without one.
					System.out.printf (e.toString ());
					break;
				}
				//  Check the same part again once it has been created
				continue;
			}
			// A file of exactly MAX_FILE_LENGTH bytes is still reused.
			if (logFile.length () <= MAX_FILE_LENGTH)
				break;
			++partIndex;
		}		
		
		// Redirection happens after the file name is settled, so console output goes to the same
		// file as Write.
		TalvodorLogger.RouteOutputAndErrorStreamToLogFile ();		
	}
	
	private static String  CreateLogFileName (int partIndex)
	{
		// The date is taken on each call, so a process running past midnight still writes to the
		// file chosen at startup.
		Date date = new Date();
		return DATE_FORMAT.format (date) + " " + partIndex + ".log";
	}
	
	/**
	 * Returns at most the last symbolsToRead characters. File length is in bytes, so multibyte
	 * text can make the skip and the read come out uneven; only the characters read are returned.
	 */
	private static	String	ReadLastPartOfFile (File file, int symbolsToRead) throws IOException, FileNotFoundException
	{		
		long	fileSize = file.length ();
		FileReader fileReader = new FileReader (file);

		long sizeToRead = fileSize > symbolsToRead ? symbolsToRead : fileSize;
		try
		{
			try
			{
				fileReader.skip (fileSize - sizeToRead);
			}	
			catch (IOException ex)
			{
				TalvodorLogger.WriteError (ex);
			}			
			char[]	buffer = new char[(int)sizeToRead];
			int count = 0;
			for (int read; count < buffer.length && (read = fileReader.read (buffer, count, buffer.length - count)) >= 0; )
				count += read;
			return new String (buffer, 0, count);
		}
		finally
		{
			fileReader.close ();
		}		
	}
	
	private static void RouteOutputAndErrorStreamToLogFile ()
	{
		try
		{			
			String fileName = TalvodorLogger.GetCurrentLogFileName ();
			// Append mode, so restarting the process continues the existing part.
			PrintStream st = new PrintStream (new FileOutputStream (fileName, true));
			System.setErr (st);
			System.setOut (st);			
		}
		catch (FileNotFoundException ex)
		{
			System.out.printf (ex.toString ());
		}		
	}
	
	//  ---------- Properties ----------------------
	
	public static String	GetCurrentLogFileName ()
	{
		return LOGS_FOLDER_NAME + "/" + __CurrentLogFileName;		
	}
	
	//  ---------- Public & internal functions -----
	
	public static void Write (String message) 
	{		
		FileWriter	writer = null;
		File		file = new File (GetCurrentLogFileName ());
		// Each record is "[HH:mm:ss] message" plus the platform line separator.
		String		line = String.format ("[%s] %s%s", TIME_FORMAT.format (LocalTime.now ()), message, CommonConstants.NEW_LINE);
		
		try
		{
			// The file is reopened for every record so that each line goes to the end of the
			// current part. If append throws, the writer is closed in the catch.
			writer = new FileWriter (file, true);						
			writer.append (line);
			writer.close ();					
		}
		catch (IOException e)
		{
			// System.console() is null when there is no terminal, for example with redirected
			// streams.
			if (System.console () != null)
				System.console ().printf (e.toString ());
			try
			{
				if (writer != null)
					writer.close ();
			}
			catch (IOException ex)
			{
				// Nothing more can be done with a log that cannot be written.
			}
		}
	}

	public static void Write (String prefix, Throwable e)
	{
		if (e == null)
			throw new IllegalArgumentException ("e");
		
		if (prefix == null)
			throw new IllegalArgumentException ("prefix");
		
		// Output is the exception text followed by one frame per line; the cause chain is not
		// included.
		StringBuilder sb = new StringBuilder (e.toString () + CommonConstants.NEW_LINE);
		for (StackTraceElement stackTraceElement : e.getStackTrace ())
			sb.append (stackTraceElement.toString () + CommonConstants.NEW_LINE);
					
		Write (prefix + sb.toString ());		
	}
	
	public static void Write (Throwable e)
	{		
		if (e == null)
			throw new IllegalArgumentException ("e");
		
		Write ("", e);
	}		
	
	public static void WriteCritical (String message)
	{	
		if (message == null)
			throw new IllegalArgumentException ("message");
		
		TalvodorLogger.Write ("CRITICAL! " + message);
	}
	
	public static void WriteError (String message)
	{
		if (message == null)
			throw new IllegalArgumentException ("message");
		
		TalvodorLogger.Write ("ERROR! "+ message);
	}
	
	public static void WriteWarning (String message)
	{		
		if (message == null)
			throw new IllegalArgumentException ("message");
		
		TalvodorLogger.Write ("WARNING! " + message);
	}
	
	public static void	WriteCritical (Throwable ex)
	{		
		TalvodorLogger.Write ("CRITICAL! ", ex);
	}
	
	public static void	WriteError (Throwable ex)
	{
		TalvodorLogger.Write ("ERROR! ", ex);
	}
	
	public static void	WriteWarning (Throwable ex)
	{
		TalvodorLogger.Write ("WARNING! ", ex);
	}
	
	public static void	WriteInfo (String message)
	{
		TalvodorLogger.Write ("INFO: " + message);
	}
	
	public static String GetLastRecordsOfLog () throws FileNotFoundException, IOException
	{
		File file = new File (GetCurrentLogFileName ());
		if (!file.exists ())
			return "GetLastRecordsOfLog(): Log file wasn't found";
		String result = "";
		// About the last 30000 characters of the current part, followed by a visible separator.
		int symbolsToRead = 30000;
		result = ReadLastPartOfFile (file, symbolsToRead);
		result = result + "\n\n ******** \n\n"; 
		return result;
	}
}
