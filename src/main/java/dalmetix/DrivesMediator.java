/*
 * Routes low-level ATA channel calls and SCSI-style sector commands to whichever device is
 * currently selected, and in disk-to-disk copy mode it mirrors each sector read onto a fixed
 * target disk. The constructor asks a LinuxRecognizer for all controllers and makes the master of
 * the first channel the current device. It also requires a controller whose friendly name contains
 * "SATA" and that has at least two channels, because the copy target is always read from that
 * controller's second channel. Register, status, identify and reset calls go to the current
 * device's channel after null checks. Sector and scan calls cast the current device to ISCSI or
 * ATADisk. The only mutable state is __CurrentDevice, set at construction and by SelectDevice,
 * plus the device objects that IdentifyDevice may swap inside a channel.
 */
package dalmetix;

import dalmetix.Enums.ATADeviceLocation;
import dalmetix.Enums.DataDirection;
import dalmetix.Enums.FillType;
import dalmetix.Enums.HashType;
import dalmetix.Enums.IDERegister;
import dalmetix.Enums.MediaScanType;
import dalmetix.Enums.SCSIResult;
import dalmetix.System.IRecognizer;
import dalmetix.System.LinuxRecognizer;

import talvodor.Common.CommonConstants;
import talvodor.Common.TalvodorLogger;
import talvodor.Common.Helper;

import java.util.ArrayList;
import java.util.Arrays;

public final class DrivesMediator  implements IATAChannel, ISCSI {

    private IRecognizer __DeviceRecognizer;
    private ATAController[] __Controllers;
    private final ATAController __SATAController;    
    private ATADevice __CurrentDevice = null;

    public DrivesMediator() {
        __DeviceRecognizer = new LinuxRecognizer();
        __Controllers = __DeviceRecognizer.FindDrives();
        SetFirstDeviceAsCurrent();
        __SATAController = GetSATAController();
        if (__SATAController == null){
            throw new UnsupportedOperationException("DrivesMediator(): __SATAController == null");
        }
        // The check rejects one channel as well as zero, since GetTargetDisk reads channel index 1
        // and needs a second channel to exist.
        if (__SATAController.Channels().size() <= 1){
            throw new UnsupportedOperationException("DrivesMediator(): __SATAController.Channels().size() < 1");
        }
    }        
    
    private ATAChannel Channel(){
        if (__CurrentDevice == null) {
            return null;
        }       
        return __CurrentDevice.Channel();
    }
    
    /**
     * Returns the first controller in recognizer order that has more than one channel and "SATA"
     * in its friendly name, or null when none matches.
     */
    private ATAController GetSATAController(){
        for (ATAController item: __Controllers){
            if (item.Channels().size() > 1 && item.FriendlyName().contains("SATA")){
                return item;
            }                
        } 

        return null;
    }
    
    private ATADisk GetTargetDisk(){
        // The target is always the first device on the SATA controller's second channel; if that
        // slot holds a device other than an ATADisk, the cast throws ClassCastException.
        ATADisk result = (ATADisk)(__SATAController.Channels().get(1).Devices()[0]);
        return result;
    }
    
    /**
     * Writes the decimal text of each block's LBA at the start of that block and leaves the rest
     * of the block untouched, which is zeros for a fresh array. For example, LBA=100, LBCount=3
     * and bytesPerLB=512 put "100" at offset 0, "101" at 512 and "102" at 1024. The getBytes
     * overload used copies only the low byte of each char, which is enough for digits.
     */
    private void FillByteDataWithLBANumber(byte[] byteData, long LBA, int LBCount, int bytesPerLB){
        int sectorNumber;
        
        for (int i = 0; i < LBCount; i++) {                  
            sectorNumber = bytesPerLB * i;
            String stringLBA = Long.toString(LBA + i);
            stringLBA.getBytes(0, stringLBA.length(), byteData, sectorNumber);
        }        
    }
    
    private void SetFirstDeviceAsCurrent(){
        // With no controllers, or no channels on the first one, __CurrentDevice stays null and the
        // null-checked methods below report that the device or channel is not identified.
        if (!(__Controllers.length > 0 && __Controllers[0].Channels().size() > 0)){
            return;
        }   
        
        ATAChannel firstChannel = __Controllers[0].Channels().get(0);
        ATADevice device = firstChannel.MasterDevice();
        if (device != null){
            __CurrentDevice = device;
        }         
    }  
    
    /**
     * Runs after every ReadSectors and ReadSectorsTimeout. It does nothing unless the source disk
     * is in copy mode, and a source in copy mode requires the target to be in copy mode too, or it
     * throws.
     */
    private void WriteSectorsToTargetDiskIfNeeded(SCSIResult readingResult, ATADisk disk, long LBA, int LBCount, int bytesPerLB) throws ATADeviceException{
        if (!disk.IsInDiskToDiskCopyMode()){
            return;
        }
        
        ATADisk targetDisk = GetTargetDisk();
        if (!targetDisk.IsInDiskToDiskCopyMode()){
            throw new UnsupportedOperationException("WriteSectorsToTargetDiskIfNeeded(): !targetDisk.IsInDiskToDiskCopyMode()");
        }
        
        // A failed read of a multi-sector block, while the target is calculating a checksum, drops
        // that block from the target's pending writes. Every other case is written. For example, a
        // failed read with LBCount=8 and checksum on is removed, while a failed read with
        // LBCount=1 still reaches WriteSectors.
        if (!readingResult.equals(SCSIResult.scsiOk) && targetDisk.IsChecksumBeingCalculated() && LBCount > 1){
            targetDisk.RemoveBlockFromSectorsToWrite(LBA, LBCount);
        }
        else {
            // An empty buffer is passed, so this call carries no sector data of its own; the
            // target is always addressed as master with control 0.
            targetDisk.WriteSectors(new byte[0], (byte)0, ATADeviceLocation.dlMaster, LBA, LBCount, (byte)0, bytesPerLB);  
        }          
    }

    /**
     * Rebuilds the device object for a channel slot after an identify command, but only when the
     * returned identify data differs from what the current object holds. This assumes the slot
     * already holds a device, since oldDevice is dereferenced right away.
     */
    private void SetIdentifiedDeviceIfNew(ATADeviceLocation location, ATAChannel channel, ATAIdentifyStatusWithData result) 
            throws UnsupportedOperationException{
        ATADevice oldDevice;
        if (location.equals(ATADeviceLocation.dlMaster)) {
            oldDevice = channel.MasterDevice();
        } else {
            oldDevice = channel.SlaveDevice();
        }

        if (Arrays.equals(oldDevice.IdentifyData(), result.DeviceInfo())) {
            return;
        }

        ATADevice newDevice = null;

        switch (result.Status()) {
            case idsDiskDetected:
                oldDevice.Stop();
                // A new ATADisk reuses the old OS device id. If the old object was in copy mode,
                // the new one re-enters it with pattern "00", no checksum and MD5.
                newDevice = new ATADisk(channel, location, oldDevice.OSDeviceId(), result.DeviceInfo());
                if (oldDevice.IsInDiskToDiskCopyMode()){
                    newDevice.InitializeDiskToDiskCopying("00", false, HashType.htMD5);                    
                }
                
                break;
            case idsCDROMDetected:
                // Unlike the disk and not-detected branches, the old device is not stopped before
                // being replaced here.
                newDevice = new ATAUnknownDevice(channel, location, oldDevice.OSDeviceId());
                Throwable t = new Throwable("ATAUnknownDevice was set");
                talvodor.Common.TalvodorLogger.WriteWarning(t);
                break;
            // A timeout or abort leaves newDevice null, so the slot keeps its old object
            // unchanged.
            case idsTimeoutOrAbort:
                break;
            case idsNotDetected:
                oldDevice.Stop();
                newDevice = new ATAUnknownDevice(channel, location, oldDevice.OSDeviceId());
                break;
            default:
                TalvodorLogger.WriteCritical("Unsupported value  of ATAIdentifyStatus: " + result.Status().toString());
                throw new UnsupportedOperationException(result.Status().toString());
        }
        
        if (newDevice == null){
            return;
        }
        
        // The swap happens only when the new object's identify data differs from the old one's;
        // otherwise the old object stays in place and just takes the new data.
        if (!Arrays.equals(oldDevice.IdentifyData(), newDevice.IdentifyData())) {
            if (location.equals(ATADeviceLocation.dlMaster)) {
                channel.SetMasterDevice(newDevice);
            } else {
                channel.SetSlaveDevice(newDevice);
            }
            oldDevice.Uninstall();
        } else {
            oldDevice.UpdateIdentifyData(newDevice.IdentifyData());
        }
        
    }      
    
    /**
     * The indices are signed bytes. Only the upper bounds of channel and device are checked here,
     * and controllerIndex indexes the array directly.
     */
    public void SelectDevice(byte controllerIndex, byte channelIndex, byte deviceIndex) {
        ArrayList<ATAChannel> channels = __Controllers[controllerIndex].Channels();
        
        if (channelIndex >= channels.size()){
            throw new IllegalArgumentException("Wrong selection of channel: Channel=" + channelIndex);
        }
        
        ATAChannel selectedChannel = channels.get(channelIndex);
        
        if (deviceIndex >= selectedChannel.Devices().length){
            throw new IllegalArgumentException("Wrong selection of device:  Device=" + deviceIndex);
        }
        
        // Reads the channel's __Devices field directly, while the bound check above used
        // Devices().
        __CurrentDevice = selectedChannel.__Devices[deviceIndex];        
    }

    /**
     * Returns the internal array itself, so callers see the same controller objects this class
     * routes to.
     */
    public ATAController[] GetControllers() {
        return __Controllers;
    }
    
    /**
     * Neither abort method checks __CurrentDevice, so both throw NullPointerException when no
     * device is current.
     */
    public void AbortOperation() {
        __CurrentDevice.AbortCurrentOperation();
    }

    public void CancelAbortOperation() {
        __CurrentDevice.CancelAbortCurrentOperation();
    }    

    /**
     * This and the following channel methods share one pattern: validate the arguments, resolve
     * the current device's channel, and forward the call.
     */
    @Override
    public ATAStatus GetStatusForMonitor(ATADeviceLocation location) {
        if (location == null){throw new IllegalArgumentException("location");}
        
        ATAChannel channel = Channel();
        if (channel == null) {throw new IllegalArgumentException("Current channel is not identified");}
        
        return channel.GetStatusForMonitor(location);
    }

    @Override
    public ATAIdentifyStatusWithData IdentifyDevice(ATADeviceLocation location, int timeout) {        
        if (location == null){throw new IllegalArgumentException("location");}
        
        ATAChannel channel = Channel();        
        if (channel == null) {throw new IllegalArgumentException("Current channel is not identified");}
        
        // Identifying can replace the device object in the channel, but __CurrentDevice is not
        // updated here and still refers to the object it held before.
        ATAIdentifyStatusWithData result = channel.IdentifyDevice(location, timeout);
        SetIdentifiedDeviceIfNew(location, channel, result);
               
        return result;
    }

    @Override
    public ATAResultWithData ProcessATACommand(ATARegisters regs, byte[] byteData, 
            DataDirection direction, int rdyTimeout, int transferSize) 
    {              
        if (direction == null){throw new IllegalArgumentException("direction");}
        
        // Only outbound transfers need a buffer; for other directions, byteData may be null and is
        // passed on as is.
        if (direction.equals(DataDirection.ddOut) && byteData == null){
            throw new IllegalArgumentException("direction.equals(DataDirection.ddOut) && byteData == null");
        }
        
        if (regs == null){throw new IllegalArgumentException("regs");}
        ATAChannel channel = Channel();
        if (channel == null) {throw new IllegalArgumentException("Current channel is not identified");}
        
        return channel.ProcessATACommand(regs, byteData, direction, rdyTimeout, transferSize);
    }

    @Override
    public byte ReadB(IDERegister reg) {
        if (reg == null){throw new IllegalArgumentException("reg");}
        ATAChannel channel = Channel();
        if (channel == null) {throw new IllegalArgumentException("Current channel is not identified");}
        return channel.ReadB(reg);        
    }

    @Override
    public ATAResultWithData ReadSectorDirect() {        
        ATAChannel channel = Channel();
        if (channel == null) {throw new IllegalArgumentException("Current channel is not identified");}
        return channel.ReadSectorDirect();
    }
    

    @Override
    public ATAStatus ReadStatus(ATADeviceLocation location) {
        if (location == null){throw new IllegalArgumentException("location");}
        ATAChannel channel = Channel();
        if (channel == null) {throw new IllegalArgumentException("Current channel is not identified");}
        return channel.ReadStatus(location);    
    }

    @Override
    public ATAStatus ReadStatusImmediate(ATADeviceLocation location) {
        if (location == null){throw new IllegalArgumentException("location");}
        ATAChannel channel = Channel();
        if (channel == null) {throw new IllegalArgumentException("Current channel is not identified");}
        return channel.ReadStatusImmediate(location);
    }    

    @Override
    public short ReadW(IDERegister reg, ATADeviceLocation location) {
        if (location == null){throw new IllegalArgumentException("location");}
        if (reg == null){throw new IllegalArgumentException("reg");}
        ATAChannel channel = Channel();
        if (channel == null) {throw new IllegalArgumentException("Current channel is not identified");}
        return channel.ReadW(reg, location);
     }

    @Override
    public void Reset(ATADeviceLocation location){
        if (location == null){throw new IllegalArgumentException("location");}
        ATAChannel channel = Channel();
        if (channel == null) {throw new IllegalArgumentException("Current channel is not identified");}
        channel.Reset(location);
    }    

    @Override
    public void WriteB(IDERegister reg, byte value){
        if (reg == null){throw new IllegalArgumentException("reg");}
        ATAChannel channel = Channel();
        if (channel == null) {throw new IllegalArgumentException("Current channel is not identified");}
        channel.WriteB(reg, value);        
    }
    
    @Override
    public int WriteSectorDirect(byte[] data){
        if (data == null){
            throw new IllegalArgumentException("data");
        }
        
        ATAChannel channel = Channel();
        if (channel == null){
            throw new IllegalArgumentException("Current channel is not identified");
        }
        
        return channel.WriteSectorDirect(data);
        
    }

    @Override
    public void WriteW(IDERegister reg, short value){
        if (reg == null){throw new IllegalArgumentException("reg");}
        
        ATAChannel channel = Channel();
        if (channel == null) {throw new IllegalArgumentException("Current channel is not identified");}
        
        channel.WriteW(reg, value);        
    }

    @Override
    public byte[] Inquiry(byte LUN, ATADeviceLocation location, byte pageCode, short allocationLength, byte control) 
            throws ATADeviceException {
        if (location == null){throw new IllegalArgumentException("location");}
        // Casting null yields null, so the following check still catches a missing device; a
        // current device that does not implement ISCSI throws ClassCastException at the cast
        // instead.
        ISCSI scsi = (ISCSI)__CurrentDevice;
        if (scsi == null) {throw new IllegalArgumentException("Current device is not identified");}
        byte[] result = scsi.Inquiry(LUN, location, pageCode, allocationLength, control);
        return result;
    }

    @Override
    public SCSIResultWithData ReadCapacity(byte LUN, ATADeviceLocation location, byte control, long LBA) 
            throws ATADeviceException {
        if (location == null){throw new IllegalArgumentException("location");}
        ISCSI scsi = (ISCSI)__CurrentDevice;
        if (scsi == null) {throw new IllegalArgumentException("Current device is not identified");}
        SCSIResultWithData result = scsi.ReadCapacity(LUN, location, control, LBA);
        return result;

    }

    @Override
    public SCSIResultWithData ReadSectors(byte LUN, ATADeviceLocation location, long LBA, int LBCount, byte control, int bytesPerLB) 
            throws ATADeviceException {
        if (location == null){throw new IllegalArgumentException("location");}
        // ReadSectors and ReadSectorsTimeout need an ATADisk, because after the read the result
        // status decides whether the block is mirrored to or dropped from the target.
        ATADisk disk = (ATADisk)__CurrentDevice;
        if (disk == null) {throw new IllegalArgumentException("Current device is not identified");}
        SCSIResultWithData result = disk.ReadSectors(LUN, location, LBA, LBCount, control, bytesPerLB);  
        WriteSectorsToTargetDiskIfNeeded(result.SCSIResult(), disk, LBA, LBCount, bytesPerLB);
        return result;
    }

    @Override
    public SCSIResultWithData ReadSectorsTimeout(byte LUN, ATADeviceLocation location, long LBA, int LBCount, byte control, int bytesPerLB, int timeOut) 
            throws ATADeviceException {
        if (location == null){throw new IllegalArgumentException("location");}
        ATADisk disk = (ATADisk)__CurrentDevice;
        if (disk == null) {throw new IllegalArgumentException("Current device is not identified");}
        SCSIResultWithData result = disk.ReadSectorsTimeout(LUN, location, LBA, LBCount, control, bytesPerLB, timeOut);  
        WriteSectorsToTargetDiskIfNeeded(result.SCSIResult(), disk, LBA, LBCount, bytesPerLB);
        return result;
    }
    
    /**
     * Unlike ReadSectorsTimeout, a re-read is never mirrored to the target disk.
     */
    public SCSIResultWithData ReReadSectorsTimeout(byte LUN, ATADeviceLocation location, long LBA, int LBCount, byte control, int bytesPerLB, int timeOut) 
            throws ATADeviceException {
        if (location == null){throw new IllegalArgumentException("location");}
        ATADisk disk = (ATADisk)__CurrentDevice;
        if (disk == null) {throw new IllegalArgumentException("Current device is not identified");}
        SCSIResultWithData result = disk.ReReadSectorsTimeout(LUN, location, LBA, LBCount, control, bytesPerLB, timeOut);  
        return result;
    }        
    
    /**
     * No null check on the device or on location; a missing current device makes the call throw
     * NullPointerException.
     */
    public boolean PlanReadingInCache(byte LUN, ATADeviceLocation location, long LBA, int LBCount, byte control, int bytesPerLB)  {
        ATADisk ataDisk = (ATADisk) __CurrentDevice;
        boolean result = ataDisk.PlanReadingInCache(LUN, location, LBA, LBCount, control, bytesPerLB);
        return result;
    }
    
    
    @Override
    public SCSIResultWithData VerifySectors(byte LUN, ATADeviceLocation location, long LBA, int LBCount, byte control) 
            throws ATADeviceException {
        if (location == null){throw new IllegalArgumentException("location");}
        ISCSI scsi = (ISCSI)__CurrentDevice;
        if (scsi == null) {throw new IllegalArgumentException("Current device is not identified");}
        long start, end;
        // The timing wraps only the device call, so argument checks and the cast are not counted.
        start = System.nanoTime();        
        SCSIResultWithData result = scsi.VerifySectors(LUN, location, LBA, LBCount, control);       
        end = System.nanoTime();
        // elapsed time in microseconds
        int time = (int)((end - start) / CommonConstants.NANOSECS_IN_MICROSEC);
        result.SetLongResult(time);
        return result;
    }

    @Override
    public SCSIResultWithData WriteSectors(byte[] byteData, byte LUN, ATADeviceLocation location, long LBA, int LBCount, byte control, int bytesPerLB) 
            throws ATADeviceException {
        if (location == null){throw new IllegalArgumentException("location");}
        ISCSI scsi = (ISCSI)__CurrentDevice;
        if (scsi == null) {throw new IllegalArgumentException("Current device is not identified");}
        // Writes go straight to the current device and are not mirrored, even in copy mode.
        SCSIResultWithData result = scsi.WriteSectors(byteData, LUN, location, LBA, LBCount, control, bytesPerLB);
        return result;
    }
    
    public SCSIResultWithData EraseWithPattern(byte LUN, ATADeviceLocation location, long LBA, int LBCount, byte control, int bytesPerLB, FillType fillType, String pattern) 
            throws ATADeviceException {        
        if (fillType == null){throw new IllegalArgumentException("fillType"); }

        // Builds one buffer for the whole range, for example 512 bytes times 8 blocks gives 4096
        // bytes, computed in int arithmetic.
        byte[] byteData = new byte[bytesPerLB * LBCount];
                
        if (fillType.equals(FillType.Pattern)){
            Helper.FillByteDataWithPattern(byteData, pattern, LBCount, bytesPerLB);
        }
        else if  (fillType.equals(FillType.LBANumber)) {
            FillByteDataWithLBANumber(byteData, LBA, LBCount, bytesPerLB);
        }
        else {
            // Only Pattern and LBANumber are supported; every other fill type throws before
            // anything is written.
            throw new UnsupportedOperationException(fillType.toString());
        }
        
        // Routes through WriteSectors, so the location and device checks happen there, after the
        // buffer has been filled.
        SCSIResultWithData result = WriteSectors(byteData, LUN, location, LBA, LBCount, control, bytesPerLB);
        return result;
    }  
    
    /**
     * These OS registration calls forward to the current device without a null check.
     */
    public boolean IsRegisteredInOs(){
        return __CurrentDevice.IsRegisteredInOS();
    }
    
    public void RegisterInOs(){
        __CurrentDevice.RegisterIfNotAvailable();
    }
    
    public void UnregisterFromOs(){
        __CurrentDevice.UnregisterIfAvailalble();        
    }

    /**
     * Starts copy mode on the current device only; mirrored reads also need the target disk to be
     * in copy mode, or WriteSectorsToTargetDiskIfNeeded throws.
     */
    public void InitializeDiskToDiskCopyMode(String unreadableSectorsPattern, boolean calculateChecksum, HashType hashType) {
        __CurrentDevice.InitializeDiskToDiskCopying(unreadableSectorsPattern, calculateChecksum, hashType);
    }
    
    /**
     * Returns the hash bytes produced by the current device when copy mode stops.
     */
    public byte[] StopDiskToDiskCopyMode() {
        byte[] hashResult = __CurrentDevice.StopDiskToDiskCopying();
        return hashResult;
    }    
    
    /**
     * The checksum state bytes are handed to the device as they are, with no check beyond null.
     */
    public void UpdateChecksumCalculationState(byte[] checksumState){
        if (checksumState == null){
            throw new IllegalArgumentException("checksumState");
        }
        
        __CurrentDevice.UpdateChecksumCalculationState(checksumState);
    }
    
    public byte[] GetChecksumCalculationState(){
        byte[] result = __CurrentDevice.GetChecksumCalculationState();
        return result;
    }
    
    /**
     * Walks every device on every channel of every controller. The exact class comparison means
     * only plain ATADisk instances are stopped, not subclasses, and their hash results are
     * discarded.
     */
    public void StopDiskToDiskCopyModeForAllDrives(){
        for (ATAController controller : __Controllers){
            for(ATAChannel channel : controller.Channels()){
                for (ATADevice device : channel.Devices()){
                    if (ATADisk.class.equals(device.getClass())){
                        ((ATADisk)device).StopDiskToDiskCopying();
                    }
                }
            }
        }
    }
    
    /**
     * Forwards to the current device, whose result collects its copy-mode write results.
     */
    public SCSIWritingResultSet FlushDiskToDiskCopyModeState(){
        return __CurrentDevice.FlushDiskToDiskCopyModeState();
    }
    
    /**
     * Reads one LBA during a media scan; the boxed Long is passed through unchecked, and the scan
     * should have been started with MediaScanStart.
     */
    public ATAResultWithData MediaScanRead(Long LBA){
        
        ATADisk disk = (ATADisk)__CurrentDevice;
        if (disk == null) {throw new IllegalArgumentException("Current device is not identified");}
       ATAResultWithData result = disk.MediaScanRead(LBA);
       return result;        
    }
    
    /**
     * Returns the results the disk has collected during the scan.
     */
    public ATAResultWithData[] MediaScanFlushResults(){
        
        ATADisk disk = (ATADisk)__CurrentDevice;
        if (disk == null) {throw new IllegalArgumentException("Current device is not identified");}
       ATAResultWithData[] result = disk.MediaScanFlushResults();
       return result;        
    }    
    
    /**
     * Only mediaScanType is checked for null; the start and end LBAs go to the disk unchecked.
     */
    public void MediaScanStart(Long startLBA, Long endLBA, MediaScanType mediaScanType){
        if (mediaScanType == null){
            throw new IllegalArgumentException("mediaScanType");
        }

        ATADisk disk = (ATADisk)__CurrentDevice;
        if (disk == null) {throw new IllegalArgumentException("Current device is not identified");}
        disk.MediaScanStart(startLBA, endLBA, mediaScanType);
    }
    
    /**
     * Ends the scan on the current disk; like the other scan calls, it throws ClassCastException
     * if the current device is not an ATADisk.
     */
    public void MediaScanEnd(){
        ATADisk disk = (ATADisk)__CurrentDevice;
        if (disk == null) {throw new IllegalArgumentException("Current device is not identified");}        
        disk.MediaScanEnd();
    }

}
