/*
 * Empty marker interface; StatsSummary casts threshold metric entries to it.
 */
package app.callbacks;

public interface StatsMarker {
}
