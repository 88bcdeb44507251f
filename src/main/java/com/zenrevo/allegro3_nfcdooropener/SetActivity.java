/*
 * Settings screen that lets the user turn an entry password on or off and change it. onCreate
 * wires the back and modify buttons and the password switch. It then checks the stored entry
 * password with MyMath.isValidatePassword to set the switch and to show or hide the modify area.
 * Toggling the switch opens a create dialog or a confirm-disable dialog, and the modify button
 * opens a three-field change dialog. Each dialog writes through DatabaseHelper.operation
 * ("addEntryPwd", "deleteEntryPwd" or "modifyEntryPwd") and keeps the switch and the modify area
 * in step with what is stored.
 */
package com.zenrevo.allegro3_nfcdooropener;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrevo.allegro3_nfcdooropener.customcontroller.CustomDialog;
import com.zenrevo.allegro3_nfcdooropener.customcontroller.PopUp;
import com.zenrevo.allegro3_nfcdooropener.customcontroller.SwitchButton;
import com.zenrevo.allegro3_nfcdooropener.db.DatabaseHelper;
import com.zenrevo.allegro3_nfcdooropener.math.MyMath;

import java.lang.reflect.Field;

public class SetActivity extends Activity {
	/**
	 * Shared by every instance: 0 while resumed, 1 after onPause, and 2 after onDestroy or before
	 * the first creation.
	 */
	static int SetActivityState = 2; // 初始状态为2
	/**
	 * Captured in onCreate and read by the three dialog builders to size each dialog to 90% of the
	 * display width, e.g. a 1080 px wide display gives 972 px.
	 */
	public static Display screenDisplay = null;

	private Button setButtonBack = null;
	private SwitchButton sbPwdEnable = null;
	private DatabaseHelper db = null;
	private Button btPwdModify = null;

	private TextView tvTittle = null;
	private TextView tvIns = null;
	private TextView tvPwd = null;
	private TextView tvPwdModify = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_layout);

		screenDisplay = this.getWindowManager().getDefaultDisplay();

		/** 初始化*/
		db = new DatabaseHelper(this);
		MyMath myMath = new MyMath();

		/** 设置监听*/
		setButtonBack = (Button) findViewById(R.id.set_bt_back);
		btPwdModify = (Button) findViewById(R.id.bt_pwd_modify);
		Button_Listener handler = new Button_Listener();
		setButtonBack.setOnClickListener(handler);
		btPwdModify.setOnClickListener(handler);
		
		sbPwdEnable = (SwitchButton) findViewById(R.id.sb_pwd);
		sbPwdEnable.setOnCheckedChangeListener(new SwitchButton_Listener());

		/** 设置字体*/
		tvTittle = (TextView) findViewById(R.id.set_tv_tittle);
		tvIns = (TextView) findViewById(R.id.tv_codesetIns);
		tvPwd = (TextView) findViewById(R.id.tv_pwd);
		tvPwdModify = (TextView) findViewById(R.id.tv_pwdModify);
		
		Typeface myTypeface_Bold = Typeface.createFromAsset(this.getAssets(), "Roboto-Bold.ttf");
		Typeface myTypeface_Regular = Typeface.createFromAsset(this.getAssets(), "Roboto-Regular.ttf");
		tvTittle.setTypeface(myTypeface_Bold);
		tvIns.setTypeface(myTypeface_Regular);
		tvPwd.setTypeface(myTypeface_Regular);
		tvPwdModify.setTypeface(myTypeface_Regular);
		sbPwdEnable.setTypeface(myTypeface_Regular);

		/** 初始化密码显示状态*/
		if (!myMath.isValidatePassword(db, db.noPasswdCleanStr, db.operation("getEntryPwd"))) { // 如果已设密码：
			this.findViewById(R.id.pwd_modify_layout).setVisibility(View.VISIBLE); // 显示密码修改区域
			// The switch must match the stored state; if this call reaches the switch listener,
			// the listener's own database check finds a password stored and opens no dialog.
			sbPwdEnable.setChecked(true);
		} else {
			sbPwdEnable.setChecked(false);
			this.findViewById(R.id.pwd_modify_layout).setVisibility(View.GONE); // 隐藏密码修改区域
		}
	}

	// 打开确定禁用密码对话框
	void OpenDisablePwdConfirmDialog() {
		// Asks before removing the password: OK deletes the stored row and hides the modify area,
		// while Cancel turns the switch back on because nothing was deleted.
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		customBuilder.setDialogWidth((int) (SetActivity.screenDisplay.getWidth() * 0.9))
				.setCancelable(false)
				.setTitle(getString(R.string.warnning))
				.setMessage(R.string.delPwdConfirmMessage)
				.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								db.operation("deleteEntryPwd"); // 数据库中删除密码记录行
								SetActivity.this.findViewById(R.id.pwd_modify_layout).setVisibility(View.GONE); // 隐藏密码修改区域
								dialog.dismiss();
							}
						})
				.setNegativeButton(getString(R.string.cancle), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Undoes the user's toggle; a password is still stored, so the
								// listener's check keeps this from reopening the dialog.
								sbPwdEnable.setChecked(true);
								dialog.dismiss();
							}
						}).create();
	}

	/**
	 * Uses reflection on the field mShowing, declared in the dialog's superclass, so that a
	 * following dismiss() leaves the dialog open (flag true) or closes it (flag false, which sets
	 * mShowing back to true). A failed validation leaves the field false, so each success and
	 * cancel path calls this with false first; otherwise a later valid press could not close the
	 * dialog. If the field is not found, the exception is only printed.
	 */
	void holdDialog(DialogInterface dialog, boolean flag) {
		try {
			Field field = dialog.getClass().getSuperclass()
					.getDeclaredField("mShowing");
			field.setAccessible(true);
			// flag为true时将mShowing设为false，使dismiss()不关闭对话框
			field.set(dialog, !flag);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 打开创建密码对话框
	void OpenCreatePwdDialog() {
		LayoutInflater factory = getLayoutInflater();
		final View layout = factory.inflate(R.layout.newpwd_dialog_layout, (ViewGroup) findViewById(R.id.newpwd_dialog));
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		customBuilder.setDialogWidth((int) (SetActivity.screenDisplay.getWidth() * 0.9))
				.setCancelable(false)
				.setTitle(getString(R.string.createPwd))
				.setContentView(layout)
				.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
							// Checks run in order, mismatch first and then length 3 to 8
							// inclusive: "abcd" and "abce" fail on mismatch, and "ab" typed twice
							// fails on length. Each failure holds the dialog open and clears both
							// fields for a fresh try.
							public void onClick(final DialogInterface dialog, int whichButton) {
								final EditText et0NewPwd = (EditText) layout.findViewById(R.id.et0_newpasswd);
								final EditText et1NewPwd = (EditText) layout.findViewById(R.id.et1_newpasswd);
								final String new0Pwd = et0NewPwd.getText().toString();
								final String new1Pwd = et1NewPwd.getText().toString();

								if (!new0Pwd.equals(new1Pwd)) { // 第1个新密码和第2个不同：
									holdDialog(dialog, true);
									new PopUp().makeText(SetActivity.this, getString(R.string.pwdnotsame)).setDuration(Toast.LENGTH_LONG).show();
									et0NewPwd.setText("");
									et1NewPwd.setText("");
									et1NewPwd.clearFocus();
								} else if (new0Pwd.length() < 3 || new0Pwd.length() > 8) { // 长度太短或太长
									holdDialog(dialog, true);
									new PopUp().makeText(SetActivity.this, getString(R.string.pwdLengthInfo)).setDuration(Toast.LENGTH_LONG).show();
									et0NewPwd.setText("");
									et1NewPwd.setText("");
									et1NewPwd.clearFocus();
								} else { // 新密码设置成功
									// Restores mShowing so the dismiss() below really closes the
									// dialog after any earlier failed attempt.
									holdDialog(dialog, false);
									db.operation("addEntryPwd", new0Pwd); // 增加密码记录行
									new PopUp().makeText(SetActivity.this, getString(R.string.setSuccess)).setDuration(Toast.LENGTH_SHORT).show();
									SetActivity.this.findViewById(R.id.pwd_modify_layout).setVisibility(View.VISIBLE); // 显示密码修改区域
									dialog.dismiss();
								}
							}
						})
				.setNegativeButton(getString(R.string.cancle), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Cancel means no password was stored, so the switch goes back to
								// off; the listener then finds no stored password and opens
								// nothing.
								sbPwdEnable.setChecked(false);
								holdDialog(dialog, false);
								SetActivity.this.findViewById(R.id.pwd_modify_layout).setVisibility(View.GONE); // 隐藏密码修改区域
								dialog.dismiss();
							}
						}).create();
	}

	// 打开修改密码对话框
	void OpenModifyPwdDialog() {
		// The change dialog uses the modify_pwd_dialog_layout fields and leaves all validation to
		// modifyPwd.
		LayoutInflater factory = getLayoutInflater();
		final View layout = factory.inflate(R.layout.modify_pwd_dialog_layout, (ViewGroup) findViewById(R.id.modifypwd_dialog));
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(this);
		customBuilder.setDialogWidth((int) (SetActivity.screenDisplay.getWidth() * 0.9))
				.setCancelable(false)
				.setTitle(getString(R.string.modify_pwd))
				.setContentView(layout)
				.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// modifyPwd sets mShowing through holdDialog, so this
								// unconditional dismiss() closes the dialog only when the change
								// succeeded.
								modifyPwd(layout, dialog);
								dialog.dismiss();
							}
						})
				.setNegativeButton(getString(R.string.cancle), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Clears any hold left by a failed OK press so Cancel can close
								// the dialog.
								holdDialog(dialog, false);
								dialog.dismiss();
							}
						}).create();
	}

	// 修改密码
	void modifyPwd(View layout, DialogInterface dialog) {
		// Validates in order: the old password must match the stored one, the two new entries must
		// be equal, and the new one must be 3 to 8 characters. Any failure clears all three fields
		// and holds the dialog open. Success writes the new password and leaves the dismiss to the
		// caller.
		final EditText et0Pwd = (EditText) layout.findViewById(R.id.et0_modifypasswd);
		final EditText et1Pwd = (EditText) layout.findViewById(R.id.et1_modifypasswd);
		final EditText et2Pwd = (EditText) layout.findViewById(R.id.et2_modifypasswd);
		final String Pwd0 = et0Pwd.getText().toString();
		final String Pwd1 = et1Pwd.getText().toString();
		final String Pwd2 = et2Pwd.getText().toString();
		
		final MyMath myMath = new MyMath();
		if (!myMath.isValidatePassword(db, Pwd0, db.operation("getEntryPwd"))) { // 如果老密码错误：
			holdDialog(dialog, true);
			new PopUp().makeText(SetActivity.this, getString(R.string.oldPwdWrong)).setDuration(Toast.LENGTH_LONG).show();
			et0Pwd.setText("");
			et1Pwd.setText("");
			et2Pwd.setText("");
			et1Pwd.clearFocus();
			et2Pwd.clearFocus();
		} else if (!Pwd1.equals(Pwd2)) { // 第1个新密码和第2个不同：
			holdDialog(dialog, true);
			new PopUp().makeText(SetActivity.this, getString(R.string.pwdnotsame)).setDuration(Toast.LENGTH_LONG).show();
			et0Pwd.setText("");
			et1Pwd.setText("");
			et2Pwd.setText("");
			et1Pwd.clearFocus();
			et2Pwd.clearFocus();
		} else if (Pwd1.length() < 3 || Pwd1.length() > 8) { // 长度太短或太长
			holdDialog(dialog, true);
			new PopUp().makeText(SetActivity.this, getString(R.string.pwdLengthInfo)).setDuration(Toast.LENGTH_LONG).show();
			et0Pwd.setText("");
			et1Pwd.setText("");
			et2Pwd.setText("");
			et1Pwd.clearFocus();
			et2Pwd.clearFocus();
		} else { // 新密码设置成功
			holdDialog(dialog, false);
			db.operation("modifyEntryPwd", Pwd1); // 修改密码记录行
			new PopUp().makeText(SetActivity.this, getString(R.string.setSuccess)).setDuration(Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Goes back to 2, the same value the field starts with.
		SetActivityState = 2;
	}

	@Override
	protected void onPause() {
		super.onPause();
		SetActivityState = 1;
	}

	@Override
	protected void onResume() {
		super.onResume();
		SetActivityState = 0;
	}

	/**
	 * One click handler shared by the back and modify buttons, dispatched on the view id.
	 */
	private class Button_Listener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.set_bt_back:
				SetActivity.this.finish();
				break;
				
			case R.id.bt_pwd_modify:
				OpenModifyPwdDialog();
				break;
				
			default:
				
				break;
			}
		}
	}

	/**
	 * Opens a dialog only when the new switch state disagrees with the database. Turning on with
	 * no password stored opens the create dialog, and turning off with one stored opens the
	 * confirm dialog. setChecked calls that already match the stored state open nothing.
	 */
	private class SwitchButton_Listener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			MyMath myMath = new MyMath();
			if (isChecked) {
				if (myMath.isValidatePassword(db, db.noPasswdCleanStr, db.operation("getEntryPwd")))
					OpenCreatePwdDialog();
			} else { // 停用密码：
				if (!myMath.isValidatePassword(db, db.noPasswdCleanStr, db.operation("getEntryPwd")))
					OpenDisablePwdConfirmDialog();
			}
		}
	}

} // end of class
