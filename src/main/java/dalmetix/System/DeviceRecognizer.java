package dalmetix.System;

import dalmetix.ATAController;

/**
 * HDD devices recognizing.
 */
public final class DeviceRecognizer
{    
    // 1. Private fields
    // Device access implemented pointer.
    IRecognizer __Recognizer;
    
    // 2. Constructors
    /**
     * Creates new instance of {@link DeviceRecognizer}. 
     */
    public DeviceRecognizer()
    {
        // Always uses the Linux implementation regardless of the running platform.
        __Recognizer = new LinuxRecognizer();
    }
    
    // 3. Public methods
    /**
     * Finds ATA devices on the computer.
     * 
     * @return array of found device
     */
    public ATAController[] Find()
    {
        return __Recognizer.FindDrives();
    }
}
