/*
 * Exercises the main activity's menu in Robolectric to check the allocator and OMS password
 * dialogs and the about page. Each password test opens a dialog with open(), types into its
 * EditText to show what the input filter accepts, and confirms what lands in the "HLPrefs"
 * preferences. It then calls row() to build a one-meter list and render its row, which shows that
 * the stored password is applied when telegrams are displayed. start() must run first, because
 * open() and row() both rely on the activity it creates.
 */
package com.zaldenex.hydrolinkmobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.common.base.Optional;
import com.zaldenex.hydrolinkmobile.provider.HydrolinkContract.ListColumns.ListType;
import com.zaldenex.hydrolinkmobile.provider.MeterRepository;
import com.zaldenex.telegram.BmpTelegram;
import com.zaldenex.telegram.TelegramFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PasswordsAboutTest {

    private MainActivity_ main;
    private SharedPreferences preferences;

    @Before
    public void start() {
        main = Robolectric.buildActivity(MainActivity_.class).setup().get();
        preferences = main.getSharedPreferences("HLPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Host.settle() runs between the menu click and the lookup, so the dialog returned is the one
     * this click opened rather than an older one.
     */
    private AlertDialog open(int menuItem) throws Exception {
        shadowOf(main).clickMenuItem(menuItem);
        Host.settle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Opens the meter list of a one-meter list holding this telegram and returns the row's texts. */
    private String row(ListType type, long serial, byte[] telegram) throws Exception {
        // The list gets one meter with the given serial and one stored telegram stamped with the
        // current time, so the rendered list should hold exactly one row.
        long listId = MeterRepository.createList(main.getContentResolver(), "L", type, false);
        Host.telegram(Host.meter(listId, serial), telegram, System.currentTimeMillis());
        Host.Listening host = new Host.Listening();
        final MeterListActivity_ activity = Robolectric.buildActivity(MeterListActivity_.class,
                SingleListActivity.createIntent(main, listId)).setup().get();
        final ListView list = activity.findViewById(android.R.id.list);
        // The row is read only once the adapter exists and holds that single meter, since the list
        // may fill after the activity has been set up.
        host.waitFor(() -> list.getAdapter() != null && list.getCount() == 1);
        // A null convertView makes the adapter build a fresh row, and the collected texts are
        // turned into one string so callers can test it with contains.
        return Host.texts(list.getAdapter().getView(0, null, list)).toString();
    }

    @Test
    public void allocatorPasswordTakesNumbersUpTo65535() throws Exception {
        // A preset of "42" shows that the dialog loads the stored value and that cancelling leaves
        // it untouched.
        preferences.edit().putString("bmp_p", "42").commit();
        AlertDialog dialog = open(R.id.action_password);
        EditText input = shadowOf(dialog).getView().findViewById(R.id.editText);
        assertEquals("42", input.getText().toString());
        input.setText("");
        input.append("6553");
        // Appending "6" to "6553" would give 65536, and "x" is not a digit, so both are refused. A
        // final "5" gives 65535, the largest value accepted.
        input.append("6");
        input.append("x");
        assertEquals("6553", input.getText().toString());
        input.append("5");
        assertEquals("65535", input.getText().toString());
        // the check reads the text as the edit leaves it
        input.getText().replace(0, 5, "1");
        assertEquals("1", input.getText().toString());
        input.setText("5000");
        // A leading "9" would turn 5000 into 95000, which is over 65535, so the insert is refused
        // and the text stays "5000".
        input.getText().insert(0, "9");
        assertEquals("5000", input.getText().toString());
        CheckBox show = shadowOf(dialog).getView().findViewById(R.id.checkBox);
        show.setChecked(true);
        // With "show" checked, the input type is plain TYPE_CLASS_NUMBER with no password
        // variation bits.
        assertEquals(InputType.TYPE_CLASS_NUMBER, input.getInputType());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.settle();
        assertEquals("42", preferences.getString("bmp_p", null));

        dialog = open(R.id.action_password);
        input = shadowOf(dialog).getView().findViewById(R.id.editText);
        input.setText("1234");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals("1234", preferences.getString("bmp_p", null));

        // allocator rows are unscrambled with it
        byte[] rkn = Telegrams.rkn(44444444, 0x11, 0, 0, 0, 0, 0, 50, 0, 0, 0, 120, 0);
        // Parsing with "1234" gives the unscrambled C value, which must differ from the 12.0 that
        // the same frame reads without a password.
        BmpTelegram keyed = (BmpTelegram) TelegramFactory.parse(rkn, Optional.of("1234"));
        assertNotEquals(12.0, keyed.getCValue().get(), 0);
        // The list row shows that unscrambled value followed by " [C]", so the list applies the
        // saved "bmp_p".
        assertTrue(row(ListType.DIVIDER, 44444444, rkn).contains(keyed.getCValue().get() + " [C]"));
    }

    @Test
    public void omsPasswordTakesUpperCaseHexAndDecodesRows() throws Exception {
        AlertDialog dialog = open(R.id.action_oms_password);
        assertEquals(main.getString(R.string.dialog_oms_password_small_message),
                ((android.widget.TextView) shadowOf(dialog).getView().findViewById(R.id.smallMessage)).getText().toString());
        EditText input = shadowOf(dialog).getView().findViewById(R.id.editText);
        input.append("12G4");
        input.append("000102030405060708090a0b0c0d0e0f");
        input.append("FF");
        // "12G4" is refused as a whole because of the G. The 32 hex characters are accepted and
        // shown in upper case, and "FF" would push the text past 32 characters, so it is refused.
        assertEquals("000102030405060708090A0B0C0D0E0F", input.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(MeterScreensTest.KEY, preferences.getString("oms_p", null));

        // The encrypted telegram decodes only with the saved "oms_p" key, and its value 4321
        // appears as "4.321m3".
        assertTrue(row(ListType.WATER, 55555555, Telegrams.tx3Encrypted(55555555, 4321, MeterScreensTest.KEY)).contains("4.321m3"));
    }

    @Test
    public void aboutShowsTheInfoPageWithTheVersion() throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_about);
        // The menu click only records the started intent, so the about activity is built by hand
        // from getNextStartedActivity().
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Host.settle();
        WebView page = about.findViewById(R.id.webView);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        // The page HTML must contain the version text and must not contain the raw "@version@"
        // placeholder.
        assertTrue(html, html.contains("Version 1.3.28") && !html.contains("@version@"));
        // Using the asset base URL lets relative links inside the page resolve against the bundled
        // info folder.
        assertEquals("file:///android_asset/info/", shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
    }
}
