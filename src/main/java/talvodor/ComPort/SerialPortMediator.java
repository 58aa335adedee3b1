/*
 * Wraps a jSerialComm port. Open applies the settings, a data listener copies each arrival into a
 * shared buffer, and Read drains that buffer as text. The listener thread and Read callers share
 * the buffer under its own lock. Write needs the port open, while Read works whether or not the
 * port is open.
 */
package talvodor.ComPort;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import talvodor.Common.IDataReceivedHandler;

import java.io.ByteArrayOutputStream;

/**
 * Serial port of the unit. Received bytes are kept until Read takes them; the handler hears of
 * each arrival that leaves at least the threshold number of bytes waiting.
 */
public class SerialPortMediator
{
    private final IDataReceivedHandler __Handler;
    private final ByteArrayOutputStream __ReceivedBytes = new ByteArrayOutputStream();
    private SerialPort __Port;
    /**
     * Port name and baud rate are read only by Open, so changing them on an open port has no
     * effect until it is closed and opened again.
     */
    private String __PortName = "/dev/ttyS0";
    private int __BaudRate = 9600;
    /**
     * Checked on every arrival. With the default of 1, the handler runs after any arrival while at
     * least one byte waits.
     */
    private int __ReceiveThreshold = 1;

    public SerialPortMediator(IDataReceivedHandler handler) throws SerialPortException
    {
        if (handler == null) throw new IllegalArgumentException("handler");

        __Handler = handler;
    }

    private void DataArrived()
    {
        // The buffer is sized from bytesAvailable. readBytes may report fewer bytes or a negative
        // count, and a negative count is clamped to zero below so nothing is written.
        byte[] bytes = new byte[__Port.bytesAvailable()];
        int count = __Port.readBytes(bytes, bytes.length);
        boolean thresholdReached;
        synchronized (__ReceivedBytes)
        {
            __ReceivedBytes.write(bytes, 0, Math.max(count, 0));
            thresholdReached = __ReceivedBytes.size() >= __ReceiveThreshold;
        }
        // The handler runs after the lock is released, so its work does not hold up Read calls
        // from other threads.
        if (thresholdReached)
            __Handler.DataReceived();
    }

    public void Open() throws SerialPortException
    {
        SerialPort port = SerialPort.getCommPort(__PortName);
        port.setBaudRate(__BaudRate);
        // On failure, __Port keeps its previous value and no listener is added.
        if (!port.openPort())
            throw new SerialPortException("Unable to open serial port '" + __PortName + "'");

        // __Port must be set before the listener is added, because DataArrived reads it on the
        // listener thread.
        __Port = port;
        __Port.addDataListener(new SerialPortDataListener()
        {
            @Override
            public int getListeningEvents()
            {
                return SerialPort.LISTENING_EVENT_DATA_AVAILABLE;
            }

            @Override
            public void serialEvent(SerialPortEvent event)
            {
                DataArrived();
            }
        });
    }

    public boolean IsOpen()
    {
        return __Port != null && __Port.isOpen();
    }

    public void Close()
    {
        if (__Port != null)
        {
            // The listener goes first because DataArrived dereferences __Port, which is set to
            // null below.
            __Port.removeDataListener();
            __Port.closePort();
            __Port = null;
        }
    }

    public void Stop()
    {
        Close();
    }

    public String Read()
    {
        synchronized (__ReceivedBytes)
        {
            // toString decodes with the platform default charset, the same one Write's getBytes
            // uses. Resetting inside the same lock means no arrival can slip in between reading
            // and clearing.
            String result = __ReceivedBytes.toString();
            __ReceivedBytes.reset();
            return result;
        }
    }

    public void Write(String data) throws SerialPortException
    {
        if (!IsOpen())
            throw new SerialPortException("Serial port is not open");

        byte[] bytes = data.getBytes();
        __Port.writeBytes(bytes, bytes.length);
    }

    public String PortName()
    {
        return __PortName;
    }

    public void SetPortName(String portName)
    {
        __PortName = portName;
    }

    public int BaudRate()
    {
        return __BaudRate;
    }

    public void SetBaudRate(int baudRate)
    {
        __BaudRate = baudRate;
    }

    public int ReceiveThreshold()
    {
        return __ReceiveThreshold;
    }

    public void SetReceiveThreshold(int receiveThreshold)
    {
        __ReceiveThreshold = receiveThreshold;
    }
}
