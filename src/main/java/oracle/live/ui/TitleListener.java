/*
 * Declares one callback that receives a changed title and subtitle together.
 */
package oracle.live.ui;

public interface TitleListener {
    void onTitlesChanged(String title, String subtitle);
}
