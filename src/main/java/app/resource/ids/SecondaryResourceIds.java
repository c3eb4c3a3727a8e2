/*
 * Names one fixed int id, a compile-time constant inlined into every caller.
 */
package app.resource.ids;

public final class SecondaryResourceIds {
	
	public static final int secondaryId = 2130968582;
}
