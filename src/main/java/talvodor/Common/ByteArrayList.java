package talvodor.Common;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * Holds main array of bytes used to store incoming data. Its main purpose is to
 * serve the size of array only partially when adding elements in order to avoid
 * reallocation of byte arrays.
 */
public class ByteArrayList
{
	/**
	 * Default size of the per-thread cache, larger than MAX_DATA_BUFFER_SIZE (2097152).
	 */
	private static final int	STARTING_CACHE_SIZE = 	2200000;
	
	//  Represents the part of the array used
	private byte[]	__Bytes = null;
	private int		__Size;
	private	boolean	__Fixed;	
	
	/**
	 * Entries are keyed by Thread and never removed when a thread ends, so each cached buffer
	 * lives as long as the map.
	 */
	private static	final Hashtable<Thread, byte[]>	__ThreadToFixedCacheMap = new Hashtable<Thread, byte[]> ();
	
	//  By default add byte array with max size of 4 KBs (further if necessary
	//  will be increased)
	public ByteArrayList (boolean fixed)
	{
		this (4096, fixed);
	}

	public ByteArrayList (int capacity, boolean fixed)
	{
		if (fixed)
		{			
			byte[] bytes = __ThreadToFixedCacheMap.get (Thread.currentThread ());
			if (bytes == null)
			{
				bytes = new byte[STARTING_CACHE_SIZE];
				__ThreadToFixedCacheMap.put(Thread.currentThread (), bytes);
			}
			// A larger request replaces the thread's cache; earlier fixed lists keep the old
			// array.
			if (bytes.length < capacity)
			{
				__ThreadToFixedCacheMap.remove(Thread.currentThread ());
				bytes = new byte[capacity];
				__ThreadToFixedCacheMap.put(Thread.currentThread (), bytes);
			}
			__Bytes = bytes;
		}
		
		if (__Bytes == null)
			__Bytes = new byte[capacity];
		__Size = 0;
		__Fixed = fixed;
	}
	
	private void RangeCheck (int i)
	{		
		if (i >= 0 && i < __Size)
			return;
		
		throw new IndexOutOfBoundsException ("Index: " + i + " Size: " + __Size);
	}
	
	//  Ensures that array has capacity at least capacity
	private void EnsureCapacity (int capacity)
	{
		//  Not accepting increase of its size since it is a fixed cache list
		if (__Fixed)
			return;
		if (__Bytes.length < capacity)
		{
			//  Grows the array at least twofold on every enlarging,
			//  thus avoiding frequent reallocations.
			int capa = Math.max (2 * __Bytes.length, capacity);
			byte nbytes[] = new byte[capa];			
			System.arraycopy (__Bytes, 0, nbytes, 0, __Size);
			__Bytes = nbytes;
		}
	} 
	
	public byte Get (int i)
	{
		RangeCheck (i);
		return __Bytes[i];
	}
	
	public void	Set (int i, byte b)
	{
		RangeCheck (i);
		__Bytes[i] = b;		
	}
	
	public	int	Size ()
	{
		return __Size;
	}
	
	//  Warning: "resets" size to 0 so that it adds bytes from the beginning.
	public	void Clear ()
	{
		__Size = 0;
	}
	
	public void Add (byte b)
	{
		if (!__Fixed)
			EnsureCapacity (__Size + 1);
		__Bytes[__Size++] = b;
	}
	
	public void Add (byte[] bytes, int start, int length)
	{
		if (!__Fixed)
			EnsureCapacity (this.__Size + length);		
		System.arraycopy (bytes, start, __Bytes, __Size, length);
		__Size += length;
	}
	
	public void Add (byte[] bytes)
	{
		Add (bytes, 0, bytes.length);
	}
	
	/**
	 * The stream shares the array, so later Add or Set calls change what it returns.
	 */
	public	InputStream	getAsInputStream ()
	{
		return new ByteArrayInputStream (__Bytes, 0, __Size);
	}
	
	public	byte[]	ToArray ()
	{
		byte[] bytes = new byte[__Size];
		System.arraycopy(__Bytes, 0, bytes, 0, __Size);
		return bytes;
	}
		
	/**
	 * Returns this list's whole fixed array, not just the used part.
	 */
	public	byte[] FixedCache ()
	{
		if (__Fixed)
		{
			byte[] bytes = __Bytes;
			if (bytes == null)
			{
				String message = "FixedCache is null for thread " + Thread.currentThread ().getName ();  
				throw new UnsupportedOperationException (message);
			}
			return bytes;
		}
		else
		{
			String message = "Trying to access Fixed cache of non-fixed ByteArrayList";  
			throw new UnsupportedOperationException (message);
		}
	}
}
