/*
 * Callbacks for showing text or image messages, resets and status updates.
 */
package oracle.live.ui;

interface ConnectionCallbacks
{
	void showString(String message);

	void showResource(int imageRes);

	void onReset();

	void onStatus(String message);
}
