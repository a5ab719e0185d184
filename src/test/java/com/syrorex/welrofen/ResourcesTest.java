/*
 * Checks under Robolectric that the int ids hard-coded in the app's R class and in two library R
 * classes match what Resources.getIdentifier resolves for the same type and name in the app's
 * package. It walks each nested type class by reflection and skips styleable entries and names the
 * app does not define. It also requires more than 250 matches, so a walk that finds nothing cannot
 * pass.
 */
package com.syrorex.welrofen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** Every id the given R classes hard-code names the resource res/ defines under that name. */
    @Test
    public void givenIdsNameTheirResources() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> r : new Class<?>[] {R.class, androidx.recyclerview.R.class,
                androidx.lifecycle.runtime.R.class}) {
            for (Class<?> k : r.getDeclaredClasses()) {
                String type = k.getSimpleName();
                if (type.equals("styleable")) continue;
                for (Field f : k.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
                    // Generated style fields use underscores where the resource names use dots, so
                    // the field Theme_WelroFen is looked up as Theme.WelroFen. The last assertion
                    // checks that mapping directly.
                    String name = type.equals("style") ? f.getName().replace('_', '.') : f.getName();
                    int id = res.getIdentifier(name, type, "com.syrorex.welrofen");
                    // 0 means the app package has no resource of that type and name, so the field
                    // is skipped rather than failed.
                    if (id == 0) continue;
                    assertEquals(type + "/" + name, f.getInt(null), id);
                    checked++;
                }
            }
        }
        assertTrue("ids checked: " + checked, checked > 250);
        assertEquals("Theme.WelroFen", res.getResourceEntryName(R.style.Theme_WelroFen));
    }
}
