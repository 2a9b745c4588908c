/*
 * Backs a chat screen's list by keeping one conversation's messages oldest-first in a single list
 * that also holds Long timestamps, each drawn as a timeline row, and by binding every message to a
 * text, image, voice, single-news or multi-news layout. Callers append new messages, replace or
 * delete one by _id, or prepend older history, and the timeline rows are kept so that a new one
 * appears wherever a message comes more than two minutes after the previous timeline row. All
 * voice rows share one AudioPlayer, whose start, stop and completion callbacks refresh the list on
 * the main thread; completion also fetches the next unread voice message and plays it. Call
 * release when the screen goes away to stop playback and the level animation.
 */
package callara.client.android.petstar.ui.message.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import callara.client.android.audio.AudioPlayer;
import callara.client.android.audio.AudioPlayer.OnAudioPlayerListener;
import callara.client.android.library.account.Account;
import callara.client.android.library.account.AccountManager;
import callara.client.android.library.bean.NewsInfoBean;
import callara.client.android.library.bean.UserBean;
import callara.client.android.library.controller.MediaController;
import callara.client.android.library.controller.MessagingController;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.entity.ImageMessage;
import callara.client.android.library.entity.NewsMessage;
import callara.client.android.library.entity.VoiceMessage;
import callara.client.android.library.store.db.model.MessageModel;
import callara.client.android.petstar.R;
import callara.client.android.petstar.ui.find.news.MultipageNewsActivity;
import callara.client.android.petstar.ui.find.news.NewsWebViewActivity;
import callara.client.android.petstar.ui.message.widget.AutoPlayImageView;
import callara.client.android.petstar.ui.person.other.OtherSpaceActivity;
import callara.client.android.uilibrary.widget.SimpleListView;
import callara.client.android.uilibrary.widget.SimpleListView.OnItemClickListener;
import callara.client.android.utils.ImageDisplayer;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.UriUtils;
import callara.client.android.utils.executor.MainThreadExecutor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Rows are either MessageModel entries or Long timeline stamps. getItemViewType maps them to nine
 * view types, so ListView recycling hands getView only a convertView whose tag holder matches the
 * row's layout.
 */
public final class MessagesListAdapter extends BaseAdapter {

	/**
	 * Gap in milliseconds, two minutes, after a timeline row's time beyond which the next message
	 * gets its own timeline row. The unit is milliseconds because message times are compared with
	 * System.currentTimeMillis in checkSendStatus.
	 */
	private static final int MESSAGE_TIMELINE_TIME = 120000;
	/**
	 * Milliseconds, one minute, that a sent message may stay in status 0 before checkSendStatus
	 * shows the retry icon.
	 */
	private static final int SEND_MESSAGE_TIMEOUT = 60000;

	private Activity mActivity;
	private LayoutInflater mLayoutInflater;

	// 历史消息
	private final LinkedList<Object> mMessageItems = new LinkedList<Object>();
	// 对方用户
	private UserBean mUserBean;

	// 当前播放音频播放器
	private AudioPlayer mCurrentAudioPlayer = new AudioPlayer();
	// 上次播放的语音消息ID
	private long mLastPlayVoiceMessageId;
	// 上次播放的语音ViewHolder
	private ChatVoiceViewHolder mLastPlayChatVoiceViewHolder;

	/**
	 * The listener field is initialized before this constructor body runs, so the player is given
	 * a non-null listener.
	 */
	public MessagesListAdapter(Activity activity, UserBean userBean) {
		mActivity = activity;
		mUserBean = userBean;
		mLayoutInflater = LayoutInflater.from(activity);
		mCurrentAudioPlayer.setOnAudioPlayerListener(mOnAudioPlayerListener);
	}

	/**
	 * Replaces the peer used for received messages' avatars and for voice read-marking and unread
	 * lookup; rows only show the change on their next bind.
	 */
	public void setUserbean(UserBean user) {
		mUserBean = user;
	}

	/**
	 * Appends after the current last row, so the message is expected to be newer than everything
	 * already listed. The timeline decision is made incrementally against the newest timeline row,
	 * not by a full rebuild.
	 */
	public void addNewMessage(MessageModel messageModel) {
		addMessageModel(mMessageItems, messageModel);
		notifyDataSetChanged();
	}

	/**
	 * Scans from the end and replaces the first row with the same _id in place; if no row matches,
	 * nothing changes and no refresh fires. Timeline rows are not recomputed, so a changed time on
	 * the new model does not move its header.
	 */
	public void setNewMessage(MessageModel messageModel) {
		int position = -1;
		int count = mMessageItems.size();

		for (int i = count - 1; i >= 0; i--) {
			Object obj = mMessageItems.get(i);
			if (obj instanceof MessageModel) {
				if (((MessageModel) obj)._id == messageModel._id) {
					position = i;
					break;
				}
			}
		}
		if (position >= 0) {
			mMessageItems.set(position, messageModel);
			notifyDataSetChanged();
		}
	}

	/**
	 * Each element is pushed to the front in turn, so the input order is reversed: for [a, b, c]
	 * the list then begins c, b, a. To keep the list oldest-first, pass the page newest-first. A
	 * null list is ignored.
	 */
	public void addOldMessages(List<MessageModel> messageModels) {
		if (messageModels != null) {
			int count = messageModels.size();
			for (int i = 0; i < count; i++) {
				MessageModel messageModel = messageModels.get(i);
				mMessageItems.addFirst(messageModel);
			}
			// Rebuilding discards every existing timeline row and derives them again across the
			// old and new messages together, since the prepended history changes which message
			// comes first.
			allRefreshShowTime(mMessageItems);
			notifyDataSetChanged();
		}
	}

	/** The messages shown, without the timeline rows. */
	public int getMessageCount() {
		int count = 0;
		for (Object item : mMessageItems) {
			if (item instanceof MessageModel) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Finds the message by _id from the end and removes it. If nothing matches, the list and the
	 * view stay untouched.
	 */
	public void deleteMessage(MessageModel messageModel) {
		mMessageItems.iterator();

		int count = mMessageItems.size();
		int position = -1;

		for (int i = count - 1; i >= 0; i--) {
			Object obj = mMessageItems.get(i);
			if (obj instanceof MessageModel) {
				if (((MessageModel) obj)._id == messageModel._id) {
					position = i;
					break;
				}
			}
		}

		if (position >= 0) {
			// Every non-empty list built by this adapter starts with a timeline row, so a found
			// message always sits past index 0 and has a preceding row.
			if (position > 0) {
				Object preObj = mMessageItems.get(position - 1);
				mMessageItems.remove(position);

				// When the removed message directly followed a timeline row, that row may now head
				// nothing, or head a message that belongs under an earlier row, so all rows are
				// rebuilt. Example: [T1000, m1000, T200000, m200000] minus m200000 leaves T200000
				// dangling, and the rebuild yields [T1000, m1000].
				if (preObj instanceof Long) {
					allRefreshShowTime(mMessageItems);
				}
			}

			notifyDataSetChanged();
		}
	}

	/**
	 * True only when there are no rows at all, timeline rows included.
	 */
	@Override
	public boolean isEmpty() {
		return mMessageItems.isEmpty();
	}

	// 重建列表：相隔超过时间线间隔的消息前插入时间线
	private static void allRefreshShowTime(List<Object> messageItems) {
		// Only MessageModel items are copied, so old timeline rows are dropped before new ones are
		// inserted. The first message always gets a row; each later one gets a row only when its
		// time exceeds flagTime, the last row's time plus the gap. Example with times 1000, 50000,
		// 125000: rows appear at 1000 and 125000, since 125000 > 121000 while 50000 is not.
		LinkedList<Object> newMessageItems = new LinkedList<Object>();
		long flagTime = 0;
		for (Object messageItem : messageItems) {
			if (messageItem instanceof MessageModel) {
				MessageModel messageModel = (MessageModel) messageItem;

				if (flagTime > 0) {
					if (messageModel.time > flagTime) {
						newMessageItems.addLast(messageModel.time);
						flagTime = messageModel.time + MESSAGE_TIMELINE_TIME;
					}
				} else {
					newMessageItems.addLast(messageModel.time);
					flagTime = messageModel.time + MESSAGE_TIMELINE_TIME;
				}
				newMessageItems.addLast(messageModel);
			}
		}
		// Clears and refills the passed list in place, so the adapter's final list field keeps
		// pointing at the current rows.
		messageItems.clear();
		messageItems.addAll(newMessageItems);
	}

	/**
	 * Scans backward for the newest timeline row, then appends either the message alone or a new
	 * row plus the message. Example: with the newest row at 1000, a message at 130000 exceeds
	 * 121000 and gets a row of its own, while one at 100000 joins the row at 1000. Earlier rows
	 * are never touched.
	 */
	private static void addMessageModel(LinkedList<Object> messagItems, MessageModel messageModel) {
		int count = messagItems.size();
		if (count != 0) {
			for (int i = count - 1; i >= 0; i--) {
				Object object = messagItems.get(i);
				if (object instanceof Long) {
					long flagTime = (Long) object + MESSAGE_TIMELINE_TIME;
					if (messageModel.time > flagTime) {
						messagItems.addLast(messageModel.time);
						messagItems.addLast(messageModel);
					} else {
						messagItems.addLast(messageModel);
					}
					return;
				}
			}
		} else {
			// An empty list always starts with a timeline row, the same rule the rebuild applies
			// to the first message.
			messagItems.addLast(messageModel.time);
			messagItems.addLast(messageModel);
		}
	}

	/**
	 * Stops the single player shared by every voice row, whichever one is playing.
	 */
	public void stopPlayVoice() {
		mCurrentAudioPlayer.stopPlaying();
	}

	@Override
	public int getCount() {
		return mMessageItems == null ? 0 : mMessageItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mMessageItems == null ? null : mMessageItems.get(position);
	}

	/**
	 * Every row reports id 0, so ids cannot tell rows apart.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Message rows reuse convertView through the holder in its tag. On inflation the view type
	 * chooses the layout and holder, so a recycled view of the same type already carries the right
	 * holder. Layouts are inflated with a null parent, so their root layout parameters are not
	 * resolved against the ListView.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Object object = getItem(position);
		if (object instanceof MessageModel) {
			final MessageModel messageModel = (MessageModel) object;

			ChatViewHolder viewHolder = null;
			if (convertView == null) {
				int viewType = getItemViewType(messageModel);
				if (viewType == 1) {
					convertView = mLayoutInflater.inflate(R.layout.chat_item_text_view_myself, null);
					viewHolder = new ChatTextViewHolder(convertView);
				} else if (viewType == 2) {
					convertView = mLayoutInflater.inflate(R.layout.chat_item_text_view_other, null);
					viewHolder = new ChatTextViewHolder(convertView);
				} else if (viewType == 3) {
					convertView = mLayoutInflater.inflate(R.layout.chat_item_image_view_myself, null);
					viewHolder = new ChatImageViewHolder(convertView);
				} else if (viewType == 4) {
					convertView = mLayoutInflater.inflate(R.layout.chat_item_image_view_other, null);
					viewHolder = new ChatImageViewHolder(convertView);
				} else if (viewType == 5) {
					convertView = mLayoutInflater.inflate(R.layout.chat_item_voice_view_myself, null);
					viewHolder = new ChatVoiceViewHolder(convertView);
					((ChatVoiceViewHolder) viewHolder).voice.setInitValue(2);
					((ChatVoiceViewHolder) viewHolder).voice.reset();
				} else if (viewType == 6) {
					convertView = mLayoutInflater.inflate(R.layout.chat_item_voice_view_other, null);
					viewHolder = new ChatVoiceViewHolder(convertView);
					((ChatVoiceViewHolder) viewHolder).voice.setInitValue(2);
					((ChatVoiceViewHolder) viewHolder).voice.reset();
				} else if (viewType == 7) {
					convertView = mLayoutInflater.inflate(R.layout.find_news_list_item, null);
					viewHolder = new ChatSingleNewsViewHolder(convertView);
				} else if (viewType == 8) {
					convertView = mLayoutInflater.inflate(R.layout.find_news_list_item_multiterm, null);
					viewHolder = new ChatMultiNewsViewHolder(convertView);
				} else {
					// Type -1, a message type not handled here, gets an empty plain View with a
					// base holder, so none of the binding branches below apply to it.
					convertView = new View(mActivity);
					viewHolder = new ChatViewHolder(convertView);
				}
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ChatViewHolder) convertView.getTag();
			}

			// Text, image and voice holders share the avatar and send-status views, so these are
			// bound first for all three.
			if (viewHolder instanceof SimpleChatViewHolder) {
				SimpleChatViewHolder simpleChatViewHolder = (SimpleChatViewHolder) viewHolder;

				checkSendStatus(simpleChatViewHolder.status, simpleChatViewHolder.progressBar,
						simpleChatViewHolder.retry, messageModel);

				bindUserInfo(messageModel, simpleChatViewHolder.icon);
			}

			if (viewHolder instanceof ChatTextViewHolder) {
				((ChatTextViewHolder) viewHolder).text.setText(Html.fromHtml(messageModel.msg));
			} else if (viewHolder instanceof ChatImageViewHolder) {
				ChatImageViewHolder chatImageViewHolder = (ChatImageViewHolder) viewHolder;
				ImageMessage imgMessage = messageModel.getImageMessage(mActivity);

				// The view is sized to the message's stored width and height before loading, so
				// the row keeps its final size while the image is fetched.
				ViewGroup.LayoutParams params = chatImageViewHolder.image.getLayoutParams();
				if (params == null) {
					params = new FrameLayout.LayoutParams(imgMessage.width, imgMessage.height);
				} else {
					params.width = imgMessage.width;
					params.height = imgMessage.height;
				}
				chatImageViewHolder.image.setLayoutParams(params);

				// The primary URI goes first and the backup second; Fresco's first-available
				// requests show the first image it can get. With neither URI the array is empty.
				List<ImageRequest> imageRequests = new ArrayList<ImageRequest>();
				if (imgMessage.imageUri != null) {
					ImageRequest iq = ImageRequestBuilder
							.newBuilderWithSource(imgMessage.imageUri)
							.setResizeOptions(new ResizeOptions(imgMessage.width, imgMessage.height))
							.build();
					imageRequests.add(iq);
				}
				if (imgMessage.imageBackupUri != null) {
					ImageRequest iq = ImageRequestBuilder
							.newBuilderWithSource(imgMessage.imageBackupUri)
							.setResizeOptions(new ResizeOptions(imgMessage.width, imgMessage.height))
							.build();
					imageRequests.add(iq);
				}

				ImageRequest requests[] = imageRequests.toArray(new ImageRequest[] {});

				// Passing the view's current controller lets Fresco reuse it when the row view is
				// recycled. Tap-to-retry lets the user reload a failed image.
				AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
						.setFirstAvailableImageRequests(requests)
						.setTapToRetryEnabled(true)
						.setOldController(chatImageViewHolder.image.getController())
						.build();
				chatImageViewHolder.image.setController(controller);

			} else if (viewHolder instanceof ChatVoiceViewHolder) {
				ChatVoiceViewHolder chatVoiceViewHolder = (ChatVoiceViewHolder) viewHolder;

				VoiceMessage voiceMessage = messageModel.getVoiceMessage();

				// Cleared on every voice bind and set again only by a row whose URI matches the
				// playing one. The animation is stopped first because a recycled view may still be
				// animating for another message.
				mLastPlayChatVoiceViewHolder = null;
				chatVoiceViewHolder.voice.stopLevelAnim();
				if (voiceMessage.voiceUri != null) {
					// The playing URI is compared with the message URI as is, then with its MP3
					// form from MediaController.makeMp3UriByUri, then with the MP3 form of the
					// backup URI. Any match marks this row as playing, so a tap stops playback
					// instead of starting it; otherwise the row shows its duration and a tap plays
					// it.
					if (mCurrentAudioPlayer.getPlayingUri() != null) {
						if (voiceMessage.voiceUri.toString().equals(
								mCurrentAudioPlayer.getPlayingUri().toString())) {
							mLastPlayChatVoiceViewHolder = chatVoiceViewHolder;
							chatVoiceViewHolder.contentLayout
									.setOnClickListener(new UnVoiceClickListener());
							chatVoiceViewHolder.voice.startLevelAnim();
						} else if (MediaController
								.makeMp3UriByUri(voiceMessage.voiceUri)
								.toString()
								.equals(mCurrentAudioPlayer.getPlayingUri().toString())) {
							mLastPlayChatVoiceViewHolder = chatVoiceViewHolder;
							chatVoiceViewHolder.contentLayout
									.setOnClickListener(new UnVoiceClickListener());
							chatVoiceViewHolder.voice.startLevelAnim();
						} else if (voiceMessage.voiceBackupUri != null) {
							if (MediaController
									.makeMp3UriByUri(voiceMessage.voiceBackupUri)
									.toString()
									.equals(mCurrentAudioPlayer.getPlayingUri().toString())) {
								mLastPlayChatVoiceViewHolder = chatVoiceViewHolder;
								chatVoiceViewHolder.contentLayout
										.setOnClickListener(new UnVoiceClickListener());
								chatVoiceViewHolder.voice.startLevelAnim();
							} else {
								chatVoiceViewHolder.time.setText(voiceMessage.time + "''");
								chatVoiceViewHolder.contentLayout
										.setOnClickListener(new VoiceClickListener(messageModel));
							}
						} else {
							chatVoiceViewHolder.time.setText(voiceMessage.time + "''");
							chatVoiceViewHolder.contentLayout
									.setOnClickListener(new VoiceClickListener(messageModel));
						}
					} else {
						chatVoiceViewHolder.time.setText(voiceMessage.time + "''");
						chatVoiceViewHolder.contentLayout
								.setOnClickListener(new VoiceClickListener(messageModel));
					}
				} else {
					// Without a voice URI the row still shows its duration, but tapping does
					// nothing.
					chatVoiceViewHolder.time.setText(voiceMessage.time + "''");
					chatVoiceViewHolder.contentLayout.setOnClickListener(null);
				}
			} else if (viewHolder instanceof ChatSingleNewsViewHolder) {
				ChatSingleNewsViewHolder chatSingleNewsViewHolder = (ChatSingleNewsViewHolder) viewHolder;
				final NewsMessage newsMessage = messageModel.getNewsMessage();
				// Copied before use; the first entry fills the whole card. getItemViewType sends
				// only news messages whose list has exactly one item to this holder.
				List<NewsInfoBean> newsList = new ArrayList<NewsInfoBean>(newsMessage.newsList);
				final NewsInfoBean newsInfoBean = newsList.get(0);

				chatSingleNewsViewHolder.icon.setImageURI(UriUtils
						.parseUri(newsMessage.image));
				chatSingleNewsViewHolder.title.setText(Html.fromHtml(newsInfoBean.title));
				chatSingleNewsViewHolder.content.setText(Html.fromHtml(newsInfoBean.summary));
				chatSingleNewsViewHolder.time.setText(TimeUtils.timeFormatToChat(mActivity,
						messageModel.time));
				chatSingleNewsViewHolder.itemView.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// showType 1 opens the web view and 2 the multipage view; any other value
						// makes the tap do nothing.
						if (newsInfoBean.showType == 1) {
							NewsWebViewActivity.launch(mActivity,
									newsInfoBean.newsId);
						} else if (newsInfoBean.showType == 2) {
							MultipageNewsActivity.launch(mActivity,
									newsInfoBean.newsId);
						}
					}
				});

			} else if (viewHolder instanceof ChatMultiNewsViewHolder) {
				ChatMultiNewsViewHolder chatMultiNewsViewHolder = (ChatMultiNewsViewHolder) viewHolder;
				final NewsMessage newsMessage = messageModel.getNewsMessage();
				// The copy lets remove(0) take the head item without changing the message's own
				// list; the remaining items feed the sub-list below the head.
				List<NewsInfoBean> newsList = new ArrayList<NewsInfoBean>(newsMessage.newsList);
				final NewsInfoBean newsInfoBean = newsList.remove(0);

				chatMultiNewsViewHolder.icon.setImageURI(UriUtils.parseUri(newsMessage.image));
				chatMultiNewsViewHolder.title.setText(Html.fromHtml(newsInfoBean.title));
				chatMultiNewsViewHolder.time.setText(TimeUtils.timeFormatToChat(mActivity,
						messageModel.time));

				chatMultiNewsViewHolder.multiLayoutHead.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (newsInfoBean.showType == 1) {
							NewsWebViewActivity.launch(mActivity,
									newsInfoBean.newsId);
						} else if (newsInfoBean.showType == 2) {
							MultipageNewsActivity.launch(mActivity,
									newsInfoBean.newsId);
						}
					}
				});

				// A new sub-adapter is set on every bind, so a recycled row never shows another
				// message's items.
				chatMultiNewsViewHolder.multiItemListView.setAdapter(new MultiItemAdapter(newsList));
				chatMultiNewsViewHolder.multiItemListView
						.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(Object item, View view, int position) {
								NewsInfoBean newsInfoBean = (NewsInfoBean) item;
								if (newsInfoBean.showType == 1) {
									NewsWebViewActivity.launch(mActivity,
											newsInfoBean.newsId);
								} else if (newsInfoBean.showType == 2) {
									MultipageNewsActivity.launch(mActivity,
											newsInfoBean.newsId);
								}
							}
						});
			}
		} else if (object instanceof Long) {
			// Timeline rows ignore convertView and inflate a fresh view each time; the stored Long
			// is formatted as a chat time.
			convertView = mLayoutInflater.inflate(R.layout.chat_item_timeline_view, null);
			TextView timeLineView = (TextView) convertView.findViewById(R.id.time_line);
			timeLineView.setText(TimeUtils.timeFormatToChat(mActivity, ((Long) object)));
		}
		return convertView;
	}

	/**
	 * Own messages ("ME" user or isSend == 1) show the logged-in account's avatar and open its
	 * profile. Others show the peer's avatar, or none while mUserBean is null, and open the
	 * profile of the message's targetId.
	 */
	private void bindUserInfo(MessageModel messageModel, SimpleDraweeView iconView) {
		if ("ME".equals(messageModel.user) || messageModel.isSend == 1) {
			Account account = AccountManager.getInstance().getLoginAccount();
			iconView.setImageURI(UriUtils.parseUri(ImageDisplayer
					.getS100PicUrl(account.getAvatar())));
			iconView.setOnClickListener(new UserIconClickListener(mActivity, account.getUid()));
		} else {
			if (mUserBean != null) {
				iconView.setImageURI(UriUtils.parseUri(ImageDisplayer
						.getS100PicUrl(mUserBean.icon)));
			} else {
				iconView.setImageURI(null);
			}
			iconView.setOnClickListener(new UserIconClickListener(mActivity, messageModel.targetId));
		}
	}

	/**
	 * Hides all three views first so a recycled row drops its old state. After that, this method
	 * shows only the retry icon, for a sent message with status -1, or with status 0 older than
	 * the timeout; status 1 and received messages show nothing.
	 */
	private void checkSendStatus(TextView statusView, ProgressBar progressBar, ImageView retryView,
			MessageModel messageModel) {
		progressBar.setVisibility(View.GONE);
		statusView.setVisibility(View.GONE);
		retryView.setVisibility(View.GONE);
		if (messageModel.isSend == 1) {
			if (messageModel.status == -1) {
				retryView.setVisibility(View.VISIBLE);
			} else if (messageModel.status == 1) {
			} else if (messageModel.status == 0) {
				// Example: sent at 10000 and now 75000, the gap of 65000 exceeds 60000 and retry
				// appears; at 65000 the gap is 55000 and it stays hidden.
				if (System.currentTimeMillis() - messageModel.time > SEND_MESSAGE_TIMEOUT) {
					retryView.setVisibility(View.VISIBLE);
				}
			}
		}
		// Set whether the icon is visible or not, so a recycled view always resends this row's
		// message.
		retryView.setOnClickListener(new RetrySendClickListener(messageModel));
	}

	/**
	 * Nine types cover 0 for timeline rows and 1 to 8 for message layouts.
	 */
	@Override
	public int getViewTypeCount() {
		return 9;
	}

	@Override
	public int getItemViewType(int position) {
		return getItemViewType(getItem(position));
	}

	/**
	 * Public so getView can choose a layout straight from the model. Types 1, 2 and 3 split by
	 * isSend == 1 into an odd code for the sender's own layout and an even code for the other
	 * side. Type 6 splits on whether the news list has exactly one item. Anything else returns -1,
	 * which ListView treats as ITEM_VIEW_TYPE_IGNORE and does not recycle.
	 */
	public int getItemViewType(Object obj) {
		if (obj instanceof MessageModel) {
			MessageModel messageModel = (MessageModel) obj;
			int type = messageModel.type;
			if (type == 1) {
				if (messageModel.isSend == 1) {
					return 1;
				} else {
					return 2;
				}
			} else if (type == 2) {
				if (messageModel.isSend == 1) {
					return 3;
				} else {
					return 4;
				}
			} else if (type == 3) {
				if (messageModel.isSend == 1) {
					return 5;
				} else {
					return 6;
				}
			} else if (type == 6) {
				NewsMessage newsMessage = messageModel.getNewsMessage();
				if (newsMessage.newsList.size() == 1) {
					return 7;
				} else {
					return 8;
				}
			}
		} else if (obj instanceof Long) {
			return 0;
		}

		return -1;
	}

	/**
	 * Base holder, stored in each row view's tag and cast back when the view is recycled.
	 */
	protected static class ChatViewHolder {
		public View root;

		public ChatViewHolder(View root) {
			this.root = root;
		}
	}

	/**
	 * Views are found by id, so the text, image and voice layouts each need these ids.
	 */
	protected static class SimpleChatViewHolder extends ChatViewHolder {
		public SimpleDraweeView icon;
		public TextView status;
		public ProgressBar progressBar;
		public ImageView retry;
		public TextView timeLine;

		public SimpleChatViewHolder(View root) {
			super(root);
			icon = (SimpleDraweeView) root.findViewById(R.id.icon);
			status = (TextView) root.findViewById(R.id.status);
			progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
			retry = (ImageView) root.findViewById(R.id.retry);
			timeLine = (TextView) root.findViewById(R.id.time_line);
		}
	}

	protected static class ChatTextViewHolder extends SimpleChatViewHolder {
		public TextView text;

		public ChatTextViewHolder(View root) {
			super(root);
			text = (TextView) root.findViewById(R.id.content);
		}
	}

	protected static class ChatImageViewHolder extends SimpleChatViewHolder {
		public SimpleDraweeView image;

		public ChatImageViewHolder(View root) {
			super(root);
			image = (SimpleDraweeView) root.findViewById(R.id.content);
		}
	}

	/**
	 * contentLayout receives the play or stop tap, and voice, found under R.id.content, runs the
	 * level animation.
	 */
	protected static class ChatVoiceViewHolder extends SimpleChatViewHolder {
		public View contentLayout;
		public AutoPlayImageView voice;
		public TextView time;

		public ChatVoiceViewHolder(View root) {
			super(root);
			contentLayout = (View) root.findViewById(R.id.content_layout);
			voice = (AutoPlayImageView) root.findViewById(R.id.content);
			time = (TextView) root.findViewById(R.id.time);
		}
	}

	private class ChatNewsViewHolder extends ChatViewHolder {
		public SimpleDraweeView icon;
		public TextView title;
		public TextView time;

		public ChatNewsViewHolder(View root) {
			super(root);
			icon = (SimpleDraweeView) root.findViewById(R.id.icon);
			title = (TextView) root.findViewById(R.id.title);
			time = (TextView) root.findViewById(R.id.time);

			icon.setAspectRatio(1.7857f);
		}
	}

	private class ChatMultiNewsViewHolder extends ChatNewsViewHolder {

		public View multiView;
		public LinearLayout multiLayoutHead;
		public SimpleListView multiItemListView;

		public ChatMultiNewsViewHolder(View root) {
			super(root);
			multiView = root;
			multiLayoutHead = (LinearLayout) root.findViewById(R.id.multi_head);
			multiItemListView = (SimpleListView) root.findViewById(R.id.multi_item_list_view);
		}
	}

	private class ChatSingleNewsViewHolder extends ChatNewsViewHolder {
		public View itemView;
		public TextView content;

		public ChatSingleNewsViewHolder(View root) {
			super(root);

			itemView = root;
			content = (TextView) root.findViewById(R.id.content);
		}
	}

	/**
	 * Lists the items of a multi-news message after the head item; it keeps the list it is given
	 * and does not copy it.
	 */
	private class MultiItemAdapter extends BaseAdapter {

		private List<NewsInfoBean> newsInfoBeans;

		public MultiItemAdapter(List<NewsInfoBean> newsInfoBeans) {
			this.newsInfoBeans = newsInfoBeans;
		}

		@Override
		public int getCount() {
			return newsInfoBeans == null ? 0 : newsInfoBeans.size();
		}

		@Override
		public NewsInfoBean getItem(int position) {
			return newsInfoBeans == null ? null : newsInfoBeans.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Recycles its row views through a tag holder, the same way as the outer adapter.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MultiNewsItemViewHolder holder;

			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.find_news_list_item_multiterm_layout,
						null);
				holder = new MultiNewsItemViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (MultiNewsItemViewHolder) convertView.getTag();
			}

			NewsInfoBean newsInfoBean = getItem(position);

			holder.icon.setImageURI(UriUtils
					.parseUri(ImageDisplayer.getS100PicUrl(newsInfoBean.image)));
			holder.title.setText(Html.fromHtml(newsInfoBean.title));
			return convertView;
		}

	}

	private class MultiNewsItemViewHolder {
		public SimpleDraweeView icon;
		public TextView title;

		public MultiNewsItemViewHolder(View root) {
			icon = (SimpleDraweeView) root.findViewById(R.id.layout_icon);
			title = (TextView) root.findViewById(R.id.layout_title);
		}
	}

	/**
	 * Records the id so onPlayComplete can look for the next unread voice after it, marks the
	 * message read for the current peer, then plays the primary URI, passing the backup URI along
	 * as well.
	 */
	private void playVoice(MessageModel messageModel) {
		mLastPlayVoiceMessageId = messageModel._id;

		Account account = AccountManager.getInstance().getLoginAccount();
		MessagingController.getInstance().setReadedVoiceMessageForUser(account, mUserBean,
				messageModel._id, null);

		VoiceMessage voiceMessage = messageModel.getVoiceMessage();

		MediaController.getInstance().playVoice(mCurrentAudioPlayer,
				mActivity.getApplicationContext(), voiceMessage.voiceUri,
				voiceMessage.voiceBackupUri);
	}

	/**
	 * Each voice row gets a new listener tied to its message at bind time.
	 */
	public class VoiceClickListener implements OnClickListener {

		private MessageModel messageModel;

		public VoiceClickListener(MessageModel messageModel) {
			this.messageModel = messageModel;
		}

		@Override
		public void onClick(View v) {
			playVoice(messageModel);
		}
	}

	/**
	 * Attached only to the row currently bound as playing, so tapping it stops the shared player.
	 */
	public class UnVoiceClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			mCurrentAudioPlayer.stopPlaying();
		}
	}

	/**
	 * Asks for confirmation in a dialog; only the positive button resends, through the messaging
	 * controller with the logged-in account.
	 */
	public class RetrySendClickListener implements OnClickListener {

		private MessageModel mMessageModel;

		public RetrySendClickListener(MessageModel message) {
			mMessageModel = message;
		}

		@Override
		public void onClick(View v) {
			new MaterialDialog.Builder(mActivity)
					.content("重发该消息")
					.positiveText("重发")
					.negativeText("取消")
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(MaterialDialog dialog) {
							Account account = AccountManager.getInstance().getLoginAccount();
							MessagingController.getInstance().resendMessage(account,
									mMessageModel);
						}
					})
					.show();
		}
	}

	/**
	 * Static and holds its own Activity, so it does not depend on an adapter instance; a tap opens
	 * the profile of the given uid.
	 */
	public static class UserIconClickListener implements OnClickListener {

		private Activity mActivity;
		private long mUid;

		public UserIconClickListener(Activity activity, long uid) {
			mActivity = activity;
			mUid = uid;
		}

		@Override
		public void onClick(View v) {
			OtherSpaceActivity.launch(mActivity, mUid, null);
		}
	}

	/**
	 * Each handled callback is posted to the main thread, where adapter changes must be notified;
	 * the refresh rebinds voice rows so their animation and tap action follow playback. Timer and
	 * progress updates are ignored.
	 */
	private OnAudioPlayerListener mOnAudioPlayerListener = new OnAudioPlayerListener() {

		@Override
		public void onStartPlay() {
			MainThreadExecutor.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onTimerChange(long time) {
		}

		@Override
		public void onStopPlay() {
			MainThreadExecutor.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onProgress(long totalDuration, long currentDuration, int percent) {
		}

		@Override
		public void onPlayComplete() {
			MainThreadExecutor.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();
					Account account = AccountManager.getInstance().getLoginAccount();

					// 播放完成后继续播放下一条未读语音
					MessagingController.getInstance().getUnReadVoiceMessageForUser(account,
							mUserBean, mLastPlayVoiceMessageId, new Listener<MessageModel>() {
								@Override
								public void onComplete(Controller controller, MessageModel result,
										Object... otherResults) {
									// A null result ends the chain. Otherwise playVoice marks the
									// message read and records its id, so the next completion
									// looks past it.
									if (result != null) {
										playVoice(result);
									}
								}
							});
				}
			});
		}
	};

	/**
	 * Reads each field by column name, so the cursor's column order does not matter.
	 */
	private MessageModel getMessageByCursor(Cursor cursor) {
		MessageModel messageModel = new MessageModel();
		messageModel._id = cursor
				.getInt(cursor.getColumnIndex("_id"));
		messageModel.flag = cursor.getLong(cursor
				.getColumnIndex("flag"));
		messageModel.messageId = cursor.getLong(cursor
				.getColumnIndex("messageId"));
		messageModel.targetType = cursor.getInt(cursor
				.getColumnIndex("targetType"));
		messageModel.targetId = cursor.getInt(cursor
				.getColumnIndex("targetId"));
		messageModel.isSend = cursor.getInt(cursor
				.getColumnIndex("isSend"));
		messageModel.type = cursor.getInt(cursor.getColumnIndex("type"));
		messageModel.msg = cursor.getString(cursor.getColumnIndex("msg"));
		messageModel.time = cursor.getLong(cursor.getColumnIndex("time"));
		messageModel.status = cursor.getInt(cursor
				.getColumnIndex("status"));
		messageModel.user = cursor.getString(cursor
				.getColumnIndex("user"));
		messageModel.attachment = cursor.getString(cursor
				.getColumnIndex("attachment"));
		messageModel.attachmentBackUp = cursor.getString(cursor
				.getColumnIndex("attachmentBackUp"));

		return messageModel;
	}

	/**
	 * Stops the shared player and the animation of the row last bound as playing; call it when the
	 * screen is torn down.
	 */
	public void release() {
		if (mCurrentAudioPlayer != null) {
			mCurrentAudioPlayer.stopPlaying();
		}
		if (mLastPlayChatVoiceViewHolder != null) {
			mLastPlayChatVoiceViewHolder.voice.stopLevelAnim();
		}
	}
}
