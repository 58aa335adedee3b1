/*
 * Finds the ATA controllers present and returns them as an array.
 */
package dalmetix.System;

import dalmetix.ATAController;

public interface IRecognizer
{
    ATAController[] FindDrives();
}
