/*
 * Loads the news list and single news items by reading the local news store and then the remote
 * store on a background thread. Each stage is reported through the BaseControllers callbacks. Each
 * method creates a Controller, signals start, queues the work and returns the Controller at once.
 * The cancel flag is checked between the cache step and the network step. Remote results missing
 * their payload count as failures, and accepted results are written to the local store.
 */
package callara.client.android.library.controller;

import callara.client.android.library.account.Account;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.http.bean.GetNewsInfoBean;
import callara.client.android.library.http.bean.NewsMessagesListBean;
import callara.client.android.utils.ClientException;

public class NewsController extends BaseControllers {

	private NewsController() {
	}

	public static NewsController getInstance() {
		return NewsController.SingletonHolder.INSTANCE;
	}

	private static class SingletonHolder {

		public static final NewsController INSTANCE = new NewsController();
	}

	/**
	 * time is the paging position passed to both stores. The cache is read only when time is 0 and
	 * needCache is set, and results are saved only when time is 0, so just the first page is kept
	 * locally. For example, time 0 with needCache false gives no cache callback, but the network
	 * result is still saved.
	 */
	public Controller getNewsMessageList(final Account account, final boolean needCache, final long time, final int pageSize, final Listener<NewsMessagesListBean> listener) {
		final Controller controller = new Controller(account, listener, pageSize, time);
		callStart(controller);
		runToAsyncThread(new Runnable() {
			@Override
			public void run() {
				try {
					// 1. 是否需要缓存
					if (time == 0 && needCache) {
						// 2. 获取本地数据
						NewsMessagesListBean bean = account.getLocalNewsStore().getNewsMessageList(time, pageSize);

						if (bean != null) {
							// 3. 有缓存
							callCacheComplete(controller, bean);
						} else {
							// 4. 没有缓存
							callCacheFail(controller);
						}
					}

					// 5. 是否取消
					if (!controller.isCancel()) {
						NewsMessagesListBean bean = account.getRemoteNewsStore().getNewsMessageList(controller.getTag(), time, pageSize);
						// 6. 判断返回数据
						if (bean == null || bean.newsMessages == null) {
							// This message-less ClientException falls to the generic catch, so the
							// listener receives the one carrying "获取数据失败" instead.
							throw new ClientException();
						}

						// 7.返回数据
						callComplete(controller, bean);

						// 8. 保存数据
						if (time == 0) {
							account.getLocalNewsStore().saveNewsMessageList(bean, time, pageSize);
						}
					}

				} catch (HttpException ex) {
					// An HttpException reaches the listener unchanged; every other exception is
					// replaced by a ClientException with a fixed message.
					callFail(controller, ex);
				} catch (Exception ex) {
					callFail(controller, new ClientException("获取数据失败"));
				}

			}
		});
		return controller;
	}

	/**
	 * Unlike the list call, this reads the cache on every request and saves every accepted result,
	 * keyed by newsId.
	 */
	public Controller getNewsInfo(final Account account, final long newsId, final Listener<GetNewsInfoBean> listener) {
		final Controller controller = new Controller(account, listener, newsId);
		callStart(controller);
		runToAsyncThread(new Runnable() {
			@Override
			public void run() {
				try {
					// 1. 获取本地数据
					GetNewsInfoBean bean = account.getLocalNewsStore().getNewsInfo(newsId);

					if (bean != null) {
						// 2. 有缓存
						callCacheComplete(controller, bean);
					} else {
						// 3. 没有缓存
						callCacheFail(controller);
					}

					// 4. 访问网络
					if (!controller.isCancel()) {
						// When both cache and network succeed, the listener gets two deliveries:
						// the cached bean first, then this one, which then replaces the cached
						// copy.
						bean = account.getRemoteNewsStore().getNewsInfo(controller.getTag(), newsId);
						// 5. 判断返回数据
						if (bean == null || bean.news == null) {
							throw new ClientException();
						}

						// 6.返回数据
						callComplete(controller, bean);

						// 7. 保存数据
						account.getLocalNewsStore().saveNewsInfo(bean, newsId);
					}

				} catch (HttpException ex) {
					callFail(controller, ex);
				} catch (Exception ex) {
					callFail(controller, new ClientException("获取数据失败"));
				}

			}
		});
		return controller;
	}

}
