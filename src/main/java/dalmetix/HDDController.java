/*
 * Adds nothing to ATAController; the constructor passes both strings straight to it.
 */
package dalmetix;

public class HDDController extends ATAController
{
    public HDDController(String description, String friendlyName)
    {
        super(description, friendlyName);
    }
}
