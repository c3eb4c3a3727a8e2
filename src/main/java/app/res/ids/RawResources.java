/*
 * Declares integer identifier constants for raw entries, inlined into callers at compile time. The
 * first twelve fields run consecutively from 2131558400 to 2131558411.
 */
package app.res.ids;

public final class RawResources {
	public static final int connecting = 2131558400;

	public static final int fake_screenshare_video = 2131558401;

	public static final int lx = 2131558402;

	public static final int lxbackup = 2131558403;

	public static final int lxcx = 2131558404;

	public static final int lxcxemea = 2131558405;

	public static final int lxcxstaging = 2131558406;

	public static final int lxdev = 2131558407;

	public static final int lxemea = 2131558408;

	public static final int lxemeabackup = 2131558409;

	public static final int lxstaging = 2131558410;

	public static final int lxstagingbackup = 2131558411;

	/**
	 * The value jumps to 2131558429, so 2131558412 through 2131558428 carry no name in this class.
	 */
	public static final int ring = 2131558429;
}
