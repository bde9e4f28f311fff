/*
 * Renders a live-chat message list in which each MessageBean becomes one of seven row kinds,
 * chosen by whether the current user sent it and by its numeric type. newView inflates the client
 * or server row layout once and shows or hides its child views for that kind; bindView then fills
 * in text, an image or a grid of choices. Image rows load through a shared ImageLoader and open
 * the image browser when tapped. Choice grids use the inner FaqSelectAdapter, whose click handler
 * disables the choices, writes them back into the message in mObjects, and then either starts an
 * FAQ conversation or opens the comment screen. The context must be a LiveChatActivity, because
 * several paths cast it.
 */
package com.cydedex.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.bean.service.FaqItem;
import com.cydedex.bean.service.GetInfoBean;
import com.cydedex.bean.service.MessageBean;
import com.cydedex.bean.service.StartBean;
import com.cydedex.manager.PictureMgr;
import com.cydedex.manager.UserManager;
import com.cydedex.net.NetUtil;
import com.cydedex.request.HttpResult;
import com.cydedex.request.ServiceRequest;
import com.cydedex.support.helper.UserProfile;
import com.cydedex.support.util.ImageLoader;
import com.cydedex.support.util.TimeUtils;
import com.cydedex.ui.livechat.LiveChatActivity;
import com.cydedex.ui.livechat.LiveChatCommentActivity;
import com.cydedex.ui.livechat.LiveChatImageBrowserActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * livechat
 */
public class LiveChatAdapter extends ArrayAdapter<MessageBean> {
	
	/**
	 * Row kinds run from 0 to 6 with no gaps, and sTypeList holds all seven, so getViewTypeCount
	 * returns 7.
	 */
	static final int TYPE_C_TXT = 0;
	static final int TYPE_C_IMG = 1;
	static final int TYPE_S_TXT = 2;
	static final int TYPE_S_IMG = 3;
	static final int TYPE_S_FAQ_SELECT = 4;
	static final int TYPE_S_GRADE = 5;
	static final int TYPE_S_GRADE_SELECTED = 6;
	
	final static int[] sTypeList = { TYPE_C_TXT,
									TYPE_C_IMG,
									TYPE_S_TXT,
									TYPE_S_IMG,
									TYPE_S_FAQ_SELECT,
									TYPE_S_GRADE,
									TYPE_S_GRADE_SELECTED};
	/**
	 * Caches formatted date strings by their raw timestamp value, so repeated rows with the same
	 * time are formatted only once.
	 */
	final HashMap<Long, String> mTimeStamp = new HashMap<Long, String>();
	private ImageLoader mImageLoader = new ImageLoader();
	private GetInfoBean mServiceInfo;
	private String mToken;
	
	public LiveChatAdapter(Context context,List<MessageBean> objects) {
		super(context, objects);
	}
	
	/**
	 * Both helpers work directly on the backing list; setItem does not call notifyDataSetChanged,
	 * so callers must refresh the list themselves.
	 */
	public int size() {
		return mObjects.size();
	}
	public void setItem(int position, MessageBean item){
		mObjects.set(position,item);
	}
	
	@Override
	public int getItemViewType(MessageBean item) {
		int type = 0;
		// Types 10, 11 and 13 always become server rows, even when uid matches. For example, the
		// user's own type 2 message gives TYPE_C_IMG, while another sender's type 11 message gives
		// TYPE_S_GRADE.
		if (item.uid.equals(UserManager.userId()) && item.type != 10 && item.type != 11 && item.type != 13 ) {
			if (item.type == 2) {
				type = TYPE_C_IMG;
			} else {
				type = TYPE_C_TXT;
			}
		} else {
			if(item.type == 10){
				type = TYPE_S_FAQ_SELECT;
			} else if(item.type == 11){
				type = TYPE_S_GRADE;
			} else if(item.type == 13){
				type = TYPE_S_GRADE_SELECTED;
			} else{
				if(item.type == 2){
					type = TYPE_S_IMG;
				}else
					type = TYPE_S_TXT;
			}
		}
		return type;
	}
	
	@Override
	public int getViewTypeCount() {
		return sTypeList.length;
	}

	@Override
	protected View newView(int viewType, MessageBean item, ViewGroup parent) {
		View view = null;
		// The FAQ and grade kinds reuse the server layout. The second switch sets visibility once,
		// at inflation, so bindView never has to show or hide these child views.
		switch (viewType) {
		case TYPE_C_TXT:
		case TYPE_C_IMG:
			view = View.inflate(mContext, R.layout.item_livecat_client, null);
			break;
		case TYPE_S_TXT:
		case TYPE_S_IMG:
			view = View.inflate(mContext, R.layout.item_livecat_server, null);
			break;
		case TYPE_S_FAQ_SELECT:
		case TYPE_S_GRADE:
		case TYPE_S_GRADE_SELECTED:
			view = View.inflate(mContext, R.layout.item_livecat_server, null);
		}
		switch (viewType) {
		case TYPE_C_TXT:
		case TYPE_S_TXT:
			view.findViewById(R.id.iv_livechat_message).setVisibility(View.GONE);
			view.findViewById(R.id.pb_livechat_imgloading).setVisibility(View.GONE);
			view.findViewById(R.id.tv_livechat_message).setVisibility(View.VISIBLE);
			break;
		case TYPE_C_IMG:
		case TYPE_S_IMG:
			view.findViewById(R.id.tv_livechat_message).setVisibility(View.GONE);
			view.findViewById(R.id.iv_livechat_message).setVisibility(View.VISIBLE);
			view.findViewById(R.id.pb_livechat_imgloading).setVisibility(View.VISIBLE);
			break;
		case TYPE_S_FAQ_SELECT:{
			view.findViewById(R.id.iv_livechat_message).setVisibility(View.GONE);
			view.findViewById(R.id.pb_livechat_imgloading).setVisibility(View.GONE);
			view.findViewById(R.id.tv_livechat_message).setVisibility(View.VISIBLE);
			view.findViewById(R.id.gv_faq_select).setVisibility(View.VISIBLE);
		}
		break;
		case TYPE_S_GRADE:{
			view.findViewById(R.id.iv_livechat_message).setVisibility(View.GONE);
			view.findViewById(R.id.pb_livechat_imgloading).setVisibility(View.GONE);
			view.findViewById(R.id.tv_livechat_message).setVisibility(View.VISIBLE);
			view.findViewById(R.id.gv_faq_select).setVisibility(View.VISIBLE);
		}
		break;
		case TYPE_S_GRADE_SELECTED:{
			view.findViewById(R.id.iv_livechat_message).setVisibility(View.GONE);
			view.findViewById(R.id.pb_livechat_imgloading).setVisibility(View.GONE);
			view.findViewById(R.id.tv_livechat_message).setVisibility(View.VISIBLE);
			view.findViewById(R.id.gv_faq_select).setVisibility(View.VISIBLE);
		}
		break;
		}
		return view;
	}

	@Override
	protected void bindView(ViewHolder holder, final MessageBean item, MessageBean lastItem) {
		holder.setText(R.id.tv_livechat_date, getTimestamp(item.timestamp));
		
		// Only client rows get an avatar, and it is always the current user's photo, not one taken
		// from the message.
		switch (holder.viewType()) {
		case TYPE_C_TXT:
		case TYPE_C_IMG:
			ImageView photo = (ImageView) holder.getView(R.id.icon_livechat);
			PictureMgr.setViewImage(UserManager.currUser().photoid, 0, photo);
			break;
		}

		// This switch reads item.type, not the view type, so a type 1 message binds the same way
		// whether it sits in a client row or a server row.
		switch (item.type) {
		case 1:{
			if (!TextUtils.isEmpty(item.content.trim())) {
				// With contentTextType 2 the content is treated as HTML. Newlines become <br/>
				// first so they survive Html.fromHtml, and the result is turned back into a plain
				// string, which drops any styling.
				if (item.contentTextType == 2) {
					String content = item.content.replace("\n", "<br/>");
					content = Html.fromHtml(content).toString();
					holder.setText(R.id.tv_livechat_message, content);
				}else{
					holder.setText(R.id.tv_livechat_message, item.content.trim());
				}
			}else{
				holder.setText(R.id.tv_livechat_message, "");
			}
		}
		break;
		case 2:{
			final ImageView iv = (ImageView) holder.getView(R.id.iv_livechat_message);
			final ProgressBar pb = (ProgressBar) holder.getView(R.id.pb_livechat_imgloading);
			ImageLoader.OnLoadListener listener;
			// A fresh listener is made and stored as the view's tag unless the same item is bound
			// again and a listener is already on the tag, in which case that listener is reused.
			if (lastItem == null || !item.equals(lastItem) || iv.getTag() == null) {
				listener = new ImageLoader.OnLoadListener() {
					@Override
					public void onResult(Bitmap bm) {
						// If the view has since been rebound with a newer listener, the tag no
						// longer matches and a late bitmap for the old image is dropped. A null
						// bitmap leaves the progress bar showing.
						if (iv.getTag() != this) return;
						if (bm != null) {
							iv.setImageBitmap(bm);
							iv.setVisibility(View.VISIBLE);
							pb.setVisibility(View.GONE);
						}
					}
				};
				iv.setTag(listener);
			} else {
				listener = (ImageLoader.OnLoadListener)iv.getTag();
			}
			// A contentType of 2 loads content as a URL; every other value goes through loadImage.
			if (item.contentType == 2) {
				mImageLoader.loadFromUrl(item.content, listener);
			} else {
				mImageLoader.loadImage(item.content, listener);
			}
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startImageBrowserActivity(item);
				}
			});
		}
		break;
		case 10:{
			holder.setText(R.id.tv_livechat_message, item.content.trim());
			TreeMap<Integer, FaqItem> faqItems = item.typetemp;
			// The row's index is saved so the grid's click handler can find this message in
			// mObjects later.
			FaqSelectAdapter faqSelectAdapter = new FaqSelectAdapter(faqItems,getPosition(item));
			holder.setGridViewAdapter(R.id.gv_faq_select, faqSelectAdapter);
		}
		break;
		case 11:{
			holder.setText(R.id.tv_livechat_message, item.content.trim());
			// Types 11 and 13 both read gradetemp; they differ only in their row kind.
			TreeMap<Integer, FaqItem> faqItems = item.gradetemp;
			FaqSelectAdapter gradeAdapter = new FaqSelectAdapter(faqItems,getPosition(item));
			holder.setGridViewAdapter(R.id.gv_faq_select, gradeAdapter);
		}
		break;
		case 13:{
			holder.setText(R.id.tv_livechat_message, item.content.trim());
			TreeMap<Integer, FaqItem> faqItems = item.gradetemp;
			FaqSelectAdapter gradeSelectedAdapter = new FaqSelectAdapter(faqItems,getPosition(item));
			holder.setGridViewAdapter(R.id.gv_faq_select, gradeSelectedAdapter);
		}
		break;
		}
	}
	
	private void startImageBrowserActivity(final MessageBean item) {
		Intent intent = new Intent(mContext, LiveChatImageBrowserActivity.class);
		// These extra keys must match, character for character, the keys
		// LiveChatImageBrowserActivity reads.
		intent.putExtra("conten_type", item.contentType);
		intent.putExtra("content", item.content);
		LiveChatActivity activity = (LiveChatActivity)mContext;
		// Saves whether a conversation was active when the browser opened; the result returns to
		// the activity under request code 3.
		if(activity.beginConversation){
			UserProfile.writeBool("start_imagebrowseractivity", true);
		}else{
			UserProfile.writeBool("start_imagebrowseractivity", false);
		}
		activity.startActivityForResult(intent,3);
	}
	
	protected String getTimestamp(long timestamp) {
		String formatted;
		if (mTimeStamp.containsKey(timestamp)) {
			formatted = mTimeStamp.get(timestamp);
		} else {
			formatted = TimeUtils.formatDate(timestamp);
			mTimeStamp.put(timestamp, formatted);
		}
		return formatted;
	}
	
	/**
	 * Grid positions are used directly as TreeMap keys in getItem and getView, so the map is
	 * expected to have keys 0 to n-1; the click handler rebuilds it to keep that rule.
	 */
	private class FaqSelectAdapter extends BaseAdapter {
		TreeMap<Integer, FaqItem> mData;
		private int mPosition;

		public FaqSelectAdapter(TreeMap<Integer, FaqItem> data,int position){
			mData = data;
			mPosition = position;
		}
		
		@Override
		public int getCount() {
			return mData!=null ? mData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call; convertView is not reused.
			final ViewHolder holder = new ViewHolder();
			View view = View.inflate(mContext, R.layout.item_faq_select, null);
			holder.tv = view.findViewById(R.id.tv_faq_select);
			final FaqItem faqItem = mData.get(position);
			View.OnClickListener listener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Builds a disabled copy of the choices, renumbered 0 to n-1 in key order,
					// with clicked true only for the entry whose key equals the tapped position.
					// For example, with keys {0,1,2} and a tap on 1, the copy is {0:false, 1:true,
					// 2:false}, and every entry has allClickable false.
					TreeMap<Integer, FaqItem> faqItems = new TreeMap<Integer, FaqItem>();
					
					Set<Integer> keys = mData.keySet();
					int i = 0;
					for (Integer key : keys) {
						FaqItem item = mData.get(key);
						FaqItem saveItem = new FaqItem();
						if(key == position){
							saveItem.clicked = true;
						}else{
							saveItem.clicked = false;
						}
						saveItem.key = item.key;
						saveItem.value = item.value;
						saveItem.allClickable = false;
						faqItems.put(i, saveItem);
						i++;
					}
					
					// mData is swapped for the copy, so mData.get(position).key reads from the
					// copy, which kept each original key field.
					mData = faqItems;
					final MessageBean messageBean = mObjects.get(mPosition);
					if(messageBean.type == 10){
						LiveChatAdapter.this.notifyDataSetChanged();
						ServiceRequest.chatStartFaq(mData.get(position).key, new HttpResult.OnSerializeItemListener<StartBean>() {

							@Override
							public void onResult(int code, StartBean item) {
								// On success the activity is marked as in conversation:
								// refreshBegin is incremented, and the msgid and token are stored
								// (the token also under "conversation_token"). A type 1 message
								// with an empty uid is then appended and shown, and
								// startMessageGetService is called.
								if (NetUtil.IsSuccess(code) && item != null) {
									LiveChatActivity activity = (LiveChatActivity)mContext;
									activity.beginConversation = true;
									activity.refreshBegin++;
									activity.mMsgId = item.msgid;
									activity.mToken = item.token;
									UserProfile.writeString("conversation_token", item.token);
									if (item != null) {
										MessageBean message = MessageBean.createFromItem(item, activity.mServiceInfo.wait);
										message.type = 1;
										message.uid = "";
										mObjects.add(message);
										activity.mAdapter.notifyDataSetChanged();
									}
									activity.startMessageGetService();
								}
							}
						});
					}
					// A grade tap reads the saved token into the outer mToken and opens the
					// comment screen with the chosen key. It then stops the activity's message
					// timer and finishes the chat activity.
					if(messageBean.type == 11){ //评分类型
						mToken = UserProfile.readString("conversation_token", null);
						Intent intent = new Intent(mContext, LiveChatCommentActivity.class);
						intent.putExtra("key", mData.get(Integer.valueOf(position)).key);
						mContext.startActivity(intent);
						LiveChatActivity activity = (LiveChatActivity)mContext;
						activity.mTimerBinder.stopMessageTimer();
						activity.finish();
					}
					// The disabled copy is stored back on the message, and the message is set back
					// at mPosition, so later rebinds rebuild the grid with the chosen state and no
					// click handling.
					if(messageBean.type == 10){
						messageBean.typeTempClickable = false;
						messageBean.typetemp = faqItems;
					}
					if(messageBean.type == 11){
						messageBean.gradetempClickable = false;
						messageBean.gradetemp = faqItems;
					}
					mObjects.set(mPosition, messageBean);
				}
			};
			holder.tv.setOnClickListener(listener);
			if(faqItem != null){
				// Clickable entries keep the listener. Otherwise the listener is removed, and the
				// background shows whether this entry was the one chosen.
				if (faqItem.allClickable) {
					holder.tv.setBackgroundResource(R.drawable.bg_btn_comment);
					holder.tv.setTextColor(mContext.getResources().getColor(R.color.blue));
				} else {
					holder.tv.setOnClickListener(null);
					if (faqItem.clicked) {
						holder.tv.setBackgroundResource(R.drawable.bg_btn_comment_selected);
						holder.tv.setTextColor(mContext.getResources().getColor(R.color.text_color_disable));
					}else{
						holder.tv.setBackgroundResource(R.drawable.bg_btn_comment_gray);
						holder.tv.setTextColor(mContext.getResources().getColor(R.color.text_color_disable));
					}
				}
				holder.tv.setText(faqItem.value);
			}else{
				// With no entry at this position, the row shows the last entry of the activity's
				// service typetemp (key size()-1) as selected white text with no click handling.
				holder.tv.setBackgroundResource(R.drawable.bg_btn_comment_selected);
				holder.tv.setTextColor(mContext.getResources().getColor(R.color.text_color_white));
				holder.tv.setOnClickListener(null);
				LiveChatActivity activity = (LiveChatActivity)mContext;
				TreeMap<Integer, FaqItem> typetemp = activity.mServiceInfo.typetemp;
				FaqItem item = typetemp.get(typetemp.size()-1);
				holder.tv.setText(item.value);
			}
			return view;
		}
		
		public TreeMap<Integer, FaqItem> getData() {
			return this.mData;
		}

		class ViewHolder {
			TextView tv;
		}
		
		/**
		 * Replaces the entry at the given key and redraws the grid.
		 */
		public void setData(int position, FaqItem value) {
			if (mData.containsKey(position)) {
				mData.remove(position);
			}
			mData.put(position, value);
			notifyDataSetChanged();
		}
	}


}
