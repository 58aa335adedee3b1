/*
 * Converts command packets to and from the binary wire format used by the communication layer,
 * delegating primitive encoding and decoding to the supplied BinaryDataFormatter. Outgoing packets
 * are written as a header (command name, controller, channel and device indices, exception flag)
 * followed by parameters in array order, with a byte size estimated in advance so the output list
 * can be allocated once. Incoming byte arrays are parsed by calling DeserializeBaseData first and
 * then a fixed sequence of Take calls on the same array, so each parser's read order must match
 * the order the sender wrote the fields. The parsers rebuild a CommandPacket whose parameter array
 * layout is what the command's handler expects.
 */
package talvodor.Communication;

import dalmetix.ATARegisters;
import dalmetix.ATAResultWithData;
import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.ATAResult;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.SCSIResult;
import dalmetix.GPIO.GPIOMediator;
import dalmetix.SCSIResultWithData;
import dalmetix.SCSIWritingResultSet;

import talvodor.Common.ByteArrayList;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Date;

public final class QuickCommandSerializer 
{
	/**
	 * Every serialization and deserialization call goes through this formatter; the Take calls
	 * below read successive fields from the same byte array, so the formatter keeps the read
	 * position between calls.
	 */
	private BinaryDataFormatter __Formatter;
	
	/** Буффер для чтения в GPIO, сразу в него и читаем */
	private final byte[] __GPIOReadBuffer;

	/**
	 * Larger reusable buffers for GPIO packets; TransformBytesToGPIOCommand picks one of the three
	 * by the incoming packet length.
	 */
	private final byte[] __GPIOReadMeasure1024Buffer;

	private final byte[] __GPIOReadMeasure1600Buffer;

	/** Размер буффера данных по умолчанию в байтах */
	public static final int DEFAULT_BYTE_LIST_SIZE = 512;

	/**
	 * Rejects a null formatter because every method here dereferences it. The three GPIO buffers
	 * are allocated once here and then reused on each GPIO parse.
	 */
	public QuickCommandSerializer(BinaryDataFormatter formatter) 
	{
		if (formatter == null)
			throw new IllegalArgumentException("formatter");
		__Formatter = formatter;
		__GPIOReadBuffer = new byte[16];
		__GPIOReadMeasure1024Buffer = new byte[1024];
		__GPIOReadMeasure1600Buffer = new byte[1600];
	}
	
	/** Рассчитать размер команды чтения секторов в байтах */
	private int CalculateSizeOfReadSectorsCommand(CommandPacket command)
	{
		// Header size: a 4-byte length prefix plus the command name's characters, then one byte
		// for each of the four header values passed to SerializeBaseData after the name.
		int size = 4;
		size += command.CommandName().length();
		size += 1;
		size += 1;
		size += 1;
		size += 1;
		
		// Parameters are cast by position: 0 is the SCSI result, 1 the data, 2 the processed-byte
		// count, 3 the long result. Any other layout throws ClassCastException or
		// ArrayIndexOutOfBoundsException.
		SCSIResult result = (SCSIResult)command.Parameters()[0];
		byte[] byteData = (byte[])command.Parameters()[1];
		int bytesProcessed = (Integer)command.Parameters()[2];
		long longResult = (Long)command.Parameters()[3];
		
		@SuppressWarnings("rawtypes")
		Class enumType = result.getClass();
		size += GetEnumSize(enumType, result);

		size += 4;
		// Only the smaller of the array length and the processed count is sent, matching the clamp
		// in TransformReadSectorsCommandToBytes. Example: a 512-byte array with bytesProcessed 600
		// adds 4 + 512 for the data, 4 for the count and 8 for the long.
		size += byteData.length < bytesProcessed ? byteData.length : bytesProcessed;

		size += 4;
		
		size += 8;
		return size;
	}
	
	/** Рассчитать размер в байтах записи комманды */
	private int CalculateSizeInBytes(CommandPacket command) 
	{
		// Estimates the encoded size so TransformToBytes can pre-size its list. Example: name
		// "Read" (4 chars) gives 4 + 4 + 4 = 12 header bytes; adding an Integer (4) and a 10-byte
		// array (4 + 10) gives 30.
		int size = 4;
		size += command.CommandName().length();

		size += 1;
		size += 1;
		size += 1;
		size += 1;
		
		// A null parameter fails at getClass with NullPointerException. Types not listed here
		// throw, and so do Date and BigDecimal, so TransformToBytes cannot send those two types
		// even though SerializeParameters can encode them.
		for (Object param : command.Parameters()) 
		{
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Class type = param.getClass();
			if (type.isArray()) 
			{
				Class elementType = type.getComponentType();
				// Only byte arrays are accepted, counted as a 4-byte length prefix plus their
				// contents.
				if (Byte.class.isAssignableFrom(elementType) || byte.class == elementType)
				{
					size += 4;
					size += ((byte[]) param).length;
				}	
				else
					throw new UnsupportedOperationException( "SerializeParameters: " + type.toString() + ", element type " + elementType.toString() );
					
			}
			else if (String.class.isAssignableFrom(type)) 
			{
				size += 4;
				// String size is counted as a 4-byte prefix plus the number of characters.
				size += ((String)param).length();
			}
			else if (Enum.class.isAssignableFrom(type) || type.isEnum()) 
			{
				int enumSize = GetEnumSize(type, param);
				size+=enumSize;
			}
			else if (Integer.class.isAssignableFrom(type) || int.class == type) 
			{
				size += 4;
			}
			else if (Byte.class.isAssignableFrom(type) || byte.class == type) 
			{
				size += 1;
			}
			else if (Short.class.isAssignableFrom(type)) 
			{
				size += 2;
			}
			else if (Long.class.isAssignableFrom(type) || long.class == type) 
			{
				size += 8;
			}
			else if (Boolean.class.isAssignableFrom(type) || boolean.class == type) 
			{
				size += 1;
			}
			else if (Character.class.isAssignableFrom(type) || char.class == type) 
			{
				size += 1;
			}
			else if (Date.class.isAssignableFrom(type)) 
			{
				throw new UnsupportedOperationException("CalculateSizeInBytes: Date");
			}
			else if (BigDecimal.class.isAssignableFrom(type)) 
			{
				throw new UnsupportedOperationException("CalculateSizeInBytes: Bigdecimal");
			}
			else if (Float.class.isAssignableFrom(type) || float.class == type) 
			{
				size += 4;
			}
			else if (Double.class.isAssignableFrom(type) || double.class == type) 
			{
				size += 8;
			}
			else
				throw new UnsupportedOperationException( "SerializeParameters: " + type.toString() );
		}
		return size;
	}

	/**
	 * Any byte other than 0 maps to the slave position, so only 0 selects master.
	 */
	private ATADeviceLocation ConvertByteToATADeviceLocation(byte locationByte)
	{
		if (locationByte == 0)
			return ATADeviceLocation.dlMaster;
		return ATADeviceLocation.dlSlave;
	}

	/**
	 * Counts an enum as two prefixed strings: 4 plus the type's canonical name length, then 4 plus
	 * the constant's toString length. Example: dalmetix.Enums.SCSIResult (25 chars) with a
	 * 6-character constant gives 4 + 25 + 4 + 6 = 39.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private int GetEnumSize(@SuppressWarnings("rawtypes") Class type, Object param) 
	{
		int size = 0;
		String typeName = type.getCanonicalName();
		size += 4;
		size += typeName.length();
		String stringEnum = ((Enum)param).toString();
		size += 4;
		size += stringEnum.length();
		return size;
	}
	
	/**
	 * Сериализация параметров комманды
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void SerializeParameters(Object[] parameters, ByteArrayList result) 
	{
		// Writes each parameter in array order with the same type mapping CalculateSizeInBytes
		// uses. The receiver must read fields in this same order.
		if (parameters == null)
			throw new IllegalArgumentException("parameters");
		if (result == null)
			throw new IllegalArgumentException("result");
		for (Object param : parameters) 
		{
			// A null element fails here with NullPointerException because the type is taken from
			// the value.
			Class type = param.getClass();
			byte[] bytes;
			if (type.isArray())
			{
				Class elementType = type.getComponentType();
				if (Byte.class.isAssignableFrom(elementType) || byte.class == elementType)
				{
					//Нам нужно в результат записать размер массива данных
					byte[] sizeBytes = __Formatter.Serialize(((byte[])param).length);
					// The array's length prefix is added before the raw bytes so the receiver's
					// TakeByteArray knows how many bytes to take.
					result.Add(sizeBytes);
					bytes = (byte[])param;
				}	
				else
					throw new UnsupportedOperationException( "SerializeParameters: " + type.toString() + ", element type " + elementType.toString() );
			}
			else if (String.class.isAssignableFrom(type)) 
			{
				// Strings go through SerializeName, the same encoding used for command names. The
				// enum branch also passes the runtime type, which is why GetEnumSize counts the
				// type name.
				bytes = __Formatter.SerializeName((String) param);
			}
			else if (Enum.class.isAssignableFrom(type) || type.isEnum()) 
			{
				bytes = __Formatter.Serialize((Enum) param, type);
			}
			else if (Character.class.isAssignableFrom(type) || char.class == type) {
				bytes = __Formatter.Serialize(((Character) param).charValue());
			}
			else if (Integer.class.isAssignableFrom(type) || int.class == type) {
				bytes = __Formatter.Serialize((
						(Integer) param).intValue());
			}
			else if (Byte.class.isAssignableFrom(type) || byte.class == type) {
				bytes = __Formatter.Serialize((Byte) param);
			}
			else if (Short.class.isAssignableFrom(type)) {
				bytes = __Formatter.Serialize(((Short) param).shortValue());
			} 
			else if (Long.class.isAssignableFrom(type) || long.class == type) {
				bytes = __Formatter.Serialize((Long) param);
			}
			else if (Boolean.class.isAssignableFrom(type) || boolean.class == type) {
				bytes = __Formatter.Serialize((Boolean) param);
			}
			else if (Date.class.isAssignableFrom(type)) 
			{
				bytes = __Formatter.Serialize((Date) param);
			}
			else if (BigDecimal.class.isAssignableFrom(type)) 
			{
				bytes = __Formatter.Serialize((BigDecimal) param);
			}
			else if (Float.class.isAssignableFrom(type) || float.class == type) {
				bytes = __Formatter.Serialize((Float) param);
			}
			else if (Double.class.isAssignableFrom(type) || double.class == type) {
				bytes = __Formatter.Serialize((Double) param);
			}
			else
				throw new UnsupportedOperationException( "SerializeParameters: " + type.toString() );

			//Записываем результат в ответ
			result.Add(bytes);
		}
	}

	/**
	 * Сериализация параметров комманды
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void SerializeParameters(Object[] parameters, ByteBuffer result, int dataCursor)
	{
		// Same type mapping as the ByteArrayList overload, but writes with ByteBuffer.put, so the
		// buffer must have room for every parameter or put throws BufferOverflowException.
		if (parameters == null)
			throw new IllegalArgumentException("parameters");
		if (result == null)
			throw new IllegalArgumentException("result");
		for (Object param : parameters) 
		{
			Class type = param.getClass();
			byte[] bytes;
			if (type.isArray())
			{
				Class elementType = type.getComponentType();
				if (Byte.class.isAssignableFrom(elementType) || byte.class == elementType)
				{
					//Нам нужно в результат записать размер массива данных
					byte[] sizeBytes = __Formatter.Serialize(((byte[])param).length);
					result.put(sizeBytes, 0, sizeBytes.length);
					dataCursor += sizeBytes.length;
					bytes = (byte[])param;
				}	
				else
					throw new UnsupportedOperationException( "SerializeParameters: " + type.toString() + ", element type " + elementType.toString() );
			}
			else if (String.class.isAssignableFrom(type)) 
			{
				bytes = __Formatter.SerializeName((String) param);
			}
			else if (Enum.class.isAssignableFrom(type) || type.isEnum()) 
			{
				bytes = __Formatter.Serialize((Enum) param, type);
			}
			else if (Character.class.isAssignableFrom(type) || char.class == type) {
				bytes = __Formatter.Serialize(((Character) param).charValue());
			}
			else if (Integer.class.isAssignableFrom(type) || int.class == type) {
				bytes = __Formatter.Serialize((
						(Integer) param).intValue());
			}
			else if (Byte.class.isAssignableFrom(type) || byte.class == type) {
				bytes = __Formatter.Serialize((Byte) param);
			}
			else if (Short.class.isAssignableFrom(type)) {
				bytes = __Formatter.Serialize(((Short) param).shortValue());
			} 
			else if (Long.class.isAssignableFrom(type) || long.class == type) {
				bytes = __Formatter.Serialize((Long) param);
			}
			else if (Boolean.class.isAssignableFrom(type) || boolean.class == type) {
				bytes = __Formatter.Serialize((Boolean) param);
			}
			else if (Date.class.isAssignableFrom(type)) 
			{
				bytes = __Formatter.Serialize((Date) param);
			}
			else if (BigDecimal.class.isAssignableFrom(type)) 
			{
				bytes = __Formatter.Serialize((BigDecimal) param);
			}
			else if (Float.class.isAssignableFrom(type) || float.class == type) {
				bytes = __Formatter.Serialize((Float) param);
			}
			else if (Double.class.isAssignableFrom(type) || double.class == type) {
				bytes = __Formatter.Serialize((Double) param);
			}
			else
				throw new UnsupportedOperationException( "SerializeParameters: " + type.toString() );
			
			result.put(bytes, 0, bytes.length);
			dataCursor += bytes.length;
		}
	}

	/**
	 * Wire order after the header: LUN byte, location, LBA long, block count int, control byte.
	 * The packet keeps that order.
	 */
	CommandPacket TransformBytesToScsiVerifyCommand(byte[] byteData) throws ClassNotFoundException 
	{
		if (byteData == null) 
			throw new IllegalArgumentException("byteData");

		DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
		byte LUN = __Formatter.TakeByte(byteData);
		// Unlike the other SCSI parsers, location is read here as an encoded enum, not as one byte
		// passed to ConvertByteToATADeviceLocation.
		ATADeviceLocation location =  (ATADeviceLocation) __Formatter.TakeEnum(byteData);
		long LBA = __Formatter.TakeLongBytes(byteData);
		int LBCount = __Formatter.TakeIntegerBytes(byteData);
		byte control = __Formatter.TakeByte(byteData);

		CommandPacket result = new CommandPacket(
				baseDataPacket.CommandName(),
				baseDataPacket.ControllerIndex(),
				baseDataPacket.ChannelIndex(),
				baseDataPacket.DeviceIndex(),
				baseDataPacket.IsException(),
				new Object[] { LUN,
						location,
						LBA,
						LBCount,
						control }
		);
		return result;
	}

	/**
	 * Same layout as TransformBytesToScsiReadCommand plus a trailing timeout int, which becomes
	 * the seventh parameter.
	 */
	CommandPacket TransformBytesToScsiReadTimeoutCommand(byte[] byteData) throws ClassNotFoundException
	{
		if (byteData == null) 
			throw new IllegalArgumentException("byteData");

		DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
		byte LUN = __Formatter.TakeByte(byteData);
		byte locationByte = __Formatter.TakeByte(byteData);
		ATADeviceLocation location = ConvertByteToATADeviceLocation(locationByte);
		long LBA = __Formatter.TakeLongBytes(byteData);
		int LBCount = __Formatter.TakeIntegerBytes(byteData);
		byte control = __Formatter.TakeByte(byteData);
		// Bytes per block is read before the timeout; swapping these two reads would swap their
		// values because both are ints.
		int bytesPerLB = __Formatter.TakeIntegerBytes(byteData);
		int timeOut = __Formatter.TakeIntegerBytes(byteData);

		CommandPacket result = new CommandPacket(
				baseDataPacket.CommandName(),
				baseDataPacket.ControllerIndex(),
				baseDataPacket.ChannelIndex(),
				baseDataPacket.DeviceIndex(),
				baseDataPacket.IsException(),
				new Object[] { LUN,
						location,
						LBA,
						LBCount,
						control,
						bytesPerLB,
						timeOut }
		);
		return result;
	}

	/**
	 * Wire order: LUN, location byte, LBA, block count, control, bytes per block; the packet's
	 * parameters follow the same order.
	 */
	CommandPacket TransformBytesToScsiReadCommand(byte[] byteData) throws ClassNotFoundException 
	{
		if (byteData == null) 
			throw new IllegalArgumentException("byteData");

		DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
		byte LUN = __Formatter.TakeByte(byteData);
		byte locationByte = __Formatter.TakeByte(byteData);
		ATADeviceLocation location = ConvertByteToATADeviceLocation(locationByte);
		long LBA = __Formatter.TakeLongBytes(byteData);
		int LBCount = __Formatter.TakeIntegerBytes(byteData);
		byte control = __Formatter.TakeByte(byteData);
		int bytesPerLB = __Formatter.TakeIntegerBytes(byteData);

		CommandPacket result = new CommandPacket(
				baseDataPacket.CommandName(),
				baseDataPacket.ControllerIndex(),
				baseDataPacket.ChannelIndex(),
				baseDataPacket.DeviceIndex(),
				baseDataPacket.IsException(),
				new Object[] { LUN,
						location,
						LBA, 
						LBCount,
						control, 
						bytesPerLB }
		);
		return result;
	}

	/** Трансформация для комманды записи SCSI */
	CommandPacket TransformBytesToScsiWriteCommand(byte[] byteData) throws ClassNotFoundException {

		// The write payload comes first on the wire, before the LUN, and is also placed first in
		// the parameter array.
		if (byteData == null)
			throw new IllegalArgumentException("byteData");

		DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
		// The array's length prefix is read with it, so the fields after it start right after the
		// payload.
		byte[] bytes = __Formatter.TakeByteArray(byteData);
		byte LUN = __Formatter.TakeByte(byteData);
		byte locationByte = __Formatter.TakeByte(byteData);
		ATADeviceLocation location = ConvertByteToATADeviceLocation(locationByte);
		long LBA = __Formatter.TakeLongBytes(byteData);
		int LBCount = __Formatter.TakeIntegerBytes(byteData);
		byte control = __Formatter.TakeByte(byteData);
		int bytesPerLB = __Formatter.TakeIntegerBytes(byteData);

		CommandPacket result = new CommandPacket(
				baseDataPacket.CommandName(),
				baseDataPacket.ControllerIndex(),
				baseDataPacket.ChannelIndex(),
				baseDataPacket.DeviceIndex(),
				baseDataPacket.IsException(),

				new Object[] { bytes,
						LUN,
						location,
						LBA,
						LBCount,
						control,
						bytesPerLB }
		);
		return result;
	}

	/**
	 * Shared by the status-read commands, whose only field after the header is the device location
	 * byte.
	 */
	public CommandPacket TransformBytesToOneOfReadStatusCommands(byte[] byteData) throws ClassNotFoundException
	{
		if (byteData == null)
			throw new IllegalArgumentException("byteData");
		
		DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
		byte locationByte = __Formatter.TakeByte(byteData);
		ATADeviceLocation location = ConvertByteToATADeviceLocation(locationByte);
		
		CommandPacket result = new CommandPacket(
				baseDataPacket.CommandName(),
				baseDataPacket.ControllerIndex(),
				baseDataPacket.ChannelIndex(),
				baseDataPacket.DeviceIndex(),
				baseDataPacket.IsException(),
				new Object[] { location }
		);
		return result;
	}
	
	/** Трансформация для комманды выполнения ATA-команды */
	CommandPacket TransformBytesToProcessAtaCommand(byte[] byteData) throws ClassNotFoundException 
	{
		if (byteData == null) 
			throw new IllegalArgumentException("byteData");

		// Wire order after the header: direction enum, ready timeout, transfer size, payload
		// (outgoing only), register bytes, register mask.
		DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
		
		DataDirection direction = (DataDirection)__Formatter.TakeEnum(byteData);
		
		int rdyTimeout = __Formatter.TakeIntegerBytes(byteData);
		
		int transferSize = __Formatter.TakeIntegerBytes(byteData);

		// The payload is on the wire only for ddOut, so for other directions data stays null and
		// the register array is read next. Reading it for other directions would shift every later
		// field.
		byte[] data = null;
		//Нужно считывать только, когда у нас out 
		if (direction.equals(DataDirection.ddOut))
			data = __Formatter.TakeByteArray(byteData);
		
		// Register bytes and their mask are combined into one ATARegisters object.
		byte[] regs = __Formatter.TakeByteArray(byteData);
		short regsMask = __Formatter.TakeShortBytes(byteData);
		ATARegisters registers = new ATARegisters(regs, regsMask);

		// The packet order differs from the wire order: registers move to second place, and the
		// payload is a fifth element only for ddOut, so handlers see four or five parameters.
		Object[] parameters = null;
		if (direction.equals(DataDirection.ddOut))
			parameters = new Object[]{direction, registers, rdyTimeout, transferSize, data};
		else
			parameters = new Object[]{direction, registers, rdyTimeout, transferSize};
		CommandPacket result = new CommandPacket(
				baseDataPacket.CommandName(),
				baseDataPacket.ControllerIndex(),
				baseDataPacket.ChannelIndex(),
				baseDataPacket.DeviceIndex(),
				baseDataPacket.IsException(),
				parameters
		);
		return result;
	}

	public ByteArrayList TransformToBytes(CommandPacket command) 
	{
		// Header is written first, then parameters, so a receiver reads them with
		// DeserializeBaseData followed by Take calls in parameter order.
		if (command == null)
			throw new IllegalArgumentException("command");

		// The size comes from CalculateSizeInBytes, which throws for unsupported parameter types
		// before anything is written.
		int size = CalculateSizeInBytes(command);

		ByteArrayList result = new ByteArrayList(size, true);

		//Добавляем в результат базовую сериализацию DataPacket'а
		__Formatter.SerializeBaseData(command.CommandName(), 
			command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(), 
			command.IsException(), result);
		//К полученному результату аплендим параметры
		SerializeParameters(command.Parameters(), result);
		return result;
	}

	/**
	 * Сериализация состояния копирования с диска на диск
	 */
	ByteArrayList TransformFlushDiskToDiskCopyStateCommandToBytes(CommandPacket command)
	{
		// The capacity is fixed at 500 bytes rather than computed, as the existing comment notes.
		if (command == null)
			throw new IllegalArgumentException("command");

		//Количество байт для результатов сделаем 500, иначе тяжко считать размер заранее
		ByteArrayList result = new ByteArrayList(500, true);
		//Добавляем в результат базовую сериализацию DataPacket'а
		__Formatter.SerializeBaseData(command.CommandName(),
				command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(),
				command.IsException(), result);
		// The one-parameter check runs only after the header has been written; a wrong count still
		// throws, so the partial list is never returned.
		if (command.Parameters().length != 1)
			throw new IllegalArgumentException("TransformFlushDiskToDiskCopyStateCommandToBytes: command.Parameters().length != 1");

		// Layout after the header: writing flag, result count, then for each result its SCSI
		// result enum, bytes processed, LBA long and block-count int.
		SCSIWritingResultSet writingSet = (SCSIWritingResultSet)command.Parameters()[0];

		// Long values are boxed, while the int fields are passed directly to Serialize.
		byte[] booleanBytes = __Formatter.Serialize(Boolean.valueOf(writingSet.IsWritingNow()));
		result.Add(booleanBytes);

		byte[] elementsCountBytes = __Formatter.Serialize(writingSet.Results().length);
		result.Add(elementsCountBytes);

		// The receiver reads these four fields per element for the count of elements sent above.
		for (SCSIResultWithData resultWithData : writingSet.Results()) 
		{
			byte[] enumBytes = __Formatter.Serialize(resultWithData.SCSIResult(), SCSIResult.class);
			result.Add(enumBytes);

			byte[] writtenBytes = __Formatter.Serialize(resultWithData.BytesProcessed());
			result.Add(writtenBytes);

			byte[] lbaBytes = __Formatter.Serialize(Long.valueOf(resultWithData.LongResult()));
			result.Add(lbaBytes);

			byte[] lbCountBytes = __Formatter.Serialize(resultWithData.IntegerSubresult());
			result.Add(lbCountBytes);

		}
		return result;
	}

	ByteArrayList TransformMediaScanFlushResultsCommandToBytes(CommandPacket command)
	{
		// The capacity is fixed at 1024 bytes rather than computed.
		if (command == null)
			throw new IllegalArgumentException("command");

		//Количество байт для результатов сделаем 1024, иначе тяжко считать размер заранее
		ByteArrayList result = new ByteArrayList(1024, true);
		//Добавляем в результат базовую сериализацию DataPacket'а
		__Formatter.SerializeBaseData(command.CommandName(),
				command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(),
				command.IsException(), result);
		// Exactly one parameter, an ATAResultWithData array, is required; anything else fails here
		// or in the cast below.
		if (command.Parameters().length != 1)
			throw new IllegalArgumentException("TransformMediaScanFlushResultsCommandToBytes: command.Parameters().length != 1");

		ATAResultWithData[] results = (ATAResultWithData[])command.Parameters()[0];
		byte[] elementsCountBytes = __Formatter.Serialize(results.length);
		result.Add(elementsCountBytes);

		// For each element: ATA result enum, LBA long, then the integer result, in that order.
		for (ATAResultWithData resultWithData : results)
		{
			byte[] enumBytes = __Formatter.Serialize(resultWithData.AtaResult(), ATAResult.class);
			result.Add(enumBytes);

			byte[] lbaBytes = __Formatter.Serialize(Long.valueOf(resultWithData.LongResult()));
			result.Add(lbaBytes);

			byte[] timeBytes = __Formatter.Serialize(resultWithData.IntegerResult());
			result.Add(timeBytes);
		}
		return result;
	}

	/**
	 * Layout after the header: SCSI result enum, data length, clamped data, original
	 * bytesProcessed, long result.
	 */
	ByteArrayList TransformReadSectorsCommandToBytes(CommandPacket command)
	{
		if (command == null)
			throw new IllegalArgumentException("command");

		// Pre-sizes the list with CalculateSizeOfReadSectorsCommand, which clamps the data exactly
		// as this method does.
		int size = CalculateSizeOfReadSectorsCommand(command);
		ByteArrayList result = new ByteArrayList(size, true);
		__Formatter.SerializeBaseData(command.CommandName(),
				command.ControllerIndex(), command.ChannelIndex(), command.DeviceIndex(),
				command.IsException(), result);
		//SCSI resutl
		SCSIResult scsiResult = (SCSIResult)command.Parameters()[0];
		//Дата
		byte[] byteData = (byte[])command.Parameters()[1];
		//Количество байт обработано
		int bytesProcessed = (Integer)command.Parameters()[2];
		//Long result
		long longResult = (Long)command.Parameters()[3];

		byte[] enumBytes = __Formatter.Serialize(scsiResult, SCSIResult.class);
		result.Add(enumBytes);

		// Clamps to the array so copying cannot run past it. Example: an array of 512 bytes with
		// bytesProcessed 600 sends 512 bytes.
		int bytesTrullyProcessed = byteData.length < bytesProcessed ? byteData.length : bytesProcessed;
		
		byte[] byteCount = __Formatter.Serialize(bytesTrullyProcessed);
		result.Add(byteCount);
		// Only the first bytesTrullyProcessed bytes of the array are appended.
		result.Add(byteData, 0, bytesTrullyProcessed);

		// The unclamped count is also sent, so the receiver can see that bytesProcessed was larger
		// than the data sent.
		byte[] bytesProcessedBytes = __Formatter.Serialize(bytesProcessed);
		result.Add(bytesProcessedBytes);

		byte[] longBytes = __Formatter.Serialize(Long.valueOf(longResult));
		result.Add(longBytes);
		
		return result;
	}

	/**
	 * Wire order after the header: endpoint int, data array, size int, timeout int, and the packet
	 * keeps that order.
	 */
	CommandPacket TransformBytesToGPIOCommand(byte[] byteData) 
	{
		if (byteData == null) 
			throw new IllegalArgumentException("byteData");

		DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
		int endPoint = __Formatter.TakeIntegerBytes(byteData);
		// The data buffer is chosen from the whole packet length: below
		// GPIO_COMMON_READ_WRITE_SIZE_LIMIT the 16-byte buffer, below
		// GPIO_COMMON_READ_MEASURE_SIZE_LIMIT the 1024-byte one, otherwise the 1600-byte one.
		byte[] bytes;
		//Буфер для данных выбираем по размеру пакета
		if (byteData.length < GPIOMediator.GPIO_COMMON_READ_WRITE_SIZE_LIMIT)
			bytes = __Formatter.TakeByteArray(byteData, __GPIOReadBuffer);
		else if (byteData.length < GPIOMediator.GPIO_COMMON_READ_MEASURE_SIZE_LIMIT)
			bytes = __Formatter.TakeByteArray(byteData, __GPIOReadMeasure1024Buffer);
		else
			bytes = __Formatter.TakeByteArray(byteData, __GPIOReadMeasure1600Buffer);
		// These two ints follow the data array, so they are read only after TakeByteArray has
		// consumed it.
		int size = __Formatter.TakeIntegerBytes(byteData);
		int timeOut = __Formatter.TakeIntegerBytes(byteData);

		CommandPacket result = new CommandPacket(
				baseDataPacket.CommandName(),
				baseDataPacket.ControllerIndex(),
				baseDataPacket.ChannelIndex(),
				baseDataPacket.DeviceIndex(),
				baseDataPacket.IsException(),
				new Object[] { endPoint, bytes, size, timeOut }
		);
		return result;
	}

	/**
	 * Парсинг команды из байт, если у команды нет параметров
	 */
	CommandPacket TransformBytesCommandWithoutParameters(byte[] byteData) 
	{
		// Reads only the header; any bytes after it are not read and the packet gets an empty
		// parameter array.
		if (byteData == null) 
			throw new IllegalArgumentException("byteData");

		DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
		
		//Параметров у команды нет
		CommandPacket result = new CommandPacket(
				baseDataPacket.CommandName(),
				baseDataPacket.ControllerIndex(),
				baseDataPacket.ChannelIndex(),
				baseDataPacket.DeviceIndex(),
				baseDataPacket.IsException(),
				new Object[] {}
		);
		return result;
	}

	/** Трансфомация комманды опроса MediaScan из байт */
	CommandPacket TransformToMediaScanReadCommand(byte[] byteData) throws ClassNotFoundException
	{
		// After the header only an LBA long is read, and it becomes the single parameter.
		if (byteData == null)
			throw new IllegalArgumentException("byteData");
		
		DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
		
		//Единственный параметр - LBA
		long LBA = __Formatter.TakeLongBytes(byteData);
		
		CommandPacket result = new CommandPacket(
				baseDataPacket.CommandName(),
				baseDataPacket.ControllerIndex(),
				baseDataPacket.ChannelIndex(),
				baseDataPacket.DeviceIndex(),
				baseDataPacket.IsException(),
				new Object[] {
						LBA
				}
		);
		return result;
	}

	/**
	 * Форматер, необходимый для сериализации данных
	 */
	public BinaryDataFormatter Formatter() {
		// Returns the formatter passed to the constructor; it is never replaced after
		// construction.
		return __Formatter;
	}
	
	/** Трансформация команды без параметров */
	CommandPacket TransformToCommandWithoutParameters(byte[] byteData) {
		// Builds a packet from the header alone with an empty parameter array, in the same way as
		// TransformBytesCommandWithoutParameters.
		if (byteData == null) 
			throw new IllegalArgumentException("byteData");

		DataPacket baseDataPacket = __Formatter.DeserializeBaseData(byteData);
		CommandPacket result = new CommandPacket(
				baseDataPacket.CommandName(),
				baseDataPacket.ControllerIndex(),
				baseDataPacket.ChannelIndex(),
				baseDataPacket.DeviceIndex(),
				baseDataPacket.IsException(),
				new Object[] {}
		);
		return result;
	}
}
