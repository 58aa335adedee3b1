/*
 * Converts data packets to and from a flat byte layout. Each packet is a header followed by a
 * sequence of data values. The header holds a length-prefixed, Crypter-encoded command name, three
 * index bytes and an exception flag. Writing builds byte lists from the bottom up:
 * Serialize(DataValue) picks a one-byte type code from GetDataFieldType and recurses through
 * SerializeObject and SerializeArray for nested values. Reading walks the input with one shared
 * cursor field that every Deserialize and Take method advances, so calls must follow the order in
 * which the writer emitted the parts. Deserialize, DeserializeBaseData and DeserializeCommandName
 * reset that cursor to zero; the public Take methods continue from wherever it stands, and
 * Reinitialize or IncreaseDeserializationCursor move it explicitly.
 */
package talvodor.Communication;

import talvodor.Common.ByteArrayList;
import talvodor.Common.Helper;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

/**
 * The BinaryDataFormatter can serialize and deserialize messages between the
 * client and the server.
 */
public final class BinaryDataFormatter
{
	/** The maximum length of the names of messages and data values. */
	static private final int MAX_NAME_LENGTH = 512;
	
	/** The position of the next byte to be deserialized in the incoming byte array.*/

	private int __DeserializationCursor;
	/** The field is used to deserialize or serialize values of type int. */
	private byte[] __IntegerBuffer = new byte[4];
	/** The field is used to deserialize and serialize names. */
	private byte[] __NameBuffer = new byte[MAX_NAME_LENGTH];
	/** The field is used to deserialize the lengths of enum values. */
	private byte[] __EnumLengthBuffer = new byte[4];
	/** The field is used to deserialize or serialize values of type decimal. */
	private byte[] __DecimalBuffer = new byte[16];
	/** The field is used to deserialize or serialize values of type decimal. */
	private int[] __DecimalIntBuffer = new int[4];
	/** The field is used to deserialize or serialize reference ids. */
	private byte[] __ReferenceIdBuffer = new byte[4];
	/** The field is used to deserialize or serialize values of type bool. */
	private byte[] __BooleanBuffer = new byte[1];
	/** The field is used to deserialize values of type short. */
	private byte[] __ShortBuffer = new byte[2];
	/** The field is used to deserialize and serialize values of type long. */
	private byte[] __LongBuffer = new byte[8];
	
	
	/**
	 * @return Returns the value of the field __BooleanBuffer.
	 */
	byte[] BooleanBuffer() {
		// Returns the live array, not a copy; DeserializeBaseData replaces the field with a fresh
		// array on each call, so a reference taken earlier stops tracking it.
		return __BooleanBuffer;
	}

	/**
	 * @return Returns the value of the field __DecimalBuffer.
	 */
	byte[] DecimalBuffer() {
		return __DecimalBuffer;
	}

	/**
	 * @return Returns the value of the field __DecimalIntBuffer.
	 */
	int[] DecimalIntBuffer() {
		return __DecimalIntBuffer;
	}
	
	/**
	 * @return Returns the position of the next byte to be deserialized in the incoming byte array.
	 */
	int DeserializationCursor() {
		// Index into the array given to the current read; after a completed Deserialize it is no
		// less than that array's length, since the value loop only stops there.
		return __DeserializationCursor;
	}

	/**
	 * @return Returns the value of the field __EnumLengthBuffer.
	 */
	byte[] EnumLengthBuffer() {
		// DeserializeEnum replaces this field on each call with the four length bytes it read.
		return __EnumLengthBuffer;
	}

	/**
	 * @return Returns the value of the field __IntegerBuffer.
	 */
	byte[] IntegerBuffer() {
		// TakeIntegerBytes and DeserializeEnum replace this field with the last four bytes they
		// read, so it reflects the most recent integer read.
		return __IntegerBuffer;
	}

	/**
	 * @return Returns the value of the field __ReferenceIdBuffer.
	 */
	byte[] ReferenceIdBuffer() {
		// Holds the four bytes of the last reference id read by DeserializeReferenceId, which
		// replaces the array on each call.
		return __ReferenceIdBuffer;
	}
	
	
	
	/**
	 * Writes the class's canonical name as a length prefix followed by one byte per character. The
	 * reader turns that name back into a class through CommunicationClassMapping.GetServerClass,
	 * so both sides must agree on it. getCanonicalName returns null for anonymous and local
	 * classes, which would make typeName.length() throw.
	 */
	void AddTypeNameOfObject(Class elementsType, ByteArrayList result)
	{
		byte [] typeNameLengthBytes;
		byte [] typeNameBytes;
		
		String typeName;

		typeName = elementsType.getCanonicalName();

		typeNameLengthBytes = Serialize(typeName.length());
		typeNameBytes = Serialize( typeName);

		result.Add(typeNameLengthBytes);

		result.Add(typeNameBytes);

	}

	/**
	 * Layout of an object value: the type name, the member count, then each member as a full named
	 * data value. A null member array is written as count 0, which DeserializeObject reads back as
	 * an empty array rather than null.
	 */
	byte[] SerializeObject(DataValue [] dataValues  ,Class type)
	{

		byte [] elementsCountBytes;

		ByteArrayList result = new ByteArrayList(false);

		AddTypeNameOfObject(type, result);

		elementsCountBytes = Serialize(dataValues == null ? 0 : dataValues.length);

		result.Add(elementsCountBytes);

		if( dataValues !=null){
		byte [] dataValueBytes;

		for (DataValue dataValue: dataValues)
		{
			// false keeps each member's name, matching DeserializeObject, which reads members with
			// isArrayElement false.
			dataValueBytes = Serialize(dataValue, false);
			result.Add(dataValueBytes);
		}

		}

		return result.ToArray();
	}

	/**
	 * Layout of an array value: the element type code, the element class name only when that code
	 * is 0, the element count, then each element without a name. dataValues must not be null;
	 * Serialize(DataValue) only calls this for non-null values.
	 */
	byte[] SerializeArray(DataValue[] dataValues, Class elementsType)
	{
	
		
		
		byte [] elementsCountBytes;	

		byte typeByte;

		ByteArrayList result= new  ByteArrayList(false); 

		typeByte = GetDataFieldType(elementsType);

		result.Add(typeByte);

		// Only object elements carry a type name, as the deserializer reads them.
		if (typeByte == 0)
			{
			AddTypeNameOfObject(elementsType, result);
			}

		elementsCountBytes = Serialize(dataValues.length);

		result.Add(elementsCountBytes);

		byte [] dataValueBytes;

		for (DataValue dataValue : dataValues)
		{
			// true drops the name from each element, matching DeserializeArray.
			dataValueBytes = Serialize(dataValue, true);
			result.Add(dataValueBytes);
		}

		return result.ToArray();
	}

/**
 * Appends the packet header: the length of the plain command, the Crypter-encoded command, the
 * controller, channel and device bytes, and the flag byte. The prefix counts characters of the
 * unencoded command, while the reader takes that many bytes of the encoded form, so reading back
 * relies on Crypter.Encode keeping the length.
 */
void SerializeBaseData(String command, byte controllerIndex, byte channelIndex, byte deviceIndex, boolean isException, ByteArrayList result)
		{

	        byte [] nameLength;
	        byte [] name;
	        byte [] isExceptionBytes;
	        
	     
		if (result == null)
		{
			 
            throw new IllegalArgumentException( "result");
		}

		if (command == null)
		{
            throw new IllegalArgumentException( "command");
		}

		nameLength = Serialize(command.length());
		result.Add(nameLength);

		command = Crypter.Encode(command);


		name = Serialize( command);
		result.Add(name);
		result.Add( controllerIndex);
		result.Add( channelIndex);
		result.Add( deviceIndex);

		isExceptionBytes = Serialize(Boolean.valueOf(isException));
		result.Add(isExceptionBytes);
	
		}

		/**
		 * Writes the same header layout into a ByteBuffer at its current position and returns the
		 * number of bytes written. For command "Ping" with a four-byte length prefix it returns 4
		 * + 4 + 1 + 1 + 1 + 1 = 12. The buffer must have that much room left, or put throws
		 * BufferOverflowException.
		 */
		int SerializeBaseData(String command, byte controllerIndex, byte channelIndex, byte deviceIndex, boolean isException, ByteBuffer result)
		{
			int cursor = 0;
	        byte [] nameLength;
	        byte [] name;
	        byte [] isExceptionBytes;
	        
	     
		if (result == null)
		{
			 
            throw new IllegalArgumentException( "result");
		}

		if (command == null)
		{
            throw new IllegalArgumentException( "command");
		}

		nameLength = Serialize(command.length());
		
		result.put(nameLength, 0, nameLength.length);
		cursor +=nameLength.length;

		command = Crypter.Encode(command);


		name = Serialize( command);
		result.put(name, 0, name.length);
		cursor +=name.length;
		
		result.put(controllerIndex);
		cursor ++;
	
		result.put(channelIndex);
		cursor ++;
	
		result.put(deviceIndex);
		cursor ++;

		isExceptionBytes = Serialize(Boolean.valueOf(isException));
		result.put(isExceptionBytes, 0, isExceptionBytes.length);
		cursor += isExceptionBytes.length;
	
		return cursor;
		}



	/**
	 * Layout of one data value: the type code byte, then a reference id for codes 0, 1 and 2 only,
	 * then the name as length plus bytes unless isArrayElement, then the value length and the
	 * value bytes. A null value is written with length 0 and no value bytes; the reader turns that
	 * back into null for every type except String.
	 */
	byte[] Serialize(DataValue dataValue, boolean isArrayElement)
	{
		ByteArrayList result = new ByteArrayList(false);

		byte [] referenceIdBytes;
		byte [] nameLengthBytes;
		byte [] nameBytes;
		byte [] valueLengthBytes;
		byte [] valueBytes;
		byte typeByte;

		Class type = dataValue.GetType();
		Object value = dataValue.GetValue();

		
		
		typeByte = GetDataFieldType( type);

		// A null value is handled here, before the switch, so the composite encoders below never
		// receive null.
		if(value == null){
			valueBytes = new byte[0];
		}
		else{
		// Type codes as produced by GetDataFieldType.
		switch (typeByte)  {
			case 0:
				// Objects and arrays recurse, and their nested bytes become this value's payload,
				// so the value length covers the whole subtree.
				valueBytes = SerializeObject( (DataValue[])value, type);
				break;
			case 1:
				valueBytes = SerializeArray( (DataValue[]) value, type.getComponentType());
				break;
			case 2:
				valueBytes = Serialize( (String)value);
				break;
			case 5:
				valueBytes = value == null? new byte[0] : Serialize( (Byte)value);
				break;
			case 6:
				valueBytes = value == null? new byte[0] : Serialize((Byte)value);
				break;
			case 3:
				valueBytes = value == null? new byte[0] : Serialize (((Character)value).charValue() );
				break;
			case 7:
				valueBytes = value == null? new byte[0] : Serialize( ((Short)value).shortValue());
				break;
			case 8:
				valueBytes = value == null? new byte[0] : Serialize( ((Integer) value).intValue()) ;			
				break;
			case 4:
				valueBytes = value == null? new byte[0] : Serialize(((Integer)value).intValue() );
				break;
			case 9:
				valueBytes = value == null? new byte[0] : Serialize( (Long)value);				
				break;
			case 10:
				valueBytes = value == null? new byte[0] : Serialize( (Long)value);
				break;
			case 11:
				valueBytes = value == null? new byte[0] : Serialize( (Long)value);
				break;
			case 13:
				valueBytes = value == null ? new byte[0] : Serialize( (Boolean)value);
				break;
			case 14:
				valueBytes =value == null ? new byte[0] : Serialize( (Date)value);
				break;
			case 15:
				valueBytes = value == null ? new byte[0] : Serialize ((java.math.BigDecimal) value);			
				break;
			case 16:  
				valueBytes = value == null ? new byte[0] : Serialize( (Double) value );
				break;
			case 17:
				// The value is parsed from its text form, so any object whose toString is a valid
				// UUID string works. The payload is the 36-character text, not 16 raw bytes.
				UUID uid = UUID.fromString(value.toString());
				valueBytes = value == null ? new byte[0] : Serialize( uid);
				break;
			case 18:
				valueBytes = value == null ? new byte[0] : Serialize( (Float)value);
				break;
			case 19:
				throw new UnsupportedOperationException();
				
			case 20:
				// The enum payload is its class name and then its constant text, each
				// length-prefixed; DeserializeDataValue and DeserializeEnum read these two parts
				// in turn.
				valueBytes = Serialize( (Enum)value, type);
				break;

			default:
				throw new UnsupportedOperationException();
		}
		}
		

		
		// Example: Integer 7 named "n" gives code 4, name length 1, "n", value length 4 and four
		// value bytes, 14 bytes in all, with the four-byte integers the reader expects.
		valueLengthBytes = Serialize(valueBytes.length);

		result.Add(typeByte);
		
		// Only object, array and string values get a reference id, matching the class check in
		// DeserializeDataValue.
		if (typeByte == 0 || typeByte == 1  || typeByte == 2 )
		{
			referenceIdBytes = Helper.ConvertToBytes( dataValue.GetReferenceId());
			result.Add(referenceIdBytes);
		}

		if (!isArrayElement)
		{
			nameLengthBytes = Serialize(dataValue.GetName().length());
			nameBytes = Serialize( dataValue.GetName());

			result.Add(nameLengthBytes);
			result.Add(nameBytes);
		}
		
		result.Add(valueLengthBytes);

		result.Add(valueBytes);
		
		return result.ToArray();
	}

	/**
	 * Uses the deprecated String.getBytes(int, int, byte[], int), which keeps only the low eight
	 * bits of each char. The result is therefore exactly value.length() bytes long, and every
	 * character-count length prefix in this class depends on that.
	 */
	byte[] Serialize(String value){
		
		if(value == null)
			return new byte[0];
		
		byte[] result = new byte[value.length()];
		
		value.getBytes(0, value.length(), result, 0);
	    
		return result;
	}
	
	/**
	 * Writes a length prefix followed by the characters, the form DeserializeName and TakeString
	 * read; for "abc" that is Serialize(3) followed by three character bytes. Null gives an empty
	 * array, which carries no prefix at all.
	 */
	byte[] SerializeName(String value){
		
		if(value == null)
			return new byte[0];
		
				
		byte [] lengthBytes = Serialize(value.length());	
		byte [] stringBytes = Serialize( value);					
		byte[] result = new byte[lengthBytes.length + stringBytes.length];		
		System.arraycopy(lengthBytes, 0, result, 0, lengthBytes.length);		
		System.arraycopy(stringBytes, 0, result, lengthBytes.length,  
				stringBytes.length);
	    
		return result;
		
	}
	
	byte[] Serialize(char value){
		
		byte[] result = Helper.ConvertToBytes(value);
		
		return result;
	}
	
	byte[] Serialize(int value){
		
		byte[] result = Helper.ConvertToBytes(value);
		
		return result;
	}
	
	byte[] Serialize(short value){
		
		byte[] result = Helper.ConvertToBytes(value);
		
		return result;
	}
		
	byte[] Serialize(Byte value){
		byte[] result = new byte[] {value};
		return result;
		
	}
	
	byte[] Serialize(byte value){
		byte[] result = new byte[] {value};
		return result;
	}
	
	byte[] Serialize(Long value){
		
		byte[] result = Helper.ConvertToBytes(value.longValue());
		
		return result;
	}
	
	/**
	 * Writes the enum's class name and then value.toString() as length-prefixed text. TakeEnum
	 * resolves the constant with Enum.valueOf, which only matches when toString returns the
	 * constant name.
	 */
	byte[] Serialize(java.lang.Enum value, Class type)
	{
		ByteArrayList result = new ByteArrayList(false);

		byte [] stringEnumLengthBytes;
		byte [] stringEnumBytes;

		AddTypeNameOfObject(type, result);

		String stringEnum = value.toString();

		stringEnumLengthBytes = Serialize(stringEnum.length());

		result.Add(stringEnumLengthBytes);

		stringEnumBytes = Serialize( stringEnum);

		result.Add(stringEnumBytes);

		return result.ToArray();
	}

	/**
	 * True becomes 1 and false 0; DeserializeBoolean treats only 1 as true.
	 */
	byte[] Serialize(Boolean value)
	{
		
		byte[] result = value.booleanValue() ? new byte[]{ 1 }
		: new byte[]{ 0 };

		return result;
	}
	
	byte[] Serialize(java.util.Date value){
		
        throw new UnsupportedOperationException();
	}
	
	byte[] Serialize(java.math.BigDecimal value)
	{
        	throw new UnsupportedOperationException();
	}
	
	byte[] Serialize( Double value){
		
		byte[] result = Helper.ConvertToBytes(value.doubleValue());	
		return result;
	}
		
	byte[] Serialize(Float value){
		
		byte[] result = Helper.ConvertToBytes(value.floatValue());
		
		return result;
	}
		
	/**
	 * Encodes the 36-character canonical text, which is all ASCII, so its byte count equals its
	 * character count.
	 */
	byte[] Serialize(UUID value){
		
		byte[] result =  value.toString().getBytes();		
		return result;
	}
	
	
	/**
	 * Reads one data value at the shared cursor, mirroring Serialize(DataValue, boolean). Type
	 * codes 0 and 1 first yield placeholder classes (Object and java.lang.reflect.Array), which
	 * are replaced with concrete classes once the value header has been read. The value bytes are
	 * copied without moving the cursor; DeserializeValue then either skips past them for scalars
	 * or walks into them for objects, arrays and enums.
	 */
	DataValue DeserializeDataValue(byte[] byteData, boolean isArrayElement) throws ClassNotFoundException
		{
		
		Class type;
		int referenceId = 0;
		String objectTypeName;
		String name;
		Object value;
		int valueLength;
		byte [] valueBytes;
		byte typeByte;
		
		DataValue result;
		
		typeByte = byteData[__DeserializationCursor];
		__DeserializationCursor++;

		type = GetTypeOfDataValue(typeByte);

		// These three classes come from codes 0, 1 and 2, the only kinds written with a reference
		// id; every other value keeps id 0.
		if (type == Object.class || type == Array.class || type == String.class)
		{
			referenceId = DeserializeReferenceId(byteData);
		}

			name = "";
		if (!isArrayElement)
		{
			name = DeserializeName(byteData);
		}

		valueLength = TakeIntegerBytes(byteData);

		valueBytes= new byte[valueLength];		
		// Copies the payload without advancing the cursor, so the nested readers below can still
		// parse it in place. Arrays.copyOfRange pads with zeros if the length runs past the end of
		// byteData.
		valueBytes = Arrays.copyOfRange(byteData, __DeserializationCursor, __DeserializationCursor + valueBytes.length);
		
	

		// A null array has no value bytes, so no element type follows.
		if (Array.class.isAssignableFrom(type) && valueLength > 0)
		{
			// The array payload begins with the element type code. It is read here so the concrete
			// array class can be built; DeserializeArray then continues with the count.
			typeByte = byteData[__DeserializationCursor];
			__DeserializationCursor++;

			// The type of the DataValue can be definitely defined only when the type of elements is object.
			// Otherwise Object type of elements must be changed to the definite Object type with the help of reflection (using the name of the object type).

			Class elementsType;

			if (typeByte == 0)
			{
				objectTypeName = DeserializeName(byteData);
				elementsType = CommunicationClassMapping.GetServerClass(objectTypeName);
			}
			else
			{
				elementsType = GetTypeOfDataValue(typeByte);
			}
			
			Object temporaryArray;
			
			// A zero-length array is created only to obtain the array class, e.g. int[].class for
			// element code 4.
			temporaryArray = Array.newInstance(elementsType,0);
			
			
			type = temporaryArray.getClass();
		}
		else if (valueLength > 0 && (CommunicationClassMapping.IsObjectType(type) || type.equals( Enum.class)))
		{
			// Object and enum payloads begin with their class name, which replaces the placeholder
			// type; DeserializeValue reads the rest of the payload.
			objectTypeName = DeserializeName(byteData);
			type = CommunicationClassMapping.GetServerClass(objectTypeName);
		}

		if (valueLength == 0  && !name.equals(String.class.getName()) && type != String.class)
		{
			// A zero-length payload becomes null, while a zero-length string goes on to
			// DeserializeValue and becomes "".
			value = null;
		}
		else
		{
			value =  DeserializeValue(byteData, type, valueBytes);
		}

		result = new DataValue(type, name, value, referenceId);
		return result;
	}

    /**
     * Dispatches on the resolved class. For types that are not object, array or enum, the cursor
     * first jumps over the whole payload, since the decoders below work only on the copied
     * valueBytes. Composite types are read straight from byteData and move the cursor themselves.
     * Checks run in order, so a class matched by IsObjectType never reaches the later branches.
     */
    Object DeserializeValue(byte[] byteData, Class type, byte[] valueBytes) throws ClassNotFoundException 
    {
    	
    	Object result;
   
    	if( !CommunicationClassMapping.IsObjectType(type) && 
    	    	!type.isArray() && !java.lang.Enum.class.isAssignableFrom(type)){
    	__DeserializationCursor  += valueBytes.length;
    	}
    	
    	if (CommunicationClassMapping.IsObjectType(type) )
    	{
    				result = DeserializeObject(byteData );
    	}
    	else if (type.isArray() )
    	{
    		
    			result = DeserializeArray(byteData, type.getComponentType() );
    	}
    	else if(String.class.isAssignableFrom(type)){
    		result = DeserializeString(valueBytes, valueBytes.length );
    	}else if(char.class.isAssignableFrom(type)){
    		result = DeserializeChar(valueBytes);
    	}	
    	else if(int.class.isAssignableFrom(type)){
    		result = DeserializeInt(valueBytes);
    	}
    	else if(byte.class.isAssignableFrom(type)){
    		result = DeserializeByte(valueBytes);
    	}    	
    	else if(short.class.isAssignableFrom(type)){
    		result = DeserializeShort(valueBytes);
    	}
    	else if(long.class.isAssignableFrom(type)){
    		result = DeserializeLong(valueBytes);
    	}     	
    	else if(boolean.class.isAssignableFrom(type))
    	{
    		result = DeserializeBoolean(valueBytes);
    	}
    	else if(java.util.Date.class.isAssignableFrom(type))
    	{
    		result = DeserializeDate(valueBytes);
    	}    	
    	else if(java.math.BigDecimal.class.isAssignableFrom(type))
    	{
    		result = DeserializeDecimal(valueBytes);
    	}
    	else if(double.class.isAssignableFrom(type)){
    		result = DeserializeDouble(valueBytes);
    	}    		
    	else if(UUID.class.isAssignableFrom(type)){
    		result = DeserializeGuid(valueBytes);
    	}    		    	
    	else if(float.class.isAssignableFrom(type)){
    		result = DeserializeSingle(valueBytes);
    	}    
    	else if(java.lang.Enum.class.isAssignableFrom(type))
    	{
    		// Returns the constant's name as a String, not the enum constant itself.
    		result = DeserializeEnum(valueBytes);
    	}    	
    	else throw new UnsupportedOperationException(type.getName());		

	return result;
    	
    	
 	}
    
    
    /**
     * Maps a wire code back to a class. Some codes share a class: 4 and 9 give int, 5 and 6 byte,
     * 7 and 8 short, 10 and 11 long. Codes 0 and 1 give placeholders that DeserializeDataValue
     * resolves, and code 19 and unknown codes throw.
     */
    Class GetTypeOfDataValue(byte byteType)
	{
		
    	Class result;

   		switch (byteType)
		{
			case 0: result= Object.class; break;
			case 1: result= Array.class; break;
			case 13: result= boolean.class; break;
			case 5: result= byte.class; break ;
			case 3: result= char.class; break;
			case 14: result= java.util.Date.class; break;
			case 15: result= java.math.BigDecimal.class; break;
			case 16: result= double.class; break;
			case 20: result= Enum.class; break;
			case 17: result= UUID.class; break;
			case 4: result= int.class; break;
			case 9: result= int.class; break;			
			case 6: result= byte.class; break; 
			case 7: result= short.class; break ;
			case 18: result= float.class; break;
			case 2: result= String.class; break ;
			case 19: throw new UnsupportedOperationException() ; 
			case 10: result= long.class; break;
			case 11: result= long.class; break;
			case 8: result= short.class; break;

			default:
				throw new UnsupportedOperationException("Deserialization type: " + byteType);
		}
		
		return result;
	}

  	/**
  	 * Reads four bytes at the cursor as an int and advances the cursor by four.
  	 */
  	int DeserializeReferenceId(byte [] byteData)
		{
			
			int result;
			int cursor;

			cursor = __DeserializationCursor;
			__ReferenceIdBuffer = Arrays.copyOfRange(byteData,cursor, cursor+__ReferenceIdBuffer.length );
		
			result = DeserializeInt( __ReferenceIdBuffer);

			__DeserializationCursor += __ReferenceIdBuffer.length;

			return result;
		}
  	

	/**
	 * Reads the member count and then that many named data values. Each recurses through
	 * DeserializeDataValue, so nested objects and arrays are consumed in order. A negative count
	 * makes the ArrayList constructor throw.
	 */
	DataValue[] DeserializeObject(byte [] byteData)  throws ClassNotFoundException
	{
		ArrayList<DataValue> list;
	
		int elementsCount;
		
		elementsCount = TakeIntegerBytes(byteData);
		
		list = new ArrayList<DataValue>(elementsCount);
		
		DataValue dataValue;
		
		for (int i = 0 ; i < elementsCount; i++)
		{
			dataValue = DeserializeDataValue(byteData, false);
			list.add(dataValue);
		}
		
		DataValue[] result;
		
		result = Helper.ConvertToArray(list,DataValue.class);		
		
		return result;
	}

	/**
	 * Elements are read without names. An element whose own code was 0 still has the Object
	 * placeholder type, so it is retyped to the array's element class, keeping its value and
	 * reference id.
	 */
	DataValue [] DeserializeArray(byte [] byteData, Class elementsType)  
	throws ClassNotFoundException
	{
		int elementsCount = TakeIntegerBytes(byteData);
		ArrayList<DataValue> result = new  ArrayList<DataValue>(elementsCount);
	
		DataValue dataValue;
		for (int i = 0; i < elementsCount; i++)
		{
			dataValue = DeserializeDataValue(byteData,true);

			if (dataValue.GetType().equals(Object.class))
			{
				dataValue = new DataValue(elementsType, dataValue.GetName(), dataValue.GetValue(), dataValue.GetReferenceId());
			}

			result.add(dataValue);
		}
		
		return Helper.ConvertToArray(result,DataValue.class);
	}

	/**
	 * Reads a four-byte length and then that many bytes as text, leaving the cursor just past the
	 * name. The length counts bytes, which matches Serialize(String), where one byte stands for
	 * one char.
	 */
	String DeserializeName(byte [] byteData)
		{
			int nameLength;
			String name;

			nameLength =  TakeIntegerBytes(byteData);

			__NameBuffer = Arrays.copyOfRange(byteData, __DeserializationCursor, __DeserializationCursor +  nameLength);

	
			name = DeserializeString( __NameBuffer, nameLength);

			__DeserializationCursor += nameLength;

			return name;
		}
	
	 String DeserializeString(byte[] bytes, int length)
	{
		 String result;

		 // Decodes the first length bytes using the platform default charset.
		 result =new String(bytes, 0, length);
		 
		return result;
	}	
	
	
	 char DeserializeChar(byte[] bytes)
	{
			

		 char result =Helper.ConvertToChar(bytes);
		 
		return result;
	}	
	
	 int DeserializeInt(byte[] bytes)
	{
		
		 int result;
		result =  Helper.ConvertToInt(bytes);
		
		return result;
	}



	byte DeserializeByte(byte[] bytes)
	{
		

		// Only the first byte is used; any further payload bytes are ignored.
		byte result =bytes[0];
		
		return result;
	}
	 short DeserializeShort(byte[] bytes)
	{
		
		 short result =Helper.ConvertToShort(bytes);
		return result;

	}
	 long DeserializeLong(byte[] bytes)
		{
			
			long result;
			 result =Helper.ConvertToLong(bytes);
			return result;

		}
	 
	 

	  /**
	   * Reads an enum payload laid out as type-name length, type name, constant length, constant,
	   * using a local cursor that starts at the beginning of bytes. Example: a 10-character type
	   * name and constant "ON" put localCursor at 14 after the name, the constant length at 14 to
	   * 18 and the text at 18 to 20. Only 4 + 2 = 6 is added to the shared cursor, because
	   * DeserializeDataValue already consumed the type name through DeserializeName.
	   */
	  String DeserializeEnum(byte [] bytes)
		{
	
	
			int localCursor = 0;
		
		__IntegerBuffer = Arrays.copyOfRange(bytes, localCursor, localCursor + __IntegerBuffer.length);
		 
		int enumTypeNameLength =DeserializeInt(__IntegerBuffer);
		localCursor += __IntegerBuffer.length + enumTypeNameLength;
		
		int enumBufferLength = __EnumLengthBuffer.length ;
		__EnumLengthBuffer = Arrays.copyOfRange(bytes, localCursor,
				localCursor + enumBufferLength);
		int enumLength =DeserializeInt(__EnumLengthBuffer );
		localCursor += enumBufferLength;
	
		byte [] valueBytes = new byte[enumLength];		
		valueBytes = Arrays.copyOfRange(bytes, localCursor, localCursor+ enumLength);			
		
		String result;
		
		result = DeserializeString(valueBytes, enumLength );
	
		__DeserializationCursor += enumBufferLength +enumLength;

			return result;
		}
	

	  /**
	   * Reads an enum from the shared cursor as two length-prefixed names, the class name and then
	   * the constant name, and resolves both. Enum.valueOf throws IllegalArgumentException when
	   * the class has no constant of that name.
	   */
	  Object TakeEnum(byte [] bytes) throws ClassNotFoundException
		{
		if(bytes == null){
			throw new IllegalArgumentException("bytes");
		}
			
			Object result;

			String objectTypeName = DeserializeName(bytes);
			Class type = CommunicationClassMapping.GetServerClass(objectTypeName);

			if (type == null)
			{
				throw new ClassNotFoundException( objectTypeName);
			}

			String objectValue = DeserializeName(bytes);
			
			result = Enum.valueOf(type, objectValue);
			return result;
		}
	 boolean DeserializeBoolean(byte[] bytes)
	{
		

		// Only 1 is true; 0 and any other value read as false.
		boolean result = (bytes[0] ==1  );
		
		return result;
	}
	 Date DeserializeDate(byte[] bytes)
	{
			throw new UnsupportedOperationException();
		
		
	}
		
	 BigDecimal DeserializeDecimal(byte[] bytes)
	{		
		  throw new UnsupportedOperationException();
	}
	
	double DeserializeDouble(byte[] bytes)
	{
		double result;
		
		 result =  Helper.ConvertToDouble(bytes);
		
		return result;
	}

	UUID DeserializeGuid(byte[] bytes)
	{
		throw new UnsupportedOperationException();

	}
				
	 float DeserializeSingle(byte[] bytes)
	{		
		
		float result;
		result = Helper.ConvertToFloat(bytes);
		
		return result;
			
	}
		

	 /**
	  * Chooses the wire code for a class, and the order of checks decides overlaps. An object
	  * mapping wins over everything, arrays come before element kinds, and enums are checked
	  * before the primitive groups. A wrapper and its primitive share one code, e.g. Integer and
	  * int both give 4. A class that matches no branch throws with its name.
	  */
	 byte GetDataFieldType(Class type)
	{

		byte result;
		if (CommunicationClassMapping.IsObjectType(type))
			result = 0;
		else if (type.isArray())
			result = 1;
		else if (java.lang.String.class.isAssignableFrom(type))
			result = 2;
		else if(java.lang.Enum.class.isAssignableFrom(type))			
			result= 20;
		else if(java.lang.Character.class.isAssignableFrom(type)
				|| char.class == type)
			result = 3;
		else if (java.lang.Integer.class.isAssignableFrom(type)
				|| int.class == type )
			result = 4;
		else if(java.lang.Byte.class.isAssignableFrom(type)
				|| byte.class == type)
			result = 5;
		else if(java.lang.Long.class.isAssignableFrom(type)
				|| long.class == type)
			result = 9;
		else if(java.lang.Boolean.class.isAssignableFrom(type)
				|| boolean.class == type)
			result = 13;
		else if(java.util.Date.class.isAssignableFrom(type))
			result = 14;
		else if(java.math.BigDecimal.class.isAssignableFrom(type))
			result = 15;
		else if (java.lang.Float.class.isAssignableFrom(type)
				|| float.class == type )
			result = 18;
		else if (java.lang.Double.class.isAssignableFrom(type)
				|| double.class == type )
			result = 16;			
		else if (java.util.UUID.class.isAssignableFrom(type))
			result = 17;	
		else if (java.lang.Short.class.isAssignableFrom(type)
				|| short.class == type)
			result = 7;
		else throw new UnsupportedOperationException(type.getName());

		return result;
	}

	/**
	 * Resets the cursor and reads only the header written by SerializeBaseData, returning a packet
	 * with no data values. The cursor is left at the first data value, so Deserialize can carry on
	 * from it.
	 */
	public DataPacket DeserializeBaseData(byte[] byteData)
		{
			String name;
			// Master
			byte controllerIndex;
			// Channel
			byte channelIndex;
			// Device
			byte deviceIndex;
			
			boolean isException;
			DataPacket result;

			__DeserializationCursor = 0;

			name = DeserializeName(byteData);

			name = Crypter.Decode(name);

			controllerIndex = TakeByte(byteData);			
			channelIndex = TakeByte(byteData) ;
			deviceIndex = TakeByte(byteData) ;

			// The flag is a single byte; copyOfRange replaces __BooleanBuffer with a new one-byte
			// array on each call.
			__BooleanBuffer=Arrays.copyOfRange(byteData,__DeserializationCursor,__DeserializationCursor+ __BooleanBuffer.length );

			isException = DeserializeBoolean(__BooleanBuffer);

			__DeserializationCursor += __BooleanBuffer.length;

			result = new DataPacket(name, controllerIndex, channelIndex, deviceIndex, isException, new DataValue[] {});
			return result;
		}
	

	/**
	 * Writes the header and then each of the packet's data values with their names. DataValues()
	 * must not be null, and no value count is written, so the reader takes values until the input
	 * ends.
	 */
	public byte[] Serialize(DataPacket dataPacket)
	{
		if(dataPacket == null){
			throw new IllegalArgumentException("dataPacket");
		}

		ByteArrayList result = new ByteArrayList(false);
		SerializeBaseData(dataPacket.CommandName(), dataPacket.ControllerIndex(), dataPacket.ChannelIndex(), dataPacket.DeviceIndex(), dataPacket.IsException(), result);

		byte [] dataValueBytes;
		
		for (DataValue dataValue : dataPacket.DataValues())
		{
			dataValueBytes = Serialize(dataValue, false);
			
			result.Add(dataValueBytes);			
		}

		return result.ToArray();
	}
	
	/**
	 * Decodes only the command name; it resets the cursor and leaves it just after the name,
	 * before the index bytes.
	 */
	public String DeserializeCommandName(byte[] byteData)
		{

			if(byteData == null){
				throw new IllegalArgumentException("byteData");
			}

			__DeserializationCursor = 0;

			String name;

			name = DeserializeName(byteData);

			name = Crypter.Decode(name);

			return name;
		}

	
	 /**
	  * Reads one full packet: the header first, then data values until the cursor reaches the end
	  * of the array. The whole array must be one packet, since any trailing bytes are read as
	  * further values.
	  */
	 public DataPacket Deserialize(byte[] byteData) throws ClassNotFoundException
		{
	
			DataPacket result = null;
			
			if(byteData == null){
				throw new IllegalArgumentException("byteData");
			}			

			DataPacket baseDataPacket;
	
			__DeserializationCursor = 0;

			baseDataPacket = DeserializeBaseData(byteData);
				
			ArrayList<DataValue> dataValues = new ArrayList<DataValue>();
				
			DataValue dataValue;

			while( __DeserializationCursor< byteData.length )
			{
				dataValue = DeserializeDataValue(byteData,false);
				dataValues.add( dataValue);
			}

			result = new DataPacket(baseDataPacket.CommandName(), baseDataPacket.ControllerIndex(), baseDataPacket.ChannelIndex(), baseDataPacket.DeviceIndex(), baseDataPacket.IsException(),
					Helper.ConvertToArray(dataValues, DataValue.class) );
				
			return result;
		}

	
	 /**
	  * Reads a four-byte count and then that many raw bytes into a new array. System.arraycopy
	  * throws if the count is negative or runs past the end of byteData.
	  */
	 public byte[] TakeByteArray(byte[] byteData)
		{
			if( byteData ==null ){
				throw new IllegalArgumentException("byteData");
			}
				byte[] result;		

			int elementsCount;

			elementsCount = TakeIntegerBytes(byteData);
		
			result = new byte[elementsCount];
				
		System.arraycopy(byteData, __DeserializationCursor, result, 0, elementsCount);

		__DeserializationCursor += elementsCount;

			return result;
		}

	 	/**
	 	 * Works like the other overload but fills the caller's array from index 0; bytes beyond
	 	 * the count keep their old contents. A count larger than result throws before anything is
	 	 * copied, with the cursor already moved past the count.
	 	 */
	 	public byte[] TakeByteArray(byte[] byteData, byte [] result)
		{
			if( byteData ==null ){
				throw new IllegalArgumentException("byteData");
			}
			
			int elementsCount;

			elementsCount = TakeIntegerBytes(byteData);

			if (elementsCount > result.length)
			{
                throw new IllegalArgumentException("TakeByteArray: elementsCount > result.length");
			}

			
			System.arraycopy(byteData, __DeserializationCursor, result, 0, elementsCount);

		__DeserializationCursor += elementsCount;

			return result;
		}
			
	 /**
	  * Reads the next eight bytes at the cursor as a long and advances the cursor by eight.
	  */
	 public long TakeLongBytes(byte[] byteData)
	{
		if( byteData ==null){
				throw new IllegalArgumentException("byteData");
			}						

			__LongBuffer = 
				Arrays.copyOfRange(byteData, __DeserializationCursor,__DeserializationCursor + __LongBuffer.length);

			__DeserializationCursor += __LongBuffer.length;

			long result = DeserializeLong(__LongBuffer);

			return result;
	}

	
	
	 /**
	  * Reads four bytes at the cursor as an int and moves the cursor by four; names, counts and
	  * value lengths are all read this way. Past the end of byteData, copyOfRange pads with zeros
	  * instead of failing, unless the cursor is already beyond the end.
	  */
	 public int TakeIntegerBytes(byte[] byteData)
	{
		if( byteData ==null){
				throw new IllegalArgumentException("byteData");
			}						
				
			int cursor = __DeserializationCursor;

			__IntegerBuffer = Arrays.copyOfRange(byteData,cursor,cursor+ __IntegerBuffer.length);

			__DeserializationCursor += __IntegerBuffer.length;

			int result = DeserializeInt(__IntegerBuffer);

			return result;
	}
				
	 public short TakeShortBytes(byte[] byteData)
	{
		if( byteData ==null){
				throw new IllegalArgumentException("byteData");
			}			

			// Reads two bytes at the cursor as a short and advances the cursor by two.
			int cursor = __DeserializationCursor;
		__ShortBuffer = Arrays.copyOfRange(byteData, cursor, cursor + __ShortBuffer.length);

		__DeserializationCursor +=__ShortBuffer.length;

		short result = DeserializeShort( __ShortBuffer);

		return result;
	}
				
	 public byte TakeByte(byte[] byteData)
	{
		if( byteData ==null){
				throw new IllegalArgumentException("byteData");
			}			

		// Throws ArrayIndexOutOfBoundsException at the end of the array, leaving the cursor
		// unchanged.
		byte result = byteData[__DeserializationCursor];
			
		__DeserializationCursor++;

		return result;
	}
	
	 public String TakeString(byte[] byteData)
	{
		if( byteData ==null){
				throw new IllegalArgumentException("byteData");
			}			
				
		String result;

		// Reads the length-prefixed form SerializeName writes; unlike the command name, it is not
		// passed through Crypter.Decode.
		result = DeserializeName(byteData);

		return result;
	}
	
	 public void Reinitialize()
	{
		// Only the cursor is reset; the buffers keep their last contents.
		__DeserializationCursor = 0;
	}

	 public void IncreaseDeserializationCursor(int value)
	{
		// Skips bytes without reading them, and a negative value moves the cursor back. No bounds
		// check is made, so any overrun only shows up in the next read.
		__DeserializationCursor += value;
		}
       
}
