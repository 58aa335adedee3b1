package talvodor.Communication;

/**
 * Data value.
 */
public final class DataValue
{
    /**
     * Data type
     */
    private final Class __Type;

    /**
     * Data name
     */
    private final String __Name;

    /**
     * Data value
     */
    private final Object __Value;

    /**
     * Reference identifier
     */
    private int __ReferenceId;

    /**
     * Initializes a new instance of {@link DataValue}
     *
     * @param type Data type
     * @param name Data name
     * @param value Data value
     */
    public DataValue(Class type, String name, Object value)
    {
        if (name == null)
        {
            throw new IllegalArgumentException("name");
        }

        if (type == null)
        {
            // The message says "aclass" although the parameter is named type.
            throw new IllegalArgumentException("aclass");
        }

        __Type = type;
        __Name = name;
        __Value = value;
    }

    /**
     * Initializes a new instance of {@link DataValue}
     *
     * @param type Data type
     * @param name Data name
     * @param value Data value
     * @param referenceId Reference identifier
     */
    public DataValue(Class type, String name, Object value, int referenceId)
    {
        this(type, name, value);
        // Set after the delegated constructor runs. With the three-argument form the id stays 0,
        // which then takes part in equality.
        __ReferenceId = referenceId;
    }


    /**
     * Gets data type
     *
     * @return Data type
     */
    public Class GetType()
    {
        return __Type;
    }

    /**
     * Gets data name
     *
     * @return Data name
     */
    public String GetName()
    {
        return __Name;
    }

    /**
     * Gets data value
     *
     * @return Data value
     */
    public Object GetValue()
    {
        return __Value;
    }

    /**
     * Gets reference identifier
     *
     * @return Rereference identifier
     */
    public int GetReferenceId()
    {
        return __ReferenceId;
    }

    @Override
    // Override the equals method to compare DataValues
    public boolean equals(Object obj)
    {
        if (obj == null) {
            return false;
        }
        
        if (getClass() != obj.getClass()) {
            return false;
        }
        
        final DataValue other = (DataValue) obj;
        
        // Class objects are compared by identity or equals; the type is never null after
        // construction.
        if (this.__Type != other.__Type && (this.__Type == null || !this.__Type.equals(other.__Type))) 
        {
            return false;
        }
        
        if ((this.__Name == null) ? (other.__Name != null) : !this.__Name.equals(other.__Name)) 
        {
            return false;
        }
        
        // Nested DataValue arrays are compared element by element, recursing through equals,
        // because arrays themselves only compare by identity. Arrays of any other type fall to the
        // branch below and are equal only if they are the same array.
        if (this.__Value instanceof DataValue[] && other.__Value instanceof DataValue[]) 
        {
            DataValue[] valuesA = (DataValue[])this.__Value;
            DataValue[] valuesB = (DataValue[])other.__Value;
            
            if (valuesA.length != valuesB.length) 
            {
                return false;
            }
            
            for (int i = 0; i < valuesA.length; i++) {
                if (!valuesA[i].equals(valuesB[i])) {
                    return false;
                }
            }
        }
        else 
        {
            if (this.__Value != other.__Value && (this.__Value == null || !this.__Value.equals(other.__Value)))
            {
                return false;
            }
        }
        
        if (this.__ReferenceId != other.__ReferenceId) 
        {
            return false;
        }
        
        return true;
             
    }

    @Override
    // Override the hashcode method
    public int hashCode()
    {
       // Every instance returns the same constant, which keeps hashCode consistent with equals.
       // The cost is that all DataValues land in one hash bucket.
       int hash = 3;
       return hash;
    }
}
