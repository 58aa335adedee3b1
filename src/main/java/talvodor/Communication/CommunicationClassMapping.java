package talvodor.Communication;

import talvodor.Common.TalvodorLogger;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * Communication class maping class
 */
public class CommunicationClassMapping {

    public static final String ARRAY_BRACKETS = "[]";
    private static final String MAPPING_ERROR_MESSAGE = "Error: Name duplication of class mapping";
    /**
     * Not read anywhere in this class.
     */
    private static int __ForNameCounter = 0;
    private static ArrayList<ClassMapping> __classMappings;
    private static ArrayList<String> __simpleTypes = new ArrayList<String>();
    /**
     * Created empty in the static block and not filled or read by any method here.
     */
    private static Hashtable<String,Class> __NameToClassMap;
    static {
        // Holds both primitive names such as "int" and wrapper names such as "java.lang.Integer",
        // so IsSimpleType(String) accepts either form. String, Date and BigDecimal count as simple
        // too.
        __simpleTypes.add(String.class.getName());
        __simpleTypes.add(Long.TYPE.getName());
        __simpleTypes.add(Short.TYPE.getName());
        __simpleTypes.add(Integer.TYPE.getName());
        __simpleTypes.add(Byte.TYPE.getName());
        __simpleTypes.add(Double.TYPE.getName());
        __simpleTypes.add(Float.TYPE.getName());
        __simpleTypes.add(Date.class.getName());
        __simpleTypes.add(BigDecimal.class.getName());
        __simpleTypes.add(Character.TYPE.getName());
        __simpleTypes.add(Boolean.TYPE.getName());

        __simpleTypes.add(Long.class.getName());
        __simpleTypes.add(Short.class.getName());
        __simpleTypes.add(Integer.class.getName());
        __simpleTypes.add(Byte.class.getName());
        __simpleTypes.add(Double.class.getName());
        __simpleTypes.add(Float.class.getName());
        __simpleTypes.add(Character.class.getName());
        __simpleTypes.add(Boolean.class.getName());

    }

    static {
        // The list must exist before AddClassMapping runs, since that method scans it for
        // duplicates.
        __classMappings = new ArrayList<ClassMapping>();
        try {
            // Each server name and client name must be unique across both sides of every pair.
            // AddClassMapping throws on a clash, which skips the pairs after it; the error is only
            // logged and the class still loads.
            AddClassMapping("dalmetix.ATAStatus", "DalmeTix.ATAStatus");
            AddClassMapping("dalmetix.ATARegisters", "DalmeTix.ATARegisters");

            AddClassMapping("dalmetix.Enums.IDERegister", "DalmeTix.IDERegister");
            AddClassMapping("dalmetix.Enums.ATADeviceLocation", "DalmeTix.ATADeviceLocation");
            AddClassMapping("dalmetix.Enums.DataDirection", "DalmeTix.DataDirection");
            AddClassMapping("dalmetix.Enums.ATAResult", "DalmeTix.ATAResult");
            AddClassMapping("dalmetix.Enums.FillType", "DalmeTix.FillType");
            AddClassMapping("dalmetix.Enums.HashType", "NetFSTools.HashType");
            AddClassMapping("dalmetix.Enums.MediaScanType", "DalmeTix.MediaScanType");
        } catch (CommunicationException ex) {
           TalvodorLogger.WriteError(ex);
        }

        __NameToClassMap = new Hashtable<String, Class>();
    }

    /**
     * Adds class mapping
     *
     * @param serverName Server class name
     * @param clientName Client class name
     * @throws CommunicationException
     */
    private static void AddClassMapping(String serverName, String clientName) throws CommunicationException {
        // checking for name duplication
        for (ClassMapping classMapping : __classMappings) {
            // A name is checked against both columns, so the same string can never be a server
            // name in one pair and a client name in another. This keeps lookups in either
            // direction from being ambiguous.
            if (classMapping.GetServerName().equals(serverName) || classMapping.GetClientName().equals(serverName))
               throw new CommunicationException(MAPPING_ERROR_MESSAGE + " - '" + serverName + "'");

            if (classMapping.GetClientName().equals(clientName) || classMapping.GetServerName().equals(clientName))
               throw new CommunicationException(MAPPING_ERROR_MESSAGE + " - '" + clientName + "'");
        }

        ClassMapping newMapping = new ClassMapping(serverName, clientName);
        __classMappings.add(newMapping);
    }


    /**
     * Looks through serever names for client name
     *
     * @param clientClassName Client class name
     * @return Server class name
     */
    public static String GetServerClassName(String clientClassName) {

        if (clientClassName == null || clientClassName.length() == 0)
            throw new IllegalArgumentException("clientClassName");

        String result = null;

        // Simple types and arrays of simple types keep the same name on both sides, as in
        // GetClientClassName.
        if (IsArrayOfSimpleType(clientClassName) || IsSimpleType(clientClassName))
            result = clientClassName;
        else {

            for (ClassMapping classMapping : __classMappings) {

                if (classMapping.GetClientName().equals(clientClassName)) {
                   result = classMapping.GetServerName();
                   break;
                } else {
                   // Arrays are matched by adding "[]" to a mapped name. For example
                   // "DalmeTix.FillType[]" maps to "dalmetix.Enums.FillType[]".
                   String arrayClassName = classMapping.GetClientName() + ARRAY_BRACKETS;

                   if (arrayClassName.equals(clientClassName)) {
                      result = classMapping.GetServerName() + ARRAY_BRACKETS;
                      break;
                   }
                }
            }

        }


        // Null means the name is neither simple nor mapped.
        return result;
    }

    /**
     * Looks through client names for server name
     *
     * @param serverClassName Server class name
     * @return Client class name
     */
    public static String GetClientClassName(String serverClassName) {
        if (serverClassName == null || serverClassName.length() == 0)
            throw new IllegalArgumentException("serverClassName");

        String result = null;

        // Simple types and arrays of simple types pass through unchanged. Only mapped names and
        // their one-level arrays are translated; anything else gives null.
        if (IsArrayOfSimpleType(serverClassName) || IsSimpleType(serverClassName))
            result = serverClassName;
        else {
            for (ClassMapping classMapping : __classMappings) {
                if (classMapping.GetServerName().equals(serverClassName)) {
                    result = classMapping.GetClientName();
                    break;
                } else {
                    String arrayClassName = classMapping.GetServerName() + ARRAY_BRACKETS;
                    if (arrayClassName.equals(serverClassName)) {
                        result = classMapping.GetClientName() + ARRAY_BRACKETS;
                        break;
                    }
                }
            }


        }

        return result;
    }

    /**
     * Checks if client names contains specified entry
     *
     * @param clientClassName Client class name
     * @return Indicating if client names contains specified entry
     */
    public static boolean HasClientClassName(String clientClassName) {
        if (clientClassName == null || clientClassName.length() == 0) {
            throw new IllegalArgumentException("clientClassName");
         }
         if (IsSimpleType(clientClassName) || IsArrayOfSimpleType(clientClassName)) {
            return true;
        } 

         for (ClassMapping classMapping : __classMappings) {
            String arrayClassMapping = classMapping.GetClientName() + ARRAY_BRACKETS;
            if (classMapping.GetClientName().equals(clientClassName) || arrayClassMapping.equals(clientClassName)) {
               return true;
            }
        }
        return false;
    }

    /**
     * Checks if server names contains specified entry
     *
     * @param serverClassName Server class name
     * @return Indicating if server names contains specified entry
     */
    public static boolean HasServerClassName(String serverClassName) {
        if (serverClassName == null || serverClassName.length() == 0)
            throw new IllegalArgumentException("serverClassName");

        if (IsSimpleType(serverClassName) || IsArrayOfSimpleType(serverClassName))
            return true;

        for (ClassMapping classMapping : __classMappings) {
            String arrayClassMapping = classMapping.GetServerName() + ARRAY_BRACKETS;
            if (classMapping.GetServerName().equals(serverClassName) || arrayClassMapping.equals(serverClassName))
                    return true;
        }

        return false;
    }

    /**
     * Checks if its simple type
     *
     * @param type Type not to check if its simple
     * @return Flag indicating if its simple tyoe
     */
    public static boolean IsSimpleType(Class type) {
        if (type == null)
            throw new IllegalArgumentException("type");

        // The same list as the string overload, so both agree.
        return IsSimpleType(type.getName());
    }

    /**
     * Checks if its simple type
     *
     * @param typeName Type not to check if its simple
     * @return Flag indicating if its simple tyoe
     */
    public static boolean IsSimpleType(String typeName) {
        if (typeName == null || typeName.length() == 0)
            throw new IllegalArgumentException("typeName");

        return __simpleTypes.contains(typeName);
    }

    /**
     * Checks if its array of simple type
     *
     * @param typeName Type not to check if its array of simple
     * @return Flag indicating if its array of simple tyoe
     */
    public static boolean IsArrayOfSimpleType(String typeName) {
        if (typeName == null || typeName.length() == 0)
            throw new IllegalArgumentException("typeName");

        if (typeName.endsWith(ARRAY_BRACKETS)) {
            // Strips one trailing "[]" before the check. For example "int[][]" becomes "int[]",
            // which is not in the list, so it gives false.
            typeName = typeName.substring(0, typeName.length() - ARRAY_BRACKETS.length());
            return IsSimpleType(typeName);
        }

        return false;
    }

    /**
     * Checks if its object type
     *
     * @param type Type not to check
     * @return Flag indicating if its object tyoe
     */
    public static boolean IsObjectType(Class type) {
        if (type == null)
            throw new IllegalArgumentException("type");

        // True for any class that is not an array, a simple-type name, a String or an enum. Every
        // class is assignable to Object, so that first test never rules anything out.
        return Object.class.isAssignableFrom(type) && !type.isArray() &&
            !IsSimpleType(type.getName()) && !String.class.isAssignableFrom(type)
            && !Enum.class.isAssignableFrom(type);

    }

    /**
     * Gets server class name by client class name
     *
     * @param clientClassName Client class name
     * @return Server class
     * @throws ClassNotFoundException
     */
    public static Class GetServerClass(String clientClassName) throws ClassNotFoundException {
        if (clientClassName == null || clientClassName.length() == 0)
             throw new IllegalArgumentException("clientClassName");

        Class result = null;

        // The brackets are stripped before the lookup, so an array name resolves to its element
        // class rather than an array class. For example "DalmeTix.FillType[]" resolves to the
        // class dalmetix.Enums.FillType.
        if (clientClassName != null && clientClassName.endsWith(ARRAY_BRACKETS))
           clientClassName = clientClassName.substring(0, clientClassName.length() - ARRAY_BRACKETS.length());

        String className = GetServerClassName(clientClassName);

        // An unmapped name gives a null class name, which is no class.
        if (className == null)
            throw new ClassNotFoundException(clientClassName);
        result = Class.forName(className);

        return result;
    }

}
