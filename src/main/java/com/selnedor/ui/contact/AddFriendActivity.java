/*
 * Shows an add-friend screen: a list with rounded-corner rows whose only entry, added by
 * showLoading, opens the user search, plus a back button that closes the screen. onCreate must
 * fill listItems before initViews, because FriendEntryAdapter keeps that list and computes each
 * row's corner style from its size when it is constructed. A tap on row 0 starts
 * SearchUserActivity with request code 12. When that search returns RESULT_OK, onActivityResult
 * passes RESULT_OK to this screen's caller and finishes. A tap on row 1 would open
 * SearchPubUserActivity without waiting for a result.
 */
package com.selnedor.ui.contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talvifen.pn.R;
import com.selnedor.ui.PNBaseActivity;
import com.selnedor.ui.customviews.ViewHolderFactory;

import java.util.ArrayList;

/**
 * 添加好友
 */
public class AddFriendActivity extends PNBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ArrayList<String> listItems = null ; // listView的每列的数据
	private ListView listView = null ;		// display list
	private BaseAdapter adapter = null;

	private Button btLeft = null ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navigation_and_round_list);
		//初始化列表数据
		showLoading();
		//1.初始化UI
		initViews() ;
	}
	
	/**
	 * Fills listItems with the single search entry. On a repeated call it empties the existing
	 * list in place rather than replacing it, so an adapter already holding this reference sees
	 * the new contents.
	 */
	private void showLoading(){
		if (listItems == null) {
			listItems = new ArrayList<String>();
		}else{
			listItems.removeAll(listItems) ;
		}
		//添加列表项
		listItems.add(getString(R.string.search_user));
	}
	
	/**
	 * 初始化UI，包括导航条，列表显示
	 */
	private void initViews() {
		//导航条
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		if (tvTitle != null) {
			tvTitle.setText(getString(R.string.add_friend));
		}
		
		btLeft = (Button)findViewById(R.id.btnLeft);
		btLeft.setVisibility(View.VISIBLE);
		btLeft.setOnClickListener(this);
		
		//显示列表信息
		listView = (ListView)findViewById(R.id.listView);
		if (listView != null) {
			// The adapter computes its corner states in its constructor, so listItems must already
			// hold its final entries here. Any later change to the list needs
			// adapter.notifyDataSetChanged() to recompute them.
			adapter = new FriendEntryAdapter(listItems, AddFriendActivity.this);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		}
	}
	
	@Override
	public void onClick(View v) {
		// 按钮的响应事件处理
		if (v == btLeft) {
			finish();
		} 
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		//跳转到各个item的指定页面
		if(position==0){
			//搜索用户
			Intent intent = new Intent(AddFriendActivity.this, SearchUserActivity.class);
			startActivityForResult(intent, 12);
		}else if(position==1){
			//搜索公众号
			startActivity(new Intent(AddFriendActivity.this, SearchPubUserActivity.class));
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 12) {
				setResult(RESULT_OK);
				finish();
			}
		}
	}
	
	/**
	 * Draws each entry as an icon-and-text row and takes the row's rounded background from
	 * itemState, a map from list position to corner style that computeItemStates fills.
	 */
	private class FriendEntryAdapter extends BaseAdapter{
		ArrayList<String> mData = null ;
		Context mContext ;

		public FriendEntryAdapter(ArrayList<String> data, Context context){
			mData = data ;
			mContext = context ;
			// itemState must exist before computeItemStates runs. The Integer style constants
			// declared below are already set here, because field initializers run before the
			// constructor body.
			itemState = new SparseIntArray() ;
			computeItemStates() ;
		}
		
		@Override
		public int getCount() {
			return mData==null ? 0 : mData.size() ;
		}

		@Override
		public Object getItem(int position) {
			return position ;
		}

		@Override
		public long getItemId(int position) {
			return position ;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderFactory.ItemViewHolder item = new ViewHolderFactory.ItemViewHolder() ;
			item = ViewHolderFactory.createImageTextItem(mContext) ;
			
			// The icon depends only on position: positions 0 and 1 get fixed drawables, and any
			// other position keeps the row's default image.
			switch (position) {
			case 0:
				item.imageView.setBackgroundResource(R.drawable.find_friends_by_micromsg);
				break;

			case 1:
				item.imageView.setBackgroundResource(R.drawable.find_more_friend_star_icon);
				break;
				
			default:
				break;
			}
			
			// A position missing from itemState reads as 0 and falls to default, which leaves the
			// layout's own background and header. Styles 1 and 4 start a group and show the
			// header, whose text is then set to empty; styles 2 and 3 hide it.
			switch (itemState.get(position)) {
			case 1:
				item.linearLayout.setBackgroundResource(R.drawable.top_round) ;
				item.textHeader.setVisibility(View.VISIBLE);
				break;
			case 2:
				item.linearLayout.setBackgroundResource(R.drawable.bottom_round) ;
				item.textHeader.setVisibility(View.GONE);
				break;
			case 3:
				item.linearLayout.setBackgroundResource(R.drawable.no_round) ;
				item.textHeader.setVisibility(View.GONE);
				break;
			case 4:
				item.linearLayout.setBackgroundResource(R.drawable.bottom_and_top_round) ;
				item.textHeader.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			
			item.textView.setText(mData.get(position)) ;
			item.textHeader.setText("");
			return item.convertView ;
		}
		
		
		final Integer TOP_CAP = 1 ;
	    final Integer BOTTOM_CAP = 2 ;
	    final Integer NO_CAP = 3 ;
	    final Integer TOP_AND_BOTTOM = 4 ;

	    SparseIntArray itemState ;

	    
	    /**
	     * Fixed group sizes: groups 0 and 1 have one row, group 2 has three, group 3 has one, and
	     * any other group has none. Only the first getSectionCount() groups are used.
	     */
	    public int getRowCount(int section) {
	    	if(section==0||section==1){
	    		return 1;
	    	}else{
	    		if(section==2)
	    			return 3;
	    		else if (section==3){
					return 1;
				}else{
	    			return 0;
	    		}
	    	}
	    }
	    
	    public int getSectionCount() {
	    	return 2;
	    }
	    
	    /**
	     * Walks the groups in order and gives each list position a corner style, then styles any
	     * positions left past the groups as one extra group. With one item: groups 0 and 1 give
	     * positions 0 and 1 TOP_AND_BOTTOM, and itemPosition ends at 2 = size+1. The tail loop
	     * then does nothing, so row 0 draws rounded at both top and bottom.
	     */
	    public void computeItemStates(){
	    	int sectionCount = getSectionCount();
	    	if(sectionCount==0){
	    		return;
	    	}
	    	
	    	int itemPosition = 0;
	    	for(int section = 0; section < sectionCount; section++){
	    		int rowCount = getRowCount(section);
	    		for(int row = 0; row < rowCount; row++){
	    			//已经到达listview的最后了
	    			if(itemPosition == mData.size()+1){
	    				break;
	    			}
	    			if(row == 0 && rowCount ==1){
	    				// 该组只有一行的情况，既有上角圆，又有下圆角
	    				// Both top/bottom caps
	    				itemState.put(itemPosition++, TOP_AND_BOTTOM);
	    				break;
	    			}else if(row == 0){
	    				// 第一行添加上边圆角
	    				itemState.put(itemPosition++, TOP_CAP);
						
	    			}else if(row == rowCount-1){
	    				// 最后一行添加下边圆角
	    				itemState.put(itemPosition++, BOTTOM_CAP);
	    			}else{
	    				//上下都不需要添加圆角
	    				itemState.put(itemPosition++, NO_CAP);
	    			}
	    		}
	    	}
	    	boolean lastItemIsPrecededBySectionHeader = false ;
	    	//处理上面遍历可能出现的组尾部（也就是类似每一组的尾部也是另一组的头部，导致组上圆角无法添加的情况）
	    	int lastItemState = itemState.get(itemPosition-1) ;
	    	if (lastItemState== TOP_CAP || lastItemState == NO_CAP) {
	    		//直接采用上圆角和下圆角一起绘制的方式
	    		itemState.put(itemPosition-1, TOP_AND_BOTTOM) ;
	    		lastItemIsPrecededBySectionHeader = false ;
			}else {
				lastItemIsPrecededBySectionHeader = true ;
			}
	    	// These are the rows still unstyled. With 4 items, the groups fill positions 0 and 1,
	    	// so 5 - 2 = 3 rows remain; they get TOP_CAP, NO_CAP and BOTTOM_CAP at positions 2, 3
	    	// and 4. A single remaining row gets TOP_AND_BOTTOM.
	    	int sectionRowCount = mData.size()+1 - itemPosition ;
	    	if (itemPosition<mData.size()+1) {
	    		for(int row = 0; row<sectionRowCount; row++){
		    		if (sectionRowCount == 1) {
		    			itemState.put(itemPosition++, TOP_AND_BOTTOM);
						break ;
					}
		    		if(row == 0 && lastItemIsPrecededBySectionHeader){
		    			// 第一行添加上边圆角
		    			itemState.put(itemPosition++, TOP_CAP);	
		    		}else if(row == sectionRowCount-1){
		    			// 最后一行添加下边圆角
		    			itemState.put(itemPosition++, BOTTOM_CAP);
		    		}else{
		    			//上下都不需要添加圆角
		    			itemState.put(itemPosition++, NO_CAP);
		    		}
		    	}
			}
	    }
	    
	    @Override
		public void notifyDataSetChanged() {
			// The states are recomputed before super notifies the list, so the redraw it triggers
			// reads styles that match the new data size.
			computeItemStates() ;
			super.notifyDataSetChanged();
		}
	}
}
