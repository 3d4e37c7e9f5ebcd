/*
 * Drives GroupDataValidator.validateName through real EditText views: check() puts a name in a
 * fresh field, validates it and returns the field so its error can be read. One validator, and so
 * one hasErrors flag, serves every check in a test.
 */
package com.renlavio.android.mobile.bebar.validator;

import android.app.Application;
import android.widget.EditText;

import com.renlavio.android.mobile.bebar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GroupDataValidatorTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final GroupDataValidator validator = new GroupDataValidator(app);

    private EditText check(String name) {
        EditText et = new EditText(app);
        et.setText(name);
        validator.validateName(et);
        return et;
    }

    @Test
    public void namesOutsideTheRangeAreRefusedWithTheirMessage() {
        // Whitespace alone counts as empty.
        assertEquals(app.getString(R.string.field_required), check("   ").getError().toString());
        assertTrue(validator.hasErrors);
        // Trimmed to two characters, too short.
        assertEquals(app.getString(R.string.short_group_name), check(" ab ").getError().toString());
        // Forty digits and four letters, 44 characters, is too long.
        assertEquals(app.getString(R.string.long_group_name),
                check("0123456789012345678901234567890123456789abcd").getError().toString());
    }

    @Test
    public void aNameInTheRangeClearsTheErrors() {
        // An empty name first raises hasErrors, so the assert below proves a valid name clears it.
        check("");
        // Three characters after trimming are accepted.
        EditText et = check("  abc  ");
        assertNull(et.getError());
        assertFalse(validator.hasErrors);
    }
}
