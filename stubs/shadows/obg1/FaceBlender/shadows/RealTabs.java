/*
 * Host fix for the tests: Robolectric's own shadows of TabActivity and TabHost put the tabs on a
 * detached stand-in TabHost that shows nothing. These shadows, registered in
 * robolectric.properties, implement nothing, so the real Android TabActivity and TabHost run and
 * the result screen shows its tabs as on a device.
 */
package obg1.FaceBlender.shadows;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

public class RealTabs {
	@Implements(TabActivity.class)
	public static class ShadowRealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class ShadowRealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class ShadowRealTabSpec {
	}
}
