package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.view.Display;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host stand-in: on Android an activity's context is tied to its display, so
 * {@code activity.getDisplay()} answers it. Robolectric gives an activity a copy of the
 * application's context, which is tied to no display and throws. This keeps Robolectric's
 * ContextImpl shadow and answers the default display where the context has none.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ActivityDisplayShadow extends ShadowContextImpl {

	@RealObject
	private Context realContext;

	@Implementation
	protected Display getDisplay() {
		try {
			return reflector(ContextImplReflector.class, realContext).getDisplay();
		} catch (UnsupportedOperationException noDisplay) {
			return ShadowDisplay.getDefaultDisplay();
		}
	}

	@ForType(className = ShadowContextImpl.CLASS_NAME)
	interface ContextImplReflector {
		@Direct
		Display getDisplay();
	}
}
