/*
 * Checks under Robolectric that spinerAdapter shows each label with a right-hand menu icon,
 * ic_menu_save for "Copy", and that an empty label gets no icon. The check covers both the item
 * view and the drop-down view.
 */
package co.com.ObreVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import co.com.SylaVio.R;

@RunWith(RobolectricTestRunner.class)
public class spinerAdapterTest {

    @Test
    public void actionRowGetsItsMenuIconAndAnEmptyLabelNone() {
        spinerAdapter adapter = new spinerAdapter(RuntimeEnvironment.getApplication(),
                R.layout.spinner_personalizado, new String[]{"Copy", ""});

        TextView copy = (TextView) adapter.getView(0, null, null);
        assertEquals("Copy", copy.getText().toString());
        // Index 2 of getCompoundDrawables is the right-hand drawable; the order is left, top,
        // right, bottom.
        assertEquals(android.R.drawable.ic_menu_save, shadowOf(copy.getCompoundDrawables()[2]).getCreatedFromResId());

        // Passing the "Copy" view back as convertView checks that a recycled row loses the icon it
        // had.
        TextView empty = (TextView) adapter.getDropDownView(1, copy, null);
        assertEquals("", empty.getText().toString());
        assertNull(empty.getCompoundDrawables()[2]);
    }
}
