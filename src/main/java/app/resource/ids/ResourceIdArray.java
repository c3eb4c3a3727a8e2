/*
 * Shares four consecutive ids, 2130903552 to 2130903555, through one public array whose elements
 * any code can reassign.
 */
package app.resource.ids;

public final class ResourceIdArray {
	
	public static final int[] idValues = {
		2130903552, 
		2130903553, 
		2130903554, 
		2130903555
	};
}
