/*
 * Names four fixed int ids; the steps between them are 1, 2 and 35.
 */
package app.resource.ids;

public final class ResourceIdGroup {
	
	public static final int idFirst = 2131558400;
	public static final int idSecond = 2131558401;
	public static final int idThird = 2131558403;
	public static final int idFourth = 2131558438;
}
