/*
 * Serves three TCP ports, each with its own ClientDataExchanger thread that accepts a single
 * client, publishes that client's socket and streams into the gateway's fields, and then loops
 * reading framed packets. Each packet is a five-byte header (four length bytes, one checksum byte)
 * followed by the payload. Received payloads are checked against the header checksum. One-byte
 * payloads are echoed back, and longer ones go to the IDataListener. Send, SendToGPIO and Notify
 * write framed packets to the published streams under the socket lock. Listen must run before any
 * send, and Stop ends all three threads.
 */
package talvodor.Communication.Tcp;

import talvodor.Common.TalvodorLogger;
import talvodor.Common.ByteArrayList;
import talvodor.Common.Helper;
import talvodor.Communication.Crc32Calculator;
import talvodor.Communication.DataReceivedEventObject;
import talvodor.Communication.IDataListener;
import talvodor.Communication.IPacketGateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimerTask;

final class TcpPacketGateway implements IPacketGateway {
	
	private static final int SOCKET_TIMEOUT = 40 * 1000;
	private static final long MAX_TIME_TO_WAIT_STOPPING_THREAD = 500;

	private final int __GPIOPort;
	private final int __SendReceivePort;
	private final int __NotifyPort;

	private ClientDataExchanger __SendReceiveThread;
	private ClientDataExchanger __NotifyThread;
	private ClientDataExchanger __GPIOThread;

	private Socket __SendReceiveSocket;
	private Socket __NotifySocket;
	private Socket __GPIOSocket;
	
	private byte[] __SendReceiveBuffer;
	private byte[] __SendReceiveHeader;
	
	private byte[] __NotifyBuffer;
	private byte[] __NotifyHeader;
	
	private byte[] __GPIOHeader;
	private byte[] __GPIOBuffer;
	
	/**
	 * Reused for every GPIO receive and cleared at its start; ReceiveData picks it only when the
	 * stream is the GPIO one.
	 */
	private final ByteArrayList __GPIOReceiveBuffer;
	
	private OutputStream __SendRecieveOutputStream;
	private OutputStream __NotifyOutputStream;
	private OutputStream __GPIOOutputStream;

	private InputStream __SendRecieveInputStream;
	private InputStream __NotifyInputStream;
	private InputStream __GPIOInputStream;

	/**
	 * One flag shared by all three exchangers: set when a ping byte is written, and while set a
	 * one-byte header read is taken as the reply and discarded.
	 */
	private boolean __AnswerOnPingExpected;
	
	/**
	 * Per exchanger thread, a header parsed from the tail of the last received batch whose payload
	 * has not been read yet; null means none is pending and the next header comes from the stream.
	 */
	private HashMap<Thread, TcpPacketHeader> __ThreadToLastHeaderInData;
	
	private IDataListener __dataListener;

	/**
	 * Owns one port: opens a server socket, accepts one client, reads packets until stopped or the
	 * connection fails, and then accepts a new client on the same port.
	 */
	private class ClientDataExchanger extends Thread {

		private final static int PINGER_PERIOD = 30000;
		private int __Port;
		private ServerSocket __ServerSocket;
		private Socket __Socket;
		private OutputStream __OutputStream;
		private InputStream __InputStream;
		private volatile boolean __StopListening;
		/**
		 * Receive chunk buffer; its 8120 bytes match the chunk size SendData writes.
		 */
		private byte[] __DataBuffer;
		private byte[] __HeaderBuffer;

		public ClientDataExchanger(int port, Socket socket) {
			super("ClientDataExchanger: " + port);
			
			__Port = port;
			__Socket = socket;
		}

		/**
		 * ListenInternal blocks until a client connects and closes the server socket afterwards,
		 * so each call serves one client; on failure the socket is null and the method returns
		 * before the streams and buffers are replaced.
		 */
		private void InitializeSocket() throws IOException {
			// Create server socket.
			__ServerSocket = new ServerSocket(__Port);
			__ServerSocket.setPerformancePreferences(0, 1, 2);
			// Wait client.
			__Socket = ListenInternal(__ServerSocket);
			if (__Socket == null) {
				return;
			}

			__InputStream = __Socket.getInputStream();
			__OutputStream = __Socket.getOutputStream();

			// InputStream and OutputStream buffers.
			__DataBuffer = new byte[8120];
			__HeaderBuffer = new byte[TcpPacketHeader.Size()];

			// Publishes this connection into the gateway fields chosen by port, which is how Send,
			// Notify and SendToGPIO reach the current client.
			if (__Port == __SendReceivePort) {
				__SendReceiveSocket = __Socket;
				
				__SendRecieveInputStream = __InputStream;
				__SendRecieveOutputStream = __OutputStream;
				
				__SendReceiveBuffer = __DataBuffer;
				// Senders of other threads build their headers apart from the one being received.
				__SendReceiveHeader = new byte[TcpPacketHeader.Size()];
			} else if (__Port == __NotifyPort) {
				__NotifySocket = __Socket;
				
				__NotifyInputStream = __InputStream;
				__NotifyOutputStream = __OutputStream;
				__NotifyBuffer = __DataBuffer;
				__NotifyHeader = new byte[TcpPacketHeader.Size()];
				// A newly connected notify client starts with no ping answer pending.
				__AnswerOnPingExpected = false;				
			}
			else if (__Port == __GPIOPort) {
				__GPIOSocket = __Socket;
				__GPIOInputStream = __InputStream;
				__GPIOOutputStream = __OutputStream;
				__GPIOBuffer = __DataBuffer;
				__GPIOHeader = new byte[TcpPacketHeader.Size()];				
			}
		}

		// Creates a ping task; it is never scheduled.
		private void InitializePinging() {
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					Ping();
				}
			};
		}

		/**
		 * Writes a bare 0x04 byte with no header, under the same socket lock SendInternal uses, so
		 * it cannot land inside a packet. The flag is set before the write so the reader already
		 * treats a one-byte read as the reply, and cleared again if the write fails.
		 */
		private boolean Ping() {
			boolean result = true;
			try {
				synchronized (__Socket) {
					__AnswerOnPingExpected = true;
					__OutputStream.write(new byte[] { 0x04 });
				}
			} catch (Exception ex) {
				result = false;
			}
			
			if (!result) {
				__AnswerOnPingExpected = false;
			}

			return result;
		}

		/**
		 * Closes the streams, half-closes and closes the client socket and the server socket, and
		 * clears the gateway fields for the send/receive and notify ports so later sends there see
		 * null streams.
		 */
		private void FinalizeSocket() throws IOException {
			CloseStreams(__InputStream, __OutputStream);
			// Shutdown and end connection.
			ShutdownSocket(__Socket);
			__ServerSocket.close();

			if (__Port == __SendReceivePort) {
				__SendReceiveSocket = null;
				__SendRecieveInputStream = null;
				__SendRecieveOutputStream = null;				
			}
			else if (__Port == __NotifyPort) {
				__NotifySocket = null;
				__NotifyInputStream = null;
				__NotifyOutputStream = null;				
			}
		}

		/**
		 * Only sets the volatile flag; run sees it after the current receive returns, so a thread
		 * blocked in read stays blocked until data arrives or the stream closes.
		 */
		private void StopListening() {
			__StopListening = true;
		}

		/**
		 * Each pass waits for a client, then reads packets while RecieveDataFromClient returns
		 * true. A false result means the connection ended, so the streams are closed and a new
		 * client is awaited. An exception escaping here is logged and ends the thread.
		 */
		@Override
		public void run() {
			try {
				boolean result = true;

				do {
					System.gc();
					InitializeSocket();
					result = true;

					while (!__StopListening && result) {
						result = RecieveDataFromClient(__Socket, __InputStream, __OutputStream, __HeaderBuffer, __DataBuffer);
					}
					
					// Reached only when stopped after a successful receive; continue jumps to the
					// loop condition, which is then false, so the thread exits without closing its
					// streams, leaving that to FinalizeSocket.
					if (result) {
						continue;
					}

					// Only this connection ends; the other clients stay connected.
					CloseStreams(__InputStream, __OutputStream);
					// A stopped exchanger does not listen again.
				} while (!result && !__StopListening);
			} 
			catch (Exception ex) {
				TalvodorLogger.WriteError(ex);
			}
		}
	}

	/**
	 * A port of zero selects its default; dataListener is required.
	 */
	public TcpPacketGateway(IDataListener dataListener, int gpioPort, int sendReceivePort, int notifyPort) {
		if (dataListener == null) {
			throw new IllegalArgumentException("dataListener");
		}
		
		if (gpioPort == 0) {
			gpioPort = 3333;
		}
		
		if (sendReceivePort == 0) {
			sendReceivePort = 4444;
		}

		if (notifyPort == 0) {
			notifyPort = 5555;
		}
		
		
		__dataListener = dataListener;
		__GPIOPort = gpioPort;
		__SendReceivePort = sendReceivePort;
		__NotifyPort = notifyPort;
		__GPIOReceiveBuffer = new ByteArrayList(8192, false);
		__ThreadToLastHeaderInData = new HashMap<Thread, TcpPacketHeader>();
	}

	/**
	 * Either stream may be null; the input stream is closed first, and if that throws the output
	 * stream stays open.
	 */
	private void CloseStreams(InputStream inputStream, OutputStream outputStream) throws IOException {
		if (inputStream != null) {
			inputStream.close();
		}
		
		if (outputStream != null) {
			outputStream.close();
		}
	}

	/**
	 * Half-closes input and output before closing; a null or already closed socket is left alone.
	 */
	private void ShutdownSocket(Socket socket) throws IOException {
		if (socket == null || socket.isClosed()) {
			return;
		}

		// We're done talking.
		socket.shutdownInput();
		socket.shutdownOutput();
		// Server is disconnected
		socket.close();
	}

	private void FinalizeAllSockets() throws IOException {
		CloseStreams(__SendRecieveInputStream, __SendRecieveOutputStream);
		CloseStreams(__NotifyInputStream, __NotifyOutputStream);
	}

	/**
	 * Recomputes the checksum over the payload and throws TcpCommunicationException when it
	 * differs; the computed int is compared with the header value widened to long.
	 */
	private void CheckAcceptedData(byte[] byteData, TcpPacketHeader header) throws TcpCommunicationException {

		// Check if the accepted data is valid.
		// Count CRC and compare with viewed one.
		int computedCrc32 = Crc32Calculator.ProcessSimpleSum(byteData);
		if (computedCrc32 != header.Crc32()) {
			throw new TcpCommunicationException("computedCrc32 != header.GetCrc32()");
		}
	}

	/**
	 * Writes the length bytes from Helper.ConvertToBytes first, then the checksum cast to one byte
	 * right after them, keeping only its low eight bits: a sum of 0x1234 is stored as 0x34.
	 * CreateTcpPacketHeader reads the length from the first four bytes and the checksum from the
	 * fifth.
	 */
	private void CreateHeader(byte[] data, byte[] headerBuffer) {
		// Create small header containing length of the data and its CRC32
		int crc32 = Crc32Calculator.ProcessSimpleSum(data);
		byte[] lengthBytes = Helper.ConvertToBytes(data.length);
		System.arraycopy(lengthBytes, 0, headerBuffer, 0, lengthBytes.length);
		headerBuffer[lengthBytes.length] = (byte) crc32;
	}

	/**
	 * Same layout as the byte[] overload; the checksum is taken over data.ToArray().
	 */
	private void CreateHeader(ByteArrayList data, byte[] headerBuffer) {
		// Create small header containing length of the data and its CRC32
		byte[] lengthBytes = Helper.ConvertToBytes(data.Size());
		System.arraycopy(lengthBytes, 0, headerBuffer, 0, lengthBytes.length);
		int crc32 = Crc32Calculator.ProcessSimpleSum(data.ToArray());
		headerBuffer[lengthBytes.length] = (byte) crc32;
	}

	/**
	 * Inverse of CreateHeader: bytes 0 to 3 become the length, and byte 4 becomes the checksum
	 * through Helper.ToUByte.
	 */
	private TcpPacketHeader CreateTcpPacketHeader(byte[] headerBytes) {
		byte[] lengthBytes = new byte[4];
		System.arraycopy(headerBytes, 0, lengthBytes, 0, lengthBytes.length);
		int length = Helper.ConvertToInt(lengthBytes);
		int crc32 = Helper.ToUByte(headerBytes[lengthBytes.length]);
		TcpPacketHeader result = new TcpPacketHeader(length, crc32);
		return result;
	}

	/**
	 * Splits one received batch into packets. The first uses the header already read, and each
	 * later one reads its header from the batch itself. Example: 12 bytes with a first header of
	 * length 2 give a packet at 0..2 and a header at 2..7. If that header says 5, a packet at
	 * 7..12 ends the loop. If a header instead ends exactly at the batch end, it is stored for
	 * this thread and used as the next header.
	 */
	private void ParseMultiplePackets(TcpPacketHeader header, byte[] headerBuffer, byte[] bytes, ArrayList<byte[]> parsedPackets) throws TcpCommunicationException {
		TcpPacketHeader currentHeader = header;
		int index = 0;
		
		try {
			do
			{
				if (currentHeader == null) {
					System.arraycopy(bytes, index, headerBuffer, 0, headerBuffer.length);
					index = index + headerBuffer.length;
					currentHeader = CreateTcpPacketHeader(headerBuffer);
					
					if (index == bytes.length) {
						// Header without its data: keep it for the next receive on this thread.
						__ThreadToLastHeaderInData.put(Thread.currentThread(), currentHeader);
						break;
					}
					else if (index > bytes.length) {
						throw new TcpCommunicationException("index > bytes.length. Unable to parse incoming byte data (1)");
					}
				}

				// Rejects a negative length or one longer than the bytes left; the catch below
				// logs it, so the packets parsed so far are returned and the rest of the batch is
				// dropped.
				if (currentHeader.Length() < 0 || currentHeader.Length() > bytes.length - index) {
					throw new ArrayIndexOutOfBoundsException("Packet length " + currentHeader.Length() + " exceeds received byte data");
				}

				byte[] onePacket = new byte[currentHeader.Length()];
				System.arraycopy(bytes, index, onePacket, 0, onePacket.length);
				index += onePacket.length;
				
				if (index > bytes.length) {
					throw new TcpCommunicationException("index > bytes.length. Unable to parse incoming byte data (2)");
				}
				parsedPackets.add(onePacket);
				// A checksum mismatch throws TcpCommunicationException, which is not caught here
				// and ends the whole parse.
				CheckAcceptedData(onePacket, currentHeader);
				currentHeader = null;
			} while (index < bytes.length);
		}
		catch (ArrayIndexOutOfBoundsException e) {
			TalvodorLogger.WriteCritical(e);
		}
	}

	// Builds and sends header.
	private void SendHeader(OutputStream outputStream, byte[] headerBuffer, byte[] data) throws IOException {
		// Fills headerBuffer in place, so the buffer must not be shared with another sender at the
		// same time; SendInternal calls this under the socket lock. Write failures are logged and
		// rethrown.
		if (outputStream == null) {
			throw new IllegalArgumentException("outputStream");
		}

		// Create and fill header data
		CreateHeader(data, headerBuffer);

		// Send header.
		try {
			outputStream.write(headerBuffer);
		} catch (IOException e) {
			TalvodorLogger.WriteCritical(e);
			throw e;
		}
	}

	private void SendHeader(OutputStream outputStream, byte[] headerBuffer, ByteArrayList data) throws IOException {
		if (outputStream == null) {
			throw new IllegalArgumentException("outputStream");
		}

		// Create and fill header data
		CreateHeader(data, headerBuffer);

		// Send header.
		try {
			outputStream.write(headerBuffer);
		} catch (IOException e) {
			TalvodorLogger.WriteCritical(e);
			throw e;
		}
	}

	// Receives Header.
	private TcpPacketHeader ReceiveHeader(InputStream inputStream, byte[] headerBytes) throws IOException {
		// Returns Empty when nothing usable was read, which RecieveDataFromClient takes as a cue
		// to read again; otherwise blocks until all five header bytes have arrived.
		if (inputStream == null) {
			throw new IllegalArgumentException("inputStream");
		}

		TcpPacketHeader result = TcpPacketHeader.Empty();

		// Receive header from client.
		int readBytes = inputStream.read(headerBytes);
		// if socket has no data to give than continue waiting;
		if (readBytes == 0) {
			// A listener is waiting for data
			return result;
		}
		// If received message is answer on ping than just exit
		if (readBytes == 1 && __AnswerOnPingExpected) {
			__AnswerOnPingExpected = false;
			return result;
		}
		// If connection was aborted by the remote side
		else if (readBytes == -1) {
			throw new IOException("Connection with client was lost");
		}
		// A header split across reads is read to its end.
		while (readBytes < headerBytes.length) {
			int nextBytesRead = inputStream.read(headerBytes, readBytes, headerBytes.length - readBytes);
			if (nextBytesRead == -1) {
				throw new IOException("Connection with client was lost");
			}
			readBytes += nextBytesRead;
		}

		// Parse header.
		result = CreateTcpPacketHeader(headerBytes);

		return result;
	}

	// Sends data.
	private void SendData(OutputStream outputStream, byte[] data) throws TcpCommunicationException, IOException {
		// Writes in chunks of at most 8120 bytes: 20000 bytes go out as 8120, 8120 and 3760. An
		// empty array still makes one zero-length write.
		try {
			// Send data from the buffer.
			int sentBytes = 0;
			do {
				int bytesCount = data.length - sentBytes;
				int size = bytesCount > 8120 ? 8120 : bytesCount;
				outputStream.write(data, sentBytes, size);
				sentBytes += size;
			}
			// Send whole data.
			while (sentBytes < data.length);
		} catch (IOException e) {
			throw e;
		}
	}

	private void SendData(OutputStream outputStream, ByteArrayList data) throws TcpCommunicationException, IOException {
		// Writes from the list's FixedCache array, counting up to Size(). An
		// UnsupportedOperationException from the list is logged and not rethrown, after the header
		// has already been sent.
		try {
			// Send data from the buffer.
			int sentBytes = 0;
			do {
				int bytesCount = data.Size() - sentBytes;
				int size = bytesCount > 8120 ? 8120 : bytesCount;
				outputStream.write(data.FixedCache(), sentBytes, size);
				sentBytes += size;
			}
			// Send whole data.
			while (sentBytes < data.Size());
		} catch (IOException e) {
			throw e;
		}
		catch (UnsupportedOperationException e) {
			TalvodorLogger.WriteCritical(e);
		}
	}

	// Receives data.
	private ArrayList<byte[]> ReceiveData(InputStream inputStream, TcpPacketHeader header, byte[] headerBuffer, byte[] dataBuffer) throws TcpCommunicationException {
		// Reads exactly header.Length() bytes in chunks of at most the data buffer's length, then
		// checks them. If the stream ends early, the loop stops and the shorter array goes to the
		// checksum check; an IOException is logged and handled the same way.
		if (TcpPacketHeader.Empty().equals(header)) {
			throw new IllegalArgumentException("header");
		}

		if (inputStream == null) {
			throw new IllegalArgumentException("inputStream");
		}

		ByteArrayList allBytes;
		// The GPIO exchanger is recognised by its input stream and reuses the shared GPIO buffer;
		// the others get a fresh list sized by the packet length, capped at the buffer length and
		// at least zero.
		boolean isGPIOThread = inputStream.equals(__GPIOInputStream);
		
		if (isGPIOThread) {
			__GPIOReceiveBuffer.Clear();
			allBytes = __GPIOReceiveBuffer;
		}
		else {
			allBytes = new ByteArrayList(Math.max(0, Math.min(header.Length(), dataBuffer.length)), false);
		}

		ArrayList<byte[]> result = new ArrayList<byte[]>(1);
		int bytesRead = 0;
		
		try {
			do {
				// Never past this packet, so the next one stays whole in the stream.
				int nextBytesRead = inputStream.read(dataBuffer, 0, Math.min(dataBuffer.length, header.Length() - bytesRead));
				// if connection was closed by the remote side
				if (nextBytesRead < 0) {
					break;
				}

				bytesRead += nextBytesRead;
				allBytes.Add(dataBuffer, 0, nextBytesRead);
			}
			// have read all data from the stream
			while (bytesRead < header.Length());
		} catch (IOException e) {
			TalvodorLogger.WriteError(e);
		}
		
		byte[] bytes = allBytes.ToArray();
		
		// More bytes than the header announced means more packets in the batch; otherwise the
		// whole array is one packet.
		if (bytes.length > header.Length()) {
			ParseMultiplePackets(header, headerBuffer, bytes, result);
		} else {
			result.add(bytes);
			CheckAcceptedData(bytes, header);
		}

		return result;
	}

	// Waits for a single client connection on the given server socket.
	private Socket ListenInternal(ServerSocket serverSocket) throws IOException {
		// Blocks in accept until one client connects, then closes the server socket in finally
		// whether or not accept succeeded; any exception is logged and null is returned.
		// TCP_NODELAY makes small writes such as the five-byte header go out without waiting to be
		// coalesced.
		Socket socket = null;
		try {
			TalvodorLogger.WriteInfo("Listening: " + serverSocket.getLocalPort());
			// If there is no free sockets than wait.
			socket = serverSocket.accept();

			TalvodorLogger.WriteInfo("Connected: " + serverSocket.getLocalPort());

			socket.setTcpNoDelay(true);
			socket.setPerformancePreferences(0, 1, 2);

			TalvodorLogger.WriteInfo(" Client '" + socket.getInetAddress().toString() + "' connected to port " + socket.getLocalPort());
		}
		catch (SocketException e) {
			TalvodorLogger.WriteError(e);
		}
		// Error.
		catch (Exception e) {
			TalvodorLogger.WriteError(e);
		}
		// Dispose listener because by creating the client socket it is not
		// needed.
		finally {
			serverSocket.close();
			serverSocket = null;
		}

		return socket;
	}

	private void Dump(String prefix, byte[] bytes) {
		String s = prefix;
		for (byte b:bytes) {
			s += b + " ";
		}

		TalvodorLogger.Write(s);
	}

	// Receives data from defined client
	private boolean RecieveDataFromClient(Socket socket, InputStream inputStream, OutputStream outputStream, byte[] headerBuffer, byte[] dataBuffer)
		throws IOException, TcpCommunicationException {
		// Handles one header per call: waits for a header, taking a pending one first, reads its
		// payload, then dispatches each resulting packet. Returns false only for a SocketException
		// or other IOException while waiting for the header, which ends the connection; every
		// other outcome returns true and the caller reads again.
		TcpPacketHeader header = TcpPacketHeader.Empty();
		
		if (!__ThreadToLastHeaderInData.containsKey(Thread.currentThread())) {
			__ThreadToLastHeaderInData.put(Thread.currentThread(), null);
		}
		
		try {
			if (outputStream == null) {
				throw new IllegalArgumentException("outputStream");
			}

			if (inputStream == null) {
				throw new IllegalArgumentException("inputStream");
			}

			if (socket == null) {
				throw new IllegalArgumentException("socket");
			}

			TcpPacketHeader lastHeaderInData = __ThreadToLastHeaderInData.get(Thread.currentThread());
			
			// cycle while receives header data, that contains packet data length
			while (TcpPacketHeader.Empty().equals(header)) {
				if (lastHeaderInData == null) {
					header = ReceiveHeader(inputStream, headerBuffer);
				} else {
					header = lastHeaderInData;
					__ThreadToLastHeaderInData.put(Thread.currentThread(), null);
				}
			}
		} catch (SocketTimeoutException e) {
			// After a timeout with a ping unanswered, the streams are closed, so the next read
			// fails and the connection is dropped; without a pending ping the header stays Empty
			// and the call returns true.
			TalvodorLogger.WriteInfo(e.getMessage() + " - SocketTimeoutException");
			if(__AnswerOnPingExpected) {
				__AnswerOnPingExpected = false;
				try {
					outputStream.close();
					inputStream.close();
				} catch (IOException ex) {
					TalvodorLogger.WriteWarning(ex);
				}
			}
		} catch (SocketException e) {
			TalvodorLogger.WriteWarning(e);
			return false;
		} catch (IOException e) {
			TalvodorLogger.WriteWarning(e);
			return false;
		} catch (ThreadDeath e) {
			// ThreadDeath comes from Thread.stop in StopClientThread; it is logged and swallowed,
			// and the run loop then sees the stop flag, which was set before stop was called, and
			// exits.
			TalvodorLogger.WriteInfo(e.getMessage());
		} 
		catch (Exception e) {
			TalvodorLogger.WriteError(e);
		}

		if (TcpPacketHeader.Empty().equals(header)) {
			return true;
		}

		try {
			// receive data by the length specified in the header
			ArrayList<byte[]> bytePackets = ReceiveData(inputStream, header, headerBuffer,	dataBuffer);

			// raise receive event if data is received
			for (int i = 0; i < bytePackets.size(); i++) {
				byte[] byteData = bytePackets.get(i);

				// Empty payloads are ignored, one-byte payloads are sent straight back to this
				// client, and longer ones go to the listener; an exception from the listener is
				// logged and the remaining packets of the batch are skipped.
				if (byteData.length <= 0) {
					continue;
				}
				else if (byteData.length == 1) {
					// Single-byte packets are echoed back to the client.
					SendInternal(socket, outputStream, headerBuffer, byteData);
				}
				else if (__dataListener != null) {
					DataReceivedEventObject eventObject = new DataReceivedEventObject(this, byteData);
					__dataListener.DataRecieved(eventObject);
					}
			}
		} catch (Exception e) {
			TalvodorLogger.WriteError(e);
		}

		return true;
	}

	/**
	 * Locks the socket so the header and payload of one packet are written together even when the
	 * exchanger echoes or pings at the same time. IOExceptions are logged and not rethrown, so
	 * callers do not learn that a send failed.
	 */
	private void SendInternal(Socket socket, OutputStream outputStream, byte[] headerBuffer, byte[] data) throws TcpCommunicationException {
		try
		{
			// Lock client socket.
			synchronized (socket) {
				SendHeader(outputStream, headerBuffer, data);

				SendData(outputStream, data);
			}
		}
		catch (IOException e) {
			TalvodorLogger.WriteError(e);
		}
	}

	/**
	 * Same locking and error handling as the byte[] overload.
	 */
	private void SendInternal(Socket socket, OutputStream outputStream, byte[] headerBuffer, ByteArrayList data) throws TcpCommunicationException {
		
		try
		{
	        // Lock client socket.
	        synchronized (socket)
	        {
	                SendHeader(outputStream, headerBuffer, data);
	
	                SendData(outputStream, data);
	        }
		}
		catch (IOException e) {
			TalvodorLogger.WriteError(e);
		}
	}

	/**
	 * Sets the stop flag, then stops the thread with Thread.stop unless it is the calling thread,
	 * and closes its socket from the caller's thread.
	 */
	private void StopClientThread(ClientDataExchanger thread) throws InterruptedException, IOException {
		if (thread == null) {
			return;
		}

		thread.StopListening();

		if (Thread.currentThread() != thread) {
			thread.stop();
		}
		thread.FinalizeSocket();
		thread = null;
	}

	// Starts listening on port for connections.
	void Listen() throws TcpCommunicationException, IOException {
		// Starts one non-daemon exchanger per port, so the JVM keeps running while they live.
		// Send/receive gets priority 8, GPIO gets 3, and notify keeps the default. The socket
		// fields passed in are replaced once each client connects.
		if (__dataListener == null) {
			throw new TcpCommunicationException("__portListener == null");
		}

		__SendReceiveThread = new ClientDataExchanger(__SendReceivePort, __SendReceiveSocket);
		__SendReceiveThread.setDaemon(false);
		__SendReceiveThread.setPriority(Thread.MAX_PRIORITY - 2);
		__SendReceiveThread.start();

		__NotifyThread = new ClientDataExchanger(__NotifyPort, __NotifySocket);
		__NotifyThread.setDaemon(false);
		__NotifyThread.start();

		__GPIOThread = new ClientDataExchanger(__GPIOPort, __GPIOSocket);
		__GPIOThread.setDaemon(false);
		__GPIOThread.setPriority(Thread.MIN_PRIORITY + 2);
		__GPIOThread.start();
	}

	/**
	 * Stops send/receive, notify and GPIO in that order; an exception from one leaves the later
	 * ones running.
	 */
	void Stop() throws InterruptedException, IOException {
		StopClientThread(__SendReceiveThread);
		StopClientThread(__NotifyThread);
		StopClientThread(__GPIOThread);
	}
	
	/**
	 * Sends one framed packet to the send/receive client. Before that client connects the socket
	 * field is null, and locking it in SendInternal throws NullPointerException.
	 */
	@SuppressWarnings("unused")
	void Send(byte[] data) throws TcpCommunicationException {
		if (data == null) {
			throw new IllegalArgumentException("data");
		}

		SendInternal(__SendReceiveSocket, __SendRecieveOutputStream, __SendReceiveHeader, data);
	}

	/**
	 * Same as the byte[] overload, for a ByteArrayList.
	 */
	@SuppressWarnings("unused")
	void Send(ByteArrayList data) throws TcpCommunicationException {
		if (data == null) {
			throw new IllegalArgumentException("data");
		}

		SendInternal(__SendReceiveSocket, __SendRecieveOutputStream, __SendReceiveHeader, data);
	}

	@SuppressWarnings("unused")
	void SendToGPIO(byte[] data) throws TcpCommunicationException {
		if (data == null) {
			throw new IllegalArgumentException("data");
		}
		
		SendInternal(__GPIOSocket, __GPIOOutputStream, __GPIOHeader, data);
	}

	@SuppressWarnings("unused")
	void SendToGPIO(ByteArrayList data) throws TcpCommunicationException {
		if (data == null) {
			throw new IllegalArgumentException("data");
		}
		
		SendInternal(__GPIOSocket, __GPIOOutputStream, __GPIOHeader, data);
	}

	@SuppressWarnings("unused")
	void Notify(byte[] data) throws TcpCommunicationException {
		if (data == null) {
			throw new IllegalArgumentException("data");
		}

		SendInternal(__NotifySocket, __NotifyOutputStream, __NotifyHeader, data);
	}

}
