/*
 * Drives the operations list on the root activity: a multiple-choice list filled from the
 * oper_itme array, a select-all toggle button, and actions that start the contact or SMS export
 * through the activity's bound service while showing the activity's progress dialog. Position 0 is
 * the contact backup and position 1 the SMS backup; ArrayAdapter item ids equal positions, so the
 * checked ids are compared with 0 and 1. isSelect records what the select-all button will do next,
 * and onItemClick keeps it in step with the user's manual checks.
 */
package com.welvefen.tcardbackup;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.welvefen.tcardbackup.util.StringUtil;

public class BackupUI implements AdapterView.OnItemClickListener {

	private UIRootActivity uiRoot;
	private ListView operation_ListView;
	private ArrayAdapter<String> adapter;
	private String[] item;
	/**
	 * True means the next selectAll press checks every item; false means it clears them.
	 */
	public boolean isSelect = true;

	BackupUI(UIRootActivity context) {
		this.uiRoot = context;
		initView();
		initData();
	}

	private void initView() {
		operation_ListView = (ListView) uiRoot
				.findViewById(R.id.Operation_ListView);
		operation_ListView.setOnItemClickListener(this);
	}

	public void initData() {
		item = uiRoot.getResources().getStringArray(R.array.oper_itme);
		adapter = new ArrayAdapter<String>(uiRoot,
				android.R.layout.simple_list_item_multiple_choice, item);
		operation_ListView.setAdapter(adapter);
		operation_ListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		operation_ListView.setScrollContainer(false);

	}

	/**
	 * 全选按钮的方法
	 * 
	 * @param button
	 */
	public void selectAll(Button button) {
		// Handles only positions 0 and 1, so it assumes exactly two entries. For example, with
		// isSelect true both items are checked, then isSelect becomes false and the label offers
		// deselect-all.
		for (int i = 0; i < 2; i++) {
			operation_ListView.setItemChecked(i, isSelect);
		}
		isSelect = !isSelect;
		if (isSelect) {
			button.setText(uiRoot.getString(R.string.btn_selectall));
		} else {
			button.setText(uiRoot.getString(R.string.btn_deselectall));
		}

	}

	/**
	 * 数据备份的方法
	 */
	public void backupContact() {
		// Checked positions come back in ascending order, so with both items checked checkedId[0]
		// is 0 and only the contact export runs here; the SMS branch below applies only when SMS
		// alone is checked.
		long[] checkedId = operation_ListView.getCheckItemIds();
		if (checkedId == null || checkedId.length == 0) {
			Toast.makeText(uiRoot,
					uiRoot.getString(R.string.toast_noselected_backup),
					Toast.LENGTH_SHORT).show();
		} else {
			if (checkedId[0] == 0) {
				if (StringUtil.isExist()) {
					uiRoot.progressDialog.setProgress(0);
					// A max and progress of 0 reset the shared dialog, and it cannot be cancelled
					// while the export runs.
					uiRoot.progressDialog.setMax(0);
					uiRoot.progressDialog.setCancelable(false);
					uiRoot.progressDialog
							.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface arg0,
										int keyCode, KeyEvent event) {
									// Swallows the menu key so it cannot act on the dialog; other
									// keys fall through to default handling.
									if (keyCode == KeyEvent.KEYCODE_MENU) {
										return true;
									}
									return false;
								}
							});
					uiRoot.progressDialog.show();
					uiRoot.mBoundService.doExport(uiRoot);
				} else {
					// StringUtil.isExist returned false, so the user is told the storage card is
					// missing and nothing starts.
					uiRoot.showSdcardNotExist();
				}
			}
			if (checkedId[0] == 1) {
				if (StringUtil.isExist()) {
					uiRoot.progressDialog
							.setOnKeyListener(new DialogInterface.OnKeyListener() {
								@Override
								public boolean onKey(DialogInterface arg0,
										int keyCode, KeyEvent event) {
									if (keyCode == KeyEvent.KEYCODE_MENU) {
										return true;
									}
									return false;
								}
							});
					uiRoot.progressDialog.setCancelable(false);
					uiRoot.progressDialog.setMax(0);
					uiRoot.progressDialog.setProgress(0);
					// A spinner shown while getSMSCounts runs, which receives this dialog.
					ProgressDialog smsDialog = new ProgressDialog(uiRoot);
					smsDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					smsDialog.setCancelable(false);
					smsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface arg0, int keyCode,
								KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_MENU) {
								return true;
							}
							return false;
						}
					});
					smsDialog
							.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface arg0) {
									// Runs only when the spinner is dismissed, so counting always
									// comes before doBackupVMG and the main progress dialog.
									uiRoot.progressDialog.show();
									uiRoot.mBoundService.doBackupVMG(uiRoot);
								}
							});
					smsDialog.setMessage(uiRoot.getResources().getString(
							R.string.str_sumSMSCounts));
					smsDialog.show();
					uiRoot.mBoundService.getSMSCounts(uiRoot, smsDialog);
				} else {
					uiRoot.showSdcardNotExist();
				}
			}
		}
	}

	/**
	 * 短信备份的方法
	 */
	public void backSMS() {
		long[] checkedId = operation_ListView.getCheckItemIds();
		// An empty selection does nothing and shows no toast, unlike backupContact.
		if (checkedId != null) {

			for (int i = 0; i < checkedId.length; i++) {
				// The SMS backup starts whenever position 1 is among the checked items, whatever
				// else is checked.
				if (checkedId[i] == 1) {
					if (StringUtil.isExist()) {
						uiRoot.progressDialog
								.setOnKeyListener(new DialogInterface.OnKeyListener() {
									@Override
									public boolean onKey(DialogInterface arg0,
											int keyCode, KeyEvent event) {
										if (keyCode == KeyEvent.KEYCODE_MENU) {
											return true;
										}
										return false;
									}
								});
						uiRoot.progressDialog.setCancelable(false);
						uiRoot.progressDialog.setMax(0);
						uiRoot.progressDialog.setProgress(0);
						ProgressDialog smsDialog = new ProgressDialog(uiRoot);
						smsDialog
								.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						smsDialog.setCancelable(false);
						smsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
							@Override
							public boolean onKey(DialogInterface arg0,
									int keyCode, KeyEvent event) {
								if (keyCode == KeyEvent.KEYCODE_MENU) {
									return true;
								}
								return false;
							}
						});
						smsDialog
								.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface arg0) {
										uiRoot.progressDialog.show();
										uiRoot.mBoundService
												.doBackupVMG(uiRoot);
									}
								});
						smsDialog.setMessage(uiRoot.getResources().getString(
								R.string.str_sumSMSCounts));
						smsDialog.show();
						uiRoot.mBoundService.getSMSCounts(uiRoot, smsDialog);
					} else {
						uiRoot.showSdcardNotExist();
					}
				}
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		long[] checkId = operation_ListView.getCheckItemIds();
		String[] item = uiRoot.getResources().getStringArray(R.array.oper_itme);
		// All items are checked: isSelect is forced to true, so selectAll re-checks both and flips
		// it to false, and the button then offers deselect-all.
		if (checkId.length == item.length) {
			isSelect = true;
			selectAll(uiRoot.btn_selectAll);
		}
		// At least one item is unchecked, so the next button press should select all again.
		if (checkId.length < item.length) {
			isSelect = true;
			uiRoot.btn_selectAll.setText(uiRoot
					.getString(R.string.btn_selectall));
		}
	}

}
