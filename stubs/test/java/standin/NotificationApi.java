package standin;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the notification server (device kind {@code NotificationServer}): the phone's push
 * endpoints and their subscriptions to camera topics, at the {@code /Notification/...} paths
 * UrlManager builds. Each request is a POST of a small XML body (RegisterEndpoint,
 * UnregisterEndpoint, Subscribe, ReplaceTopic, Unsubscribe) and is answered with the ARN it made or
 * removed, in an {@code EndpointArn} or {@code SubscriptionArn} element.
 * <p>
 * An endpoint is known by its token and application: registering the same pair again gives the
 * same ARN. A subscription is known by its endpoint and topic. Unknown ARNs get 404, missing values
 * 400. The state is kept in the device's {@code state} map and read with {@link #endpoints} and
 * {@link #subscriptions}.
 */
public class NotificationApi implements DeviceApi {

	/** A registered push endpoint. */
	public static class Endpoint {
		public String arn;
		public String token;
		public String deviceName;
		public String application;
		public String platform;
	}

	/** A subscription of an endpoint to a topic. */
	public static class Subscription {
		public String arn;
		public String endpointArn;
		public String topicArn;
	}

	/** The endpoints of a notification server, by ARN. */
	@SuppressWarnings("unchecked")
	public static Map<String, Endpoint> endpoints(World.Device dev) {
		return (Map<String, Endpoint>) dev.state.computeIfAbsent("endpoints", k -> new ConcurrentHashMap<String, Endpoint>());
	}

	/** The subscriptions of a notification server, by ARN. */
	@SuppressWarnings("unchecked")
	public static Map<String, Subscription> subscriptions(World.Device dev) {
		return (Map<String, Subscription>) dev.state.computeIfAbsent("subscriptions", k -> new ConcurrentHashMap<String, Subscription>());
	}

	@Override
	public boolean handle(Req req, Res res, World.Device dev) {
		if (!req.method.equals("POST")) {
			return false;
		}
		String body = req.bodyText();
		synchronized (dev) {
			switch (req.path) {
			case "/Notification/Endpoint/Register":
				register(body, res, dev);
				return true;
			case "/Notification/Endpoint/Unregister":
				unregister(body, res, dev);
				return true;
			case "/Notification/Topic/Subscribe":
				subscribe(body, res, dev);
				return true;
			case "/Notification/Topic/Replace":
				replace(body, res, dev);
				return true;
			case "/Notification/Topic/Unsubscribe":
				unsubscribe(body, res, dev);
				return true;
			default:
				return false;
			}
		}
	}

	private static void register(String body, Res res, World.Device dev) {
		String token = tag(body, "Token");
		String application = tag(body, "ApplicationName");
		if (token.isEmpty() || application.isEmpty()) {
			res.status(400).text("ErrorCode=400");
			return;
		}
		String platform = tag(body, "Platform");
		Endpoint e = new Endpoint();
		e.arn = "arn:standin:sns:" + dev.name + ":endpoint/" + (platform.isEmpty() ? "GCM" : platform) + "/" + application + "/"
				+ id(token + "\n" + application);
		e.token = token;
		e.deviceName = tag(body, "DeviceName");
		e.application = application;
		e.platform = platform;
		endpoints(dev).put(e.arn, e);
		answer(res, "RegisterEndpointResult", "EndpointArn", e.arn);
	}

	private static void unregister(String body, Res res, World.Device dev) {
		String arn = tag(body, "EndpointArn");
		if (endpoints(dev).remove(arn) == null) {
			res.status(404).text("ErrorCode=404");
			return;
		}
		for (Iterator<Subscription> it = subscriptions(dev).values().iterator(); it.hasNext();) {
			if (it.next().endpointArn.equals(arn)) {
				it.remove();
			}
		}
		answer(res, "UnregisterEndpointResult", "EndpointArn", arn);
	}

	private static void subscribe(String body, Res res, World.Device dev) {
		String endpoint = tag(body, "EndpointArn");
		String topic = tag(body, "TopicArn");
		if (topic.isEmpty()) {
			res.status(400).text("ErrorCode=400");
			return;
		}
		if (!endpoints(dev).containsKey(endpoint)) {
			res.status(404).text("ErrorCode=404");
			return;
		}
		answer(res, "SubscribeResult", "SubscriptionArn", add(dev, endpoint, topic).arn);
	}

	private static void replace(String body, Res res, World.Device dev) {
		Subscription old = subscriptions(dev).get(tag(body, "SubscriptionArn"));
		String topic = tag(body, "TopicArn");
		if (topic.isEmpty()) {
			res.status(400).text("ErrorCode=400");
			return;
		}
		if (old == null || !endpoints(dev).containsKey(old.endpointArn)) {
			res.status(404).text("ErrorCode=404");
			return;
		}
		subscriptions(dev).remove(old.arn);
		answer(res, "ReplaceTopicResult", "SubscriptionArn", add(dev, old.endpointArn, topic).arn);
	}

	private static void unsubscribe(String body, Res res, World.Device dev) {
		String arn = tag(body, "SubscriptionArn");
		if (subscriptions(dev).remove(arn) == null) {
			res.status(404).text("ErrorCode=404");
			return;
		}
		answer(res, "UnsubscribeResult", "SubscriptionArn", arn);
	}

	private static Subscription add(World.Device dev, String endpoint, String topic) {
		Subscription s = new Subscription();
		s.arn = topic + ":" + id(endpoint + "\n" + topic);
		s.endpointArn = endpoint;
		s.topicArn = topic;
		subscriptions(dev).put(s.arn, s);
		return s;
	}

	private static void answer(Res res, String root, String element, String arn) {
		res.xml(new Xml().open(root).text(element, arn).close(root).toString());
	}

	private static String id(String seed) {
		return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
	}

	private static String tag(String body, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
		if (!m.find()) {
			return "";
		}
		return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&amp;", "&").trim();
	}
}
