/*
 * Base activity for a chat room's stored message history, shown in a ChatKit adapter with delete
 * and copy actions driven by the current selection. loadMessages posts a MessagesLoadTask, which
 * updates the timestamp fields and the static counter kept here and passes the list to
 * MessagesUpdateTask on the UI thread. onCreate must run before any load so that chatDb is set.
 * onCreateOptionsMenu must run before onSelectionChanged, which reads optionsMenu.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;

import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.stfalcon.chatkit.sample.common.data.model.Message;
import com.stfalcon.chatkit.sample.utils.AppUtils;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import app.httpmetrics.ChatMessageFormatter;
import app.state.AppState;
import logging.Logger2;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assert;

public abstract class ChatHistoryActivity extends AGActionBarActivity
    implements MessagesListAdapter.SelectionListener,
    MessagesListAdapter.OnLoadMoreListener {
  /**
   * One end of the loaded window in milliseconds, set by MessagesLoadTask; mode 1 loads from it
   * only while it is above zero.
   */
  public volatile long lastTimestamp;
  public int selectedCount;
  public ChatDB chatDb;
  public String roomId;
  public Menu optionsMenu;
  /**
   * The other end of the loaded window; mode 2 loads from it only while it is above zero.
   */
  public volatile long firstTimestamp;
  public MessageHolders holders;
  public ChatImageLoader chatPresenter;
  public MessagesListAdapter<Message> messagesAdapter;
  /**
   * Shared by every instance: reset by an initial load, raised by mode 1 and lowered by mode 2;
   * when mode 2 brings it to 0, up to 2000 messages are read at once.
   */
  public static volatile AtomicInteger loadCounter = new AtomicInteger();
  public static final String CHAT_DIRECTORY = AppState.getStoragePath() + File.separator + "chat";

  /**
   * Resolves a Uri to a file path, or returns null. Document Uris are handled by authority:
   * "primary:Music/a.mp3" becomes the external storage directory plus "/Music/a.mp3", and other
   * volumes give null; a numeric download id is appended to the public downloads Uri; "image:42"
   * queries the image table with _id=42. Other content Uris read _data directly, and file Uris
   * return their path.
   */
  public static String getPathFromUri(Context context, Uri uri) {
    if (DocumentsContract.isDocumentUri(context, uri)) {
      if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
        String[] split = DocumentsContract.getDocumentId(uri).split(":");
        String type = split[0];
        return "primary".equalsIgnoreCase(type) ? (Environment.getExternalStorageDirectory() + "/" + split[1]) : null;
      }
      if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
        // Long.valueOf throws NumberFormatException for a non-numeric document id.
        Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(DocumentsContract.getDocumentId(uri)));
        return getDataColumn(context, contentUri, null, null);
      }
      if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
        String[] split = DocumentsContract.getDocumentId(uri).split(":");
        String type = split[0];
        Uri contentUri = null;
        switch (type) {
          case "image":
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            break;
          case "video":
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            break;
          case "audio":
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            break;
        }


        String selection = "_id=?";
        String[] selectionArgs = new String[]{
          split[1]
        };

        return getDataColumn(context, contentUri, selection, selectionArgs);
      }
    } else if ("content".equalsIgnoreCase(uri.getScheme())) {
      return getDataColumn(context, uri, null, null);
    } else if ("file".equalsIgnoreCase(uri.getScheme())) {
      return uri.getPath();
    }

    return null;
  }

  /**
   * Returns true for every item, whether or not it was handled.
   */
  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_delete: {
        this.messagesAdapter.deleteSelectedMessages();
        break;
      }
      case R.id.action_copy: {
        this.messagesAdapter.copySelectedMessagesText(this, ChatMessageFormatter.INSTANCE_C, true);
        AppUtils.showToast(this, R.string.copied_message, true);
        break;
      }
    }
    return true;
  }

  /**
   * Returns {public, secret} as Base64 without line breaks. A false result from cryptoBoxKeypair
   * fails the assertion with an AssertionError, which the Error branch catches, so every failure
   * returns null.
   */
  public static String[] generateKeyPair() {
    try {
      if (lazySodium == null) {
        lazySodium = AGApplication.lazySodium;
      }
      final byte[] keyPair1 = new byte[32];
      final byte[] keyPair2 = new byte[32];
      Assert.assertTrue(lazySodium.cryptoBoxKeypair(keyPair1, keyPair2));
      String aPublicKey = Base64.encodeToString(keyPair1, Base64.NO_WRAP);
      String aSecretKey = Base64.encodeToString(keyPair2, Base64.NO_WRAP);
      return new String[]{aPublicKey, aSecretKey};

    } catch (Exception e) {
      Logger2.error("ParentHolderMessagesActivity", "Exception!!!", e);
    } catch (Error e) {
      Logger2.error("ParentHolderMessagesActivity", "Exception!!!", e);
    }
    return null;
  }

  /**
   * Returns _data from the first row, or null when there is no cursor or no row. The finally block
   * closes the cursor on every exit, including the early return.
   */
  public static String getDataColumn(Context context,
                                     Uri uri,
                                     String selection,
                                     String[] selectionArgs) {
    Cursor cursor = null;
    String column = "_data";
    String[] projection = new String[]{column};

    try {
      cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
      if (cursor != null && cursor.moveToFirst()) {
        int column_index = cursor.getColumnIndexOrThrow(column);
        return cursor.getString(column_index);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return null;
  }

  /**
   * Mode 0 is an initial load, 1 loads forward from lastTimestamp and 2 from firstTimestamp. Other
   * values, or mode 1 or 2 with its timestamp not above zero, fall back to mode 0. new Handler()
   * uses the calling thread's Looper, so the task runs later on that thread.
   */
  public final void loadMessages(int mode) {
    new Handler().post(new MessagesLoadTask(this, mode));
  }

  @Override
  public void onBackPressed() {
    // Back first clears a selection and leaves the screen only when nothing is selected.
    if (this.selectedCount == 0) {
      super.onBackPressed();
    } else {
      this.messagesAdapter.unselectAllItems();
    }

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (lazySodium == null) {
      lazySodium = AGApplication.lazySodium;
    }

    this.chatDb = ChatDB.getInstance();
    this.chatPresenter = new ChatImageLoader(this);
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    this.optionsMenu = menu;
    this.getMenuInflater().inflate(R.menu.chat_actions_menu, menu);
    // Hides delete and copy until a message is selected.
    this.onSelectionChanged(0);
    return true;
  }

  @Override
  public final void onLoadMore(int page, int totalItemsCount) {
  }

  @Override
  public final void onSelectionChanged(int count) {
    this.selectedCount = count;
    MenuItem deleteItem = this.optionsMenu.findItem(R.id.action_delete);
    deleteItem.setVisible(count > 0);
    MenuItem copyItem = this.optionsMenu.findItem(R.id.action_copy);
    copyItem.setVisible(count > 0);
  }

  @Override
  public void onStart() {
    super.onStart();
  }
}
