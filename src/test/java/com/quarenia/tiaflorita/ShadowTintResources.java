// Test-side Robolectric shadow (host fix, not app code): see ../BUILD.md, item 6.
package com.quarenia.tiaflorita;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.TintResources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * appcompat 23's AppCompatActivity.getResources() returns a TintResources built with the deprecated
 * Resources(AssetManager, DisplayMetrics, Configuration) constructor, whose class loader is
 * ClassLoader.getSystemClassLoader(). Under Robolectric that is the JVM class loader, not the sandbox one,
 * so framework drawables inflated by class name (API 26+: ProgressBar's AnimationScaleListDrawable)
 * come from the wrong loader ("Class is not a Drawable ..."). Give TintResources the sandbox class loader.
 */
@Implements(TintResources.class)
public class ShadowTintResources extends ShadowResources {
    @RealObject private TintResources realObject;

    @Implementation
    protected void __constructor__(Context context, Resources res) {
        Shadow.invokeConstructor(TintResources.class, realObject,
                ClassParameter.from(Context.class, context),
                ClassParameter.from(Resources.class, res));
        ReflectionHelpers.setField(Resources.class, realObject, "mClassLoader",
                TintResources.class.getClassLoader());
    }
}
