/*
 * An ImageButton whose constructors pass their arguments straight to ImageButton's, so it can be
 * built in code or inflated from XML.
 */
package oracle.live.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Use this button for accessible image action for user.
 */

public class AccessibleImageButton extends ImageButton {
  public AccessibleImageButton(Context context) {
    super(context);
  }

  public AccessibleImageButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public AccessibleImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Returns what ImageButton.performClick returns and adds no behaviour of its own.
   */
  @Override
  public boolean performClick() {
    return super.performClick();
  }
}
