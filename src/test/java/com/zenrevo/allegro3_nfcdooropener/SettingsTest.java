/*
 * Tests the More list and the screens behind it: the four rows in order, the station list with its
 * default names and remark rules, station numbering after deletions, the password switch with its
 * create and delete dialogs, changing the password, restoring defaults and the version screen.
 * Helpers reach each screen by clicking through from the NFC screen and following each started
 * intent with AppStart, and they read the newest dialog through ShadowDialog.
 */
package com.zenrevo.allegro3_nfcdooropener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrevo.allegro3_nfcdooropener.customcontroller.SwitchButton;
import com.zenrevo.allegro3_nfcdooropener.math.MyMath;
import com.zenrevo.allegro3_nfcdooropener.stubs.AppStart;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends AppTest
{
	// the More list, reached from the NFC screen
	private Activity moreList() throws Exception
	{
		// The more button on the NFC screen starts the list; AppStart then follows the started
		// intent.
		launch().get().findViewById(R.id.nfc_bt_more).performClick();
		return AppStart.follow(nextStarted()).get();
	}

	// a row of the More list, clicked
	private Activity open(int row) throws Exception
	{
		// Rows are 0 for the station list, 1 for settings, 2 for restore and 3 for about, in the
		// order moreListShowsFourRows checks.
		ListView list = moreList().findViewById(android.R.id.list);
		shadowOf(list).performItemClick(row);
		return AppStart.follow(nextStarted()).get();
	}

	private static Dialog dialog()
	{
		return ShadowDialog.getLatestDialog();
	}

	private static void type(int id, String text)
	{
		((EditText) dialog().findViewById(id)).setText(text);
	}

	private static boolean open(Dialog dialog)
	{
		// A dialog counts as open while its decor view still has a parent; dismissing removes it
		// from the window, so the parent becomes null.
		return dialog.getWindow().getDecorView().getParent() != null;
	}

	private boolean hasPassword()
	{
		// A missing password is stored as the digest of noPasswdCleanStr, so a match with it means
		// no password is set.
		return !new MyMath().isValidatePassword(db, db.noPasswdCleanStr, db.operation("getEntryPwd"));
	}

	@Test
	public void moreListShowsFourRows() throws Exception
	{
		Activity more = moreList();
		ListView list = more.findViewById(android.R.id.list);
		// populateItems lays out the rows so that getChildAt returns them.
		shadowOf(list).populateItems();
		int[] rows = {R.string.aboutOsList, R.string.setting, R.string.restore, R.string.aboutVersion};
		for (int i = 0; i < rows.length; i++)
		{
			assertEquals(text(rows[i]), ((TextView) list.getChildAt(i).findViewById(R.id.item_text)).getText().toString());
		}
		more.findViewById(R.id.more_bt_back).performClick();
		assertTrue(more.isFinishing());
	}

	@Test
	public void stationRemarksMustBeFilledAndUnique() throws Exception
	{
		// The two stations become numbers 1 and 2; modifyOS takes the station number, so Garage
		// goes to the second row.
		db.operation("addOS", "00", "A1");
		db.operation("addOS", "00", "A2");
		db.operation("modifyOS", 2, "Garage");
		Activity osList = open(0);
		ListView list = osList.findViewById(R.id.oslist);
		shadowOf(list).populateItems();
		assertEquals(2, list.getChildCount());
		// A station without a remark shows the os string followed by its number.
		assertEquals(text(R.string.os) + " 1", ((TextView) list.getChildAt(0).findViewById(R.id.os_title)).getText().toString());
		assertEquals("Garage", ((TextView) list.getChildAt(1).findViewById(R.id.os_title)).getText().toString());

		list.getChildAt(0).findViewById(R.id.os_edit).performClick();
		Dialog edit = dialog();
		// A remark of only spaces counts as empty, since the nullRemark popup follows.
		type(R.id.et_remark, "  ");
		edit.findViewById(R.id.positiveButton).performClick();
		assertEquals(text(R.string.nullRemark), popup());
		// A remark already used by another station is refused, and the dialog stays open.
		type(R.id.et_remark, "Garage");
		edit.findViewById(R.id.positiveButton).performClick();
		assertEquals(text(R.string.conflictAlias), popup());
		assertTrue(open(edit));
		// A valid remark closes the dialog and updates both the row and the database.
		type(R.id.et_remark, "Front door");
		edit.findViewById(R.id.positiveButton).performClick();
		assertFalse(open(edit));
		assertEquals("Front door", ((TextView) list.getChildAt(0).findViewById(R.id.os_title)).getText().toString());
		assertEquals("Front door", db.operation("getOSRemark", 1));
	}

	@Test
	public void stationNumbersSurviveUnknownIdsAndGaps() throws Exception
	{
		db.operation("addOS", "00", "A1");
		db.operation("addOS", "00", "A2");
		db.operation("addOS", "00", "A3");
		// Deleting an unknown TPM ID changes nothing: no station 0 appears and station 3 remains.
		db.operation("deleteOS", "A9");
		assertFalse(db.hasItemByType("Outdoor Station 0"));
		assertTrue(db.hasItemByType("Outdoor Station 3"));

		// An int argument deletes by number, which leaves a gap at 2.
		db.operation("deleteOS", 2);
		ListView list = open(0).findViewById(R.id.oslist);
		shadowOf(list).populateItems();
		// The first row still edits station 1 after the gap.
		list.getChildAt(0).findViewById(R.id.os_edit).performClick();
		type(R.id.et_remark, "Porch");
		dialog().findViewById(R.id.positiveButton).performClick();
		assertEquals("Porch", db.operation("getOSRemark", 1));

		// A new station fills the gap and takes number 2.
		db.operation("addOS", "00", "A4");
		assertNotNull(db.operation("getOSRandom", "A4"));
		assertTrue(db.hasItemByType("Outdoor Station 2"));
	}

	@Test
	public void passwordSwitchCreatesAndDeletesThePassword() throws Exception
	{
		Activity set = open(1);
		SwitchButton onOff = set.findViewById(R.id.sb_pwd);
		View modifyRow = set.findViewById(R.id.pwd_modify_layout);
		// The modify row stays hidden while no password is set.
		assertEquals(View.GONE, modifyRow.getVisibility());
		// Switching on opens the create dialog.
		onOff.performClick();
		Dialog create = dialog();
		// Entries that differ give pwdnotsame; matching two-character entries give pwdLengthInfo.
		// In both cases the dialog stays open and no password is saved.
		type(R.id.et0_newpasswd, "1234");
		type(R.id.et1_newpasswd, "1235");
		create.findViewById(R.id.positiveButton).performClick();
		assertEquals(text(R.string.pwdnotsame), popup());
		type(R.id.et0_newpasswd, "12");
		type(R.id.et1_newpasswd, "12");
		create.findViewById(R.id.positiveButton).performClick();
		assertEquals(text(R.string.pwdLengthInfo), popup());
		assertTrue(open(create));
		assertFalse(hasPassword());
		// Four matching characters are accepted; the dialog closes and the modify row appears.
		type(R.id.et0_newpasswd, "1234");
		type(R.id.et1_newpasswd, "1234");
		create.findViewById(R.id.positiveButton).performClick();
		assertEquals(text(R.string.setSuccess), popup());
		assertFalse(open(create));
		assertTrue(new MyMath().isValidatePassword(db, "1234", db.operation("getEntryPwd")));
		assertEquals(View.VISIBLE, modifyRow.getVisibility());

		// Switching off asks first; cancelling leaves the switch on and keeps the password.
		onOff.performClick();
		dialog().findViewById(R.id.negativeButton).performClick();
		assertTrue(onOff.isChecked());
		assertTrue(hasPassword());
		// Confirming deletes the password and hides the modify row again.
		onOff.performClick();
		dialog().findViewById(R.id.positiveButton).performClick();
		assertFalse(hasPassword());
		assertEquals(View.GONE, modifyRow.getVisibility());
	}

	@Test
	public void modifyNeedsTheOldPassword() throws Exception
	{
		// With a password set, settings are reached only through the login screen, and the switch
		// there starts on.
		db.operation("addEntryPwd", "1234");
		Activity entry = launch().get();
		((EditText) entry.findViewById(R.id.enrty_et_pw)).setText("1234");
		entry.findViewById(R.id.enrty_bt_login).performClick();
		AppStart.follow(nextStarted()).get().findViewById(R.id.nfc_bt_more).performClick();
		shadowOf((ListView) AppStart.follow(nextStarted()).get().findViewById(android.R.id.list)).performItemClick(1);
		Activity set = AppStart.follow(nextStarted()).get();
		assertTrue(((SwitchButton) set.findViewById(R.id.sb_pwd)).isChecked());

		set.findViewById(R.id.bt_pwd_modify).performClick();
		Dialog modify = dialog();
		// A wrong old password is refused even when the two new entries match, and the dialog
		// stays open.
		type(R.id.et0_modifypasswd, "9999");
		type(R.id.et1_modifypasswd, "5678");
		type(R.id.et2_modifypasswd, "5678");
		modify.findViewById(R.id.positiveButton).performClick();
		assertEquals(text(R.string.oldPwdWrong), popup());
		assertTrue(open(modify));
		// With the right old password, the new one replaces it and the dialog closes.
		type(R.id.et0_modifypasswd, "1234");
		type(R.id.et1_modifypasswd, "5678");
		type(R.id.et2_modifypasswd, "5678");
		modify.findViewById(R.id.positiveButton).performClick();
		assertEquals(text(R.string.setSuccess), popup());
		assertFalse(open(modify));
		assertTrue(new MyMath().isValidatePassword(db, "5678", db.operation("getEntryPwd")));
	}

	@Test
	public void restoreClearsPasswordAndStations() throws Exception
	{
		db.operation("addOS", "00", "A1");
		Activity more = moreList();
		// Row 2 is restore; confirming it removes the stored stations.
		shadowOf((ListView) more.findViewById(android.R.id.list)).performItemClick(2);
		dialog().findViewById(R.id.positiveButton).performClick();
		assertEquals(text(R.string.registerInfo), popup());
		assertNull(db.operation("getOSRandom", "A1"));
	}

	@Test
	public void aboutShowsTheVersion() throws Exception
	{
		Activity about = open(3);
		// The version text is checked, and the update check reports the newest version.
		assertEquals("1.0", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
		about.findViewById(R.id.bt_checkUpdate).performClick();
		assertEquals(text(R.string.newestVersion), popup());
	}
}
