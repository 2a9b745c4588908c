/*
 * Forwards analytics events to the Umeng MobclickAgent. A single instance subscribes to the common
 * event bus when first created, and for each MobclickAgentEvent it receives it records the event
 * id, with or without an attribute map. The string constants are event ids grouped under screen
 * headings. The class reads none of these constants itself: it sends whatever id the event
 * carries.
 */
package callara.client.android.library.controller;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import callara.client.android.library.events.MobclickAgentEvent;
import callara.client.android.utils.EventBusUtil;

import java.util.HashMap;

public final class MobclickAgentEventControllers {

	/*
	 * 登录界面
	 * */
	public static final String LOGIN_CLICKS = "login_clicks";					//登录按钮
	/**
	 * Every value is sent verbatim as an event id, so case is part of the id. Changing a string's
	 * text records under a new id, while renaming the constant changes nothing that is sent.
	 */
	public static final String LOGIN_FORGETPWD = "login_forgetPwd";		//忘记密码按钮
	public static final String REGISTER_SUCCESS = "register_success";			//注册成功
	public static final String LOGIN_SUCCESS = "login_success";					//登陆成功
	public static final String REGISTER_FALSE = "register_false";				//注册失败
	public static final String LOGIN_FALSE = "login_false";						//登录失败
	
	/*
	 * 主界面
	 */
	public static final String MAINTAB_HOME = "maintab_home";					//首页tab
	/**
	 * The main tab ids share the maintab_ prefix, which keeps them apart from the home_, explore_,
	 * message_ and me_ ids of the screens behind those tabs.
	 */
	public static final String MAINTAB_EXPLORE = "maintab_explore";			// 发现tab
	public static final String MAINTAB_MESSAGE = "maintab_message";			//  消息tab
	public static final String MAINTAB_ME = "maintab_me";						// 我tab
	
	/*
	 * 首页
	 */
	public static final String HOME_CAMERA = "home_camera";					//摄像按钮
	/**
	 * home_following and me_following are different ids, so the two follow entries are counted
	 * separately.
	 */
	public static final String HOME_FOLLOWING = "home_following";				//关注栏目
	public static final String HOME_SELECTION = "home_selection";				//  精选栏目
	public static final String HOME_LATEST = "home_latest";				     // 最新栏目
	
	/*
	 * 	 发现
	 */
	public static final String EXPORE_GAMES = "explore_games";				//游戏入口按钮
	/**
	 * The constant names keep the EXPORE_ spelling while their values start with explore_. The
	 * points value also ends in upper case, so the id is exactly "explore_POINTS".
	 */
	public static final String EXPORE_POINTS = "explore_POINTS";				//积分商城
	public static final String EXPLORE_INFORMATION = "explore_information";	//资讯入口按钮
	public static final String EXPLORE_RECORD = "explore_record";				//我录入口按钮
	public static final String EXPLORE_GUIDE = "explore_guide";             	 // 引导页
	public static final String EXPLORE_EXPERT = "explore_expert";				//推荐达人
	
	/*
	 * 	消息
	 */
	public static final String MESSAGE_COMMENT = "message_comment";		// 消息评论栏目
	public static final String MESSAGE_INFORM = "message_inform";			// 消息通知栏目
	public static final String MESSAGE_LIKE = "message_like";				//消息赞栏目
	public static final String MESSAGE_PLUS = "message_plus";				//消息＋号
	public static final String MESSAGE_LAUNCH = "message_launch";			// 发起聊天
	public static final String MESSAGE_INFORMATION = "message_information";// 资讯:
	public static final String MESSAGE_ADDFRIEND = "message_addfriend";	// 添加朋友:
	
	/*
	 * 	我
	 */ 
	public static final String ME_PIC_VIDEO = "me_pic_video";					// 图片视频
	/**
	 * me_PI and setting_PI both label personal info but are separate ids, one per screen.
	 */
	public static final String ME_PI = "me_PI";									// 个人信息
	public static final String ME_MYPOSTS = "me_myposts";						// 我的帖子
	public static final String ME_MYPETS = "me_mypets";				       		 // 我的宠物
	public static final String ME_FAVORITE = "me_favorite";						// 我的收藏
	public static final String ME_BELIKED = "me_beliked";						// 被赞
	public static final String ME_FOLLOWERS = "me_followers";					// 粉丝
	public static final String ME_FOLLOWING = "me_following";					// 关注
	public static final String ME_MYMONEY = "me_mymoney";						// 我的钱包
	public static final String ME_SETTING = "me_setting";						// 设置 
	public static final String ME_ADDPET = "me_addpet";							// 添加宠物
	
	/*
	 * 	 设置
	 */ 
	public static final String SETTING_FEEDBACK = "setting_feedback";			//设置意见反馈		
	public static final String SETTING_QUIT = "setting_quit";					//设置退出登录
	public static final String SETTING_CLEAR = "setting_clear";					//清除缓存
	public static final String SETTING_SCORE = "setting_score";					//给应用打分	
	public static final String SETTING_TIPS = "setting_tips";					//小贴士
	public static final String SETTING_INVITE = "setting_invite";				//邀请好友
	public static final String SETTING_BINDING = "setting_binding";				//绑定手机	
	public static final String SETTING_PLAYSET = "setting_playset";				//播放设置		
	public static final String SETTING_NEWVERSION = "setting_newversion";		//检查新版本
	public static final String SETTING_BLACKLIST = "setting_blacklist";			//黑名单
	public static final String SETTING_ABOUT = "setting_about";					//关于
	/**
	 * setting_IMremind mixes case inside the id, and the text must match exactly for events to be
	 * grouped together.
	 */
	public static final String SETTING_IMREMIND = "setting_IMremind";			//IM设置
	public static final String SETTING_PI = "setting_PI";						// 个人信息
	
	/*
	 * 	个人设置
	 */
	public static final String PI_HEADCHANGE = "PI_headchange";		// 更换头像
	/**
	 * The PI_ ids begin in upper case, unlike most ids here, and PI_Addchange also capitalises its
	 * second word.
	 */
	public static final String PI_QRCODE = "PI_QRcode";				// 二维码
	public static final String PI_ADDCHANGE = "PI_Addchange";		// 更换宠物
	
	/*
	 * 	图片视频
	 */
	public static final String PHOTO_CLOSE = "photo_close";			// 关闭
	/**
	 * This one heading covers three id prefixes: photo_, picvideo_ and photochosen_.
	 */
	public static final String PHOTO_MUSIC = "photo_music";			// 音乐
	public static final String PHOTO_TAKEPHOTO = "photo_takephoto";	// 开始拍照
	public static final String PICVIDEO_PIC = "picvideo_pic";			// 图片
	public static final String PICVIDEO_VIDEO = "picvideo_video";	// 视频	
	public static final String PICVIDEO_ALBUM = "picvideo_album";	// 相册	
	public static final String PHOTOCHOSEN_CHOOSE = "photochosen_choose";	// 选择图片	
	public static final String PHOTOCHOSEN_SHAPE = "photochosen_shape";	// 选择形状		
	
	/*
	 * 	视频播放
	 */
	public static final String VIDEO_SOUNDOFF = "video_soundoff";	// 静音
	public static final String VIDEO_PLAY = "video_play";			// 开始播放

	/*
	 * 	拍照
	 */
	public static final String CAMERA_CLOSE = "camera_close";			// 关闭
	public static final String CAMERA_PICTURES = "camera_pictures";		// 照片
	public static final String CAMERA_VIDEO = "camera_video";			// 视频
	public static final String CAMERA_PHOTO = "camera_photo";			//拍照

	/*
	 * 	视频美化
	 */
	public static final String BEAUTIFY_FILTER = "beautify_filter";			// 滤镜
	public static final String BEAUTIFY_NEXT = "beautify_next";				// 下一个
	public static final String BEAUTIFY_BUBBLE = "beautify_bubble";			// 气泡
	public static final String BEAUTIFY_PASTER = "beautify_paster";			// 贴纸
	
	/*
	 * 	视频前往发表页
	 */
	public static final String RELEASE_CHANGEPHOTO = "release_changephoto";	//重新选择
	public static final String RELEASE_EMOJI = "release_emoji";				//表情图标
	public static final String RELEASE_SHARE = "release_share";				//分享图标
	public static final String RELEASE_RELEASE = "release_release";	 		//发表
	
	/*
	 * 	添加宠物
	 */
	public static final String ADDPET_SKIP = "addpet_skip";					// 跳过
	public static final String ADDPET_SUCCESS = "addpet_success";			//添加宠物成功

	/*
	 * 	更多
	 */
	public static final String MORE_SAVE = "more_save";				// 保存图片
	public static final String MORE_COMPLAINT = "more_complaint";	//投诉

	/*
	 * 	我的钱包
	 */
	public static final String MYMONEY_CONSUME = "mymoney_consume";	// 消费记录

	/*
	 * 	收藏
	 */
	public static final String FAVORITE_EDIT = "favorite_edit";	// 编辑

	/*
	 * 	宠物主页
	 */
	public static final String PETHOME_ADDPOST = "pethome_addpost";	// 添加帖子
	public static final String PETHOME_ADDFOOD = "pethome_addfood";	// 添加食谱
	public static final String PETHOME_EDIT = "pethome_edit";		// 编辑

	/*
	 * 	喜欢列表
	 */
	public static final String LIKE_SUCCESS = "like_success";	// 点赞成功

	/*
	 * 	回复页
	 */
	public static final String REPLY_SUCCESS = "reply_success";	//回复成功

	/*
	 * 	帖子详情
	 */
	public static final String DETAILS_MORE = "details_more";	// 更多
	/**
	 * The post_ ids sit under the post details heading beside details_more but use their own
	 * prefix.
	 */
	public static final String POST_MASTERHEAD = "post_masterhead";	// 人头像点击
	public static final String POST_PETHEAD = "post_pethead";	// 宠物头像点击
	public static final String POST_SHARE = "post_share";	// 帖子分享

	/*
	 *	 回复页列表
	*/
	public static final String REPLYTAB_CLICKS = "replytab_clicks";	//回复tab切换

	/*
	* 关注列表
	* */
	public static final String FOLLOW_CLICKS = "follow_clicks";	//关注点击

	/*
	*分享控件
	* */
	public static final String SHARE_CLICKS = "share_clicks";	//分享点击

	/*
	* 他人主页
	* */
	public static final String OTHERS_MESSAGE = "others_message";	//消息：
	/**
	 * others_blacklist and setting_blacklist are separate ids for blocking from another user's
	 * page and from settings.
	 */
	public static final String OTHERS_INFORMATION = "others_information";	//资料：
	public static final String OTHERS_BLACKLIST = "others_blacklist";	//拉黑：
	public static final String OTHERS_REPORT = "others_report";	//举报：
	public static final String OTHERS_QRCODE = "others_QRcode";	//二维码：
	public static final String OTHERS_MORE = "others_more";	//点击更多：
	public static final String OTHERS_HEADCLICK = "others_headclick";	//点击头像：

	/**
	 * Registering in the constructor ties the subscription to the lazy singleton. No events are
	 * forwarded until getInstance has been called once, and nothing in this class unregisters the
	 * instance afterwards.
	 */
	private MobclickAgentEventControllers() {
		EventBusUtil.getInstance().getCommonEventBus().register(this);
	}

	/**
	 * The first call constructs the instance and so performs the bus registration.
	 */
	public static MobclickAgentEventControllers getInstance() {
		return MobclickAgentEventControllers.SingletonHolder.INSTANCE;
	}

	private static class SingletonHolder {
		public static final MobclickAgentEventControllers INSTANCE = new MobclickAgentEventControllers();
	}

	/**
	 * Each received event results in at most one MobclickAgent call. The null check applies to the
	 * application context obtained from event.context.
	 */
	public void onEventMainThread(MobclickAgentEvent event) {
		// 参数为所订阅的消息类型
		HashMap<String, String> map = event.map;
		Context context = event.context.getApplicationContext();
		String eventId = event.eventId;
		if (context != null) {
			// A null map records the id alone. A non-null map also attaches its string key/value
			// attributes to that occurrence.
			if (map == null) {
				MobclickAgent.onEvent(context, eventId);
			} else {
				MobclickAgent.onEvent(context, eventId, map);
			}
		}
	}
}
