/*
 * Checks Toaster.showToast: an empty string shows no toast at all, while other text goes into the
 * R.id.content view of the toast's own layout with a long duration.
 */
package com.elrotro.mgarden.utils;

import android.widget.TextView;
import android.widget.Toast;

import com.elrotro.bk.R;
import com.elrotro.mgarden.AppTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class ToasterTest extends AppTestBase {

    @Test
    public void showsTheTextInTheToastLayoutAndNothingForEmptyText() {
        Toaster.showToast("");
        assertNull(ShadowToast.getLatestToast());

        Toaster.showToast("已是最新版本");
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("已是最新版本", ((TextView) toast.getView().findViewById(R.id.content)).getText().toString());
        assertEquals(Toast.LENGTH_LONG, toast.getDuration());
    }
}
