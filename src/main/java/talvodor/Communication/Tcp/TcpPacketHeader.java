/*
 * Holds a packet header, a payload length and a checksum, which the gateway frames as five bytes.
 * Empty (0, 0) marks "no header", so a real header with those values compares equal to it.
 */
package talvodor.Communication.Tcp;

final class TcpPacketHeader {
	private int __Length;
	private int __Crc32;
	
	/**
	 * Four length bytes plus one checksum byte.
	 */
	private final static int __Size = 5;
	/**
	 * One shared instance; calling its setters would change what every caller compares against.
	 */
	private static final TcpPacketHeader __Empty = new TcpPacketHeader();


	TcpPacketHeader(int length, int crc32) {
		__Length = length;
		__Crc32 = crc32;
	}

	TcpPacketHeader() {
		__Length = 0;
		__Crc32 = 0;
	}

	static TcpPacketHeader Empty() {
		return __Empty;
	}

	static int Size() {
		return __Size;
	}

	int Length() {
		return __Length;
	}

	long Crc32() {
		return __Crc32;
	}
	
	public void SetCrc32(int crc32) {
		__Crc32 = crc32;
	}

	public void SetLength(int length) {
		__Length = length;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final TcpPacketHeader other = (TcpPacketHeader) obj;
		if (this.__Length != other.__Length) {
			return false;
		}
		if (this.__Crc32 != other.__Crc32) {
			return false;
		}
		return true;
	}
}
