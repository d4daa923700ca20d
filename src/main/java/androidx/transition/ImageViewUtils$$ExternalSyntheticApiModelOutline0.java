/*
 * Static pass-through helpers: every method except noOp makes exactly one platform call with its
 * arguments and returns that result unchanged, keeping no state of its own.
 */
package androidx.transition;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.viewpager2.widget.ViewPager2;

import com.ixravio.ion.security.IonApplication;

import dalvik.system.DelegateLastClassLoader;

import java.util.concurrent.Executor;

public final class ImageViewUtils$$ExternalSyntheticApiModelOutline0 {
    public static Executor getMainExecutor(IonApplication ionApplication) {
        // Gives the application's executor, which runs submitted tasks on the main thread.
        return ionApplication.getMainExecutor();
    }

    public static DelegateLastClassLoader newDelegateLastClassLoader(String dexPath, ClassLoader classLoader) {
        // The resulting loader searches dexPath before delegating to the given parent loader,
        // reversing the usual parent-first lookup order.
        return new DelegateLastClassLoader(dexPath, classLoader);
    }

    public static void noOp() {
    }

    public static void saveAttributeDataForStyleable(ViewPager2 viewPager2, Context context, int[] styleable, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        viewPager2.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }
}
