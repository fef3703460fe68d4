/*
 * Shows the settings page for a one-to-one chat: a grid holding the contact's avatar and name plus
 * an add button, and a list with one row that clears the chat history. showLoading reads the
 * contact id from "room_member" and the account from "my_account_key". It builds the grid list
 * with the add button stored first, and ChatHeadAdapter draws the list in reverse. Tapping the
 * contact opens UserDetailActivity with request code 11. If that screen returns RESULT_OK, this
 * activity returns RESULT_OK to its own caller and closes. Tapping the clear row deletes the
 * stored chats for the contact in the account's database.
 */
package com.selnedor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talvifen.pn.R;
import com.selnedor.util.AppConstants;
import com.selnedor.util.AppUtils;
import com.selnedor.util.DatabaseHelper;
import com.selnedor.util.NoticeLogger;
import com.selnedor.model.ContactItem;
import com.selnedor.model.TextItem;
import com.selnedor.ui.contact.UserDetailActivity;
import com.selnedor.ui.customviews.ViewHolderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChatFuncPageActivity extends PNBaseActivity implements View.OnClickListener{

	/**
	 * Chooses which account's database DatabaseHelper opens when the chat record is cleared.
	 */
	private String myAccount = null;
	private ChatHeadAdapter addMemberAdapter = null;
	/**
	 * Always two entries after showLoading: index 0 is the add button and index 1 is the contact.
	 */
	private ArrayList<ContactItem> imgs = null;
	private GridView gvAddMember = null;
	private Button btnLeft = null;
	private TextView tvTitle = null;//标题栏的标题
	private ListView round_list = null;//显示退出栏
	private ArrayList<TextItem> confiRoom = null;
	private ChatConfigAdapter chatConfiAdapter = null;
	/**
	 * A single contact id, used for the avatar file path, the name under the avatar and the key of
	 * the chat records to delete.
	 */
	private String chatRoomMember = null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_member);
		showLoading();
	}
	
	private void showLoading(){
		// Read here and kept in a field because ClearRecordClickListener needs it later.
		myAccount = getIntent().getStringExtra("my_account_key");
        btnLeft = (Button) findViewById(R.id.btnLeft);
        btnLeft.setVisibility(View.VISIBLE);
        btnLeft.setOnClickListener(this);
        tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(getString(R.string.multi_chat));
		
		gvAddMember = (GridView) findViewById(R.id.gvAddMember);
		round_list = (ListView) findViewById(R.id.listView);
		
		//组装所需要显示的群成员头像
		if(imgs == null){
			imgs = new ArrayList<ContactItem>();
		}else{
			// Emptying in place keeps the adapter's reference to this list valid when showLoading
			// runs again.
			imgs.removeAll(imgs);
		}
			
        //头像数据
        
        ContactItem item2 = new ContactItem();
        item2.setResourcePath(R.drawable.roominfo_add_btn_pressed);
        imgs.add(item2);
        
        chatRoomMember = getIntent().getStringExtra("room_member");

            ContactItem iconAdapter = new ContactItem();
            // For contact id u7 the path is AVATAR_ALBUM_PATH followed by u7.bmp; the entry is
            // added whether or not the file exists.
            String filePath = AppConstants.AVATAR_ALBUM_PATH + chatRoomMember + ".bmp";
            if (AppUtils.fileExists(filePath)) {
            	iconAdapter.setHeadImageLocalPath(filePath);
            }
            // The name is the raw contact id, which ChatHeadAdapter shows below the avatar.
            iconAdapter.setContactName(chatRoomMember);
            imgs.add(iconAdapter);
     
      
        	 // The adapter is created only on the first run and is then rebound with the same
        	 // list.
        	 if (addMemberAdapter ==null ){   
        		 NoticeLogger.info("new adapter 执行");
        		 addMemberAdapter  = new ChatHeadAdapter(this, imgs);
        	 }
        	 gvAddMember.setAdapter(addMemberAdapter);
        	 gvAddMember.setOnItemClickListener(new ChatUserClickListener());
        	 

        if(confiRoom == null){
        	confiRoom = new ArrayList<TextItem>();
        }else{
        	confiRoom.removeAll(confiRoom);
        }
        
        TextItem textItem = new TextItem();
        textItem.setItemText(getString(R.string.clear_char_record));             //清空聊天记录
        confiRoom.add(textItem);      
       
        if (chatConfiAdapter ==null ){ 
        	chatConfiAdapter  = new ChatConfigAdapter(this, confiRoom);
    	 }
    	 round_list.setAdapter(chatConfiAdapter);
    	 round_list.setOnItemClickListener(new ClearRecordClickListener());
    	 
    	 // Redraws both views after their lists were refilled.
    	 addMemberAdapter.notifyDataSetChanged();
    	 chatConfiAdapter.notifyDataSetChanged();
	}
	
	
	
	
	
	@Override
	public void onClick(View view) {
		if (view == btnLeft) {
			finish();
	    }
	}
	
	private class ChatHeadAdapter extends BaseAdapter {
		private Context context = null;
		private ArrayList<ContactItem> imgs = null;
		ChatHeadAdapter(Context context, ArrayList<ContactItem> imgs) {
			this.context = context;
			this.imgs = imgs;
		}

		@Override
		public int getCount() {
			return imgs == null ? 0 : imgs.size();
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

			LayoutInflater mInflater = LayoutInflater.from(context);
			// A new cell is inflated every time; convertView is not reused.
			convertView = mInflater.inflate(R.layout.single_image_bottom_text,null);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
			TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
			ContactItem contact = new ContactItem();
			// Reverses the list: with size 2, position 0 shows index 1 (the contact) and position
			// 1 shows index 0 (the add button).
			contact = imgs.get(imgs.size()-position-1);
			// The add button only sets its image, so its name text is left as the layout defines
			// it.
			if(position == imgs.size()-1){
				imageView.setImageResource(contact.getResourcePath());
			}else{
				
				String imgPath = contact.getHeadImageLocalPath();
				NoticeLogger.info("foot:" + imgPath);
				
				String name= contact.getContactName();
				tvName.setText(name);
				
				// A null path or "no_avatar" falls back to the default avatar drawable; any other
				// path is decoded from file.
				if (!("no_avatar").equals(imgPath) && imgPath != null) {
					Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
					imageView.setImageBitmap(bitmap);
				}else{
					imageView.setImageResource(R.drawable.normal_avatar);    
				}	
			}
					
			// ChatUserClickListener reads this tag to pass the ContactItem to UserDetailActivity.
			convertView.setTag(contact);
				
			return convertView;
		}

	}
	
	private class ChatConfigAdapter extends BaseAdapter {
		private Context context = null;
		private ArrayList<TextItem> roomConfis = null;
		private int numberOfRowsInSection[] = new int[]{1};
		private Map<Integer, Integer> itemState;
		private ChatConfigAdapter(Context context,
				ArrayList<TextItem> roomConfis) {
			this.context = context;
			this.roomConfis = roomConfis;
			itemState = new HashMap<Integer, Integer>();
			// itemState is filled once from the row count and the section sizes {1}; getView looks
			// up each row's state there.
			AppUtils.fillRunMap(roomConfis.size(), itemState, numberOfRowsInSection);
		}

		@Override
		public int getCount() {
			return roomConfis == null ? 0 : roomConfis.size();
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
			// Unboxing needs an entry for every requested position; the state chooses how
			// createFriendItem styles the row.
			int state = itemState.get(position);

			ViewHolderFactory.ItemViewHolder holder = new ViewHolderFactory.ItemViewHolder();
			holder = ViewHolderFactory.createFriendItem(context, state);
	        convertView = holder.convertView;
	        
	        TextItem textItem = roomConfis.get(position);
	        holder.textView.setText(textItem.getItemText());
	        
			holder.data = textItem;
			convertView.setTag(holder.data);
			return convertView;
		}

	}
	
	private class ClearRecordClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			NoticeLogger.info("position = "+ position);
			// Position 0 is the only row, the clear-history entry.
			if(position == 0)
			{	
				NoticeLogger.info("chatRoomMember: " + chatRoomMember +"   myAccount: "+ myAccount);
				// A new DatabaseHelper is opened for myAccount on each tap; the records are
				// removed by contact id and then the toast is shown.
				new DatabaseHelper(ChatFuncPageActivity.this, myAccount)
				        .deleteChatByContact(chatRoomMember);
				Toast.makeText(ChatFuncPageActivity.this, R.string.clear_char_record_success, Toast.LENGTH_LONG).show();
			}
			
			
		}
		
	}
	
	private class ChatUserClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			NoticeLogger.info("position = "+ position);
			ContactItem contactsItem = (ContactItem) view.getTag();	
			
				// The last position is the add button, and tapping it does nothing on this page.
				if(position == imgs.size()-1){													//增加头像事件处理
				 
				}else{
					Intent intent = new Intent(ChatFuncPageActivity.this, UserDetailActivity.class);
					intent.putExtra("contact", contactsItem);
					intent.putExtra("flag", "send_message");
					// Request code 11 is the one onActivityResult checks.
					ChatFuncPageActivity.this.startActivityForResult(intent, 11);
				}
			}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only RESULT_OK with request code 11 closes this page; any other result leaves it open.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 11:
				// Passes the OK on to the screen that opened this one before closing.
				setResult(Activity.RESULT_OK);
				finish();
				break;
			}
		}
		
	}
	
	
	}
