/*
 * Stand-in for the unit's SATA controller in legacy IDE mode and its two drives (JNI for
 * dalmetix.HDDChannel and dalmetix.ATADisk); see README. The drive on base port 0x1f0 keeps its
 * medium in $STANDIN_DIR/sda.img, the one on 0x170 in sdb.img; there are no slave drives.
 * The SCSI side opens /dev/sd<letter> as a driver would.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define SECTOR_SIZE 512
#define STATUS_READY 0x50   /* DRDY | DSC */
#define STATUS_DATA 0x58    /* DRDY | DSC | DRQ */
#define STATUS_ERROR 0x51   /* DRDY | DSC | ERR */
#define STATUS_BUSY 0x80
#define ERROR_ABRT 0x04
#define ERROR_IDNF 0x10
#define ERROR_UNC 0x40
#define DEVICE_SLAVE 0x10
#define CONTROL_SRST 0x04
#define CONTROL_HOB 0x80

/* The same numbers as dalmetix.Constants. */
#define SCSI_OTHER_ERROR_CODE -1
#define SCSI_ABRT_ERROR_CODE -2

typedef struct
{
    int BasePort;
    int AltPort;
    const char *Image;
    int Fd;
    unsigned char Registers[8];   /* +1..+7 as last written; +7 holds the command */
    unsigned char Previous[8];    /* +2..+5 before the last write: the 48-bit high-order bytes */
    unsigned char Control, Status, Error;
    int DataIn, DataOut;          /* transfer direction while sectors remain */
    long long Lba;
    long Remaining;
    int Position;
    unsigned char Buffer[SECTOR_SIZE];
} Drive;

static Drive __Drives[] = { { 0x1f0, 0x3f6, "sda.img", -1, .Status = STATUS_READY },
                            { 0x170, 0x376, "sdb.img", -1, .Status = STATUS_READY } };
static pthread_mutex_t __Lock = PTHREAD_MUTEX_INITIALIZER;

static int __Handles[64];
static int __HandlesReady;
static unsigned char __InquiryData[65536];
static unsigned char __CapacityData[8];

/* ---------- the medium ---------- */

static int OpenImage(Drive *drive)
{
    if (drive->Fd < 0)
    {
        const char *dir = getenv("STANDIN_DIR");
        char path[4096];
        snprintf(path, sizeof(path), "%s/%s", dir ? dir : "/tmp/ds-standin", drive->Image);
        drive->Fd = open(path, O_RDWR);
    }
    return drive->Fd;
}

static long long SectorCount(int fd)
{
    off_t size = lseek(fd, 0, SEEK_END);
    return size < 0 ? 0 : size / SECTOR_SIZE;
}

/* Reads every sector of the range, the way a verify proves it readable. */
static int VerifyRange(int fd, long long lba, long long count, int bytesPerSector)
{
    static unsigned char chunk[1 << 20];
    long long bytes = count * bytesPerSector;
    off_t offset = lba * bytesPerSector;

    while (bytes > 0)
    {
        size_t n = bytes > (long long)sizeof(chunk) ? sizeof(chunk) : (size_t)bytes;
        if (pread(fd, chunk, n, offset) != (ssize_t)n)
            return -1;
        bytes -= n;
        offset += n;
    }
    return 0;
}

/* ---------- the task file ---------- */

static Drive *FindDrive(int port, int *offset)
{
    for (unsigned i = 0; i < sizeof(__Drives) / sizeof(__Drives[0]); i++)
    {
        Drive *drive = &__Drives[i];
        if (port >= drive->BasePort && port < drive->BasePort + 8)
        {
            *offset = port - drive->BasePort;
            return drive;
        }
        if (port == drive->AltPort)
        {
            *offset = -1;
            return drive;
        }
    }
    return NULL;
}

static void Fail(Drive *drive, unsigned char error)
{
    drive->Status = STATUS_ERROR;
    drive->Error = error;
    drive->DataIn = drive->DataOut = 0;
    drive->Remaining = 0;
}

static void PutString(unsigned char *identify, int word, const char *text, int words)
{
    for (int i = 0; i < words * 2; i++)
    {
        size_t length = strlen(text);
        char c = i < (int)length ? text[i] : ' ';
        /* ATA strings keep the first character of each word in its high byte. */
        identify[word * 2 + (i ^ 1)] = (unsigned char)c;
    }
}

static void PutWord(unsigned char *identify, int word, unsigned value)
{
    identify[word * 2] = (unsigned char)value;
    identify[word * 2 + 1] = (unsigned char)(value >> 8);
}

static void BuildIdentify(Drive *drive, long long sectors)
{
    unsigned char *identify = drive->Buffer;
    long long lba28 = sectors > 0x0FFFFFFF ? 0x0FFFFFFF : sectors;

    memset(identify, 0, SECTOR_SIZE);
    PutWord(identify, 0, 0x0040);
    PutString(identify, 10, drive->Image, 10);
    PutString(identify, 23, "1.0", 4);
    PutString(identify, 27, "DS Stand-in Disk", 20);
    PutWord(identify, 49, 1 << 9);
    PutWord(identify, 60, (unsigned)(lba28 & 0xFFFF));
    PutWord(identify, 61, (unsigned)(lba28 >> 16));
    PutWord(identify, 83, 0x4400);
    PutWord(identify, 86, 1 << 10);
    for (int i = 0; i < 4; i++)
        PutWord(identify, 100 + i, (unsigned)((sectors >> (16 * i)) & 0xFFFF));
}

static int LoadSector(Drive *drive)
{
    drive->Position = 0;
    return pread(drive->Fd, drive->Buffer, SECTOR_SIZE, drive->Lba * SECTOR_SIZE) == SECTOR_SIZE ? 0 : -1;
}

static void Execute(Drive *drive, unsigned char command)
{
    int extended = command == 0x24 || command == 0x34 || command == 0x42;
    unsigned char *r = drive->Registers, *p = drive->Previous;
    long long lba;
    long count;

    if (OpenImage(drive) < 0)
    {
        Fail(drive, ERROR_ABRT);
        return;
    }
    long long sectors = SectorCount(drive->Fd);

    if (extended)
    {
        lba = (long long)p[5] << 40 | (long long)p[4] << 32 | (long long)p[3] << 24 | r[5] << 16 | r[4] << 8 | r[3];
        count = (p[2] << 8 | r[2]);
        if (count == 0)
            count = 65536;
    }
    else
    {
        lba = (long long)(r[6] & 0x0F) << 24 | r[5] << 16 | r[4] << 8 | r[3];
        count = r[2] ? r[2] : 256;
    }

    drive->Error = 0;
    drive->Status = STATUS_READY;
    drive->DataIn = drive->DataOut = 0;
    drive->Position = 0;

    if (command == 0xEC)
    {
        BuildIdentify(drive, sectors);
        drive->Remaining = 1;
        drive->DataIn = 1;
        drive->Status = STATUS_DATA;
        return;
    }

    if (command != 0x20 && command != 0x24 && command != 0x30 && command != 0x34 && command != 0x40 && command != 0x42)
    {
        Fail(drive, ERROR_ABRT);
        return;
    }

    if (lba + count > sectors)
    {
        Fail(drive, ERROR_IDNF);
        return;
    }

    drive->Lba = lba;
    drive->Remaining = count;
    if (command == 0x40 || command == 0x42)
    {
        if (VerifyRange(drive->Fd, lba, count, SECTOR_SIZE) < 0)
            Fail(drive, ERROR_UNC);
        drive->Remaining = 0;
    }
    else if (command == 0x20 || command == 0x24)
    {
        if (LoadSector(drive) < 0)
        {
            Fail(drive, ERROR_UNC);
            return;
        }
        drive->DataIn = 1;
        drive->Status = STATUS_DATA;
    }
    else
    {
        drive->DataOut = 1;
        drive->Status = STATUS_DATA;
    }
}

/* One 16-bit word through the data register. */
static unsigned short TransferWord(Drive *drive, unsigned short value)
{
    if (drive->DataOut)
    {
        drive->Buffer[drive->Position] = (unsigned char)value;
        drive->Buffer[drive->Position + 1] = (unsigned char)(value >> 8);
    }
    else if (drive->DataIn)
        value = drive->Buffer[drive->Position] | drive->Buffer[drive->Position + 1] << 8;
    else
        return 0xFFFF;

    drive->Position += 2;
    if (drive->Position < SECTOR_SIZE)
        return value;

    if (drive->DataOut && pwrite(drive->Fd, drive->Buffer, SECTOR_SIZE, drive->Lba * SECTOR_SIZE) != SECTOR_SIZE)
    {
        Fail(drive, ERROR_UNC);
        return value;
    }
    drive->Lba++;
    drive->Position = 0;
    if (--drive->Remaining == 0)
    {
        drive->DataIn = drive->DataOut = 0;
        drive->Status = STATUS_READY;
    }
    else if (drive->DataIn && LoadSector(drive) < 0)
        Fail(drive, ERROR_UNC);
    return value;
}

static int SlaveSelected(Drive *drive)
{
    return (drive->Registers[6] & DEVICE_SLAVE) != 0;
}

static unsigned ReadPort(int port)
{
    int offset;
    Drive *drive = FindDrive(port, &offset);

    if (drive == NULL)
        return 0xFF;
    if (offset == -1 || offset == 7)
        return SlaveSelected(drive) ? 0x00 : drive->Status;
    if (offset == 1)
        return SlaveSelected(drive) ? 0x00 : drive->Error;
    if (offset >= 2 && offset <= 5)
        return (drive->Control & CONTROL_HOB) ? drive->Previous[offset] : drive->Registers[offset];
    if (offset == 6)
        return drive->Registers[6];
    return TransferWord(drive, 0) & 0xFF;
}

static void WritePort(int port, unsigned value)
{
    int offset;
    Drive *drive = FindDrive(port, &offset);

    if (drive == NULL)
        return;
    if (offset == -1)
    {
        /* Releasing SRST ends the reset with the diagnostic code in the error register. */
        if (value & CONTROL_SRST)
            drive->Status = STATUS_BUSY;
        else if (drive->Control & CONTROL_SRST)
        {
            drive->Status = STATUS_READY;
            drive->Error = 0x01;
            drive->DataIn = drive->DataOut = 0;
            drive->Remaining = 0;
        }
        drive->Control = (unsigned char)value;
        return;
    }
    if (offset == 0)
    {
        TransferWord(drive, (unsigned short)value);
        return;
    }
    drive->Previous[offset] = drive->Registers[offset];
    drive->Registers[offset] = (unsigned char)value;
    if (offset == 7 && !SlaveSelected(drive))
        Execute(drive, (unsigned char)value);
}

JNIEXPORT jint JNICALL Java_dalmetix_HDDChannel_AskPermissions(JNIEnv *env, jobject self, jint port, jint count)
{
    return 0;
}

JNIEXPORT jbyte JNICALL Java_dalmetix_HDDChannel_ReadRegister(JNIEnv *env, jobject self, jint port)
{
    pthread_mutex_lock(&__Lock);
    unsigned value = ReadPort(port);
    pthread_mutex_unlock(&__Lock);
    return (jbyte)value;
}

JNIEXPORT jshort JNICALL Java_dalmetix_HDDChannel_ReadWordRegister(JNIEnv *env, jobject self, jint port)
{
    int offset;
    pthread_mutex_lock(&__Lock);
    Drive *drive = FindDrive(port, &offset);
    unsigned value = (drive != NULL && offset == 0) ? TransferWord(drive, 0) : ReadPort(port);
    pthread_mutex_unlock(&__Lock);
    return (jshort)value;
}

JNIEXPORT void JNICALL Java_dalmetix_HDDChannel_WriteRegister(JNIEnv *env, jobject self, jbyte value, jint port)
{
    pthread_mutex_lock(&__Lock);
    WritePort(port, (unsigned char)value);
    pthread_mutex_unlock(&__Lock);
}

JNIEXPORT void JNICALL Java_dalmetix_HDDChannel_WriteWordRegister(JNIEnv *env, jobject self, jshort value, jint port)
{
    pthread_mutex_lock(&__Lock);
    WritePort(port, (unsigned short)value);
    pthread_mutex_unlock(&__Lock);
}

/* ---------- the SCSI side: /dev/sdX and a handle table of its own ---------- */

static int HandleFd(int handle)
{
    return (handle >= 0 && handle < 64 && __HandlesReady) ? __Handles[handle] : -1;
}

/* The range check of every transfer: the SCSI result code, or 0. */
static int CheckRange(int fd, long long lba, long long count, int bytesPerLB)
{
    if (fd < 0)
        return SCSI_OTHER_ERROR_CODE;
    off_t size = lseek(fd, 0, SEEK_END);
    if (lba < 0 || count < 0 || (lba + count) * bytesPerLB > size)
        return SCSI_ABRT_ERROR_CODE;
    return 0;
}

JNIEXPORT jint JNICALL Java_dalmetix_ATADisk_OpenDevice(JNIEnv *env, jobject self, jchar letter, jboolean readMode, jboolean writeMode)
{
    char path[16];
    int flags = (readMode && writeMode) ? O_RDWR : writeMode ? O_WRONLY : O_RDONLY;

    snprintf(path, sizeof(path), "/dev/sd%c", (char)letter);
    pthread_mutex_lock(&__Lock);
    if (!__HandlesReady)
    {
        for (int i = 0; i < 64; i++)
            __Handles[i] = -1;
        __HandlesReady = 1;
    }
    int handle = -1;
    for (int i = 0; i < 64 && handle < 0; i++)
    {
        if (__Handles[i] < 0)
            handle = i;
    }
    int fd = handle < 0 ? -1 : open(path, flags);
    if (fd >= 0)
        __Handles[handle] = fd;
    else
        handle = -1;
    pthread_mutex_unlock(&__Lock);
    return handle;
}

JNIEXPORT void JNICALL Java_dalmetix_ATADisk_CloseDevice(JNIEnv *env, jobject self, jint handle)
{
    pthread_mutex_lock(&__Lock);
    int fd = HandleFd(handle);
    if (fd >= 0)
    {
        close(fd);
        __Handles[handle] = -1;
    }
    pthread_mutex_unlock(&__Lock);
}

JNIEXPORT jobject JNICALL Java_dalmetix_ATADisk_ScsiInquiry(JNIEnv *env, jobject self, jint handle, jbyte lun, jbyte pageCode, jshort allocationLength, jbyte control)
{
    if (HandleFd(handle) < 0 || pageCode != 0 || allocationLength <= 0)
        return NULL;

    memset(__InquiryData, 0, 36);
    __InquiryData[2] = 5;       /* SPC-3 */
    __InquiryData[3] = 2;       /* response data format */
    __InquiryData[4] = 31;      /* additional length */
    memcpy(__InquiryData + 8, "ATA     ", 8);
    memcpy(__InquiryData + 16, "DS Stand-in Disk", 16);
    memcpy(__InquiryData + 32, "1.0 ", 4);
    return (*env)->NewDirectByteBuffer(env, __InquiryData, allocationLength);
}

JNIEXPORT jobject JNICALL Java_dalmetix_ATADisk_ScsiReadCapacity(JNIEnv *env, jobject self, jint handle, jbyte lun, jbyte control, jlong lba)
{
    int fd = HandleFd(handle);
    if (fd < 0)
        return NULL;

    unsigned lastLba = (unsigned)(lseek(fd, 0, SEEK_END) / SECTOR_SIZE - 1);
    for (int b = 0; b < 4; b++)
    {
        __CapacityData[b] = (unsigned char)(SECTOR_SIZE >> (8 * b));
        __CapacityData[4 + b] = (unsigned char)(lastLba >> (8 * b));
    }
    return (*env)->NewDirectByteBuffer(env, __CapacityData, sizeof(__CapacityData));
}

/* Reads or writes the blocks through the direct buffer: the byte count, or a SCSI result code. */
static int Transfer(JNIEnv *env, jint handle, jobject buffer, jlong lba, jint count, jint bytesPerLB, int write)
{
    int fd = HandleFd(handle);
    int check = CheckRange(fd, lba, count, bytesPerLB);
    if (check != 0)
        return check;

    ssize_t bytes = (ssize_t)count * bytesPerLB;
    void *data = (*env)->GetDirectBufferAddress(env, buffer);
    if (data == NULL || (*env)->GetDirectBufferCapacity(env, buffer) < bytes)
        return SCSI_OTHER_ERROR_CODE;
    ssize_t done = write ? pwrite(fd, data, bytes, lba * bytesPerLB) : pread(fd, data, bytes, lba * bytesPerLB);
    return done == bytes ? (int)bytes : SCSI_OTHER_ERROR_CODE;
}

JNIEXPORT jint JNICALL Java_dalmetix_ATADisk_ScsiRead(JNIEnv *env, jobject self, jobject buffer, jint handle, jboolean use10, jbyte lun, jlong lba, jint count, jbyte control, jint bytesPerLB)
{
    return Transfer(env, handle, buffer, lba, count, bytesPerLB, 0);
}

JNIEXPORT jint JNICALL Java_dalmetix_ATADisk_ScsiWrite(JNIEnv *env, jobject self, jint handle, jboolean use10, jobject buffer, jbyte lun, jlong lba, jint count, jbyte control, jint bytesPerLB)
{
    int result = Transfer(env, handle, buffer, lba, count, bytesPerLB, 1);
    return result < 0 ? result : 0;
}

JNIEXPORT jdouble JNICALL Java_dalmetix_ATADisk_ScsiVerify(JNIEnv *env, jobject self, jint handle, jboolean use10, jbyte lun, jlong lba, jint count, jbyte control)
{
    int fd = HandleFd(handle);
    int check = CheckRange(fd, lba, count, SECTOR_SIZE);
    if (check != 0)
        return check;
    return VerifyRange(fd, lba, count, SECTOR_SIZE) == 0 ? 0.0 : SCSI_OTHER_ERROR_CODE;
}
