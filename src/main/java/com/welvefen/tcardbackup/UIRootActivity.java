/*
 * Main screen of a contacts and SMS backup tool. Four image tabs switch a ViewAnimator among the
 * backup, restore, settings and help pages, and a shared Select-all/OK button pair acts on
 * whichever page is shown. Contact import either reads one chosen vCard file or scans external
 * storage for .vcf files and tagged zip backups, lets the user pick some in a multi-choice dialog,
 * and hands them to a VCardReadThread that parses and commits entries while a progress dialog
 * tracks it. SMS and zip restores go through the bound VCardIO service, fed by a background search
 * that reports back through prepareHandler. Worker threads reach the UI by posting to handlers
 * created on the main thread.
 */
package com.welvefen.tcardbackup;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import cn.appmedia.ad.AdManager;

import com.welvefen.tcardbackup.importvcard.ProgressShower;
import com.welvefen.tcardbackup.importvcard.VCardConfig;
import com.welvefen.tcardbackup.importvcard.VCardEntryCommitter;
import com.welvefen.tcardbackup.importvcard.VCardEntryConstructor;
import com.welvefen.tcardbackup.importvcard.VCardEntryCounter;
import com.welvefen.tcardbackup.importvcard.VCardException;
import com.welvefen.tcardbackup.importvcard.VCardFile;
import com.welvefen.tcardbackup.importvcard.VCardInterpreter;
import com.welvefen.tcardbackup.importvcard.VCardInterpreterCollection;
import com.welvefen.tcardbackup.importvcard.VCardNestedException;
import com.welvefen.tcardbackup.importvcard.VCardNotSupportedException;
import com.welvefen.tcardbackup.importvcard.VCardParser_V21;
import com.welvefen.tcardbackup.importvcard.VCardParser_V30;
import com.welvefen.tcardbackup.importvcard.VCardSourceDetector;
import com.welvefen.tcardbackup.importvcard.VCardVersionException;
import com.welvefen.tcardbackup.io.VCardIO;
import com.welvefen.tcardbackup.util.FileOperate;
import com.welvefen.tcardbackup.util.SmsUtil;
import com.welvefen.tcardbackup.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Serves as the click listener for all six buttons; the page helpers are built with this activity,
 * so its public handler, progressDialog and updateProgress are reachable from them.
 */
public class UIRootActivity extends Activity implements View.OnClickListener {
	/**
	 * Shared by the backup and restore pages; the button itself is passed to the page's selectAll
	 * so the page can change its label.
	 */
	public Button btn_selectAll;
	public Button btn_OK;
	private ImageButton img_btn_Backup;
	private ImageButton img_btn_Import;
	private ImageButton img_btn_Set;
	private ImageButton img_btn_Help;
	/**
	 * Child 0 is backup, 1 restore, 2 settings and 3 help; onClick and setButtonBg rely on this
	 * order.
	 */
	private ViewAnimator viewManager;
	private BackupUI backUI;
	private RecoveryUI recoveryUI;
	private Settings setUI;
	/**
	 * Assigned by preparePath before start; the run body reads this field to interrupt itself, so
	 * it must hold the running thread by then.
	 */
	Thread thread=null;
	/**
	 * Result of the latest file search, written on the search thread and read by prepareHandler
	 * when it builds the selection dialog.
	 */
	ArrayList<String> pathList=null;
	/**
	 * Created on the UI thread, so messages sent from the search thread are handled there. what 0
	 * means nothing was found, 1 opens the zip picker and 2 the .vmg picker; the same value is
	 * passed on as the listener's operation type.
	 */
	private Handler prepareHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				showToast(getResources().getString(R.string.str_nosearchfile));
			}
			else if (msg.what==1) {
				getVCardFileSelectDialog(true,pathList,1).show();
			}
			else if (msg.what==2) {
				getVCardFileSelectDialog(true,pathList,2).show();
			}
		}
	};
	boolean isCK_1 = true;
	boolean isCK_2 = true;
	/**
	 * Public so helper pages can post to the UI thread; message 1 starts the SMS backup on
	 * BackupUI and any other code is ignored.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				backUI.backSMS();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Horizontal progress dialog shared by the service-driven restores; updateProgress writes to
	 * it and onPause dismisses it.
	 */
	public ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content has been added.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.uiroot);
		// initView must run before setListener, which attaches listeners to the views it finds;
		// initData creates the page helpers in between.
		initView();
		initData();
		setListener();
	}

	private void initView() {
		img_btn_Backup = (ImageButton) findViewById(R.id.Img_Btn_Backup);
		img_btn_Import = (ImageButton) findViewById(R.id.Img_Btn_Import);
		img_btn_Set = (ImageButton) findViewById(R.id.Img_Btn_Set);
		img_btn_Help = (ImageButton) findViewById(R.id.Img_Btn_Help);
		btn_OK = (Button) findViewById(R.id.Btn_OK);
		btn_selectAll = (Button) findViewById(R.id.Btn_SelectAll);
		viewManager = (ViewAnimator) findViewById(R.id.ViewAnimator01);
		// Starts with the backup tab highlighted, matching the animator's first child.
		setButtonBg(0);
	}

	private void setListener() {
		btn_selectAll.setOnClickListener(this);
		btn_OK.setOnClickListener(this);
		img_btn_Import.setOnClickListener(this);
		img_btn_Backup.setOnClickListener(this);
		img_btn_Set.setOnClickListener(this);
		img_btn_Help.setOnClickListener(this);
	}

	private void initData() {
		initProgress();
		// Starting the service as well as binding it keeps it alive after unbind; mBoundService
		// stays null until onServiceConnected runs, and the restore paths call it directly.
		Intent app = new Intent(this, VCardIO.class);
		startService(app);
		bindService(app, mConnection, Context.BIND_AUTO_CREATE);

		recoveryUI = new RecoveryUI(this);
		backUI = new BackupUI(this);
		setUI = new Settings(this);
	}
	private void initProgress() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		// Consumes only the Menu key while the dialog is shown; other keys, Back included, go on
		// to the default handling.
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_MENU) {
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Dispatches on the identity of the clicked view; the checks are separate ifs, but each view
	 * matches at most one of them.
	 */
	public void onClick(View v) {
		if (v == btn_selectAll) {
			// Select-all goes only to the page currently on screen; on settings or help the button
			// is hidden.
			if (viewManager.getDisplayedChild() == 0) {
				backUI.selectAll(btn_selectAll);
			}
			if (viewManager.getDisplayedChild() == 1) {
				recoveryUI.selectAll(btn_selectAll);
			}
		}
		if (v == btn_OK) {
			// OK runs the action of the shown page; settings and help hide the button, so children
			// 2 and 3 do nothing.
			switch (viewManager.getDisplayedChild()) {
			case 0:
				backUI.backupContact();
				Log.e("tester", "back ok");
				break;
			case 1:
				recoveryUI.recovery();
				Log.e("tester", "recovery ok");
				break;
			case 2:
			case 3:
			default:
				break;
			}
		}
		if (v == img_btn_Backup) {
			setButtonBg(0);
			// The label offers the next action: when the page's isSelect flag is set the button
			// reads select all, otherwise deselect all.
			if (backUI.isSelect) {
				btn_selectAll.setText(getString(R.string.btn_selectall));
			} else {
				btn_selectAll.setText(getString(R.string.btn_deselectall));
			}
			// The button bar is made visible before the page switch so both happen in the same
			// click.
			setVisable(true);
			viewManager.setDisplayedChild(0);
		}
		if (v == img_btn_Import) {
			setButtonBg(1);
			if (recoveryUI.isSelect) {
				btn_selectAll.setText(getString(R.string.btn_selectall));
			} else {
				btn_selectAll.setText(getString(R.string.btn_deselectall));
			}
			setVisable(true);
			viewManager.setDisplayedChild(1);
		}
		if (v == img_btn_Set) {
			setButtonBg(2);
			setVisable(false);
			viewManager.setDisplayedChild(2);
		}
		if (v == img_btn_Help) {
			setButtonBg(3);
			setVisable(false);
			viewManager.setDisplayedChild(3);
		}
	}

	/**
	 * Gives the tab at index the pressed drawable and every other tab the released one; an index
	 * outside 0 to 3 leaves all four released.
	 */
	private void setButtonBg(int index) {
		if (index == 0) {
			img_btn_Backup.setBackgroundResource(R.drawable.btn_back_down);
		} else {
			img_btn_Backup.setBackgroundResource(R.drawable.btn_back_up);
		}

		if (index == 1) {
			img_btn_Import.setBackgroundResource(R.drawable.btn_recovery_down);
		} else {
			img_btn_Import.setBackgroundResource(R.drawable.btn_recovery_up);
		}

		if (index == 2) {
			img_btn_Set.setBackgroundResource(R.drawable.btn_set_down);
		} else {
			img_btn_Set.setBackgroundResource(R.drawable.btn_set_up);
		}

		if (index == 3) {
			img_btn_Help.setBackgroundResource(R.drawable.btn_help_down);
		} else {
			img_btn_Help.setBackgroundResource(R.drawable.btn_help_up);
		}
	}

	/**
	 * GONE rather than INVISIBLE, so the bar takes no space on the settings and help pages.
	 */
	private void setVisable(boolean isDis) {
		if (isDis) {
			btn_selectAll.setVisibility(View.VISIBLE);
			btn_OK.setVisibility(View.VISIBLE);
		} else {
			btn_selectAll.setVisibility(View.GONE);
			btn_OK.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Every result goes to the Settings page without checking the request code, so that page
		// must ignore codes it did not start.
		super.onActivityResult(requestCode, resultCode, data);
		setUI.onActivityResult(requestCode, resultCode, data);
	}
	
	static {
		// Runs once when the class loads, before any instance of the activity exists.
		AdManager.setAid("YOUR_AD_APP_ID");
	}

	/**
	 * Asks whether to restore SMS from the default backup file or to search storage for .vmg
	 * files. whichChoice is reset to 0 because the dialog preselects item 0 and its item listener
	 * only fires on a change.
	 */
	public void doImportVMG() {
		whichChoice = 0;
		CharSequence[] items = new SpannableStringBuilder[2];
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
		stringBuilder.append(getResources().getString(R.string.import_default_sms));
		int indexToBeSpanned = stringBuilder.length();
		stringBuilder.setSpan(
				new RelativeSizeSpan(1f), indexToBeSpanned,
				stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		items[0] = stringBuilder;
		
		SpannableStringBuilder sBuilder = new SpannableStringBuilder();	
		sBuilder.append(getResources().getString(R.string.import_sms));
		for (int i = 1; i <= stringBuilder.length() / 20; i++) {
			sBuilder.insert(i * 17, "\n");
		}
		int indexToSpann = sBuilder.length();
		sBuilder.setSpan( new RelativeSizeSpan(1f), indexToSpann, sBuilder.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		items[1] = sBuilder;
		new AlertDialog.Builder(UIRootActivity.this).setTitle(R.string.str_select_sms_file).setSingleChoiceItems(
						items, 0, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								whichChoice = whichButton;
							}
						}).setPositiveButton(R.string.str_ok,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (whichChoice == 0) {
							// Choice 0 restores only the file at SmsUtil.vmgAddress; a missing
							// file gives a toast and nothing else.
							File file = new File(SmsUtil.vmgAddress);
							if (!file.exists()) {
								Toast.makeText(UIRootActivity.this,R.string.str_backupSmsnotfound,Toast.LENGTH_LONG).show();
							} else {
								try{
									ArrayList<String> pathList=new ArrayList<String>();
									pathList.add(SmsUtil.vmgAddress);
									// The dialog is reset before it is shown so numbers from an
									// earlier run do not appear.
									progressDialog.setMax(0);
									progressDialog.setProgress(0);
									progressDialog.show();
									// If the service is not yet bound, mBoundService is null and
									// this call throws; the catch then closes the progress dialog.
									mBoundService.doRestoreVMG(UIRootActivity.this,pathList);	
								}catch(Exception e){
									progressDialog.dismiss();
								}
							}
						}else if (whichChoice == 1){
							// Choice 1 searches storage for .vmg files; the results arrive in
							// prepareHandler with what 2.
							preparePath(2);
						}
					}
						}).setNegativeButton(R.string.str_cancel,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
						}).create().show();
	}
	
	/**
	 * Runs a file search off the UI thread behind a spinner. Type 1 searches zip backups by the
	 * tag, type 2 files ending in .vmg; the thread then sends prepareHandler a message whose what
	 * equals the type, or 0 when the list is empty.
	 */
	private void preparePath(final int type) {
		// Created outside the thread and filled in by it, so the same Message carries the type
		// chosen inside run.
		final Message m = new Message();
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(this.getResources().getString(R.string.str_search));
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		 thread = new Thread() {
			@Override
			public void run() {
				if (type==1)
				{
				pathList= FileOperate.searchZipFilePath("linkman");
				m.what=1;
				}
				else if (type==2)
				{
				m.what=2;
				pathList= FileOperate.searchEndsWithFilePath(".vmg");
				}
				progress.cancel();
				thread.interrupt();
				if (pathList.size()>0) {
					prepareHandler.sendMessage(m);
				}
				else
				{
					m.what=0;
					prepareHandler.sendMessage(m);
				}
			}
			
		};
		// Back is consumed so the spinner stays until the search thread closes it.
		progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});

		// The spinner is shown before the thread starts so the thread's cancel finds it showing.
		progress.show();
		thread.start();
	}
	
	
	/**
	 * Checks only for the default SMS backup file.
	 */
	private static boolean isVMGExist() {

		File f = new File(SmsUtil.vmgAddress);
		return f.exists();
	}

	public void showSdcardNotExist() {
		Toast.makeText(this,getResources().getString(R.string.str_notfoundsdcard), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Posts through mHandler so worker threads can call it; shows a long toast, unlike
	 * showShortToast.
	 */
	public void showToast(final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(UIRootActivity.this,msg,Toast.LENGTH_LONG).show();
			}
	    });
	}

	public void showShortToast(final String msg) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(UIRootActivity.this,msg,Toast.LENGTH_SHORT).show();
			}
	    });
	}

	@Override
	protected void onPause() {
		// With isActive false, updateProgress stores values in mLastProgress instead of writing to
		// the dismissed dialog.
		isActive = false;
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// Dismissing the read dialog also stops a running zip import, whose loop continues only
		// while that dialog is showing.
		if (mProgressDialogForReadVCard != null
				&& mProgressDialogForReadVCard.isShowing()) {
			mProgressDialogForReadVCard.dismiss();
		}

		super.onPause();
	}
	boolean isActive;
	/**
	 * Holds the last progress reported while paused; in this class it is only written.
	 */
	int mLastProgress;
	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
	}

	/**
	 * Only the progress value is applied; the dialog keeps whatever max was set before it was
	 * shown.
	 */
	public void updateProgress(int progress, int max) {
		if (isActive) {
			progressDialog.setProgress(progress);
		} else {
			mLastProgress = progress;
		}
	}

	public void updateStatus(String status) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
			}
		});
	}

	/**
	 * Created while the activity is constructed on the main thread, so posting to it runs work on
	 * the UI thread.
	 */
	Handler mHandler = new Handler();

	/**
	 * Null until the connection is established and again after a disconnect.
	 */
	VCardIO mBoundService = null;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service runs in our own process, so its IBinder can be cast
			// to the local binder to reach the service object directly.
			mBoundService = ((VCardIO.LocalBinder)service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};

	/**
	 * Static and shared by the activity and the read thread: the thread sets its max and progress,
	 * dismisses it in its finally block and then clears the field.
	 */
	public static ProgressDialog mProgressDialogForReadVCard;

	private static final String N900TAG="linkman";
	private static final String LOG_TAG = "ImportVCardActivity";
	private static final boolean DO_PERFORMANCE_PROFILE = false;
	/**
	 * Static, so every instance shares the radio item last chosen in either import dialog.
	 */
	private static int whichChoice = 0;
	/**
	 * Holds the dialog built for dialog_select_multiple_vcard by onCreateDialog.
	 */
	Dialog vcfDialog = null;

	/**
	 * Filled by the scan thread and read by the selection dialog and its listener, whose item i
	 * maps to index i-1 here; set to null when a scan is canceled.
	 */
	private List<VCardFile> mAllVCardFileList;
	/**
	 * Set by the message constructors of DialogDisplayer and SelectDialogDisplayer and read when
	 * onCreateDialog builds the error dialog.
	 */
	private String mErrorMessage;
	/**
	 * When set, an import that created exactly one raw contact opens that contact; the read thread
	 * resets it after use.
	 */
	private boolean mNeedReview = false;

	/**
	 * Used by the error dialogs, so dismissing them either way closes the activity.
	 */
	private CancelListener mCancelListener = new CancelListener();

	/**
	 * Thread for asynchronous vCard parsing.
	 */
	private VCardReadThread mVCardReadThread;

	/**
	 * Used when scanning vCard from SDCard.
	 */
	private VCardScanThread mVCardScanThread;

	private ProgressDialog mProgressDialogForScanVCard;

	/**
	 * Handed to VCardEntryConstructor as the target account; this class leaves it at its default
	 * null.
	 */
	private Account mAccount;

	/**
	 * Listens to the user's cancel operation, and immediately finishes this
	 * Activity.
	 */
	private class CancelListener implements DialogInterface.OnClickListener,
			DialogInterface.OnCancelListener {
		/**
		 * Attached as both the positive button and the cancel listener, so OK and Back have the
		 * same effect.
		 */
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}

		public void onCancel(DialogInterface dialog) {
			finish();
		}
	}

	/**
	 * Runnable used when showing some dialog in the right way.
	 */
	private class DialogDisplayer implements Runnable {
		private final int mResId;

		public DialogDisplayer(final int resId) {
			mResId = resId;
		}

		/**
		 * Stores the message in the activity field before showDialog runs, because onCreateDialog
		 * reads mErrorMessage rather than this object.
		 */
		public DialogDisplayer(final String errorMessage) {
			mResId = R.id.dialog_error_with_message;
			mErrorMessage = errorMessage;
		}

		public void run() {
			// Instances are posted through runOnUIThread, so showDialog runs on the UI thread.
			showDialog(mResId);
		}
	}

	/**
	 * run builds a fresh multi-select dialog from the current mAllVCardFileList each time instead
	 * of going through showDialog, so it reflects the latest scan.
	 */
	private class SelectDialogDisplayer implements Runnable {
		private final int mResId;

		public SelectDialogDisplayer(final int resId) {
			mResId = resId;
		}

		public SelectDialogDisplayer(final String errorMessage) {
			mResId = R.id.dialog_error_with_message;
			mErrorMessage = errorMessage;
		}

		public void run() {
			getVCardFileSelectDialog(true).show();
		}
	}

	/**
	 * <p>
	 * The thread which actually reads VCard data. You can cancel the read
	 * operation by using cancel().
	 * </p>
	 * <p>
	 * Note that canceling is done asynchronously. The cancel() does not wait
	 * for the actual cancelation.
	 * </p>
	 */

	private class VCardReadThread extends Thread implements
			DialogInterface.OnCancelListener {
		/** A file to be read. This also can be null. */
		private String mUri;
		/**
		 * When true, mUri names a zip backup read through StringUtil rather than parsed as vCard.
		 */
		private boolean isZip;
		/**
		 * If {@link #mUri} is null, this list holds VCardFile objects
		 * representing selected vCard files. (If all files are selected,
		 * all entries are there)
		 */
		private List<VCardFile> mSelectedVCardFileList;
		/**
		 * List for recording canonical path of failed vCard file while the
		 * import.
		 */
		private List<String> mErrorFileNameList;
		/** true when the import operation is canceled. */
		private boolean mCanceled;
		/**
		 * Parser currently in use, kept so cancel can stop it; replaced by a 3.0 parser when a
		 * version mismatch forces a retry.
		 */
		private VCardParser_V21 mVCardParser;
		/**
		 * The constructors run inside runnables posted to the UI thread, so this handler belongs
		 * to that thread and toasts posted here appear there.
		 */
		Handler mHandler = new Handler();
		private ContentResolver mResolver;
		private PowerManager.WakeLock mWakeLock;
		/**
		 * run resets it to null at the start and its finally block deletes any file it names.
		 */
		private File mTempFile;
		Context context;

		/**
		 * Construct for single file case
		 * 
		 * @param uri
		 *            path of the file to be read
		 * @param isZip
		 *            true when the file is a zip backup
		 */
		public VCardReadThread(String uri,boolean isZip) {
			// The single-file constructor leaves mErrorFileNameList null, so read failures are
			// shown at once as an error dialog instead of being collected.
			mUri = uri;
			this.isZip=isZip;
			init();
		}

		/**
		 * Construct for multiple file case.
		 * 
		 * @param selectedVCardFileList
		 */
		public VCardReadThread(List<VCardFile> selectedVCardFileList) {
			// In the multi-file case failures are collected, and the finally block of run lists
			// them all in one dialog.
			mSelectedVCardFileList = selectedVCardFileList;
			mErrorFileNameList = new ArrayList<String>();
			init();
		}

		/**
		 * The dim-screen wake lock keeps the device awake while run imports; run acquires it at
		 * the start and releases it in its finally block.
		 */
		private void init() {
			context = UIRootActivity.this;
			mResolver = context.getContentResolver();
			PowerManager powerManager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			mWakeLock = powerManager.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
					LOG_TAG);
		}

		@Override
		public void finalize() {
			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		}

		@Override
		public void run() {
			mWakeLock.acquire();
			// Cleared only when the detection pass fails; the parse failure has then already been
			// reported, so the finally block skips its own report and the review.
			boolean shouldCallFinish = true;
			Uri createdUri = null;
			mTempFile = null;
			try {
				if (mUri != null) {
					if (isZip) {
						ArrayList<HashMap<String,Object>> list=StringUtil.getLinkMan(mUri);		
						mProgressDialogForReadVCard.setMax(list.size());
						mProgressDialogForReadVCard.setProgress(0);
						if (list!=null){
				        	  if (list.size()>0){
				        		  for (HashMap<String,Object> map:list){
				        			  // The dialog doubles as a cancel flag: once it is dismissed
				        			  // by Back or onPause, the remaining contacts are skipped.
				        			  if (mProgressDialogForReadVCard.isShowing()){	  
				        				  StringUtil.pushIntoContent(context, map);
				        				  mProgressDialogForReadVCard.incrementProgressBy(1);
				        			  }
				        			  else 
				        				  break;
				        		  } 				        		  
				        	  }
				          }
					} else {
						// The path becomes a file URI so ContentResolver.openInputStream can read
						// it.
						final Uri targetUri = Uri.parse( "file://" + mUri);
						final VCardEntryCounter counter = new VCardEntryCounter();
						final VCardSourceDetector detector = new VCardSourceDetector();
						// One parse feeds both the entry counter and the charset detector.
						final VCardInterpreterCollection builderCollection = new VCardInterpreterCollection(
								Arrays.asList(counter, detector));
						mProgressDialogForReadVCard.setMax(counter.getCount());
						mProgressDialogForReadVCard.setProgress(0);
						boolean result;
						try {
							// With throwNestedException true, a nested vCard aborts the combined
							// pass; the catch reruns it with the counter as interpreter and the
							// detector handed to the parser instead.
							result = readOneVCardFile(targetUri,
									"iso-8859-1",
									builderCollection, null, true, null);
						} catch (VCardNestedException e1) {
							try {
								result = readOneVCardFile(targetUri,
										"iso-8859-1",
										counter, detector, false, null);
							} catch (VCardNestedException e2) {
								result = false;
								Log.e(LOG_TAG, "Must not reach here. " + e2);
							}
						}
						if (!result) {
							// This file is broken
							shouldCallFinish = false;
							return;
						}

						// Before parsing VCard, set up ProgressDialog to show actual
						// progress
						mProgressDialogForReadVCard.setMax(counter.getCount());
						// Detect the appropriate character set to be used, and parse
						// the vCard using it.
						String charset = detector.getEstimatedCharset();						
						// Second pass commits the entries with the estimated charset; the URI
						// returned is non-null only when exactly one raw contact was created, and
						// it feeds the review step.
						createdUri = doActuallyReadOneVCard(targetUri, null,
								charset, false, detector, mErrorFileNameList);
					}
					showToast(getResources().getString(R.string.str_successful));
				} else {
					// The bar counts files: a vCard file advances it after its commit pass, a zip
					// file only when its contact list is non-null.
					mProgressDialogForReadVCard.setMax(mSelectedVCardFileList
							.size());
					mProgressDialogForReadVCard.setProgress(0);
					for (VCardFile vcardFile : mSelectedVCardFileList) {
						// mCanceled is set by cancel, which runs when the progress dialog is
						// canceled; it is checked between files and the return still goes through
						// the finally block.
						if (mCanceled) {
							return;
						}						
						if (vcardFile.isZip){

							ArrayList<HashMap<String,Object>> list=StringUtil.getLinkMan(vcardFile.getCanonicalPath());
							if (list!=null){
								if (list.size()>0){								
									for (HashMap<String,Object> map:list){
										StringUtil.pushIntoContent(context, map);
									}									
								}
								mProgressDialogForReadVCard.incrementProgressBy(1);
							}
						}
						else{
							final Uri targetUri = Uri.parse("file://"+ vcardFile.getCanonicalPath());
							final VCardSourceDetector detector = new VCardSourceDetector();
							boolean result;
							try {
								// Detection pass with failures collected into mErrorFileNameList;
								// a nested vCard is not treated as failure and still goes on to
								// the commit pass.
								result = readOneVCardFile(targetUri,"iso-8859-1",detector, null, true,mErrorFileNameList);
							} catch (VCardNestedException e) {
								// A nested vCard is still read below.
								result = true;
							}

							if (result) {
								String charset = detector.getEstimatedCharset();
								doActuallyReadOneVCard(targetUri,mAccount, charset, true, detector,mErrorFileNameList);
								mProgressDialogForReadVCard.incrementProgressBy(1);
							}
						}					
					}
					// An empty selection gives no success toast.
					if (mSelectedVCardFileList.size() != 0) {
						showToast(getResources().getString(R.string.str_successful));
					}
				}
			} finally {
				mWakeLock.release();
				// The field is cleared only when the dialog was still showing; a dialog already
				// dismissed by cancel or onPause stays referenced.
				if (mProgressDialogForReadVCard != null && mProgressDialogForReadVCard.isShowing()) {
					mProgressDialogForReadVCard.dismiss();
					mProgressDialogForReadVCard = null;
				}
				if (mTempFile != null) {
					if (!mTempFile.delete()) {
						Log.w(LOG_TAG, "Failed to delete a cache file.");
					}
					mTempFile = null;
				}
				// isFinishing keeps dialogs and activity starts away from a screen that is already
				// closing.
				if (shouldCallFinish && !isFinishing()) {
					if (mErrorFileNameList != null && !mErrorFileNameList.isEmpty()) {
						StringBuilder builder = new StringBuilder();
						boolean first = true;
						for (final String fileName : mErrorFileNameList) {
							if (first) {
								first = false;
							} else {
								builder.append(", ");
							}
							builder.append(fileName);
						}
						runOnUIThread(new DialogDisplayer(getString(
								R.string.fail_reason_failed_to_read_files, builder
										.toString())));
					} else if (mNeedReview) {
						mNeedReview = false;
						Log.v("importVCardActivity",
								"Prepare to review the imported contact");
						if (createdUri != null) {
							// The raw contact id is turned into the lookup URI of its aggregate
							// contact, so the viewer opens the contact that holds this raw row.
							long rawContactId = ContentUris.parseId(createdUri);
							Uri contactUri = ContactsContract.RawContacts.getContactLookupUri(
									getContentResolver(), ContentUris
											.withAppendedId(
													ContactsContract.RawContacts.CONTENT_URI,
													rawContactId));
							Intent intent = new Intent(Intent.ACTION_VIEW, contactUri);
							startActivity(intent);
						}
					}
				}
			}
		}

		/**
		 * Shadows the activity's showToast and posts through this thread's own handler.
		 */
		public void showToast(final String msg){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(UIRootActivity.this,msg,Toast.LENGTH_LONG).show();
				}
		    });
		}
		/**
		 * @return null when the file can't be imported or failed. The created
		 *         Uri when exactly one entry was created.
		 */
		private Uri doActuallyReadOneVCard(final Uri uri,
				Account selectedAccount, String charset,
				final boolean showEntryParseProgress,
				final VCardSourceDetector detector,
				final List<String> errorFileNameList) {
			// Builds a VCardEntryConstructor whose entries go both to a committer that writes them
			// through mResolver and to a ProgressShower driving the read dialog, then parses the
			// file once more. Returns the created URI only when exactly one entry was committed.
			final Context context = UIRootActivity.this;
			final int vcardType = VCardConfig.getVCardTypeFromString(context.getString(R.string.config_import_vcard_type));
			final VCardEntryConstructor builder;
			// When detection finds no charset, the constructor gets none while the parser still
			// reads the bytes as ISO-8859-1.
			if (charset != null) {
				builder = new VCardEntryConstructor(charset, charset, false,vcardType, mAccount);
			} else {
				charset = "iso-8859-1";
				builder = new VCardEntryConstructor(null, null, false,vcardType, mAccount);
			}

			final VCardEntryCommitter committer = new VCardEntryCommitter(
					mResolver);
			builder.addEntryHandler(committer);

			// The last ProgressShower argument is the inverse of showEntryParseProgress: true on
			// the single-file path, false on the multi-file path.
			if (showEntryParseProgress) {
				builder.addEntryHandler(new ProgressShower(
						mProgressDialogForReadVCard, context
								.getString(R.string.reading_vcard_message),
						UIRootActivity.this, mHandler, false));
			} else {
				builder.addEntryHandler(new ProgressShower(
						mProgressDialogForReadVCard, context
								.getString(R.string.reading_vcard_message),
						UIRootActivity.this, mHandler, true));
			}

			try {
				// The nested-exception flag is false, so readOneVCardFile reports a nested vCard
				// itself and this catch is not expected to run.
				if (!readOneVCardFile(uri, charset,
						builder, detector, false, null)) {
					return null;
				}
			} catch (VCardNestedException e) {
				Log.e(LOG_TAG, "Never reach here.");
			}

			final ArrayList<Uri> createdUris = committer.getCreatedUris();

			if (createdUris != null && createdUris.size() == 1) {
				return createdUris.get(0);
			} else {
				return null;
			}
		}

		/**
		 * Parses the stream as vCard 2.1 first; on a version mismatch it closes the stream, clears
		 * a constructor's partial entries, reopens the URI and parses again as 3.0. Returns true
		 * only when a parse completes. Failures go into errorFileNameList when one is given,
		 * otherwise into an error dialog on the UI thread; a nested vCard is rethrown only when
		 * throwNestedException is true.
		 */
		private boolean readOneVCardFile(
				final Uri uri,
				final String charset,
				final VCardInterpreter interpreter,
				final VCardSourceDetector detector,
				final boolean throwNestedException,
				final List<String> errorFileNameList) throws VCardNestedException {
			VCardParser_V21 parser = null;
			InputStream is = null;
			try {
				is = mResolver.openInputStream(uri);
				boolean successful = false;
				mVCardParser = new VCardParser_V21(detector);
				try {
					parser = mVCardParser;
					parser.parse(is, charset, interpreter, mCanceled);
					successful = true;
				} catch (final VCardVersionException e1) {
					try {
						// The first stream may be partly consumed, so a new one is opened for the
						// 3.0 parser.
						is.close();
					} catch (IOException e) {
					}

					if (interpreter instanceof VCardEntryConstructor) {
						// Let the object clean up internal temporary objects,
						((VCardEntryConstructor) interpreter).clear();
					}

					is = mResolver.openInputStream(uri);
					try {
						parser = new VCardParser_V30();
						mVCardParser = parser;
						parser.parse(is, charset, interpreter, mCanceled);
						successful = true;
					} catch (final VCardVersionException e2) {
						// A file neither parser accepts is handled by the VCardException handler
						// below, which records or reports it.
						throw new VCardException("vCard with unspported version.");
					}
				}
				return successful;
			} catch (final IOException e) {
				Log.e(LOG_TAG, "IOException was emitted: " + e.getMessage());
				// The read dialog is closed on an I/O failure before the file is recorded or
				// reported.
				mProgressDialogForReadVCard.dismiss();
				if (errorFileNameList != null) {
					errorFileNameList.add(uri.toString());
				} else {
					// If there's no error list available, we guess invalid file is
					// given.
					runOnUIThread(new DialogDisplayer(
							getString(R.string.fail_reason_io_error) + ": "
									+ e.getLocalizedMessage()));
				}
			} catch (final VCardNotSupportedException e) {
				// The nested case is rethrown before the generic handling so the caller can retry
				// with a different interpreter setup.
				if (e instanceof VCardNestedException && throwNestedException) {
					throw (VCardNestedException) e;
				}
				if (errorFileNameList != null) {
					errorFileNameList.add(uri.toString());
				} else {
					runOnUIThread(new DialogDisplayer(
							getString(R.string.fail_reason_vcard_not_supported_error)
									+ " (" + e.getMessage() + ")"));
				}
			} catch (final VCardException e) {
				if (errorFileNameList != null) {
					errorFileNameList.add(uri.toString());
				} else {
					// If there's no error list available, we guess invalid file is
					// given.
					runOnUIThread(new DialogDisplayer(
							getString(R.string.fail_reason_vcard_parse_error) + " ("
									+ e.getMessage() + ")"));
				}
			} finally {
				// Runs on every path, so the stream of whichever attempt was last opened is
				// closed.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
			// Reached only after a failure has been handled by one of the catch blocks.
			return false;
		}

		/**
		 * Sets the flag checked between files and asks the active parser to stop; it returns
		 * without waiting for the thread.
		 */
		public void cancel() {
			mCanceled = true;
			if (mVCardParser != null) {
				mVCardParser.cancel();
			}
		}

		public void onCancel(DialogInterface dialog) {
			cancel();
		}
	}

	/**
	 * Item 0 of the dialog is select all, so file i of mAllVCardFileList appears as item i+1 and
	 * the indices in mSelectedIndexSet are item positions.
	 */
	private class VCardSelectedListener implements
			DialogInterface.OnClickListener,
			DialogInterface.OnMultiChoiceClickListener {
		private int mCurrentIndex = 0;
		private Set<Integer> mSelectedIndexSet;
		List<VCardFile> selectedVCardFileList = new ArrayList<VCardFile>();

		public VCardSelectedListener(boolean multipleSelect) {
			if (multipleSelect) {
				mSelectedIndexSet = new HashSet<Integer>();
			}
		}

		/**
		 * On OK the chosen files are gathered and deduplicated by canonical path, keeping the
		 * first; one distinct file goes to the single-file import (zip or vCard), more to the
		 * multi-file import. selectedVCardFileList is a field, so a repeated OK appends again and
		 * the deduplication drops the repeats.
		 */
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (mSelectedIndexSet != null) {
					final int size = mAllVCardFileList.size();
					for (int i = 1; i <= size; i++) {
						if (mSelectedIndexSet.contains(i)) {
							selectedVCardFileList.add(mAllVCardFileList
									.get(i - 1));
						}
					}

					// Example: items 1 and 3 whose files share one canonical path leave a single
					// entry, so the single-file path is taken.
					List<VCardFile> distinctVCardFileList = new ArrayList<VCardFile>();
                    Set<String> canonicalPaths =new HashSet<String>();
                    for(VCardFile vf  : selectedVCardFileList){
                    	String canonicalPath = vf.getCanonicalPath();
                    	if (canonicalPaths.add(canonicalPath)){                    		
                    		distinctVCardFileList.add(vf);
                    	}
                    }

					if (mSelectedIndexSet.size() > 0) {
						if (distinctVCardFileList.size() != 1) {
							importMultipleVCardFromSDCard(distinctVCardFileList);
						} else {
							VCardFile vFile = distinctVCardFileList.get(0);
							if (vFile.isZip){								
								String canonicalPath = vFile.getCanonicalPath();
								importOneVCardFromSDCard(canonicalPath,true);
							}
							else{
								String canonicalPath = vFile.getCanonicalPath();
								importOneVCardFromSDCard(canonicalPath,false);
							}
						}
					}
				}
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				finish();
			}
		}

		/**
		 * Checking item 0 checks every file item and adds indices 1 to n; unchecking it clears
		 * them all. Toggling a file item flips its index in the set, and turning one off also
		 * unchecks item 0.
		 */
		public void onClick(DialogInterface dialog, int which,
				boolean isChecked) {
			final ListView listView = ((AlertDialog) dialog).getListView();
			long[] selected = listView.getCheckItemIds();
			// Item 0 is checked or unchecked by comparing the checked ids with the number of file
			// items, so select all follows the individual choices.
			if (selected.length == listView.getCount() - 1 && which != 0) {
				listView.setItemChecked(0, true);
			}

			if (selected.length < listView.getCount() - 1 && which != 0) {
				listView.setItemChecked(0, false);
			}

			if (which == 0) {
				if (isChecked) {
					for (int i = 1; i < listView.getCount(); i++) {
						listView.setItemChecked(i, isChecked);
						mSelectedIndexSet.add(i);
					}
				} else {
					for (int i = 1; i < listView.getCount(); i++) {
						listView.setItemChecked(i, false);
					}
					mSelectedIndexSet.clear();
				}
			} else {
				if (!isChecked) {
					listView.setItemChecked(0, false);
				}
				mCurrentIndex = which;
				if (mSelectedIndexSet != null) {
					if (mSelectedIndexSet.contains(which)) {
						mSelectedIndexSet.remove(which);
					} else {
						mSelectedIndexSet.add(which);
					}
				}
			}
		}
	}
	/**
	 * Same dialog layout as the vCard list, but indices are stored as item minus one so they index
	 * pathList directly; OK sends the chosen paths to the service, type 1 as zip import and type 2
	 * as SMS restore. Example: checking items 1 and 2 stores 0 and 1, the first two paths.
	 */
	private class VMGSelectedListener implements
	DialogInterface.OnClickListener,
	DialogInterface.OnMultiChoiceClickListener {
		private  ArrayList<String> list =null;
		private int operateType=0;
		ArrayList<String> newList=new ArrayList<String>();
		private Set<Integer> mSelectedIndexSet;
		public VMGSelectedListener(boolean multipleSelect, ArrayList<String> pathList,int type) {
			list=pathList;
			operateType=type;
			if (multipleSelect) {
				mSelectedIndexSet = new HashSet<Integer>();
			}
		}

		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (mSelectedIndexSet != null) {
					if (mSelectedIndexSet.size() > 0) {
						// The progress dialog is reset and shown before the service call so the
						// service has a visible dialog to update.
						progressDialog.setMax(0);
						progressDialog.setProgress(0);
						progressDialog.show();
						for (Integer i :mSelectedIndexSet){
							newList.add(list.get(i));
						}
						if (operateType==1){							
							mBoundService.doImportZip(UIRootActivity.this,newList);
						}
						else if(operateType==2){
							mBoundService.doRestoreVMG(UIRootActivity.this,newList);
						}
					}
				}
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				dialog.dismiss();
			}
		}

		public void onClick(DialogInterface dialog, int which,boolean isChecked) {
			final ListView listView = ((AlertDialog) dialog).getListView();
			long[] selected = listView.getCheckItemIds();
			if (selected.length == listView.getCount() - 1 && which != 0) {
				listView.setItemChecked(0, true);
			}
			if (selected.length < listView.getCount() - 1 && which != 0) {
				listView.setItemChecked(0, false);
			}
			// Select all adds or removes every index 0 to n-1 at once while checking or unchecking
			// each file item.
			if (which == 0) {
					for (int i = 1; i < listView.getCount(); i++) {
						listView.setItemChecked(i, isChecked);
						if (isChecked) {
							mSelectedIndexSet.add(i-1);
						}
						else
						{
							mSelectedIndexSet.remove(i-1);
						}
					}
			} else {
				if (!isChecked) {
					listView.setItemChecked(0, false);
				}
				if (isChecked){
					  mSelectedIndexSet.add(which - 1);
				}else {
					  mSelectedIndexSet.remove(which - 1);
				}
			}
		}
	}
	/**
	 * <p>
	 * The thread which scans VCard files in background.
	 * </p>
	 * <p>
	 * Note that this Activity does not adopt AsyncTask framework.
	 * </p>
	 */
	private class VCardScanThread extends Thread implements
			DialogInterface.OnCancelListener, DialogInterface.OnClickListener {
		/**
		 * Written by the dialog callbacks on the UI thread and read by the scan, so a cancel takes
		 * effect at the next directory or file check.
		 */
		private boolean mCanceled = false;
		private boolean mGotIOException = false;
		private File mRootDirectory;
		private Set<String> mCheckedPaths;
		private PowerManager.WakeLock mWakeLock;
		ProgressDialog progressScan;
		public VCardScanThread(File sdcardDirectory,ProgressDialog progress) {
			mRootDirectory = sdcardDirectory;
			mCheckedPaths = new HashSet<String>();
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = powerManager.newWakeLock(
					PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
					LOG_TAG);
			progressScan=progress;
		}

		@Override
		public void run() {
			// Each run starts a fresh list; a canceled scan sets it to null afterwards.
			mAllVCardFileList = new Vector<VCardFile>();
			try {
				mWakeLock.acquire();
				getVCardFileRecursively(mRootDirectory);
			} catch (CanceledException e) {
				mCanceled = true;
			} catch (IOException e) {
				mGotIOException = true;
			} finally {
				mWakeLock.release();
			}

			if (mCanceled) {
				mAllVCardFileList = null;
			}
			progressScan.dismiss();
			progressScan=null;
			// Outcomes: an I/O error shows the error dialog, a cancel finishes the activity, an
			// empty result gives a toast, and otherwise the selection dialog is posted to the UI
			// thread.
			if (mGotIOException) {
				runOnUIThread(new DialogDisplayer(R.id.dialog_io_exception));
			} else if (mCanceled) {
				finish();
			} else {
					final int size = mAllVCardFileList.size();				
					if (size==0){						
	    					showToast(getResources().getString(R.string.str_nosearchfile));
					}
					else{						
						startVCardSelectAndImport();
					}
				}
			}
		/**
		 * Depth-first walk that collects readable .vcf files, and .zip files whose lower-cased
		 * canonical path contains the tag, marking the zips with isZip. Example:
		 * /mnt/sdcard/LinkMan_1.zip lower-cases to /mnt/sdcard/linkman_1.zip, which contains
		 * linkman, so it is collected.
		 */
		private void getVCardFileRecursively(final File directory)
				throws CanceledException, IOException {
			if (mCanceled) {
				throw new CanceledException();
			}

			File[] files = directory.listFiles();
			// listFiles returns null when the directory cannot be listed; such a directory is
			// skipped with a warning.
			if (files == null) {
				Log.w(LOG_TAG, "listFiles() returned null (directory: "
						+ directory + ")");
				return;
			}

			for (final File file : directory.listFiles()) {
				// Unreadable entries are skipped before their canonical path is computed or
				// recorded.
				if (!file.canRead()) {
					continue;
				}
				if (mCanceled) {
					throw new CanceledException();
				}

				final String canonicalPath = file.getCanonicalPath();
				// Note: On some file system, "/sdcard" and "/mnt/sdcard" may be
				// the same, or
				// symbolic links. In order to avoid infinite loop, we have to
				// ignore already
				// scanned directories.
				if (mCheckedPaths.contains(canonicalPath)) {
					continue;
				} else {
					mCheckedPaths.add(canonicalPath);
				}

				// Directories recurse; a file that matches neither extension rule is ignored.
				if (file.isDirectory()) {
					getVCardFileRecursively(file);
				} else if (canonicalPath.toLowerCase().endsWith(".vcf")
						&& file.canRead()			
				) {
					
						final String fileName = file.getName();

						final VCardFile vcardFile = new VCardFile(fileName,canonicalPath, file.lastModified());
						vcardFile.isZip=false;
						mAllVCardFileList.add(vcardFile);	
					
				} else if (canonicalPath.toLowerCase().endsWith(".zip") && file.canRead()
						&& canonicalPath.toLowerCase().indexOf(N900TAG)!=-1) {
					final String fileName = file.getName();
					final VCardFile vcardFile = new VCardFile(fileName,canonicalPath, file.lastModified());
					vcardFile.isZip=true;
					mAllVCardFileList.add(vcardFile);
				}
			}
		}

		/**
		 * Only for CancelListener
		 */
		public void onCancel(DialogInterface dialog) {
			mCanceled = true;
		}

		/**
		 * Only for CancelListener
		 */
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_NEGATIVE) {
				mCanceled = true;
			}
		}

		@SuppressWarnings("serial")
		private class CanceledException extends Exception {
		}
	}

	/**
	 * Posts to mHandler; unlike Activity.runOnUiThread it always queues the runnable, even when
	 * called on the UI thread.
	 */
	private void runOnUIThread(Runnable runnable) {
		if (mHandler == null) {
			Log.w(LOG_TAG, "Handler object is null. No dialog is shown.");
		} else {
			mHandler.post(runnable);
		}
	}

	@Override
	public void finalize() {
		if (mVCardReadThread != null) {
			mVCardReadThread.cancel();
			mVCardReadThread = null;
		}
	}

	/**
	 * Item 0 is select all; each file item shows its canonical path with a newline inserted every
	 * 20 characters, then its modification time in smaller text on its own line. The loop bound
	 * and positions count the newlines already added, so a 45-character path becomes lines of 20,
	 * 19 and 6 characters.
	 */
	private Dialog getVCardFileSelectDialog(boolean multipleSelect) {		
		final int size = mAllVCardFileList.size();

		final VCardSelectedListener listener = new VCardSelectedListener(
				multipleSelect);
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				UIRootActivity.this).setTitle(R.string.select_vcard_title)
				.setPositiveButton(android.R.string.ok, listener)
				.setOnCancelListener(null)
				.setNegativeButton(android.R.string.cancel, null);
		CharSequence[] items = new CharSequence[size + 1];
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		items[0] = getResources().getString(R.string.str_selectall);
		for (int i = 1; i < size + 1; i++) {
			final VCardFile vcardFile = mAllVCardFileList.get(i - 1);

			SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
			stringBuilder.append(vcardFile.getCanonicalPath());
			for (int j = 1; j <= stringBuilder.length() / 20; j++) {
				stringBuilder.insert(j * 20, "\n");
			}
			stringBuilder.append('\n');

			// The span starts after the path and its trailing newline, so only the date in
			// parentheses is drawn at 0.7 size.
			final int indexToBeSpanned = stringBuilder.length();
			stringBuilder
					.append("("
							+ dateFormat.format(new Date(vcardFile
									.getLastModified())) + ")");
			stringBuilder.setSpan(
					new RelativeSizeSpan(0.7f), indexToBeSpanned,
					stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			items[i] = stringBuilder;
		}

		// null checked-state array: no item starts checked.
		builder.setMultiChoiceItems(items, null, listener);
		return builder.create();
	}

	private void startVCardSelectAndImport() {
		// The id is passed through only for the displayer's constructor; the dialog is built by
		// its run.
		runOnUIThread(new SelectDialogDisplayer(R.id.dialog_select_multiple_vcard));
	}
	/**
	 * Thread and dialog are created inside a runnable posted to the UI thread, so the dialog and
	 * the thread's handler belong to that thread; here the thread starts before the dialog is
	 * shown.
	 */
	private void importMultipleVCardFromSDCard(final List<VCardFile> selectedVCardFileList) {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				mVCardReadThread = new VCardReadThread(selectedVCardFileList);
				final String message = getString(R.string.str_wait);
				mProgressDialogForReadVCard = new ProgressDialog(UIRootActivity.this);
				mProgressDialogForReadVCard.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialogForReadVCard.setMessage(message);
				// Canceling the dialog with Back calls the thread's cancel, which stops the read
				// between files.
				mProgressDialogForReadVCard.setOnCancelListener(mVCardReadThread);
				mVCardReadThread.start();
				mProgressDialogForReadVCard.show();
			}
		});

	}
	private void importOneVCardFromSDCard(final String uri,final boolean isZip) {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				mVCardReadThread = new VCardReadThread(uri,isZip);
				final String message = getString(R.string.str_wait);
				mProgressDialogForReadVCard = new ProgressDialog(UIRootActivity.this);
				mProgressDialogForReadVCard
						.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgressDialogForReadVCard.setMessage(message);
				mProgressDialogForReadVCard.setOnCancelListener(mVCardReadThread);

				// Shown first: the zip import goes on only while the dialog is showing.
				mProgressDialogForReadVCard.show();
				mVCardReadThread.start();
			}
		});
	}
	/**
	 * Offers importing the default contacts backup at StringUtil.contactsAddress or scanning
	 * storage for files; whichChoice is reset because item 0 is preselected and the item listener
	 * fires only on a change.
	 */
	public void doImport() {
		whichChoice = 0;
		CharSequence[] items = new SpannableStringBuilder[2];
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
		stringBuilder.append(getResources().getString(R.string.import_default_contact));
		int indexToBeSpanned = stringBuilder.length();
		stringBuilder.setSpan(
				new RelativeSizeSpan(1f), indexToBeSpanned,
				stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		items[0] = stringBuilder;
		SpannableStringBuilder sBuilder = new SpannableStringBuilder();	
		sBuilder.append(getResources().getString(R.string.import_contacts));
		for (int i = 1; i <= stringBuilder.length() / 20; i++) {
			sBuilder.insert(i * 17, "\n");
		}
		int indexToSpann = sBuilder.length();
		sBuilder.setSpan( new RelativeSizeSpan(1f), indexToSpann, sBuilder.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		items[1] = sBuilder;

		new AlertDialog.Builder(UIRootActivity.this)
				.setTitle(R.string.select_vcard_title)
				.setSingleChoiceItems(items, 0,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								whichChoice = whichButton;
							}
						})
				.setPositiveButton(R.string.str_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (whichChoice == 0) {
									File file = new File(StringUtil.contactsAddress);
									if (!file.exists()){
										Toast.makeText(UIRootActivity.this,R.string.str_backupContactsnotfound,Toast.LENGTH_LONG).show();
									}else {
									    try {											    	
									    	// The default backup is read as a plain vCard file,
									    	// never as a zip.
									    	importOneVCardFromSDCard(file.getCanonicalPath(),false);											    	
										}catch(Exception e){
											
										}
									}
								} else if (whichChoice == 1) {
									doScanExternalStorageAndImportVCard();
								}
							}
						}).setNegativeButton(R.string.str_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).create().show();
	}

	/**
	 * Scans only when external storage is a readable directory; otherwise the sdcard dialog is
	 * shown, whose buttons finish the activity.
	 */
	private void doScanExternalStorageAndImportVCard() {
		File file = Environment.getExternalStorageDirectory();
		if (file.exists() && file.isDirectory() && file.canRead()) {
			Log.e(LOG_TAG, "new VCardScanThread(file) ->" + file);
			ProgressDialog progress=new ProgressDialog(this);			
			progress.setMessage(this.getResources().getString(R.string.str_search));
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {						
					return false;
				}
			});
			// The scan thread receives the spinner and dismisses it when the walk ends.
			mVCardScanThread = new VCardScanThread(file,progress);
			progress.show();
			mVCardScanThread.start();			
		} else {
			showDialog(R.id.dialog_sdcard_not_found);
		}
	}

	/**
	 * Same item layout as the vCard list, but items come from plain paths and the date from
	 * File.lastModified. With multipleSelect false, a single-choice list without a listener is
	 * used instead.
	 */
	private Dialog getVCardFileSelectDialog(boolean multipleSelect,ArrayList<String> pathList,int type) {
		
		final int size = pathList.size();
		final VMGSelectedListener listener = new VMGSelectedListener(multipleSelect,pathList,type);
		final AlertDialog.Builder builder = new AlertDialog.Builder(UIRootActivity.this)
				         .setTitle(R.string.str_linkman)
				         .setPositiveButton(android.R.string.ok, listener)
				         .setOnCancelListener(null)
				         .setNegativeButton(android.R.string.cancel, null);
		CharSequence[] items = new CharSequence[size + 1];
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		items[0] = getResources().getString(R.string.str_selectall);
		for (int i = 1; i < size + 1; i++) {
			final String vmgString=pathList.get(i-1);
			SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
			stringBuilder.append(vmgString);
			for (int j = 1; j <= stringBuilder.length() / 20; j++) {
				stringBuilder.insert(j * 20, "\n");
			}
			stringBuilder.append('\n');
			final int indexToBeSpanned = stringBuilder.length();
			stringBuilder.append(
					"("+ dateFormat.format(new Date(new File(vmgString).lastModified())) + ")");
			stringBuilder.setSpan(
					new RelativeSizeSpan(0.7f), indexToBeSpanned,
					stringBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			items[i] = stringBuilder;
		}

		if (multipleSelect) {
			builder.setMultiChoiceItems(items, null, listener);
		} else {
			builder.setSingleChoiceItems(items, 0, null);
		}
		return builder.create();
	}

	@Override
	protected Dialog onCreateDialog(int resId) {
		switch (resId) {
		case R.id.dialog_sdcard_not_found: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.no_sdcard_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.no_sdcard_message)
					.setOnCancelListener(mCancelListener)
					.setPositiveButton(android.R.string.ok, mCancelListener);
			return builder.create();
		}
		case R.id.dialog_vcard_not_found: {
			final String message = getString(
					R.string.scanning_sdcard_failed_message,
					getString(R.string.fail_reason_no_vcard_file));
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.scanning_sdcard_failed_title)
					.setMessage(message)
					.setOnCancelListener(null)
					.setPositiveButton(android.R.string.ok, null);
							
			return builder.create();
		}
		case R.id.dialog_select_multiple_vcard: {
			// Kept in vcfDialog as well as returned, so the activity holds a reference to the
			// selection dialog.
			vcfDialog = getVCardFileSelectDialog(true);
			return vcfDialog;
		}
		case R.id.dialog_io_exception: {
			final String message = getString(
					R.string.scanning_sdcard_failed_message,
					getString(R.string.fail_reason_io_error));
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(R.string.scanning_sdcard_failed_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(message)
					.setOnCancelListener(mCancelListener)
					.setPositiveButton(android.R.string.ok, mCancelListener);		
			return builder.create();
		}
		case R.id.dialog_error_with_message: {
			String message = mErrorMessage;
			// An empty or missing message falls back to the generic failure text.
			if (TextUtils.isEmpty(message)) {
				Log.e(LOG_TAG, "Error message is null while it must not.");
				message = getString(R.string.fail_reason_unknown);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.reading_vcard_failed_title))
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(message)
					.setOnCancelListener(mCancelListener)
					.setPositiveButton(android.R.string.ok, mCancelListener);
			return builder.create();
		}
		default: {
			return super.onCreateDialog(resId);
		}
		}
	}
	
	/**
	 * Returns at once for the two listed model strings; on any other model it shows an information
	 * dialog whose OK button or Back key ends the process.
	 */
	private void isSamsung() {
		String MODEL=android.os.Build.MODEL;
		if (MODEL.equalsIgnoreCase("SCH-W899") || MODEL.equalsIgnoreCase("SCH-i909")) {
			return ;
		}		
		new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.str_infomation).setPositiveButton(R.string.str_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								int pid = android.os.Process.myPid();   
						        android.os.Process.killProcess(pid);
						        System.exit(0);
							}
						}).setOnKeyListener(new DialogInterface.OnKeyListener() {
					        @Override
					        public boolean onKey(DialogInterface dialog, int keyCode,
					        KeyEvent event) {
					            if (keyCode == KeyEvent.KEYCODE_BACK) {   
					            	 int pid = android.os.Process.myPid();   
				                     android.os.Process.killProcess(pid); 
				                     System.exit(0);
				                     return true;
					            }
					            return false;
					        }
					    }).show();
	}
	 @Override
	    protected void onDestroy() {
	        // The service was also started in initData, so unbinding here does not by itself stop
	        // it.
	        super.onDestroy();	        
	        // Detach our existing connection.
	        unbindService(mConnection);
	    }
}
