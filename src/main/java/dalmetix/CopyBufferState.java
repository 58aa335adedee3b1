/*
 * Two states of a copy buffer: free or allocated.
 */
package dalmetix;

public enum CopyBufferState
{
    Free,
    Allocated
}
