/*
 * Gives one int id, read from another class's anim field, a local name.
 */
package app.resource.ids;

public final class PrimaryResourceIds {
	
	public static final int primaryId = oracle.live.ui.R.anim.content_fade;
}
