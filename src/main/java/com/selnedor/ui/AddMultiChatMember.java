/*
 * Shows a group chat's member avatars in a grid, followed by an add button and a remove button,
 * with a single exit row in a list below. showLoading fills the grid from the "room_member" string
 * array in the launching intent. Each member id becomes an entry whose avatar is a bitmap file
 * under AppConstants.AVATAR_ALBUM_PATH. MemberGridAdapter reads the shared imgs list from back to
 * front, so the two button entries stored first are drawn last. Tapping the add button opens
 * ContactActivity with the same member array. Tapping the back button, the exit row or the exit
 * row's button only closes the screen.
 */
package com.selnedor.ui;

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

import com.talvifen.pn.R;
import com.selnedor.util.AppConstants;
import com.selnedor.util.AppUtils;
import com.selnedor.util.NoticeLogger;
import com.selnedor.model.ContactItem;
import com.selnedor.model.TextItem;
import com.selnedor.ui.contact.ContactActivity;
import com.selnedor.ui.customviews.ViewHolderFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AddMultiChatMember extends PNBaseActivity implements View.OnClickListener{

	/**
	 * Created on the first showLoading run and reused afterwards; it holds the same list object as
	 * imgs, so changes to imgs show after notifyDataSetChanged.
	 */
	private  MemberGridAdapter addMemberAdapter = null;
	/**
	 * Index 0 is the remove button and index 1 the add button, followed by one entry per member in
	 * intent order; the grid adapter and the click listener both index into this list.
	 */
	private ArrayList<ContactItem> imgs = null;
	private GridView gvAddMember = null;
	private Button btnLeft = null;
	private TextView tvTitle = null;								 //标题栏的标题
	
	private ListView round_list = null;								//显示退出栏
	private ArrayList<TextItem> confiRoom = null;
	private RoomConfigAdapter roomConfiAdapter = null;
	
	/**
	 * Kept after showLoading so MemberItemClickListener can forward the same ids to
	 * ContactActivity.
	 */
	private String [] chatRoomMember = null;
    
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_member);
		showLoading();
	}
	
	/**
	 * Binds the title bar, builds both lists and attaches adapters and click listeners; a second
	 * run reuses the existing lists and adapters rather than replacing them.
	 */
	private void showLoading(){
		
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
			// Emptying the list in place keeps the adapter's reference to it valid; a new list
			// would leave the adapter showing the old one.
			imgs.removeAll(imgs);
		}
			
        //头像数据
        ContactItem item1 = new ContactItem();
        item1.setResourcePath(R.drawable.roominfo_minus_btn_pressed);
        imgs.add(item1);
		
        ContactItem item2 = new ContactItem();
        item2.setResourcePath(R.drawable.roominfo_add_btn_pressed);
        imgs.add(item2);
        
        // This extra must be present, or reading its length below fails. An empty array still
        // shows both buttons.
        chatRoomMember = getIntent().getStringArrayExtra("room_member");
        // For member id u7 the avatar path is AVATAR_ALBUM_PATH followed by u7.bmp; one entry is
        // added per id whether or not that file exists.
        for(int i = 0; i < chatRoomMember.length; i++){      
            ContactItem iconAdapter = new ContactItem();
            String filePath = AppConstants.AVATAR_ALBUM_PATH + chatRoomMember[i] + ".bmp";

            // When the file is missing, no local path is set, and getView falls back to the
            // default avatar if the path is null or "no_avatar".
            if (AppUtils.fileExists(filePath)) {
            	iconAdapter.setHeadImageLocalPath(filePath);
            }
            imgs.add(iconAdapter);
        }
        
      
        	 if (addMemberAdapter ==null ){   
        		 NoticeLogger.info("new adapter 执行");
        		 addMemberAdapter  = new MemberGridAdapter(this, imgs);
        	 }
        	 gvAddMember.setAdapter(addMemberAdapter);
        	 gvAddMember.setOnItemClickListener(new MemberItemClickListener());
        	 

        if(confiRoom == null){
        	confiRoom = new ArrayList<TextItem>();
        }else{
        	confiRoom.removeAll(confiRoom);
        }
        
        TextItem textItem = new TextItem();
        textItem.setItemText(getString(R.string.delete_and_exit));             //退出群聊
        confiRoom.add(textItem);
        
    	 if (roomConfiAdapter ==null ){     	 
    		 roomConfiAdapter  = new RoomConfigAdapter(this, confiRoom);
    	 }
    	 round_list.setAdapter(roomConfiAdapter);
    	 round_list.setOnItemClickListener(new ExitItemClickListener());
    	 
    	 // Redraws both views after the lists were refilled, which matters when the adapters
    	 // already existed.
    	 addMemberAdapter.notifyDataSetChanged();
    	 roomConfiAdapter.notifyDataSetChanged();
	}
	   //头像adapeter
	private class MemberGridAdapter extends BaseAdapter {
		/**
		 * The adapter keeps a reference to the activity's list, not a copy, so it always sees the
		 * current contents.
		 */
		private Context context = null;
		private ArrayList<ContactItem> imgs = null;
		MemberGridAdapter(Context context, ArrayList<ContactItem> imgs) {
			this.context = context;
			this.imgs = imgs;
		}

		@Override
		public int getCount() {
			return imgs == null ? 0 : imgs.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the ContactItem; callers get the item from the row view's
			// tag instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater mInflater = LayoutInflater.from(context);
			// A new view is inflated on every call and convertView is ignored, so each cell is
			// built from scratch.
			convertView = mInflater.inflate(R.layout.single_image_item,null);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
			
			ContactItem contact = new ContactItem();
			// Reverses the order: with three members, imgs has size 5, so position 0 shows index 4
			// (the last member), position 3 shows the add button and position 4 shows the remove
			// button.
			contact = imgs.get(imgs.size()-position-1);
			// The last two positions are the button entries, which carry a drawable resource id
			// rather than a file path.
			if(position == imgs.size()-1){
				imageView.setImageResource(contact.getResourcePath());
			}else if(position == imgs.size()-2){
				imageView.setImageResource(contact.getResourcePath());
			}else{
				String imgPath = contact.getHeadImageLocalPath();
				NoticeLogger.info("foot:" + imgPath);
				if (!("no_avatar").equals(imgPath) && imgPath != null) {
					// The bitmap file is decoded again each time the cell is built.
					Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
					imageView.setImageBitmap(bitmap);
				}else{
					imageView.setImageResource(R.drawable.normal_avatar);    
				}	
			}	
			// MemberItemClickListener reads this tag to get the cell's ContactItem.
			convertView.setTag(contact);			
			return convertView;
		}

	}
	
	
	private class MemberItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			NoticeLogger.info("position = "+ position);
			ContactItem contactsItem = (ContactItem) view.getTag();
				
			// The add button sits at size minus 2, for example position 3 with three members; the
			// remove button at size minus 1 triggers nothing here.
			if(position == imgs.size()-2){													//增加头像事件处理
				Intent intent = new Intent(AddMultiChatMember.this, ContactActivity.class);
				intent.putExtra("room_member", chatRoomMember);
				intent.putExtra("multi_chat_key", "multi_chat_key");
				AddMultiChatMember.this.startActivity(intent);
			}
		}
		
	}
	
		
	@Override
	public void onClick(View view) {
		if (view == btnLeft) {
			finish();
	    }
	}
	
		
	
		private class RoomConfigAdapter extends BaseAdapter {
	private Context context = null;
	private ArrayList<TextItem> roomConfis = null;
	/**
	 * Section sizes handed to AppUtils.fillRunMap together with the row count to fill itemState.
	 */
	private int numberOfRowsInSection[] = new int[]{1};
	private Map<Integer, Integer> itemState;
	private RoomConfigAdapter(Context context,
			ArrayList<TextItem> roomConfis) {
		this.context = context;
		this.roomConfis = roomConfis;
		itemState = new HashMap<Integer, Integer>();
		// itemState is filled once here from the list size at construction time.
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
		// Unboxing to int requires the map to hold an entry for every position asked for.
		int state = itemState.get(position);

		ViewHolderFactory.ItemViewHolder holder = new ViewHolderFactory.ItemViewHolder();
		holder = ViewHolderFactory.createUserDetailButton(context, -1);
        convertView = holder.convertView;
        
        TextItem textItem = roomConfis.get(position);
        holder.button.setText(textItem.getItemText());
        holder.button.setBackgroundResource(R.drawable.btn_logout_selector);
        // The row's button only closes the screen, the same as tapping the row in
        // ExitItemClickListener.
        holder.button.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) { 
					AddMultiChatMember.this.finish();	
				}
		});
        
		holder.data = textItem;
		convertView.setTag(holder.data);
		return convertView;
	}

}
	
	
private class ExitItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			NoticeLogger.info("position = "+ position);
			// Position 0 is the only row in the list.
			if(position == 0)
			{
				AddMultiChatMember.this.finish();
			}
			
			
		}
		
	}
}
