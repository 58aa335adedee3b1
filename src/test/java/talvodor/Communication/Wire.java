package talvodor.Communication;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Test helpers: the server as the README starts it, a client on one of its ports, request
 * payloads as the client writes them and replies read back.
 */
final class Wire
{
    /** The server started in the stand-in host; its console is stdin/stdout. */
    static final class Server implements AutoCloseable
    {
        final Process Process;
        final BufferedReader Console;
        final Writer Input;

        /** The README's start command, with the console's output and errors together. */
        static Process Start() throws IOException
        {
            return new ProcessBuilder("stubs/standin-host", "java", "-Djava.library.path=target/native", "-jar",
                "target/DSEthernet.jar").redirectErrorStream(true).start();
        }

        Server() throws IOException
        {
            Process = Start();
            Console = new BufferedReader(new InputStreamReader(Process.getInputStream()));
            Input = new OutputStreamWriter(Process.getOutputStream());
            // The line must match the server's console text exactly, character for character.
            Await("DiskSense has started succesfully.");
        }

        /** Reads console lines until one equals the text, and returns the lines read. */
        String Await(String line) throws IOException
        {
            StringBuilder read = new StringBuilder();
            // readLine returns null at end of output, so a server that dies before the line ends
            // here with everything it printed.
            for (String next = Console.readLine(); next != null; next = Console.readLine())
            {
                read.append(next).append('\n');
                if (next.equals(line))
                    return read.toString();
            }
            throw new IOException("No '" + line + "' in:\n" + read);
        }

        void Type(String line) throws IOException
        {
            Input.write(line + "\n");
            Input.flush();
        }

        @Override
        public void close() throws Exception
        {
            // Exit is typed only to a running server, which gets 30 s before it is destroyed.
            if (Process.isAlive())
            {
                Type("exit");
                if (!Process.waitFor(30, TimeUnit.SECONDS))
                    Process.destroy();
            }
        }
    }

    /** One connection; each frame is a 4-byte little-endian length, a checksum byte 1, the payload. */
    static final class Client implements AutoCloseable
    {
        private final Socket __Socket;
        private final DataInputStream __Input;

        Client(int port) throws Exception
        {
            Socket socket = null;
            // Retries up to 101 times, 100 ms apart (about 10 s), while the server may still be
            // opening its port.
            for (int attempt = 0; socket == null; attempt++)
            {
                try
                {
                    socket = new Socket("127.0.0.1", port);
                }
                catch (IOException ex)
                {
                    if (attempt == 100)
                        throw ex;
                    Thread.sleep(100);
                }
            }
            __Socket = socket;
            // A missing reply fails after 60 s instead of hanging the test.
            __Socket.setSoTimeout(60000);
            __Input = new DataInputStream(__Socket.getInputStream());
        }

        void Send(byte[] payload) throws IOException
        {
            Raw(Frame(payload));
        }

        /** Bytes as they are, in one write. */
        void Raw(byte[] bytes) throws IOException
        {
            __Socket.getOutputStream().write(bytes);
        }

        Reply Receive() throws IOException
        {
            // Header: the 4-byte payload length, then the checksum byte, which is not checked.
            byte[] header = new byte[5];
            __Input.readFully(header);
            byte[] payload = new byte[Little(header).getInt()];
            __Input.readFully(payload);
            return new Reply(payload);
        }

        Reply Call(Request request) throws IOException
        {
            Send(request.Bytes());
            return Receive();
        }

        /** True if no frame arrives within the time. */
        boolean Silent(int millis) throws IOException
        {
            __Socket.setSoTimeout(millis);
            try
            {
                // A byte read here is consumed, so after false the connection is no longer at a
                // frame boundary.
                __Input.readByte();
                return false;
            }
            catch (java.net.SocketTimeoutException ex)
            {
                return true;
            }
            finally
            {
                // Puts back the 60 s timeout for later receives.
                __Socket.setSoTimeout(60000);
            }
        }

        @Override
        public void close() throws IOException
        {
            __Socket.close();
        }
    }

    static byte[] Frame(byte[] payload)
    {
        // A frame is 5 + n bytes: a 3-byte payload gives 8.
        return Little(5 + payload.length).putInt(payload.length).put((byte)1).put(payload).array();
    }

    /** A request payload: the addressed command, then fields as the client writes them. */
    static final class Request
    {
        private final ByteArrayOutputStream __Bytes = new ByteArrayOutputStream();

        Request(String command, int channel, int device)
        {
            // The length is taken from the command before encoding.
            Int(command.length()).Raw(Crypter.Encode(command).getBytes());
            // Zero, channel, device, zero. In a reply, the fourth of these bytes is the exception
            // flag.
            Raw(new byte[] { 0, (byte)channel, (byte)device, 0 });
        }

        Request Raw(byte[] bytes)
        {
            __Bytes.write(bytes, 0, bytes.length);
            return this;
        }

        Request Byte(int value)
        {
            return Raw(new byte[] { (byte)value });
        }

        Request Short(int value)
        {
            return Raw(Little(2).putShort((short)value).array());
        }

        Request Int(int value)
        {
            return Raw(Little(4).putInt(value).array());
        }

        Request Long(long value)
        {
            return Raw(Little(8).putLong(value).array());
        }

        Request String(String value)
        {
            // The length counts characters, so it equals the byte count only for single-byte
            // characters.
            return Int(value.length()).Raw(value.getBytes());
        }

        Request Bytes(byte[] value)
        {
            return Int(value.length).Raw(value);
        }

        /** An enum as its client type name and constant name. */
        Request Enum(String clientType, String constant)
        {
            return String(clientType).String(constant);
        }

        /** A generic parameter: type code, reference id for codes 0-2, name, value length, value. */
        Request Value(int code, String name, byte[] value)
        {
            Byte(code);
            // Codes 0-2 (object, array, string) carry a reference id, always written as 0 here.
            if (code <= 2)
                Int(0);
            return String(name).Bytes(value);
        }

        Request IntValue(int value)
        {
            return Value(4, "int", Little(4).putInt(value).array());
        }

        Request LongValue(long value)
        {
            return Value(10, "long", Little(8).putLong(value).array());
        }

        Request StringValue(String value)
        {
            return Value(2, "string", value.getBytes());
        }

        Request EnumValue(String clientType, String constant)
        {
            // An enum value is itself a length-prefixed type name and constant.
            return Value(20, "enum", Fields().String(clientType).String(constant).Bytes());
        }

        /** A byte array: element type 5, count, then each element as type, length 1, value. */
        Request BytesValue(String name, byte[] value)
        {
            // Each element takes 6 bytes: type 5, length 1 as 4 bytes, the byte.
            Request elements = Fields().Byte(5).Int(value.length);
            for (byte b : value)
                elements.Byte(5).Int(1).Byte(b);
            return Value(1, name, elements.Bytes());
        }

        /** An object's value: its client type name, then its fields. */
        Request ObjectValue(String clientType, int fieldCount, Request fields)
        {
            return Value(0, "object", Fields().String(clientType).Int(fieldCount).Raw(fields.Bytes()).Bytes());
        }

        /** Fields with no command before them. */
        static Request Fields()
        {
            // Writes no command header, for nested values.
            return new Request();
        }

        private Request()
        {
        }

        byte[] Bytes()
        {
            return __Bytes.toByteArray();
        }
    }

    /** A reply payload read front to back. */
    static final class Reply
    {
        final ByteBuffer Data;
        final String Command;
        final boolean IsException;

        Reply(byte[] payload)
        {
            // Header: command string, three skipped bytes, the exception flag. Data is left just
            // after it.
            Data = Little(payload);
            Command = Crypter.Decode(String());
            Data.position(Data.position() + 3);
            IsException = Data.get() == 1;
        }

        String String()
        {
            return ReadText(Data);
        }

        byte[] Bytes()
        {
            byte[] bytes = new byte[Data.getInt()];
            Data.get(bytes);
            return bytes;
        }

        /** An enum's constant name after its type name. */
        String Enum()
        {
            String();
            return String();
        }

        /** The generic parameters that follow the header. */
        ArrayList<Value> Values()
        {
            ArrayList<Value> result = new ArrayList<Value>();
            // Reads to the end of the buffer, so it must be called when only generic values
            // remain.
            while (Data.hasRemaining())
                result.add(new Value(Data, false));
            return result;
        }
    }

    /** One generic parameter; objects and arrays hold their fields or elements. */
    static final class Value
    {
        final int Code;
        final String Name;
        final byte[] Bytes;
        final ArrayList<Value> Children = new ArrayList<Value>();

        Value(ByteBuffer data, boolean isArrayElement)
        {
            Code = data.get();
            // The reference id of codes 0-2 is skipped.
            if (Code <= 2)
                data.getInt();
            // Array elements carry no name.
            Name = isArrayElement ? "" : ReadText(data);
            Bytes = new byte[data.getInt()];
            data.get(Bytes);
            ByteBuffer inner = Little(Bytes);
            if (Code == 0 && Bytes.length > 0)
            {
                ReadText(inner);
                for (int count = inner.getInt(); count > 0; count--)
                    Children.add(new Value(inner, false));
            }
            else if (Code == 1 && Bytes.length > 0 && inner.get() == 0)
            {
                ReadText(inner);
                for (int count = inner.getInt(); count > 0; count--)
                    Children.add(new Value(inner, true));
            }
        }

        Value Field(String name)
        {
            for (Value child : Children)
                if (child.Name.equals(name))
                    return child;
            // An AssertionError makes a missing field fail the test.
            throw new AssertionError("No field " + name);
        }

        String Text()
        {
            return new String(Bytes);
        }

        int Int()
        {
            return Little(Bytes).getInt();
        }

        /** The elements of a byte array: each is a type byte, a length of 1 and the byte. */
        byte[] ByteArray()
        {
            ByteBuffer elements = Little(Bytes);
            elements.get();
            byte[] result = new byte[elements.getInt()];
            for (int i = 0; i < result.length; i++)
                result[i] = elements.get(elements.position() + 6 * i + 5);
            return result;
        }

        /** An enum's constant name after its type name. */
        String Enum()
        {
            ByteBuffer value = Little(Bytes);
            ReadText(value);
            return ReadText(value);
        }
    }

    /** A 4-byte length and that many characters. */
    static String ReadText(ByteBuffer data)
    {
        // The length counts bytes, decoded with the default charset.
        byte[] text = new byte[data.getInt()];
        data.get(text);
        return new String(text);
    }

    static ByteBuffer Little(int size)
    {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    static ByteBuffer Little(byte[] bytes)
    {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
