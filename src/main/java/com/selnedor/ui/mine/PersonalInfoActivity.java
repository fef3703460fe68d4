/*
 * Shows the signed-in account's profile as a three-row list (display name, account, change
 * password) and keeps it in step with a local database and the XMPP server. onCreate fills the row
 * labels, then showLoading reads the saved account, opens the per-account DatabaseHelper and binds
 * the adapter, and then LoadUserTask rewrites user_table in the background and reloads the user.
 * showLoading must run before startLoad because the task uses the helper that loadUser creates.
 * Edits come back through onActivityResult or onImageSelected, which update the user field, the
 * database row and the list, and set a flag so the back button reports RESULT_OK.
 */
package com.selnedor.ui.mine;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.application.QPIApplication;
import com.talvifen.pn.R;
import com.selnedor.model.User;
import com.selnedor.openfire.XmppHelper;
import com.selnedor.openfire.xmpp.XmppManager;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.ui.customviews.ViewHolderFactory;
import com.selnedor.ui.customviews.ViewHolderFactory.ItemViewHolder;
import com.selnedor.util.AppUtils;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.util.ImagePicker;
import com.selnedor.util.NoticeLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

public class PersonalInfoActivity extends PNBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ImagePicker.OnImageSelectedListener {
	
	private XmppHelper mXmppHelper;
	
	private ArrayList<String> listItems = null;
	
	private User user = null;
	
	private ListView listView = null;
	private BaseAdapter adapter = null;
	private String currentUser = null;
	private Button btLeft = null;
	private ImagePicker picker;
	
	/**
	 * Created in loadUser for the current account and shared by onActivityResult, saveAvatarPath
	 * and LoadUserTask.
	 */
	private DatabaseHelper sqliteManage;
	
	/**
	 * Set after a nickname or avatar save; onClick reads it to decide whether to return RESULT_OK.
	 */
	private boolean isUserInfoChanged = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.navigation_and_round_list);
		
		initListItems();
		showLoading();
		startLoad();
	}
	
	private void showLoading() {
		currentUser = AppUtils.getStringPref(this, "account_pn", "");
		mXmppHelper = XmppHelper.getInstance();

		TextView title = (TextView) findViewById(R.id.tvTitle);
		if (title != null) {
			title.setText(getString(R.string.personal_info));
		}
		btLeft = (Button) findViewById(R.id.btnLeft);
		btLeft.setVisibility(View.VISIBLE);
		btLeft.setOnClickListener(this);

		user = loadUser();
		
		listView = (ListView) findViewById(R.id.listView);
		if (listView != null) {
			adapter = new PersonalInfoListAdapter(listItems, this);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);	
		}
	}
	
	private User loadUser() {
		// The helper is opened per account, and the nick and name read from the database are then
		// overwritten with the values from the application preferences "userName" and
		// "userAccount".
		sqliteManage = new DatabaseHelper(this, currentUser);
		User currentUser = sqliteManage.getCurrentUser();
		currentUser.setUserNick(QPIApplication.getPreference("userName", ""));
		currentUser.setUserName(QPIApplication.getPreference("userAccount", ""));
		return currentUser;
	}
	
	private void initListItems() {
		if (listItems == null) {
			listItems = new ArrayList<String>();
		} else {
			// Removing the list from itself empties it, so calling this again does not duplicate
			// the three labels.
			listItems.removeAll(listItems);
		}
		
		listItems.add(getString(R.string.name));
		listItems.add(getString(R.string.my_account));
		listItems.add(getString(R.string.modify_password));
	}

	private void startLoad() {
		LoadUserTask task = new LoadUserTask();
		task.execute();
	}

	
	private class PersonalInfoListAdapter extends BaseAdapter {
		/**
		 * Rounding codes 1 to 4, stored per position in itemState by computeItemStates.
		 */
		final Integer TOP_CAP = 1;
		final Integer BOTTOM_CAP = 2;
		final Integer NO_CAP = 3;
		final Integer TOP_AND_BOTTOM = 4;
		
		ArrayList<String> mData = null;
		Context mContext = null;
		SparseIntArray itemState;
		
		public PersonalInfoListAdapter(ArrayList<String> data, Context context) {
			mData = data;
			mContext = context;
			itemState = new SparseIntArray();
			
			this.computeItemStates();
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is built by the factory on every call; convertView is not reused.
			ItemViewHolder holder = new ViewHolderFactory.ItemViewHolder();
			holder = ViewHolderFactory.createPersonalInfoItem(mContext);

			String text = mData.get(position);
			// Row 0 shows the nick, or the account name when the nick is blank; this is the same
			// fallback onItemClick passes to the nickname editor.
			if (position == 0) { //姓名
				if (user != null) {
					holder.rightText.setText(AppUtils.isBlank(user.getUserNick()) ? user.getUserName() : user.getUserNick());
					holder.textHeader.setVisibility(View.VISIBLE);
				}
			} else if (position == 1) { //我的账号
				if (user != null) {
					holder.rightText.setText(user.getUserName());
					holder.imageView2.setVisibility(View.INVISIBLE);
				}
				holder.textHeader.setVisibility(View.VISIBLE);
			} else if (position == 2) { //修改密码
				holder.textHeader.setVisibility(View.GONE);
			}
			holder.textView.setText(text);
			holder.textHeader.setText("");

			return holder.convertView;
		}


		/**
		 * Rows per section: section 0 has 2, section 1 has 3, sections 2 and 3 have 1, and any
		 * other section has 0.
		 */
		public int getItemCap(int section) {
			switch (section) {
				case 0:
					return 2;
				case 1:
					return 3;
				case 2:
					return 1;
				case 3:
					return 1;
				default:
					return 0;
			}
		}

		public int getSectionCount() {	
			return 2;
		}
		
		/**
		 * Gives each position a rounding code. The first row of a section gets TOP_CAP, the last
		 * gets BOTTOM_CAP, inner rows get NO_CAP and a one-row section gets TOP_AND_BOTTOM, and
		 * filling stops once offset reaches one past the row count. With three rows, section 0
		 * gives 0 TOP_CAP and 1 BOTTOM_CAP. Section 1 gives 2 TOP_CAP and 3 NO_CAP, then stops at
		 * offset 4. The tail step turns 3 into TOP_AND_BOTTOM, and n is 0, so nothing more is
		 * added.
		 */
		public void computeItemStates() {
			int sectionCount = getSectionCount();
			
			if (sectionCount == 0) {
				return;
			}
			
			/* offset will be the global section number of the 
			 * first section within the group. 
			 */
			int offset = 0;
			
			for (int i = 0; i < sectionCount; i++) {
				int cap = getItemCap(i);
				
				for (int j = 0; j < cap; j++) {
					
					/* If we have more sections in the container
					 * than we have data for, then break
					 */
					if (offset == mData.size() + 1) {
						break;
					}
					if (j == 0 && cap == 1) {  // Top and Bottom
						itemState.put(offset++, TOP_AND_BOTTOM);
					} else if (j == 0) {  // Top Cap
						itemState.put(offset++, TOP_CAP);
					} else if (j == cap - 1) {  // Bottom Cap
						itemState.put(offset++, BOTTOM_CAP);
					} else {	// No Cap
						itemState.put(offset++, NO_CAP);
					}
				}
			}
			
			/* The following code is for guaranteeing the items when
			 * the number in mData is exceeded the number from the sections
			 * of the container.
			 */
			boolean capTop = true;
			// An entry left open at the bottom is closed as TOP_AND_BOTTOM, and capTop is cleared
			// so that the first overflow row gets NO_CAP instead of TOP_CAP.
			int state = itemState.get(offset - 1);
			
			if (state == TOP_CAP || state == NO_CAP) {
				itemState.put(offset - 1, TOP_AND_BOTTOM);
				capTop = false;
			}
			
			// n counts the positions still unfilled up to one past the row count. A single one
			// becomes TOP_AND_BOTTOM; otherwise they get a first, middle and last code.
			int n = mData.size() + 1 - offset;
			if (offset < mData.size() + 1) {
				for (int i = 0; i < n; i++) {
					if (n == 1) {
						itemState.put(offset++, TOP_AND_BOTTOM);
						break;
					}
				
					if (i == 0) {
						if (capTop) {
							itemState.put(offset++, TOP_CAP);
						} else {
							itemState.put(offset++, NO_CAP);
						}
					} else if (i == n -1) {
						itemState.put(offset++, BOTTOM_CAP);
					} else {
						itemState.put(offset++, NO_CAP);
					}
				}
			}
		}

		@Override
		public void notifyDataSetChanged() {
			// States are recomputed before super so they match the current data when the list
			// redraws.
			this.computeItemStates();
			super.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions follow the order of listItems; position 1 (the account) does nothing when
		// tapped.
		switch (position) {
		case 0: //姓名
			Intent name_intent = new Intent(this, ModifyNickNameActivity.class);
			name_intent.putExtra("nickname", AppUtils.isBlank(user.getUserNick()) ? user.getUserName() : user.getUserNick());
			// Request code 10 is the one onActivityResult handles as a nickname edit.
			this.startActivityForResult(name_intent, 10);
			break;
		case 1: //我的账号
			break;
		case 2: //修改密码
			Intent pwd_intent = new Intent(this, ChangePasswordActivity.class);
			this.startActivityForResult(pwd_intent, 11);
			break;
		}
	}
	

	@Override
	public void onClick(View v) {
		if (v == btLeft) {
			// Without a nickname or avatar change, the result is left at its default.
			if (isUserInfoChanged) {
				PersonalInfoActivity.this.setResult(RESULT_OK);
			}
			
			this.finish();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled results are ignored entirely.
		if (resultCode == RESULT_OK) {
			if(requestCode == 10) {
				String nickname = intent.getStringExtra("nickname");
				user.setUserNick(nickname);
				adapter.notifyDataSetChanged();
				
				ContentValues value = new ContentValues();
				value.put("user_nick", nickname);
				// The user id, turned into a string, selects the row to update.
				sqliteManage.updateUser(value, "" + user.getUserId());
				isUserInfoChanged = true;
			} else if (picker != null) {
				picker.onActivityResult(requestCode, resultCode, intent);
			}
		}
	}

	@Override
	public void onImageSelected(Bitmap bitmap) {
		if (bitmap != null) {
			// The bitmap is written to a file first. The upload runs only if that file exists and
			// XMPP is logged in; otherwise nothing is uploaded or stored.
			String bitmapPath = AppUtils.saveOwnAvatar(bitmap);
			
			File ownFile = new File(bitmapPath);
			if (ownFile.exists() && ownFile.isFile()) {
				if (mXmppHelper != null && mXmppHelper.isLoggedIn()) {
					try {
						this.uploadAvatar(XmppManager.getConnection(), ownFile);
						// Runs only when uploadAvatar returns normally. No-response and
						// not-connected failures are rethrown from it as IOException.
						saveAvatarPath(bitmapPath);
						NoticeLogger.info("修改头像成功！");
					} catch (XMPPException e) {
						Toast.makeText(this, R.string.modify_image_fail, Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					} catch (IOException e) {
						Toast.makeText(this, R.string.modify_image_fail, Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			}
		} 
	}	
	
    /**
     * Loads the account's vCard, replaces its avatar with the file bytes and saves it, then sends
     * an available presence that carries the avatar hash.
     */
    public void uploadAvatar(XMPPConnection conn, File ownerFile) throws XMPPException, IOException {
        VCard vcard = new VCard();
        try {
            // Loading first fills the other vCard fields, so that save sends them back along with
            // the new avatar.
            vcard.load(conn);

            byte[] file = PersonalInfoActivity.readFileBytes(ownerFile);
            vcard.setAvatar(file);

            // Hash of the Base64 text of the image bytes; it is final so the anonymous extension
            // below can read it.
            final String hash = StringUtils.hash(StringUtils.encodeBase64(file));
            vcard.save(conn);

            Presence asMine = new Presence(Presence.Type.available);
            asMine.addExtension(new PacketExtension() {

                public final String ELEMENT = "x";
                public final String NAMESPACE = "vcard-temp:x:update";

                @Override
                public CharSequence toXML() {
                    return buildXml();
                }

                public String buildXml() {
                    // For a hash "abc" this yields <x
                    // xmlns="vcard-temp:x:update"><photo>abc</photo></x>.
                    return concat("<", ELEMENT," xmlns=", "\"", NAMESPACE, "\"", ">", "<photo>", hash, "</photo>", "</", ELEMENT, ">");
                }

                @Override
                public String getNamespace() {
                    return NAMESPACE;
                }

                @Override
                public String getElementName() {
                    return ELEMENT;
                }
            });
            // The presence goes out through mXmppHelper, while the vCard load and save use the
            // conn argument.
            mXmppHelper.sendPresence(asMine);

        } catch (SmackException.NoResponseException e1) {
            throw new IOException(e1);
        } catch (SmackException.NotConnectedException e1) {
            throw new IOException(e1);
        }
    }
    
    //拼接字符串
    public String concat(String... arg) {
    	// Joins the arguments in order with no separator, e.g. concat("a", "b") gives "ab".
    	StringBuffer sb = new StringBuffer();
    	for (String item : arg) {
    		sb.append(item);
    	}
    	return sb.toString();
    }

    /**
     * The buffer is sized from file.length() cast to int and filled by one read call. The method
     * returns null if opening or reading throws, after trying to close the stream.
     */
    public static byte[] readFileBytes(File file) {
        FileInputStream in = null;
        byte[] buffer = null;

        try {
            in = new FileInputStream(file);
            buffer = new byte[(int) file.length()];
            in.read(buffer);
            in.close();
        } catch (IOException e) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e2) {
                }
            }
            buffer = null;
        }
        return buffer;
    }
    
    private void saveAvatarPath(String avatarPath) {
    	// A null path is ignored, so the flag and the database stay untouched.
    	if (avatarPath != null) {
			user.setHeadImageLocalPath(avatarPath);
			adapter.notifyDataSetChanged();
			
			ContentValues value = new ContentValues();
			value.put("head_iamge_local_path", avatarPath);
			sqliteManage.updateUser(value, "" + user.getUserId());
			isUserInfoChanged = true;
		}
    }
    
    /**
     * Times one background pass that rewrites user_table, and then refreshes the screen on the UI
     * thread.
     */
    private class LoadUserTask extends AsyncTask<String, Void, Void> {
		long start = 0, end = 0;
		@Override
		protected Void doInBackground(String... params) {
			start = System.currentTimeMillis();
			
			// The table is cleared and one row is inserted with the account as both name and nick
			// and an empty avatar path. The local user shadows the activity field, which is only
			// replaced in onPostExecute.
			sqliteManage.clearTable("user_table");
			
			User user = new User();
			
			user.setUserName(currentUser);
			user.setUserNick(currentUser);
			user.setHeadImageLocalPath("");
			
			sqliteManage.insertUser(user);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			end = System.currentTimeMillis();
			// Integer division truncates, so 1500 ms is logged as 1s.
			NoticeLogger.info("loadVCards :" + (end - start) / 1000 + "s");
			
			// The reload takes the freshly inserted row, and loadUser again applies the nick and
			// name from the preferences.
			user = loadUser();
			
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
    }
    
}
