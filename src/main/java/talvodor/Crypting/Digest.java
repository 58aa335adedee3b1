/*
 * Wraps a native hash library that is loaded once per class. Each instance records its hash type,
 * creates a native digest, passes data to the native Update through a direct ByteBuffer, and can
 * export or restore its running state as bytes. Byte arrays are first copied into one static
 * direct buffer that all instances share.
 */
package talvodor.Crypting;

import dalmetix.Enums.HashType;

import talvodor.Common.CommonConstants;

import java.nio.ByteBuffer;

public class Digest
{
	private static final String C_LIBRARY_NAME = "Crypto";
	public static final int ADDITIONAL_STATE_BYTES = 8;

	private HashType __Type;
	private static ByteBuffer __UpdateBuffer;

	static
	{
		System.loadLibrary(C_LIBRARY_NAME);

		// Update(byte[]) copies into this buffer, so a chunk larger than MAX_DATA_BUFFER_SIZE
		// makes put throw BufferOverflowException.
		__UpdateBuffer = ByteBuffer.allocateDirect(CommonConstants.MAX_DATA_BUFFER_SIZE);
	}

	public Digest(HashType type)
	{
		if (type == null)
			throw new IllegalArgumentException("type");

		__Type = type;

		// Reinitialize ByteBuffer position.
		__UpdateBuffer.clear();

		// Create digest object.
		Create(TypeAsInt());
	}

	private native int Create(int hashType);

	private native int Update(ByteBuffer currentBytes, int currentSize);

	private native int Resume(int hashType, byte[] stateBytes, int length);

	private native byte[] GetState(int hashType, int stateBytesCount);

	/**
	 * The native side gets the hash type as its enum ordinal, so reordering the HashType constants
	 * changes which type it receives.
	 */
	private int TypeAsInt()
	{
		return __Type.ordinal();
	}

	void Update(byte[] currentBytes, int currentSize)
	{
		if (currentBytes == null)
			throw new IllegalArgumentException("currentBytes");

		// Write chunk from array for later processing.

		__UpdateBuffer.position(0);
		__UpdateBuffer.put(currentBytes, 0, currentSize);

		Update(__UpdateBuffer, currentSize);
	}

	void UpdateByteBuffer(ByteBuffer byteBuffer, int currentSize)
	{
		if (byteBuffer == null)
			throw new IllegalArgumentException("byteBuffer");

		// Reinitialize ByteBuffer position to 0.
		byteBuffer.position(0);
		Update(byteBuffer, currentSize);
	}

	void Resume(DigestState state)
	{
		byte[] byteData = state.Bytes();
		Resume(TypeAsInt(), byteData, state.BytesCount());
	}

	int DigestSize()
	{
		switch (__Type)
		{
			case htMD5:
				return 16;
			case htSHA1:
				return 20;
			case htSHA224:
				return 32;
			case htSHA256:
				return 32;
			case htSHA384:
				return 64;
			case htSHA512:
				return 64;
			default:
				throw new UnsupportedOperationException(__Type.toString());
		}
	}

	DigestState GetState()
	{
		// For htSHA1, this asks native code for 20 + 8 = 28 state bytes.
		int size = DigestSize() + ADDITIONAL_STATE_BYTES;
		byte[] byteState = GetState(TypeAsInt(), size);

		DigestState result = new DigestState(byteState, size);
		return result;
	}
}
