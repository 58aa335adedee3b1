package talvodor.Communication;

/**
 * Pair of a server class name and the client's name for the same class.
 */
class ClassMapping
{
    private final String __ServerName;
    private final String __ClientName;

    /**
     * Both names are kept as given, with no check or conversion between them.
     */
    ClassMapping(String serverName, String clientName)
    {
        __ServerName = serverName;
        __ClientName = clientName;
    }

    String GetServerName()
    {
        return __ServerName;
    }

    String GetClientName()
    {
        return __ClientName;
    }
}
