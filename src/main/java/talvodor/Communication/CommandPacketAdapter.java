/*
 * Converts between CommandPacket and DataPacket by reflection. Outgoing, each parameter becomes a
 * DataValue tree named after its class: types that CommunicationClassMapping.IsObjectType accepts
 * are split into named fields, and arrays into unnamed elements. Incoming, ToObject rebuilds each
 * tree, creating objects through their no-argument constructor and setting fields matched by name.
 * The command name, the controller, channel and device indexes, and the exception flag are copied
 * across unchanged.
 */
package talvodor.Communication;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * Turns CommandPackets into DataPackets for the formatter and back. Objects travel as their
 * instance fields, arrays as their elements, enums by name.
 */
class CommandPacketAdapter
{
    /**
     * Name given to array elements, which are placed by position rather than by name.
     */
    private static final String NO_NAME = "";

    /**
     * Instance fields of the class and its superclasses, superclass fields first.
     */
    private ArrayList<Field> GetInstanceFields(Class type)
    {
        // Recursing before adding this class's own fields puts inherited fields first in the list.
        ArrayList<Field> result = new ArrayList<Field>();
        if (type.getSuperclass() != null)
            result.addAll(GetInstanceFields(type.getSuperclass()));

        for (Field field : type.getDeclaredFields())
        {
            if (!Modifier.isStatic(field.getModifiers()))
            {
                // setAccessible lets get and set reach private fields such as __Registers.
                field.setAccessible(true);
                result.add(field);
            }
        }
        return result;
    }

    private DataValue ToDataValue(Object value, String name) throws IllegalAccessException
    {
        // A null parameter (an exception without a message) goes as an empty string value.
        if (value == null)
            return new DataValue(String.class, name, null);

        // For example, an ATARegisters becomes a DataValue of that type holding two children:
        // __Registers, itself split into one element per byte, and __RegMask.
        Class type = value.getClass();
        if (type.isArray())
        {
            DataValue[] elements = new DataValue[Array.getLength(value)];
            for (int i = 0; i < elements.length; i++)
                elements[i] = ToDataValue(Array.get(value, i), NO_NAME);
            return new DataValue(type, name, elements);
        }

        if (CommunicationClassMapping.IsObjectType(type))
        {
            ArrayList<DataValue> fields = new ArrayList<DataValue>();
            for (Field field : GetInstanceFields(type))
                fields.add(ToDataValue(field.get(value), field.getName()));
            return new DataValue(type, name, fields.toArray(new DataValue[0]));
        }

        // Values that are neither arrays nor types IsObjectType accepts are carried as they are.
        return new DataValue(type, name, value);
    }

    @SuppressWarnings("unchecked")
    private Object ToObject(DataValue dataValue) throws ReflectiveOperationException
    {
        Class type = dataValue.GetType();
        Object value = dataValue.GetValue();

        // The formatter gives enum values as their constant names.
        if (value instanceof String && type.isEnum())
            return Enum.valueOf(type, (String)value);

        // Leaf values and nulls are returned unchanged; only a DataValue[] value needs rebuilding.
        if (!(value instanceof DataValue[]))
            return value;

        DataValue[] values = (DataValue[])value;
        if (type.isArray())
        {
            // The array is built from the declared component type, so Array.set unboxes elements
            // into a byte[] or other primitive array.
            Object result = Array.newInstance(type.getComponentType(), values.length);
            for (int i = 0; i < values.length; i++)
                Array.set(result, i, ToObject(values[i]));
            return result;
        }

        // Object types need a no-argument constructor, which may be private. Without one,
        // NoSuchMethodException leaves TransformToCommandPacket.
        Constructor constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object result = constructor.newInstance();
        for (DataValue fieldValue : values)
        {
            // Each incoming value is compared with every instance field name. A name with no
            // matching field is ignored, and a name that a superclass and a subclass field share
            // sets both.
            for (Field field : GetInstanceFields(type))
            {
                if (field.getName().equals(fieldValue.GetName()))
                    field.set(result, ToObject(fieldValue));
            }
        }
        return result;
    }

    DataPacket TransformToDataPacket(CommandPacket command)
    {
        if (command == null)
            throw new IllegalArgumentException("command");

        DataValue[] dataValues = new DataValue[command.Parameters().length];
        try
        {
            for (int i = 0; i < dataValues.length; i++)
            {
                Object parameter = command.Parameters()[i];
                // Each parameter is named after its runtime class. A null is named after String,
                // matching the String type ToDataValue gives it.
                String name = parameter == null ? String.class.getName() : parameter.getClass().getName();
                dataValues[i] = ToDataValue(parameter, name);
            }
        }
        catch (IllegalAccessException ex)
        {
            // Reflection failures leave as an unchecked exception, so this method declares no
            // checked one.
            throw new UnsupportedOperationException(ex);
        }

        return new DataPacket(command.CommandName(), command.ControllerIndex(), command.ChannelIndex(),
            command.DeviceIndex(), command.IsException(), dataValues);
    }

    CommandPacket TransformToCommandPacket(DataPacket dataPacket) throws ReflectiveOperationException
    {
        if (dataPacket == null)
            throw new IllegalArgumentException("dataPacket");

        Object[] parameters = new Object[dataPacket.DataValues().length];
        for (int i = 0; i < parameters.length; i++)
            parameters[i] = ToObject(dataPacket.DataValues()[i]);

        return new CommandPacket(dataPacket.CommandName(), dataPacket.ControllerIndex(), dataPacket.ChannelIndex(),
            dataPacket.DeviceIndex(), dataPacket.IsException(), parameters);
    }
}
