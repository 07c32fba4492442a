package obg1.FaceBlender;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The camera screen's toggle button, inflated from camera.xml.
 */
public class RotatedImageButton extends ImageButton {
	public RotatedImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
