package androidx.transition;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.viewpager2.widget.ViewPager2;

import com.ixravio.ion.security.IonApplication;

import dalvik.system.DelegateLastClassLoader;

import java.util.concurrent.Executor;

/**
 * Same pattern: one framework call per method, guarded by an API-level check at each call site.
 */
public final /* synthetic */ class ImageViewUtils$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ Executor m(IonApplication ionApplication) {
        return ionApplication.getMainExecutor();
    }

    /**
     * Classes are looked up in the given path before the parent loader, the reverse of the usual
     * delegation order.
     */
    public static /* synthetic */ DelegateLastClassLoader m(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    /**
     * Empty body; calling it has no effect.
     */
    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ void m(ViewPager2 viewPager2, Context context, int[] iArr, AttributeSet attributeSet, TypedArray typedArray, int i, int i2) {
        viewPager2.saveAttributeDataForStyleable(context, iArr, attributeSet, typedArray, i, i2);
    }
}
