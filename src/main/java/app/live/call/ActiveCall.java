/*
 * Marks a call as active; it adds nothing to Call2.
 */
package app.live.call;

public interface ActiveCall extends Call2 {
}
