package acti.tool.listener;

import java.util.HashMap;

/**
 * Results of the per-site notification steps: registration check, subscribe, replace topic,
 * unsubscribe, and the site saved afterwards.
 */
public interface NotificationRegisteredListener {
	void onAddSite();

	void onUpdateSite();

	void onRegisteredSuccess(String subscriptionArn);

	void onRegisteredFail(HashMap<String, Integer> map);

	void onSubscribedSuccess(String subscriptionArn);

	void onSubscribedFail(Integer errorCode);

	void onUnsubscributeSuccess();

	void onUnsubscributeFail(Integer errorCode);

	void onReplacedTopicSuccess(String topicArn);

	void onReplacedTopicFail(Integer errorCode);

	void onMobileNotRegistered();

	void onMobileIsRegistered();

	void onCheckRegisteredFail();

	void onGetCameraTopicFail();
}
