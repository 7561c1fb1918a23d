/*
 * Runs contact and SMS backup and restore jobs on background threads inside a bound service,
 * reporting progress through the calling UIRootActivity's progress dialog. Each job sets mAction,
 * and the syncFileName shown in messages, under syncMonitor when it starts, and resets mAction to
 * IDLE and calls stopSelf when it completes normally; onDestroy reads mAction to announce which
 * job was cut short. Dismissing the dialog acts as cancellation: the export, SMS backup and SMS
 * restore loops check isShowing before each item. SMS backup depends on getSMSCounts having
 * already filled list and maxlen. Contact export concatenates each contact's vCard from the
 * contacts provider into one file, and contact import hands parsed entries to StringUtil.
 */
package com.welvefen.tcardbackup.io;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.widget.Toast;

import com.welvefen.tcardbackup.R;
import com.welvefen.tcardbackup.UIRootActivity;
import com.welvefen.tcardbackup.util.SmsMessage;
import com.welvefen.tcardbackup.util.SmsUtil;
import com.welvefen.tcardbackup.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VCardIO extends Service {

  /**
   * SQLite file name that DatabaseHelper passes to SQLiteOpenHelper together with
   * DATABASE_VERSION.
   */
  final static String DATABASE_NAME = "syncdata.db";

  /**
   * Returned from onBind, so a client in the same process can call getService and invoke the job
   * methods directly on this instance.
   */
  private final IBinder mBinder = new LocalBinder();

  static final String tag = "VCardIO";

  private DatabaseHelper mOpenHelper;

  /**
   * Column names of the sync table: PERSONID is the integer primary key and SYNCID a unique text
   * column.
   */
  final static String PERSONID = "person";
  final static String SYNCID = "syncid";

  final static String SYNCDATA_TABLE_NAME = "sync";

  /**
   * Lock for mAction and syncFileName, which worker threads write and onDestroy reads on the main
   * thread.
   */
  final Object syncMonitor = "SyncMonitor";

  /**
   * Which job is running; IDLE when none is.
   */
  enum Action {
    IDLE, IMPORT, EXPORT
  };

  Action mAction;

  /**
   * Path named in the abort toast; the SMS jobs set it to an empty string.
   */
  String syncFileName;

  /**
   * Messages from the last getSMSCounts run that finished while its dialog was showing;
   * doBackupVMG writes the first maxlen of them.
   */
  ArrayList<SmsMessage> list = new ArrayList<SmsMessage>();
  /**
   * Number of messages doBackupVMG writes; 0 makes it show the no-SMS toast and write nothing.
   */
  int maxlen = 0;
  /**
   * This is the database Version
   */
  private static final int DATABASE_VERSION = 1;

  @Override
  public IBinder onBind( Intent intent ) {
    return mBinder;
  }

  public class LocalBinder extends Binder {
    public VCardIO getService() {
      return VCardIO.this;
    }
  }

  /**
   * Creates the sync table the first time the database is opened; onUpgrade does nothing, which is
   * enough while DATABASE_VERSION stays 1.
   */
  private static class DatabaseHelper extends SQLiteOpenHelper {

    DatabaseHelper( Context context ) {
      super( context, DATABASE_NAME, null, DATABASE_VERSION );
    }

    @Override
    public void onCreate( SQLiteDatabase db ) {
      // Builds "CREATE TABLE sync (person INTEGER PRIMARY KEY,syncid TEXT UNIQUE);", so inserting
      // a second row with the same syncid fails the UNIQUE constraint.
      db
          .execSQL( "CREATE TABLE " + SYNCDATA_TABLE_NAME + " (" + PERSONID
              + " INTEGER PRIMARY KEY," + SYNCID + " TEXT UNIQUE);" );
    }

    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion ) {

    }
  }

  @Override
  public void onCreate() {
    // SQLiteOpenHelper creates or opens the database file only when a database is first requested,
    // not here.
    mOpenHelper = new DatabaseHelper( getApplicationContext() );
    mAction = Action.IDLE;
  }

  @Override
  public void onDestroy() {
    // Holding the lock keeps this read and reset of mAction from interleaving with a worker
    // thread's writes.
    synchronized ( syncMonitor ) {
      switch ( mAction ) {
        case IMPORT:
          Toast.makeText( this, "VCard import aborted (" + syncFileName + ")",
              Toast.LENGTH_SHORT ).show();
          break;
        case EXPORT:
          Toast.makeText( this, "VCard export aborted (" + syncFileName + ")",
              Toast.LENGTH_SHORT ).show();
          break;
        default:
          break;
      }
      mAction = Action.IDLE;
    }
  }

  /**
   * export contacts
   *
   * @param app
   */
  public void doExport( final UIRootActivity app ) {
    // The whole export runs on a new thread, so the provider queries and file writes stay off the
    // caller's thread.
    Thread t = new Thread( new Runnable() {
      public void run() {
        synchronized ( syncMonitor ) {
          mAction = Action.EXPORT;
          syncFileName = StringUtil.contactsAddress;
        }
        try {
          // Create the file and output stream
          File file = new File( StringUtil.contactsAddress );
          File parent = file.getParentFile();
          if ( !parent.exists() ) {
            parent.mkdirs();
          }
          // Opening a FileOutputStream truncates any existing file, so an earlier backup at this
          // path is replaced.
          FileOutputStream fos = new FileOutputStream( file );
          // if can't write the file,return
          if ( !file.canWrite() ) {
            return;
          }
          // Only LOOKUP_KEY is fetched; it is all that is needed to build each contact's vCard
          // URI.
          Cursor cursor = getContentResolver().query(
              ContactsContract.Contacts.CONTENT_URI,
              new String[] { ContactsContract.Contacts.LOOKUP_KEY }, null, null, null );
          // A null or empty cursor goes to the else branch, which deletes the freshly created
          // empty file and reports that there are no contacts.
          if ( cursor != null && cursor.getCount() != 0 ) {
            if ( cursor != null ) {
              // This local maxlen shadows the field, so the SMS count is untouched by the export.
              int maxlen = cursor.getCount();
              app.progressDialog.setMax( maxlen );
              app.progressDialog.setProgress( 0 );
              int step = 0;
              while ( cursor.moveToNext() ) {
                InputStream inputStream = null;
                // Once the dialog is dismissed, the loop stops at the next contact; the file keeps
                // what was already written and no success toast is shown.
                if ( app.progressDialog.isShowing() ) {
                  String lookup_key = cursor
                                              .getString( cursor
                                                  .getColumnIndex( ContactsContract.Contacts.LOOKUP_KEY ) );
                  // Appending the lookup key to CONTENT_VCARD_URI yields a URI whose stream holds
                  // that contact's vCard text.
                  Uri myPerson = Uri.withAppendedPath(
                      ContactsContract.Contacts.CONTENT_VCARD_URI, lookup_key );
                  AssetFileDescriptor fd = app
                                               .getContentResolver()
                                               .openAssetFileDescriptor(
                                                   myPerson, "rw" );
                  inputStream = fd.createInputStream();
                  try {
                    int data;
                    // Copies one byte at a time, so each contact's vCard follows the previous one
                    // directly and the file is their concatenation.
                    while ( ( data = inputStream.read() ) != -1 ) {
                      fos.write( data );
                    }
                  } catch ( Exception e ) {
                    // On a copy failure the partial file is deleted and run returns, so mAction
                    // stays EXPORT, stopSelf is not called and the handler message is not sent.
                    File f = new File( StringUtil.contactsAddress );
                    if ( f.exists() ) {
                      f.delete();
                    }
                    app
                        .showShortToast( app.getResources().getString(
                            R.string.str_backup_failure ) );
                    if ( app.progressDialog.isShowing() ) {
                      app.progressDialog.dismiss();
                    }
                    return;
                  } finally {
                    try {
                      inputStream.close();
                    } catch ( IOException e ) {
                      e.printStackTrace();
                    }
                  }
                  // Reports contacts finished so far; after the third of ten contacts it passes
                  // (3, 10).
                  app.updateProgress( ++step, maxlen );
                } else {
                  break;
                }
              }
              try {
                fos.close();
              } catch ( IOException e ) {
                e.printStackTrace();
              }
              // The success toast appears only when the dialog is still showing, that is, when the
              // export was not cancelled.
              if ( app.progressDialog.isShowing() ) {
                app.progressDialog.dismiss();
                app.showToast( app.getResources().getString(
                    R.string.str_backupContactsSuccessful ) );
              }
            }
          } else {
            if ( app.progressDialog.isShowing() ) {
              app.progressDialog.dismiss();
            }
            try {
              file.delete();
            } catch ( Exception e ) {
              e.printStackTrace();
            }
            app.showToast( getResources().getString( R.string.str_conn_null ) );
          }
          if ( cursor != null ) {
            cursor.close();
          }

          synchronized ( syncMonitor ) {
            mAction = Action.IDLE;
          }
          stopSelf();
        } catch ( Exception e ) {
          e.printStackTrace();
        }
        // Tells app.handler, with what set to 1, that the export thread has ended.
        Message msg = new Message();
        msg.what = 1;
        app.handler.sendMessage( msg );
      }
    } );
    t.start();
  }

  /**
   * get sms counts
   *
   * @param app
   * @param progress
   */
  public void getSMSCounts( final UIRootActivity app,
      final ProgressDialog progress ) {
    // The messages are read in the background. The list and maxlen are stored only if the dialog
    // is still showing, so a cancelled count keeps the previous ones.
    Thread t = new Thread() {
      public void run() {
        ArrayList<SmsMessage> messages = SmsUtil.getMessages( app );
        // With a null dialog nothing is stored either.
        if ( progress != null && progress.isShowing() ) {
          list = messages;
          progress.dismiss();
          maxlen = list.size();
        }
      }
    };
    t.start();
  }

  /**
   * backup sms
   *
   * @param app
   */
  public void doBackupVMG( final UIRootActivity app ) {
    try {
      Thread th = new Thread( new Runnable() {
        @Override
        public void run() {
          try {
            // Waits 100 ms before reading maxlen, which the getSMSCounts thread sets.
            Thread.sleep( 100 );
          } catch ( InterruptedException e1 ) {
            e1.printStackTrace();
          }
          // With no counted messages it only dismisses the dialog and toasts; mAction is not
          // changed and stopSelf is not called.
          if ( maxlen == 0 ) {
            if ( app.progressDialog.isShowing() ) {
              app.progressDialog.dismiss();
            }
            app.showToast( app.getString( R.string.str_sms_null ) );
          } else {
            synchronized ( syncMonitor ) {
              mAction = Action.EXPORT;
              // An empty name makes the abort toast read "VCard export aborted ()".
              syncFileName = "";
            }
            try {
              if ( maxlen != 0 ) {
                app.progressDialog.setMax( maxlen );
                app.progressDialog.setProgress( 0 );
                File file = new File( SmsUtil.vmgAddress );
                file.getParentFile().mkdirs();
                FileOutputStream fos = new FileOutputStream( file );
                // Message bodies are written as UTF-8 through this writer.
                Writer out = new OutputStreamWriter( fos, "UTF-8" );
                // Never reassigned, so every record's X-MA-TYPE line is empty.
                String ma_type = "";
                for ( int i = 0; i < maxlen; i++ ) {
                  if ( app.progressDialog.isShowing() ) {
                    // Each message becomes one VMSG block: its type, a nested VCARD holding only
                    // TEL, and a VENV/VBODY with a "Date " line followed by the body, each line
                    // ending in a newline.
                    String str = "BEGIN:VMSG\n"
                                 + "VERSION: 1.1\n"
                                 + "X-IRMS-TYPE:MSG\n"
                                 + "X-MESSAGE-TYPE:"
                                 + list.get( i ).getMESSAGE_TYPE()
                                 + "\n"
                                 + "X-MA-TYPE:"
                                 + ma_type
                                 + "\n"
                                 + "BEGIN:VCARD\n"
                                 + "VERSION: 2.1\n"
                                 + "TEL:"
                                 + list.get( i ).getTEL()
                                 + "\n"
                                 + "END:VCARD\n"
                                 + "BEGIN:VENV\n"
                                 + "BEGIN:VBODY\n"
                                 + "Date "
                                 + list.get( i ).getVTIME()
                                 + "\n"
                                 + list.get( i ).getVBODY()
                                 + "\n"
                                 + "END:VBODY\n"
                                 + "END:VENV\n"
                                 + "END:VMSG\n";
                    out.write( str );
                    // Passes i, the count finished before this message; the bar is set to full
                    // with maxlen after the loop.
                    app.updateProgress( i, maxlen );
                  } else {
                    break;
                  }
                }
                // Closing the writer flushes its buffered characters into fos.
                out.close();
                fos.close();
                if ( app.progressDialog.isShowing() ) {
                  app.updateProgress( maxlen, maxlen );
                  // Keeps the full bar visible for 500 ms before dismissing it.
                  Thread.sleep( 500 );
                  app.progressDialog.dismiss();
                  app.showToast( app.getResources().getString(
                      R.string.str_backupSmsSuccessful ) );
                }
              }
            } catch ( Exception e ) {
              // Any failure, including an interrupted sleep, deletes the partial file and returns,
              // leaving mAction at EXPORT and skipping stopSelf.
              File f = new File( SmsUtil.vmgAddress );
              if ( f.exists() ) {
                f.delete();
              }
              app.showShortToast( app.getResources().getString(
                  R.string.str_backup_failure ) );
              if ( app.progressDialog.isShowing() ) {
                app.progressDialog.dismiss();
              }
              return;
            } finally {
              // Runs on every path, so the dialog is closed even after an early return.
              if ( app.progressDialog.isShowing() ) {
                app.progressDialog.dismiss();
              }
            }
            synchronized ( syncMonitor ) {
              mAction = Action.IDLE;
            }
            stopSelf();
          }
        }
      } );
      th.start();
    } catch ( Exception e ) {
      e.printStackTrace();
    }

  }

  /**
   * Whether the SMS data set is normal
   *
   * @param list
   *          this list type is SmsMessage
   *
   * @return
   */
  public boolean isSamsungVMG( List<SmsMessage> list ) {
    // Returns true only for a non-empty list in which every message has TEL, VTIME, MESSAGE_TYPE,
    // MA_TYPE and VBODY set; the first null returns false, and an empty list also gives false.
    if ( list.size() != 0 ) {
      for ( int i = 0; i < list.size(); i++ ) {
        if ( list.get( i ).getTEL() == null ) {
          return false;
        }
        if ( list.get( i ).getVTIME() == null ) {
          return false;
        }
        if ( list.get( i ).getMESSAGE_TYPE() == null ) {
          return false;
        }
        if ( list.get( i ).getMA_TYPE() == null ) {
          return false;
        }
        if ( list.get( i ).getVBODY() == null ) {
          return false;
        }
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * restore sms
   *
   * @param app
   * @param list
   */
  public void doRestoreVMG( final UIRootActivity app,
      final ArrayList<String> list ) {
    try {
      Thread t = new Thread( new Runnable() {

        @Override
        public void run() {
          // SmsUtil.getBackup turns the given strings into the messages to insert.
          List<SmsMessage> smsList = SmsUtil.getBackup( list );
          synchronized ( syncMonitor ) {
            mAction = Action.IMPORT;
            syncFileName = "";
          }
          app.updateStatus( "Errors: size() == 0" );
          app.progressDialog.setCancelable( true );
          // The maximum is the message count; each inserted message adds one to the progress.
          app.progressDialog.setMax( smsList.size() );
          app.progressDialog.setProgress( 0 );
          if ( smsList != null && smsList.size() != 0 ) {
            // If any message lacks a field, nothing is inserted and the import-failure toast is
            // shown.
            if ( isSamsungVMG( smsList ) ) {
              for ( int i = 0; i < smsList.size(); i++ ) {
                if ( app.progressDialog.isShowing() ) {
                  ContentValues values = new ContentValues();
                  // The row gets address from TEL, date from VTIME converted by
                  // SmsUtil.dateToTime, read set to 1 so restored messages count as read, and type
                  // from MESSAGE_TYPE.
                  values.put( "address", smsList.get( i ).getTEL() );
                  values.put( "date", SmsUtil
                      .dateToTime( smsList.get( i ).getVTIME() ) );
                  values.put( "read", 1 );
                  values.put( "status", Telephony.Sms.STATUS_NONE );
                  values.put( "type", smsList.get( i ).getMESSAGE_TYPE() );
                  // Matches without regard to case: "cdma" gives band 0, "gsm" gives 1, and any
                  // other value leaves band out of the row.
                  if ( smsList.get( i ).getMA_TYPE().toUpperCase()
                      .equals( "CDMA" ) ) {
                    values.put( "band", 0 );
                  } else if ( smsList.get( i ).getMA_TYPE().toUpperCase()
                      .equals( "GSM" ) ) {
                    values.put( "band", 1 );
                  }
                  values.put( "body", smsList.get( i ).getVBODY() );
                  // Each message is inserted as it is read, so cancelling keeps the ones already
                  // inserted.
                  app.getContentResolver().insert( SmsUtil.smsUri, values );
                  app.progressDialog.incrementProgressBy( 1 );
                } else {
                  break;
                }
              }
              try {
                // Builds the conversations URI with id -1 and deletes through it with no
                // selection; the result is ignored and exceptions are only printed.
                Uri uri = ContentUris.withAppendedId(
                    Telephony.Sms.Conversations.CONTENT_URI, -1 );
                ContentResolver contentResolver = app.getApplicationContext()
                                                      .getContentResolver();
                deleteDB( app, contentResolver, uri, null, null );
              } catch ( Exception e ) {
                e.printStackTrace();
              }
              if ( app.progressDialog.isShowing() ) {
                app.progressDialog.dismiss();
              }
              app.showToast( app.getResources()
                                .getString( R.string.str_successful ) );
            } else {
              if ( app.progressDialog.isShowing() ) {
                app.progressDialog.dismiss();
              }
              app.showToast( app.getResources().getString(
                  R.string.import_sms_failure ) );
            }
          } else {
            // For an empty list only the status text changes; the dialog is left as it is.
            app.updateStatus( "Error : size()=0" );
          }
          synchronized ( syncMonitor ) {
            mAction = Action.IDLE;
          }
          stopSelf();
        }

      } );
      t.start();
    } catch ( Exception e ) {
      e.printStackTrace();
      app.updateStatus( "Error : " + e.getMessage() );
    }
  }

  /**
   * delete rows through the content resolver, returning -1 on SQLite errors
   *
   * @param mContext
   * @param mContentResolver
   * @param mUri
   * @param where
   * @param selectionArgs
   * @return
   */
  public static int deleteDB( Context mContext,
      ContentResolver mContentResolver, Uri mUri, String where,
      String[] selectionArgs ) {
    // The result is the row count from the provider, or -1 when the delete throws SQLiteException;
    // other exceptions reach the caller.
    int ret = -1;
    try {
      ret = mContentResolver.delete( mUri, where, selectionArgs );
    } catch ( SQLiteException e ) {
    }
    return ret;
  }

  /**
   * For each file, StringUtil.getLinkMan parses a list of entry maps and
   * StringUtil.pushIntoContent adds each one to the contacts.
   */
  public void doImportZip( final UIRootActivity app, final ArrayList<String> list ) {
    Thread t = new Thread( new Runnable() {
      public void run() {
        synchronized ( syncMonitor ) {
          mAction = Action.IMPORT;
          syncFileName = StringUtil.linkmanAddress;
        }
        try {
          int step = 0;
          int maxlen = list.size();
          app.progressDialog.setMax( maxlen );
          for ( String filename : list ) {
            ArrayList<HashMap<String, Object>> linkmans = StringUtil
                                                              .getLinkMan( filename );
            // A file that yields null or no entries adds nothing but still advances the progress.
            if ( linkmans != null && linkmans.size() > 0 ) {
              for ( HashMap<String, Object> linkman : linkmans ) {
                StringUtil.pushIntoContent( app, linkman );
              }
            }
            // Progress is counted per file, not per contact.
            app.updateProgress( ++step, maxlen );
          }
          // The loop never checks isShowing, so dismissing the dialog does not stop the import.
          if ( app.progressDialog.isShowing() ) {
            app.progressDialog.dismiss();
          }
          app.showToast( app.getResources()
                            .getString( R.string.str_successful ) );
          synchronized ( syncMonitor ) {
            mAction = Action.IDLE;
          }
          stopSelf();
        } catch ( Exception e ) {
          // On failure only the status text is updated; mAction stays IMPORT and stopSelf is not
          // called.
          app.updateStatus( "Error opening file: " + e.getMessage() );
          e.printStackTrace();
        }
      }
    } );
    t.start();
  }
}
