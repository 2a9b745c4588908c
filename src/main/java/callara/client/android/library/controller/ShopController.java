/*
 * Singleton that runs shop and reward-task operations in the background and reports each one
 * through a Controller that wraps the caller's Listener. Each public method builds a Controller,
 * signals callStart, then in a background runnable reads the local stores, the remote shop store
 * or both. Cached data goes out through callCacheComplete or callCacheFail, remote results through
 * callComplete, and errors through callFail. An HttpException reaches the listener unchanged; any
 * other exception is replaced by a ClientException carrying a fixed message. The remote task sync
 * fills the local task table that the cache-only task reads use.
 */
package callara.client.android.library.controller;

import callara.client.android.library.account.Account;
import callara.client.android.library.bean.ScoreTaskBean;
import callara.client.android.library.controller.core.BaseControllers;
import callara.client.android.library.controller.core.Controller;
import callara.client.android.library.controller.core.Listener;
import callara.client.android.library.exception.HttpException;
import callara.client.android.library.http.bean.GetExchangeHistorysBean;
import callara.client.android.library.http.bean.GetScoreTaskListBean;
import callara.client.android.library.http.bean.GetUserCoinHistoryListBean;
import callara.client.android.library.http.bean.OrderDetailBean;
import callara.client.android.library.store.db.model.TaskModel;
import callara.client.android.utils.ClientException;

import java.util.ArrayList;
import java.util.List;

public class ShopController extends BaseControllers {

	private ShopController() {
	}

	public static ShopController getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Holds the single instance, built once by JVM class initialization on the first getInstance
	 * call.
	 */
	private static class SingletonHolder {
		public final static ShopController INSTANCE = new ShopController();
	}

	/**
	 * Fetches the task list from the server and copies it into local TaskModel rows before
	 * reporting the remote bean. The local write comes before callComplete, so a listener that
	 * then calls getUserTaskStatusList reads the new rows.
	 */
	public Controller syncUserTaskStatusList(final Account account, final Listener<GetScoreTaskListBean> listener) {
		final Controller controller = new Controller(account, listener);
		callStart(controller);
		runToAsyncThread(new Runnable() {
			@Override
			public void run() {
				try {
					final GetScoreTaskListBean resultBean = account.getRemoteShopStore().getUserTaskStatusList(controller.getTag());
					// A null bean or null task list is thrown as a ClientException. The generic
					// catch below then reports it with the sync-failure message, not as an
					// HttpException.
					if (resultBean == null || resultBean.tasks == null) {
						throw new ClientException();
					}

					final List<ScoreTaskBean> scoreTasks = resultBean.tasks;
					final List<TaskModel> taskModels = new ArrayList<>();
					// Maps field by field, with id to taskId and limit to limitCount;
					// getUserTaskStatusList maps back the other way, so a new field must be added
					// in both loops.
					for (ScoreTaskBean scoreTaskBean : scoreTasks) {
						TaskModel taskModel = new TaskModel();
						taskModel.icon = scoreTaskBean.icon;
						taskModel.taskId = scoreTaskBean.id;
						taskModel.taskType = scoreTaskBean.taskType;
						taskModel.taskName = scoreTaskBean.taskName;
						taskModel.coinCount = scoreTaskBean.coinCount;
						taskModel.limitCount = scoreTaskBean.limit;
						taskModel.finishCount = scoreTaskBean.finishCount;
						taskModel.helpUrl = scoreTaskBean.helpUrl;
						taskModels.add(taskModel);
					}

					account.getLocalShopStore().updateTasks(taskModels);
					callComplete(controller, resultBean);
				} catch (HttpException e) {
					callFail(controller, e);
				} catch (Exception e) {
					// Any non-HTTP failure, including the null check above and local store errors,
					// loses its original cause here.
					callFail(controller, new ClientException("同步任务失败"));
				}
			}
		});
		return controller;
	}

	/**
	 * Reads the task list from the local store only, on the async command queue instead of a plain
	 * async thread. It reports only through the cache callbacks and never calls callComplete.
	 */
	public Controller getUserTaskStatusList(final Account account, final Listener<GetScoreTaskListBean> listener) {
		final Controller controller = new Controller(account, listener);
		callStart(controller);
		runToAsyncCommandQueue(new Runnable() {
			@Override
			public void run() {
				try {
					final List<TaskModel> taskModels = account.getLocalShopStore().getTasks();
					final List<ScoreTaskBean> scoreTasks = new ArrayList<>();
					// A null or empty local table still yields a bean with an empty list, which is
					// reported through callCacheComplete.
					if (taskModels != null && !taskModels.isEmpty()) {
						for (TaskModel taskModel : taskModels) {
							ScoreTaskBean scoreTaskBean = new ScoreTaskBean();
							scoreTaskBean.icon = taskModel.icon;
							scoreTaskBean.id = taskModel.taskId;
							scoreTaskBean.taskType = taskModel.taskType;
							scoreTaskBean.taskName = taskModel.taskName;
							scoreTaskBean.coinCount = taskModel.coinCount;
							scoreTaskBean.limit = taskModel.limitCount;
							scoreTaskBean.finishCount = taskModel.finishCount;
							scoreTaskBean.helpUrl = taskModel.helpUrl;
							scoreTasks.add(scoreTaskBean);
						}
					}
					final GetScoreTaskListBean resultBean = new GetScoreTaskListBean();
					resultBean.tasks = scoreTasks;
					if (resultBean == null || resultBean.tasks == null) {
						callCacheFail(controller);
					} else {
						callCacheComplete(controller, resultBean);
					}
				} catch (Exception e) {
					callFail(controller, new ClientException("获取数据失败"));
				}
			}
		});
		return controller;
	}

	/**
	 * Pages exchange history by the time cursor, where time 0 means the first page. With time 0
	 * and needCache, the cached first page is reported first and the server is still queried
	 * afterwards.
	 */
	public Controller getExchangeHistoryList(final Account account, final long time, final int pageSize, final boolean needCache, final Listener<GetExchangeHistorysBean> listener) {
		final Controller controller = new Controller(account, listener, time, pageSize);
		callStart(controller);
		runToAsyncThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (time == 0 && needCache) {
						final GetExchangeHistorysBean localResult = account.getLocalFindShopStore().getExchangeHistoryList(time, pageSize);
						if (localResult == null) {
							callCacheFail(controller);
						} else {
							callCacheComplete(controller, localResult);
						}
					}

					// Checked between the cache report and the network call, so a listener that
					// cancels on seeing cached data skips the remote request.
					if (controller.isCancel()) {
						return;
					}

					final GetExchangeHistorysBean resultBean = account.getRemoteShopStore().getExchangeHistoryList(controller.getTag(), time, pageSize);
					if (resultBean == null || resultBean.historyList == null) {
						throw new ClientException();
					}

					callComplete(controller, resultBean);
					// Only the first page is saved. For example, time 0 with pageSize 20 reads the
					// cache, fetches and saves, while any nonzero time neither reads nor writes
					// the cache.
					if (time == 0) {
						account.getLocalFindShopStore().saveExchangeHistoryList(resultBean, time, pageSize);
					}
				} catch (HttpException e) {
					callFail(controller, e);
				} catch (Exception e) {
					callFail(controller, new ClientException("获取数据失败"));
				}
			}
		});
		return controller;
	}

	/**
	 * Same flow as getExchangeHistoryList, but for the coin statement list. The remote result is
	 * rejected when coinHistoryList is null.
	 */
	public Controller getUserScoreStatements(final Account account, final long time, final int pageSize, final boolean needCache, final Listener<GetUserCoinHistoryListBean> listener) {
		final Controller controller = new Controller(account, listener, time, pageSize);
		callStart(controller);
		runToAsyncThread(new Runnable() {
			@Override
			public void run() {
				try {
					if (time == 0 && needCache) {
						final GetUserCoinHistoryListBean localResult = account.getLocalFindShopStore().getUserScoreStatements(time, pageSize);
						if (localResult == null) {
							callCacheFail(controller);
						} else {
							callCacheComplete(controller, localResult);
						}
					}

					if (controller.isCancel()) {
						return;
					}

					final GetUserCoinHistoryListBean resultBean = account.getRemoteShopStore().getUserCoinHistoryList(controller.getTag(), time, pageSize);
					if (resultBean == null || resultBean.coinHistoryList == null) {
						throw new ClientException();
					}

					callComplete(controller, resultBean);
					if (time == 0) {
						account.getLocalFindShopStore().saveUserScoreStatements(resultBean, time, pageSize);
					}
				} catch (HttpException e) {
					callFail(controller, e);
				} catch (Exception e) {
					callFail(controller, new ClientException("获取数据失败"));
				}
			}
		});
		return controller;
	}

	/**
	 * Keeps no local state. It completes with true as soon as the remote call returns without
	 * throwing.
	 */
	public Controller submitOrder(final Account account, final long goodsId, final int count, final String receiveUserName, final String tel, final String address, final String post, final Listener<Boolean> listener) {
		final Controller controller = new Controller(account, listener, goodsId, count, receiveUserName, tel, address, post);
		callStart(controller);
		runToAsyncThread(new Runnable() {
			@Override
			public void run() {
				try {
					account.getRemoteShopStore().submitOrder(controller.getTag(), goodsId, count, receiveUserName, tel, address, post);
					callComplete(controller, true);
				} catch (HttpException e) {
					callFail(controller, e);
				} catch (Exception e) {
					callFail(controller, new ClientException("提交订单失败"));
				}
			}
		});
		return controller;
	}

	/**
	 * Unlike the paged lists, this always reports the cached detail first, since there is no
	 * needCache flag, and then fetches from the server unless cancelled.
	 */
	public Controller getOrderDetail(final Account account, final long orderId, final Listener<OrderDetailBean> listener) {
		final Controller controller = new Controller(account, listener, orderId);
		callStart(controller);
		runToAsyncThread(new Runnable() {
			@Override
			public void run() {
				try {
					final OrderDetailBean localResult = account.getLocalFindShopStore().getOrderDetail(orderId);
					if (localResult == null) {
						callCacheFail(controller);
					} else {
						callCacheComplete(controller, localResult);
					}

					if (controller.isCancel()) {
						return;
					}

					final OrderDetailBean resultBean = account.getRemoteShopStore().getOrderDetail(controller.getTag(), orderId);
					// A detail is only accepted when both orderInfo and goodsInfo are present;
					// otherwise the generic failure message is sent.
					if (resultBean == null || resultBean.orderInfo == null || resultBean.goodsInfo == null) {
						throw new ClientException();
					}
					callComplete(controller, resultBean);

					// Runs after callComplete, so the listener gets the remote detail before it is
					// cached under orderId.
					account.getLocalFindShopStore().saveOrderDetail(resultBean, orderId);
				} catch (HttpException e) {
					callFail(controller, e);
				} catch (Exception e) {
					callFail(controller, new ClientException("获取数据失败"));
				}
			}
		});
		return controller;
	}

	public Controller useInviteCode(final Account account, final String inviteCode, final Listener<Boolean> listener) {
		final Controller controller = new Controller(account, listener, inviteCode);
		callStart(controller);
		runToAsyncThread(new Runnable() {
			@Override
			public void run() {
				try {
					account.getRemoteShopStore().useInviteCode(controller.getTag(), inviteCode);
					// Raises the locally cached finish count for task type 4 once the server
					// accepts the code, so cached task reads reflect it without a new sync.
					account.getLocalShopStore().incremenTaskFinishCount(4);
					callComplete(controller, true);
				} catch (HttpException e) {
					callFail(controller, e);
				} catch (Exception e) {
					callFail(controller, new ClientException("操作失败"));
				}
			}
		});
		return controller;
	}

	/**
	 * Answers from the local task store only and reports through callCacheComplete, never
	 * callComplete.
	 */
	public Controller isFinishTask(final Account account, final int type, final Listener<Boolean> listener) {
		final Controller controller = new Controller(account, listener, type);
		callStart(controller);
		runToAsyncCommandQueue(new Runnable() {
			@Override
			public void run() {
				try {
					final boolean isFinish = account.getLocalShopStore().isFinishTask(type);
					callCacheComplete(controller, isFinish);
				} catch (Exception e) {
					callFail(controller, new ClientException("操作失败"));
				}
			}
		});
		return controller;
	}
}
