/*
 * Builds list-row view holders: each static factory inflates one row layout with no parent, looks
 * up its child views by id and stores them in the public fields of an ItemViewHolder or
 * NewsViewHolder, sometimes setting their initial visibility. Fields a factory does not assign
 * stay null, so callers may only use the ones the chosen factory fills. The round variants pass a
 * type code to applyRoundToLinear or applyRoundToRelative, which pick the container's rounded
 * background and header visibility and need the container and header fields assigned first.
 * createNewsItem instead switches on its type code to choose among several news layouts.
 */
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

public class ViewHolderFactory
{
  /**
   * Fills the holder from friend_list_item; rightText holds the tvDate view and tv_letter holds
   * tv_message_num, while checkBox, textHeader and imageView2 stay null.
   */
  public static ItemViewHolder createCompactContactItem(Context context)
  {
    ItemViewHolder holder = new ItemViewHolder();
    // With a null parent, the root's layout_ attributes from XML are not turned into layout
    // params.
    holder.convertView= LayoutInflater.from(context).inflate(R.layout.friend_list_item, null);
    holder.linearLayout=((LinearLayout)holder.convertView.findViewById(R.id.linear_friend_list_item));
    holder.imageView=((ImageView)holder.convertView.findViewById(R.id.iv_recent_avatar));
    holder.textView=((TextView)holder.convertView.findViewById(R.id.tvName));
    holder.textView2=((TextView)holder.convertView.findViewById(R.id.tvEndChat));
    holder.rightText=((TextView)holder.convertView.findViewById(R.id.tvDate));
    holder.tv_letter=((TextView)holder.convertView.findViewById(R.id.tv_message_num));
    return holder;
  }

  /**
   * With checkable the checkbox is shown and the signature hidden; without it checkBox stays
   * null and the signature keeps its layout visibility.
   */
  public static ItemViewHolder createContactItem(Context context, boolean checkable)
  {
    ItemViewHolder holder = new ItemViewHolder();
    holder.convertView= LayoutInflater.from(context).inflate(R.layout.contact_item, null);
    if (checkable)
    {
      holder.checkBox =((CheckBox)holder.convertView.findViewById(R.id.cbChoosePP));
      holder.checkBox.setVisibility(View.VISIBLE);
      holder.rightText =((TextView)holder.convertView.findViewById(R.id.tvSignature));
      holder.rightText.setVisibility(View.GONE);
    }
    else
        holder.rightText = ((TextView)holder.convertView.findViewById(R.id.tvSignature));
        // The else has no braces, so only the tvSignature lookup above belongs to it; these
        // lookups run for both values of checkable.
        holder.linearLayout = ((LinearLayout)holder.convertView.findViewById(R.id.linear_friend_list_item));
        holder.imageView = ((ImageView)holder.convertView.findViewById(R.id.iv));
        holder.textView = ((TextView)holder.convertView.findViewById(R.id.tvName));
        holder.tv_letter = ((TextView)holder.convertView.findViewById(R.id.tv_letter));
        holder.imageView2 = ((ImageView)holder.convertView.findViewById(R.id.tv_image));
        holder.textView2 = ((TextView)holder.convertView.findViewById(R.id.tv_new_friends));

    return holder;
  }

  /**
   * Same contact_item layout as createContactItem without a checkbox, but both the signature and
   * the letter view are hidden, and checkBox stays null.
   */
  public static ItemViewHolder createSimpleContactItem(Context context)
  {
    ItemViewHolder holder = new ItemViewHolder();
    holder.convertView= LayoutInflater.from(context).inflate(R.layout.contact_item, null);
    holder.rightText = ((TextView)holder.convertView.findViewById(R.id.tvSignature));
    holder.rightText.setVisibility(View.GONE);
    holder.linearLayout = ((LinearLayout)holder.convertView.findViewById(R.id.linear_friend_list_item));
    holder.imageView = ((ImageView)holder.convertView.findViewById(R.id.iv));
    holder.textView = ((TextView)holder.convertView.findViewById(R.id.tvName));
    holder.tv_letter = ((TextView)holder.convertView.findViewById(R.id.tv_letter));
    holder.tv_letter.setVisibility(View.GONE);
    holder.imageView2 = ((ImageView)holder.convertView.findViewById(R.id.tv_image));
    holder.textView2 = ((TextView)holder.convertView.findViewById(R.id.tv_new_friends));
    return holder;
  }

  /**
   * Uses the image_text_image_item layout shared with createImageTextItem; this one binds
   * textView2 to tv_new_friends, where the other binds editText instead.
   */
  public static ItemViewHolder createCompanyItem(Context context)
  {
    ItemViewHolder holder = new ItemViewHolder();
    holder.convertView= LayoutInflater.from(context).inflate(R.layout.image_text_image_item, null);
    holder.linearLayout=((LinearLayout)holder.convertView.findViewById(R.id.ll_item));
    holder.imageView=((ImageView)holder.convertView.findViewById(R.id.head_icon));
    holder.textHeader=((TextView)holder.convertView.findViewById(R.id.sectionHeader));
    holder.textView=((TextView)holder.convertView.findViewById(R.id.tvCompanyName));
    holder.textView2=((TextView)holder.convertView.findViewById(R.id.tv_new_friends));
    return holder;
  }

  /**
   * Fills only convertView, imageView and the name and status texts from new_friend_item.
   */
  public static ItemViewHolder createNewFriendItem(Context context)
  {
    ItemViewHolder holder = new ItemViewHolder();
    holder.convertView= LayoutInflater.from(context).inflate(R.layout.new_friend_item, null);
    holder.imageView=((ImageView)holder.convertView.findViewById(R.id.head_icon));
    holder.textView=((TextView)holder.convertView.findViewById(R.id.tv_name));
    holder.textView2=((TextView)holder.convertView.findViewById(R.id.tv_status));
    return holder;
  }

  /**
   * Fills avatar, name and the second image from user_list_item; linearLayout and textHeader stay
   * null, so the round helpers cannot be applied to this holder.
   */
  public static ItemViewHolder createUserListItem(Context context)
  {
    ItemViewHolder holder = new ItemViewHolder();
    holder.convertView= LayoutInflater.from(context).inflate(R.layout.user_list_item, null);
    holder.imageView= ((ImageView)holder.convertView.findViewById(R.id.iv));
    holder.textView= ((TextView)holder.convertView.findViewById(R.id.tvName));
    holder.imageView2= ((ImageView)holder.convertView.findViewById(R.id.tv_image));
    return holder;
  }

  /**
   * textHeader is bound but left at its layout visibility, as no round helper is called here.
   */
  public static ItemViewHolder createImageTextItem(Context context)
  {
    ItemViewHolder holder = new ItemViewHolder();
    holder.convertView   =LayoutInflater.from(context).inflate(R.layout.image_text_image_item, null);
    holder.linearLayout  =((LinearLayout)holder.convertView.findViewById(R.id.ll_item));
    holder.textHeader    =((TextView)holder.convertView.findViewById(R.id.sectionHeader));
    holder.imageView     =((ImageView)holder.convertView.findViewById(R.id.head_icon));
    holder.editText      =((EditText)holder.convertView.findViewById(R.id.editText));
    holder.textView      =((TextView)holder.convertView.findViewById(R.id.tvCompanyName));
    return holder;
  }

  public static ItemViewHolder createMidTextRoundItem(Context context,int type){
	  ItemViewHolder holder = new ItemViewHolder();
	  holder.convertView	= LayoutInflater.from(context).inflate(R.layout.round_list_item, null);

      // relativeLayout and textHeader are bound, but no round helper is called, so background and
      // header keep their inflated state.
      holder.relativeLayout = ((RelativeLayout)holder.convertView.findViewById(R.id.relativelayout_item));
      holder.textHeader=((TextView)holder.convertView.findViewById(R.id.sectionHeader));
      holder.textView=((TextView)holder.convertView.findViewById(R.id.textName));
      holder.textView.setVisibility(View.GONE);
      holder.imageView=((ImageView)holder.convertView.findViewById(R.id.imageView));
      holder.imageView.setVisibility(View.GONE);
      // textView is first bound to textName only to hide it, then rebound to midTextName, so
      // callers writing textView set the centred text.
      holder.textView = ((TextView)holder.convertView.findViewById(R.id.midTextName));
      holder.textView.setVisibility(View.VISIBLE); 
	  return holder;
  }
  
  /**
   * Sets up the row as a reminder line: the chat content block is hidden and remind_content shown,
   * with textView holding the date.
   */
  public static ItemViewHolder createChatInItem(Context context){
	  ItemViewHolder holder  = new ItemViewHolder();
	  holder.convertView	  =	LayoutInflater.from(context).inflate(R.layout.formclient_chat_in, null);
	  holder.linearLayout 	  =((LinearLayout) holder.convertView.findViewById(R.id.llChatInContent));
      holder.linearLayout.setVisibility(View.GONE);
      holder.textView 	  	  =((TextView) holder.convertView.findViewById(R.id.chat_content_date));
      holder.textView2 	  	  =((TextView) holder.convertView.findViewById(R.id.remind_content));
      holder.textView2.setVisibility(View.VISIBLE);
	  return holder;
  }  
  public static ItemViewHolder createRightTextRoundItem(Context context,int type){
	  ItemViewHolder holder  = new ItemViewHolder();
	  holder.convertView	  = LayoutInflater.from(context).inflate(R.layout.round_list_item, null);
      holder.relativeLayout  = ((RelativeLayout)holder.convertView.findViewById(R.id.relativelayout_item));
      holder.textHeader 	  = ((TextView)holder.convertView.findViewById(R.id.sectionHeader));
      holder.textView 	  	  = ((TextView)holder.convertView.findViewById(R.id.textName));
      holder.imageView 	  = ((ImageView)holder.convertView.findViewById(R.id.imageView));
      holder.imageView.setVisibility(View.GONE);
      holder.rightText 	  = ((TextView)holder.convertView.findViewById(R.id.rightTextName));
      holder.rightText.setVisibility(View.VISIBLE);
      // Must run after relativeLayout and textHeader are assigned, because the helper writes to
      // both; rightText is shown and the image hidden before it.
      applyRoundToRelative(holder, type);
	  return holder;
  }
  
  /**
   * Binds header, container and label, then rounds the linear container by type; the order matters
   * because applyRoundToLinear reads linearLayout and textHeader.
   */
  public static ItemViewHolder createSlipButtonItem(Context context,int type){
	  ItemViewHolder holder = new ItemViewHolder();
      holder.convertView 	 = LayoutInflater.from(context).inflate(R.layout.round_slipbtn_list_item, null);
      holder.textHeader 	 = ((TextView)holder.convertView.findViewById(R.id.sectionHeader));
      holder.linearLayout   = ((LinearLayout)holder.convertView.findViewById(R.id.linearlayout_item));
      holder.textView   	 = ((TextView)holder.convertView.findViewById(R.id.textName));
      applyRoundToLinear(holder, type);
	  return holder;
  }
  
  /**
   * Fills username, avatar and the sex icon from user_detail_header; no round styling applies.
   */
  public static ItemViewHolder createUserDetailHeader(Context context){
	  ItemViewHolder holder = new ItemViewHolder();
      holder.convertView  = LayoutInflater.from(context).inflate(R.layout.user_detail_header, null);
      holder.textView	   = (TextView)holder.convertView.findViewById(R.id.tv_username);
      holder.imageView	   = (ImageView)holder.convertView.findViewById(R.id.head_icon);
      holder.imageView2   = (ImageView)holder.convertView.findViewById(R.id.iv_sex);
	  return holder;
  }
  public static ItemViewHolder createUserDetailButton(Context context,int type){
	  ItemViewHolder holder = new ItemViewHolder();
	  holder.convertView 	 = LayoutInflater.from(context).inflate(R.layout.user_detail_button, null);
	  holder.button 		 = (Button)holder.convertView.findViewById(R.id.button);
      holder.textHeader     = (TextView)holder.convertView.findViewById(R.id.sectionHeader);
      holder.linearLayout = (LinearLayout)holder.convertView.findViewById(R.id.llMidTextButton);
      // -1 skips rounding; any other value outside 1–4 also leaves background and header as
      // inflated, since the helper's switch has no default.
      if(type != -1)
      applyRoundToLinear(holder, type);
	  return holder;
  }

  /**
   * The ids cross over: rightText is bound to tv_text and textView to tv_left.
   */
  public static ItemViewHolder createPersonalInfoItem(Context context){
	  ItemViewHolder holder = new ItemViewHolder();
	  holder.convertView	 = LayoutInflater.from(context).inflate(R.layout.personal_info_item, null);
	  holder.linearLayout 	 = (LinearLayout)holder.convertView.findViewById(R.id.ll_item);
      holder.imageView 	 = (ImageView)holder.convertView.findViewById(R.id.head_icon);
      holder.textHeader 	 = (TextView)holder.convertView.findViewById(R.id.sectionHeader);
      holder.rightText 	 = (TextView)holder.convertView.findViewById(R.id.tv_text);
      holder.textView 		 = (TextView)holder.convertView.findViewById(R.id.tv_left);
      holder.imageView2 	 = (ImageView)holder.convertView.findViewById(R.id.tv_image);
	  return holder;
  }
  /**
   * Binds a label and checkbox with header and container but applies no rounding, so header
   * visibility is whatever the layout sets.
   */
  public static ItemViewHolder createTextCheckboxItem(Context context){
	  ItemViewHolder holder = new ItemViewHolder();
	  holder.convertView 	 = LayoutInflater.from(context).inflate(R.layout.text_checkbox_item, null);
      holder.linearLayout 	 = (LinearLayout)holder.convertView.findViewById(R.id.ll_item);
      holder.textHeader 	 = (TextView)holder.convertView.findViewById(R.id.sectionHeader);
      holder.textView 		 = (TextView)holder.convertView.findViewById(R.id.tv_text);
      holder.checkBox 		 = (CheckBox)holder.convertView.findViewById(R.id.checkbox);
	  return holder;
  }
  /**
   * Maps type to background and header: 1 gives top_round with the header shown, 2 bottom_round
   * with it hidden, 3 no_round hidden, 4 bottom_and_top_round shown; other values change nothing.
   * Returns the same holder so calls can be chained; linearLayout and textHeader must be non-null
   * for types 1–4.
   */
  public static ItemViewHolder applyRoundToLinear(ItemViewHolder holder, int type)
  {
    switch (type)
    {
    case 1:
      holder.linearLayout.setBackgroundResource(R.drawable.top_round);
      holder.textHeader.setVisibility(View.VISIBLE);
      break;
    case 2:
      holder.linearLayout.setBackgroundResource(R.drawable.bottom_round);
      holder.textHeader.setVisibility(View.GONE);
      break;
    case 3:
      holder.linearLayout.setBackgroundResource(R.drawable.no_round);
      holder.textHeader.setVisibility(View.GONE);
      break;
    case 4:
      holder.linearLayout.setBackgroundResource(R.drawable.bottom_and_top_round);
      holder.textHeader.setVisibility(View.VISIBLE);
      break;
    }
    return holder;
  }

  /**
   * Same mapping as applyRoundToLinear, applied to relativeLayout, for holders built from
   * round_list_item.
   */
  public static ItemViewHolder applyRoundToRelative(ItemViewHolder holder, int type)
  {
    switch (type)
    {
    case 1:
      holder.relativeLayout.setBackgroundResource(R.drawable.top_round);
      holder.textHeader.setVisibility(View.VISIBLE);
      break;
    case 2:
      holder.relativeLayout.setBackgroundResource(R.drawable.bottom_round);
      holder.textHeader.setVisibility(View.GONE);
      break;
    case 3:
      holder.relativeLayout.setBackgroundResource(R.drawable.no_round);
      holder.textHeader.setVisibility(View.GONE);
      break;
    case 4:
      holder.relativeLayout.setBackgroundResource(R.drawable.bottom_and_top_round);
      holder.textHeader.setVisibility(View.VISIBLE);
      break;
    }
    return holder;
  }

  /**
   * Plain labelled row from round_list_item: textName is used as is, without the show and hide
   * steps of the mid or right text variants, then rounded by type.
   */
  public static ItemViewHolder createFriendItem(Context context, int type)
  {
    ItemViewHolder holder = new ItemViewHolder();
    holder.convertView = LayoutInflater.from(context).inflate(R.layout.round_list_item, null);
    holder.textHeader = ((TextView)holder.convertView.findViewById(R.id.sectionHeader));
    holder.relativeLayout = ((RelativeLayout)holder.convertView.findViewById(R.id.relativelayout_item));
    holder.textView = ((TextView)holder.convertView.findViewById(R.id.textName));
    applyRoundToRelative(holder, type);
    return holder;
  }

  /**
   * Type selects the layout and which block is shown: 1 and 2 show the multi block and hide the
   * single one in the top or bottom layout, 3 uses the middle layout, 5 binds the single-top block
   * with time and description, and 6 binds only the single-bottom container. Any other type, 4
   * included, leaves convertView and every field null.
   */
  public static NewsViewHolder createNewsItem(Context context, int type){
	  NewsViewHolder holder = new NewsViewHolder();
	  switch (type) {
	  case 1:
		  holder.convertView  =LayoutInflater.from(context).inflate(R.layout.round_top_rich_item, null);
		  holder.linearLayout =((LinearLayout)holder.convertView.findViewById(R.id.multiTopNews));
		  holder.linearLayout.setVisibility(View.VISIBLE);
		  holder.linearLayout2=((LinearLayout)holder.convertView.findViewById(R.id.singleTopNews));
		  holder.linearLayout2.setVisibility(View.GONE);
		  // msgTime is bound only for types 1 and 5; it stays null for the others.
		  holder.msgTime 	   =((TextView)holder.convertView.findViewById(R.id.chat_content_date));
		  holder.tvTitle 	   =((TextView)holder.convertView.findViewById(R.id.multiNewsTopTitle));
		  holder.imageView	   =((ImageView)holder.convertView.findViewById(R.id.multiNewsImage));
		  break;
	  case 2:
		  holder.convertView  =LayoutInflater.from(context).inflate(R.layout.round_bottom_rich_item, null);
		  holder.linearLayout =((LinearLayout)holder.convertView.findViewById(R.id.multiBottomNews));
		  holder.linearLayout.setVisibility(View.VISIBLE);
		  holder.linearLayout2=((LinearLayout)holder.convertView.findViewById(R.id.singleBottomNews));
		  holder.linearLayout2.setVisibility(View.GONE);
		  holder.tvTitle	   =((TextView)holder.convertView.findViewById(R.id.multiNewsBottomTitle));
		  holder.imageView	   =((ImageView)holder.convertView.findViewById(R.id.multiNewsImage));
		  break;
	  case 3:
		  // The middle layout has no show or hide step; newsTitle and newsImage supply its title
		  // and picture.
		  holder.convertView  =LayoutInflater.from(context).inflate(R.layout.round_middle_rich_item, null);
		  holder.linearLayout =((LinearLayout)holder.convertView.findViewById(R.id.multiMiddleNews));
		  holder.tvTitle	   =((TextView)holder.convertView.findViewById(R.id.newsTitle));
		  holder.imageView	   =((ImageView)holder.convertView.findViewById(R.id.newsImage));
		  break;
	  case 5:
		  holder.convertView  =LayoutInflater.from(context).inflate(R.layout.round_top_rich_item, null);
		  holder.linearLayout =((LinearLayout)holder.convertView.findViewById(R.id.singleTopNews));
		  holder.msgTime 	   =((TextView)holder.convertView.findViewById(R.id.chat_content_date));
		  holder.tvTitle	   =((TextView)holder.convertView.findViewById(R.id.newsTitle));
		  holder.tvTime	   =((TextView)holder.convertView.findViewById(R.id.newsTime));
		  holder.imageView	   =((ImageView)holder.convertView.findViewById(R.id.newsImage));
		  holder.tvDescription=((TextView)holder.convertView.findViewById(R.id.newsDescription));
		  break;
	  case 6:
		  holder.convertView  =LayoutInflater.from(context).inflate(R.layout.round_bottom_rich_item, null);
		  // Type 6 sets only linearLayout; title, image and time stay null.
		  holder.linearLayout =((LinearLayout)holder.convertView.findViewById(R.id.singleBottomNews));
		  break;
	  default:
		  break;
	  }
	  return holder;
  }
  /**
   * Plain holder with public fields written by the factories above; data starts null and no
   * factory sets it.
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
   * News counterpart of ItemViewHolder; createNewsItem fills a different subset of these fields
   * for each type.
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
