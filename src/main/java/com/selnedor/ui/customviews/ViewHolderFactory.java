package com.selnedor.ui.customviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvifen.pn.R;

/**
 * Static builders that inflate a row layout and cache its child views in a holder. Every layout is
 * inflated with a null parent, so the root's layout_ attributes are ignored. Fields a builder does
 * not look up stay null, so callers must use only the ones their builder sets.
 */
public class ViewHolderFactory
{
  /**
   * Fills convertView, linearLayout, imageView, textView, textView2, rightText and tv_letter from
   * friend_list_item.
   */
  public static ItemViewHolder createCompactContactItem(Context paramContext)
  {
    ItemViewHolder localItemViewHolder = new ItemViewHolder();
    LayoutInflater   paramContext_temp      = LayoutInflater.from(paramContext);
    localItemViewHolder.convertView= paramContext_temp.inflate(R.layout.friend_list_item, null);
    localItemViewHolder.linearLayout=((LinearLayout)localItemViewHolder.convertView.findViewById(R.id.linear_friend_list_item));
    localItemViewHolder.imageView=((ImageView)localItemViewHolder.convertView.findViewById(R.id.iv_recent_avatar));
    localItemViewHolder.textView=((TextView)localItemViewHolder.convertView.findViewById(R.id.tvName));
    localItemViewHolder.textView2=((TextView)localItemViewHolder.convertView.findViewById(R.id.tvEndChat));
    localItemViewHolder.rightText=((TextView)localItemViewHolder.convertView.findViewById(R.id.tvDate));
    localItemViewHolder.tv_letter=((TextView)localItemViewHolder.convertView.findViewById(R.id.tv_message_num));
    return localItemViewHolder;
  }

  /**
   * With paramBoolean the checkbox is shown and the signature hidden; without it checkBox stays
   * null and the signature keeps its layout visibility.
   */
  public static ItemViewHolder createContactItem(Context paramContext, boolean paramBoolean)
  {
    ItemViewHolder localItemViewHolder = new ItemViewHolder();
    localItemViewHolder.convertView= LayoutInflater.from(paramContext).inflate(R.layout.contact_item, null);
    if (paramBoolean)
    {
      localItemViewHolder.checkBox =((CheckBox)localItemViewHolder.convertView.findViewById(R.id.cbChoosePP));
      // 0 is View.VISIBLE.
      localItemViewHolder.checkBox.setVisibility(0);
      localItemViewHolder.rightText =((TextView)localItemViewHolder.convertView.findViewById(R.id.tvSignature));
      // 8 is View.GONE.
      localItemViewHolder.rightText.setVisibility(8);
    }
    else
        localItemViewHolder.rightText = ((TextView)localItemViewHolder.convertView.findViewById(R.id.tvSignature));
        // Only the line above belongs to the else; this and the following lookups run in both
        // cases.
        localItemViewHolder.linearLayout = ((LinearLayout)localItemViewHolder.convertView.findViewById(R.id.linear_friend_list_item));
        localItemViewHolder.imageView = ((ImageView)localItemViewHolder.convertView.findViewById(R.id.iv));
        localItemViewHolder.textView = ((TextView)localItemViewHolder.convertView.findViewById(R.id.tvName));
        localItemViewHolder.tv_letter = ((TextView)localItemViewHolder.convertView.findViewById(R.id.tv_letter));
        localItemViewHolder.imageView2 = ((ImageView)localItemViewHolder.convertView.findViewById(R.id.tv_image));
        localItemViewHolder.textView2 = ((TextView)localItemViewHolder.convertView.findViewById(R.id.tv_new_friends));

    return localItemViewHolder;
  }

  /**
   * Same layout as createContactItem, with signature and letter hidden; checkBox is never set.
   */
  public static ItemViewHolder createSimpleContactItem(Context paramContext)
  {
    ItemViewHolder localItemViewHolder = new ItemViewHolder();
    localItemViewHolder.convertView= LayoutInflater.from(paramContext).inflate(R.layout.contact_item, null);
    localItemViewHolder.rightText = ((TextView)localItemViewHolder.convertView.findViewById(R.id.tvSignature));
    localItemViewHolder.rightText.setVisibility(8);
    localItemViewHolder.linearLayout = ((LinearLayout)localItemViewHolder.convertView.findViewById(R.id.linear_friend_list_item));
    localItemViewHolder.imageView = ((ImageView)localItemViewHolder.convertView.findViewById(R.id.iv));
    localItemViewHolder.textView = ((TextView)localItemViewHolder.convertView.findViewById(R.id.tvName));
    localItemViewHolder.tv_letter = ((TextView)localItemViewHolder.convertView.findViewById(R.id.tv_letter));
    localItemViewHolder.tv_letter.setVisibility(8);
    localItemViewHolder.imageView2 = ((ImageView)localItemViewHolder.convertView.findViewById(R.id.tv_image));
    localItemViewHolder.textView2 = ((TextView)localItemViewHolder.convertView.findViewById(R.id.tv_new_friends));
    return localItemViewHolder;
  }

  /**
   * Shares image_text_image_item with createImageTextItem; this one fills textView2 instead of
   * editText.
   */
  public static ItemViewHolder createCompanyItem(Context paramContext)
  {
    ItemViewHolder localItemViewHolder = new ItemViewHolder();
    localItemViewHolder.convertView= LayoutInflater.from(paramContext).inflate(R.layout.image_text_image_item, null);
    localItemViewHolder.linearLayout=((LinearLayout)localItemViewHolder.convertView.findViewById(R.id.ll_item));
    localItemViewHolder.imageView=((ImageView)localItemViewHolder.convertView.findViewById(R.id.head_icon));
    localItemViewHolder.textHeader=((TextView)localItemViewHolder.convertView.findViewById(R.id.sectionHeader));
    localItemViewHolder.textView=((TextView)localItemViewHolder.convertView.findViewById(R.id.tvCompanyName));
    localItemViewHolder.textView2=((TextView)localItemViewHolder.convertView.findViewById(R.id.tv_new_friends));
    return localItemViewHolder;
  }

  public static ItemViewHolder createNewFriendItem(Context paramContext)
  {
    ItemViewHolder localItemViewHolder = new ItemViewHolder();
    localItemViewHolder.convertView= LayoutInflater.from(paramContext).inflate(R.layout.new_friend_item, null);
    localItemViewHolder.imageView=((ImageView)localItemViewHolder.convertView.findViewById(R.id.head_icon));
    localItemViewHolder.textView=((TextView)localItemViewHolder.convertView.findViewById(R.id.tv_name));
    localItemViewHolder.textView2=((TextView)localItemViewHolder.convertView.findViewById(R.id.tv_status));
    return localItemViewHolder;
  }

  /**
   * Fills only imageView, textView and imageView2.
   */
  public static ItemViewHolder createUserListItem(Context paramContext)
  {
    ItemViewHolder localItemViewHolder = new ItemViewHolder();
    localItemViewHolder.convertView= LayoutInflater.from(paramContext).inflate(R.layout.user_list_item, null);
    localItemViewHolder.imageView= ((ImageView)localItemViewHolder.convertView.findViewById(R.id.iv));
    localItemViewHolder.textView= ((TextView)localItemViewHolder.convertView.findViewById(R.id.tvName));
    localItemViewHolder.imageView2= ((ImageView)localItemViewHolder.convertView.findViewById(R.id.tv_image));
    return localItemViewHolder;
  }

  /**
   * Adds editText; textView2 is not set.
   */
  public static ItemViewHolder createImageTextItem(Context paramContext)
  {
    ItemViewHolder localItemViewHolder = new ItemViewHolder();
    localItemViewHolder.convertView   =LayoutInflater.from(paramContext).inflate(R.layout.image_text_image_item, null);
    localItemViewHolder.linearLayout  =((LinearLayout)localItemViewHolder.convertView.findViewById(R.id.ll_item));
    localItemViewHolder.textHeader    =((TextView)localItemViewHolder.convertView.findViewById(R.id.sectionHeader));
    localItemViewHolder.imageView     =((ImageView)localItemViewHolder.convertView.findViewById(R.id.head_icon));
    localItemViewHolder.editText      =((EditText)localItemViewHolder.convertView.findViewById(R.id.editText));
    localItemViewHolder.textView      =((TextView)localItemViewHolder.convertView.findViewById(R.id.tvCompanyName));
    return localItemViewHolder;
  }

  /**
   * textView first points at textName so it can be hidden, then is repointed to midTextName;
   * callers only ever get midTextName.
   */
  public static ItemViewHolder createMidTextRoundItem(Context context,int type){
	  ItemViewHolder localItemViewHolder = new ItemViewHolder();
	  localItemViewHolder.convertView	= LayoutInflater.from(context).inflate(R.layout.round_list_item, null);

      localItemViewHolder.relativeLayout = ((RelativeLayout)localItemViewHolder.convertView.findViewById(R.id.relativelayout_item));
      localItemViewHolder.textHeader=((TextView)localItemViewHolder.convertView.findViewById(R.id.sectionHeader));
      localItemViewHolder.textView=((TextView)localItemViewHolder.convertView.findViewById(R.id.textName));
      localItemViewHolder.textView.setVisibility(View.GONE);
      localItemViewHolder.imageView=((ImageView)localItemViewHolder.convertView.findViewById(R.id.imageView));
      localItemViewHolder.imageView.setVisibility(View.GONE);
      localItemViewHolder.textView = ((TextView)localItemViewHolder.convertView.findViewById(R.id.midTextName));
      localItemViewHolder.textView.setVisibility(View.VISIBLE); 
	  return localItemViewHolder;
  }
  
  /**
   * Hides the chat content block and shows remind_content, leaving the date and reminder text.
   */
  public static ItemViewHolder createChatInItem(Context context){
	  ItemViewHolder localItemViewHolder  = new ItemViewHolder();
	  localItemViewHolder.convertView	  =	LayoutInflater.from(context).inflate(R.layout.formclient_chat_in, null);
	  localItemViewHolder.linearLayout 	  =((LinearLayout) localItemViewHolder.convertView.findViewById(R.id.llChatInContent));
      localItemViewHolder.linearLayout.setVisibility(View.GONE);
      localItemViewHolder.textView 	  	  =((TextView) localItemViewHolder.convertView.findViewById(R.id.chat_content_date));
      localItemViewHolder.textView2 	  	  =((TextView) localItemViewHolder.convertView.findViewById(R.id.remind_content));
      localItemViewHolder.textView2.setVisibility(View.VISIBLE);
	  return localItemViewHolder;
  }  
  /**
   * relativeLayout and textHeader must be set before applyRoundToRelative, which dereferences
   * both.
   */
  public static ItemViewHolder createRightTextRoundItem(Context context,int type){
	  ItemViewHolder localItemViewHolder  = new ItemViewHolder();
	  localItemViewHolder.convertView	  = LayoutInflater.from(context).inflate(R.layout.round_list_item, null);
      localItemViewHolder.relativeLayout  = ((RelativeLayout)localItemViewHolder.convertView.findViewById(R.id.relativelayout_item));
      localItemViewHolder.textHeader 	  = ((TextView)localItemViewHolder.convertView.findViewById(R.id.sectionHeader));
      localItemViewHolder.textView 	  	  = ((TextView)localItemViewHolder.convertView.findViewById(R.id.textName));
      localItemViewHolder.imageView 	  = ((ImageView)localItemViewHolder.convertView.findViewById(R.id.imageView));
      localItemViewHolder.imageView.setVisibility(View.GONE);
      localItemViewHolder.rightText 	  = ((TextView)localItemViewHolder.convertView.findViewById(R.id.rightTextName));
      localItemViewHolder.rightText.setVisibility(View.VISIBLE);
      // For types 1 and 4 this also shows the header; 2 and 3 hide it.
      applyRoundToRelative(localItemViewHolder, type);
	  return localItemViewHolder;
  }
  
  /**
   * linearLayout and textHeader are looked up before applyRoundToLinear, which uses both.
   */
  public static ItemViewHolder createSlipButtonItem(Context context,int type){
	  ItemViewHolder localItemViewHolder = new ItemViewHolder();
      localItemViewHolder.convertView 	 = LayoutInflater.from(context).inflate(R.layout.round_slipbtn_list_item, null);
      localItemViewHolder.textHeader 	 = ((TextView)localItemViewHolder.convertView.findViewById(R.id.sectionHeader));
      localItemViewHolder.linearLayout   = ((LinearLayout)localItemViewHolder.convertView.findViewById(R.id.linearlayout_item));
      localItemViewHolder.textView   	 = ((TextView)localItemViewHolder.convertView.findViewById(R.id.textName));
      applyRoundToLinear(localItemViewHolder, type);
	  return localItemViewHolder;
  }
  
  public static ItemViewHolder createUserDetailHeader(Context context){
	  ItemViewHolder localItemViewHolder = new ItemViewHolder();
      localItemViewHolder.convertView  = LayoutInflater.from(context).inflate(R.layout.user_detail_header, null);
      localItemViewHolder.textView	   = (TextView)localItemViewHolder.convertView.findViewById(R.id.tv_username);
      localItemViewHolder.imageView	   = (ImageView)localItemViewHolder.convertView.findViewById(R.id.head_icon);
      localItemViewHolder.imageView2   = (ImageView)localItemViewHolder.convertView.findViewById(R.id.iv_sex);
	  return localItemViewHolder;
  }
  /**
   * Pass -1 to keep the background and header visibility from the layout; values outside 1 to 4
   * also leave them unchanged.
   */
  public static ItemViewHolder createUserDetailButton(Context context,int type){
	  ItemViewHolder localItemViewHolder = new ItemViewHolder();
	  localItemViewHolder.convertView 	 = LayoutInflater.from(context).inflate(R.layout.user_detail_button, null);
	  localItemViewHolder.button 		 = (Button)localItemViewHolder.convertView.findViewById(R.id.button);
      localItemViewHolder.textHeader     = (TextView)localItemViewHolder.convertView.findViewById(R.id.sectionHeader);
      localItemViewHolder.linearLayout = (LinearLayout)localItemViewHolder.convertView.findViewById(R.id.llMidTextButton);
      if(type != -1)
      applyRoundToLinear(localItemViewHolder, type);
	  return localItemViewHolder;
  }

  /**
   * Here rightText is tv_text and textView is tv_left.
   */
  public static ItemViewHolder createPersonalInfoItem(Context context){
	  ItemViewHolder localItemViewHolder = new ItemViewHolder();
	  localItemViewHolder.convertView	 = LayoutInflater.from(context).inflate(R.layout.personal_info_item, null);
	  localItemViewHolder.linearLayout 	 = (LinearLayout)localItemViewHolder.convertView.findViewById(R.id.ll_item);
      localItemViewHolder.imageView 	 = (ImageView)localItemViewHolder.convertView.findViewById(R.id.head_icon);
      localItemViewHolder.textHeader 	 = (TextView)localItemViewHolder.convertView.findViewById(R.id.sectionHeader);
      localItemViewHolder.rightText 	 = (TextView)localItemViewHolder.convertView.findViewById(R.id.tv_text);
      localItemViewHolder.textView 		 = (TextView)localItemViewHolder.convertView.findViewById(R.id.tv_left);
      localItemViewHolder.imageView2 	 = (ImageView)localItemViewHolder.convertView.findViewById(R.id.tv_image);
	  return localItemViewHolder;
  }
  public static ItemViewHolder createTextCheckboxItem(Context context){
	  ItemViewHolder localItemViewHolder = new ItemViewHolder();
	  localItemViewHolder.convertView 	 = LayoutInflater.from(context).inflate(R.layout.text_checkbox_item, null);
      localItemViewHolder.linearLayout 	 = (LinearLayout)localItemViewHolder.convertView.findViewById(R.id.ll_item);
      localItemViewHolder.textHeader 	 = (TextView)localItemViewHolder.convertView.findViewById(R.id.sectionHeader);
      localItemViewHolder.textView 		 = (TextView)localItemViewHolder.convertView.findViewById(R.id.tv_text);
      localItemViewHolder.checkBox 		 = (CheckBox)localItemViewHolder.convertView.findViewById(R.id.checkbox);
	  return localItemViewHolder;
  }
  /**
   * Styles a row by its place in a group: 1 top with header, 2 bottom, 3 middle, 4 a lone row with
   * header. Any other value changes nothing. For 1 to 4, linearLayout and textHeader must be
   * non-null. Returns the same holder.
   */
  public static ItemViewHolder applyRoundToLinear(ItemViewHolder paramItemViewHolder, int paramInt)
  {
    switch (paramInt)
    {
    case 1:
      paramItemViewHolder.linearLayout.setBackgroundResource(R.drawable.top_round);
      paramItemViewHolder.textHeader.setVisibility(0);
      break;
    case 2:
      paramItemViewHolder.linearLayout.setBackgroundResource(R.drawable.bottom_round);
      paramItemViewHolder.textHeader.setVisibility(8);
      break;
    case 3:
      paramItemViewHolder.linearLayout.setBackgroundResource(R.drawable.no_round);
      paramItemViewHolder.textHeader.setVisibility(8);
      break;
    case 4:
      paramItemViewHolder.linearLayout.setBackgroundResource(R.drawable.bottom_and_top_round);
      paramItemViewHolder.textHeader.setVisibility(0);
      break;
    }
    return paramItemViewHolder;
  }

  /**
   * Same position codes as applyRoundToLinear, applied to relativeLayout; relativeLayout and
   * textHeader must be non-null for 1 to 4.
   */
  public static ItemViewHolder applyRoundToRelative(ItemViewHolder paramItemViewHolder, int paramInt)
  {
    switch (paramInt)
    {
    case 1:
      paramItemViewHolder.relativeLayout.setBackgroundResource(R.drawable.top_round);
      paramItemViewHolder.textHeader.setVisibility(0);
      break;
    case 2:
      paramItemViewHolder.relativeLayout.setBackgroundResource(R.drawable.bottom_round);
      paramItemViewHolder.textHeader.setVisibility(8);
      break;
    case 3:
      paramItemViewHolder.relativeLayout.setBackgroundResource(R.drawable.no_round);
      paramItemViewHolder.textHeader.setVisibility(8);
      break;
    case 4:
      paramItemViewHolder.relativeLayout.setBackgroundResource(R.drawable.bottom_and_top_round);
      paramItemViewHolder.textHeader.setVisibility(0);
      break;
    }
    return paramItemViewHolder;
  }

  /**
   * Round list row with only header, container and textName; rounding comes last since it needs
   * both looked-up views.
   */
  public static ItemViewHolder createFriendItem(Context paramContext, int paramInt)
  {
    ItemViewHolder localItemViewHolder = new ItemViewHolder();
    localItemViewHolder.convertView = LayoutInflater.from(paramContext).inflate(R.layout.round_list_item, null);
    localItemViewHolder.textHeader = ((TextView)localItemViewHolder.convertView.findViewById(R.id.sectionHeader));
    localItemViewHolder.relativeLayout = ((RelativeLayout)localItemViewHolder.convertView.findViewById(R.id.relativelayout_item));
    localItemViewHolder.textView = ((TextView)localItemViewHolder.convertView.findViewById(R.id.textName));
    applyRoundToRelative(localItemViewHolder, paramInt);
    return localItemViewHolder;
  }

  /**
   * Type picks layout and block: 1 multi-item top, 2 multi-item bottom, 3 middle, 5 single top, 6
   * single bottom. Any other type returns a holder whose convertView is null.
   */
  public static NewsViewHolder createNewsItem(Context context, int type){
	  NewsViewHolder localNewsViewHolder = new NewsViewHolder();
	  switch (type) {
	  case 1:
		  localNewsViewHolder.convertView  =LayoutInflater.from(context).inflate(R.layout.round_top_rich_item, null);
		  localNewsViewHolder.linearLayout =((LinearLayout)localNewsViewHolder.convertView.findViewById(R.id.multiTopNews));
		  // In the multi variants the single-item block is hidden, since types 5 and 6 reuse the
		  // same layouts.
		  localNewsViewHolder.linearLayout.setVisibility(View.VISIBLE);
		  localNewsViewHolder.linearLayout2=((LinearLayout)localNewsViewHolder.convertView.findViewById(R.id.singleTopNews));
		  localNewsViewHolder.linearLayout2.setVisibility(View.GONE);
		  localNewsViewHolder.msgTime 	   =((TextView)localNewsViewHolder.convertView.findViewById(R.id.chat_content_date));
		  localNewsViewHolder.tvTitle 	   =((TextView)localNewsViewHolder.convertView.findViewById(R.id.multiNewsTopTitle));
		  localNewsViewHolder.imageView	   =((ImageView)localNewsViewHolder.convertView.findViewById(R.id.multiNewsImage));
		  break;
	  case 2:
		  localNewsViewHolder.convertView  =LayoutInflater.from(context).inflate(R.layout.round_bottom_rich_item, null);
		  localNewsViewHolder.linearLayout =((LinearLayout)localNewsViewHolder.convertView.findViewById(R.id.multiBottomNews));
		  localNewsViewHolder.linearLayout.setVisibility(View.VISIBLE);
		  localNewsViewHolder.linearLayout2=((LinearLayout)localNewsViewHolder.convertView.findViewById(R.id.singleBottomNews));
		  localNewsViewHolder.linearLayout2.setVisibility(View.GONE);
		  localNewsViewHolder.tvTitle	   =((TextView)localNewsViewHolder.convertView.findViewById(R.id.multiNewsBottomTitle));
		  localNewsViewHolder.imageView	   =((ImageView)localNewsViewHolder.convertView.findViewById(R.id.multiNewsImage));
		  break;
	  case 3:
		  localNewsViewHolder.convertView  =LayoutInflater.from(context).inflate(R.layout.round_middle_rich_item, null);
		  localNewsViewHolder.linearLayout =((LinearLayout)localNewsViewHolder.convertView.findViewById(R.id.multiMiddleNews));
		  localNewsViewHolder.tvTitle	   =((TextView)localNewsViewHolder.convertView.findViewById(R.id.newsTitle));
		  localNewsViewHolder.imageView	   =((ImageView)localNewsViewHolder.convertView.findViewById(R.id.newsImage));
		  break;
	  // Uses the same layout as type 1 but reads the single-item block; its visibility is left to
	  // the layout.
	  case 5:
		  localNewsViewHolder.convertView  =LayoutInflater.from(context).inflate(R.layout.round_top_rich_item, null);
		  localNewsViewHolder.linearLayout =((LinearLayout)localNewsViewHolder.convertView.findViewById(R.id.singleTopNews));
		  localNewsViewHolder.msgTime 	   =((TextView)localNewsViewHolder.convertView.findViewById(R.id.chat_content_date));
		  localNewsViewHolder.tvTitle	   =((TextView)localNewsViewHolder.convertView.findViewById(R.id.newsTitle));
		  localNewsViewHolder.tvTime	   =((TextView)localNewsViewHolder.convertView.findViewById(R.id.newsTime));
		  localNewsViewHolder.imageView	   =((ImageView)localNewsViewHolder.convertView.findViewById(R.id.newsImage));
		  localNewsViewHolder.tvDescription=((TextView)localNewsViewHolder.convertView.findViewById(R.id.newsDescription));
		  break;
	  // Only convertView and linearLayout are set; all other fields stay null.
	  case 6:
		  localNewsViewHolder.convertView  =LayoutInflater.from(context).inflate(R.layout.round_bottom_rich_item, null);
		  localNewsViewHolder.linearLayout =((LinearLayout)localNewsViewHolder.convertView.findViewById(R.id.singleBottomNews));
		  break;
	  default:
		  break;
	  }
	  return localNewsViewHolder;
  }
  /**
   * Plain holder; any field its builder did not look up is null. data is a free slot for the
   * caller's row object.
   */
  public static class ItemViewHolder {
	  public View convertView;
	  public TextView textHeader;
	  public TextView textView;
	  public TextView textView2;
	  public TextView rightText;
	  public ImageView imageView;
	  public ImageView imageView2;
	  public EditText editText;
	  public LinearLayout linearLayout;
	  public RelativeLayout relativeLayout;
	  public Object data = null;
	  public Button button;
	  public TextView tv_letter;
	  public CheckBox checkBox;  
	  public ItemViewHolder() {
		  
	  }
  } 
  /**
   * Holder for news rows; which fields are set depends on the type given to createNewsItem.
   */
  public static class NewsViewHolder {
	  public View convertView;
	  public ImageView imageView;
	  public LinearLayout linearLayout;
	  public LinearLayout linearLayout2;
	  public LinearLayout llMultiTopBG;
	  public TextView tvTitle;
	  public Object data = null;
	  public TextView msgTime;
	  public TextView tvTime;
	  public TextView tvDescription;
	  public NewsViewHolder() {
		  
	  }
  } 
}
