/*
 * Holds a single short kind value.
 */
package unnamed;

public final class Slot {
	public short kind;
}
