/*
 * Names the two fill kinds: a pattern or an LBA number.
 */
package dalmetix.Enums;

public enum FillType {
    Pattern,
    LBANumber
}
