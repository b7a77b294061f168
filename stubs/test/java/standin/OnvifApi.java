package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stands in for an ONVIF camera's SOAP 1.2 services, posted at the paths its GetServices
 * advertises: device {@code /onvif/device_service} (GetServices, GetDeviceInformation,
 * GetSystemDateAndTime, GetRelayOutputs, SetRelayOutputState), media {@code /onvif/media_service}
 * (ver10: GetProfiles, GetStreamUri), PTZ {@code /onvif/ptz_service} (ver20: GetNodes, GetPresets,
 * GetPresetTours, GotoPreset, OperatePresetTour, ContinuousMove, Stop; advertised only for a
 * camera with {@code ptz=1}), device IO {@code /onvif/deviceio_service} (GetDigitalInputs,
 * GetAudioOutputs, GetRelayOutputs), recording {@code /onvif/recording_service} (GetRecordings),
 * search {@code /onvif/search_service} (GetRecordingInformation, FindEvents,
 * GetEventSearchResults), replay {@code /onvif/replay_service} (GetReplayUri) and events
 * {@code /onvif/event_service} (CreatePullPointSubscription), whose subscriptions live at
 * {@code /onvif/subscription?Idx=N} (PullMessages, Renew, Unsubscribe, SetSynchronizationPoint).
 * <p>
 * The camera is the device's first camera line: {@code streams=N} media profiles
 * ({@code Profile_1}..., default 2), {@code presets}, {@code tours}, {@code di} inputs
 * ({@code DI_1}...), {@code do} relay outputs ({@code DO_1}...), {@code audio=1} (an audio output);
 * its {@code record} lines are one recording ({@code Recording_1}), its {@code motion}, {@code di}
 * and {@code sound} events what the event service and the event search report. Device line keys:
 * {@code model}, {@code manufacturer}, {@code firmware}.
 * <p>
 * Authentication: GetServices and GetSystemDateAndTime need none (ONVIF's pre-auth set); other
 * requests authenticate with a WS-Security UsernameToken (PasswordDigest or PasswordText) in the
 * SOAP header, or, when an Authorization header is sent, as the device's HTTP auth does (Digest
 * after a challenge). A refused request gets 401 with the Digest challenge and a
 * {@code ter:NotAuthorized} fault. Other faults (unknown operation or token) answer 500. Live and
 * replay URIs point at the device's own port, at the play paths {@code /onvif/live?channel=&streamid=}
 * and {@code /onvif/replay?channel=} that {@link Media} serves. PTZ, preset, tour and relay
 * commands are added to {@link World.Device#commands} as {@code "<camera> <Operation> <args>"};
 * relay states are kept in {@link World.Device#outputs} under {@code "<camera>:<n>"}.
 */
public class OnvifApi implements DeviceApi {

	static final String SOAP = "http://www.w3.org/2003/05/soap-envelope";
	static final String DEVICE = "http://www.onvif.org/ver10/device/wsdl";
	static final String MEDIA = "http://www.onvif.org/ver10/media/wsdl";
	static final String PTZ = "http://www.onvif.org/ver20/ptz/wsdl";
	static final String DEVICE_IO = "http://www.onvif.org/ver10/deviceIO/wsdl";
	static final String RECORDING = "http://www.onvif.org/ver10/recording/wsdl";
	static final String SEARCH = "http://www.onvif.org/ver10/search/wsdl";
	static final String REPLAY = "http://www.onvif.org/ver10/replay/wsdl";
	static final String EVENTS = "http://www.onvif.org/ver10/events/wsdl";
	static final String SCHEMA = "http://www.onvif.org/ver10/schema";
	static final String WSNT = "http://docs.oasis-open.org/wsn/b-2";
	static final String WSA = "http://www.w3.org/2005/08/addressing";
	static final String TNS1 = "http://www.onvif.org/ver10/topics";
	static final String TER = "http://www.onvif.org/ver10/error";
	static final String SUBSCRIPTION = "/onvif/subscription";
	static final String RECORDING_TOKEN = "Recording_1";
	/** Milliseconds a motion or sound event stays on. */
	private static final long EVENT_LENGTH = 10_000;
	private static final long MAX_PULL_WAIT = 10_000;
	private static final int MAX_PRESETS = 128;

	/** Service paths, their namespaces, prefixes and operations. */
	private static final String[][] SERVICES = {
			{ "/onvif/device_service", DEVICE, "tds", "GetServices,GetDeviceInformation,GetSystemDateAndTime,GetRelayOutputs,SetRelayOutputState" },
			{ "/onvif/media_service", MEDIA, "trt", "GetProfiles,GetStreamUri" },
			{ "/onvif/ptz_service", PTZ, "tptz", "GetNodes,GetPresets,GetPresetTours,GotoPreset,OperatePresetTour,ContinuousMove,Stop" },
			{ "/onvif/deviceio_service", DEVICE_IO, "tmd", "GetDigitalInputs,GetAudioOutputs,GetRelayOutputs" },
			{ "/onvif/recording_service", RECORDING, "trc", "GetRecordings" },
			{ "/onvif/search_service", SEARCH, "tse", "GetRecordingInformation,FindEvents,GetEventSearchResults" },
			{ "/onvif/replay_service", REPLAY, "trp", "GetReplayUri" },
			{ "/onvif/event_service", EVENTS, "tev", "CreatePullPointSubscription" },
			{ SUBSCRIPTION, EVENTS, "tev", "PullMessages,Renew,Unsubscribe,SetSynchronizationPoint" } };

	/** A pull point subscription. */
	static class Subscription {
		long termination;
		long lastPull;
		boolean sync = true;
	}

	/** A FindEvents search: its recording events, handed out a page at a time. */
	static class Search {
		final List<String[]> results = new ArrayList<>();
		int next;
	}

	@Override
	public boolean open(Req req, World.Device dev) {
		String op = operation(req);
		if (op == null) {
			return false;
		}
		if (op.equals("GetServices") || op.equals("GetSystemDateAndTime")) {
			return true;
		}
		String auth = req.header("Authorization");
		return (auth == null || auth.trim().isEmpty()) && req.bodyText().contains("UsernameToken");
	}

	@Override
	public boolean refuse(Req req, Res res, World.Device dev, Auth.Failure failure) throws IOException {
		if (service(req.path) == null) {
			return false;
		}
		res.status(401);
		res.bytes("application/soap+xml; charset=utf-8", fault("Sender", "NotAuthorized", "Sender not authorized").getBytes(StandardCharsets.UTF_8));
		return true;
	}

	@Override
	public boolean handle(Req req, Res res, World.Device dev) throws IOException {
		String[] service = service(req.path);
		if (service == null || !req.method.equals("POST")) {
			return false;
		}
		Document doc = parse(req.body);
		Element request = doc == null ? null : request(doc);
		if (request == null) {
			return soapFault(res, 500, "Receiver", "ActionNotSupported", "No request element");
		}
		String op = request.getLocalName();
		if (req.account == null && !op.equals("GetServices") && !op.equals("GetSystemDateAndTime")) {
			req.account = usernameToken(doc, dev);
			if (req.account == null) {
				res.status(401);
				Auth.challenge(dev, res);
				res.bytes("application/soap+xml; charset=utf-8", fault("Sender", "NotAuthorized", "Sender not authorized").getBytes(StandardCharsets.UTF_8));
				return true;
			}
		}
		if (!("," + service[3] + ",").contains("," + op + ",")) {
			return soapFault(res, 500, "Receiver", "ActionNotSupported", op + " is not an operation of " + req.path);
		}
		World.Camera cam = dev.cameras.isEmpty() ? null : dev.cameras.values().iterator().next();
		if (cam == null) {
			return soapFault(res, 500, "Receiver", "ActionNotSupported", "No video source");
		}
		if (service[1].equals(PTZ) && !cam.ptz) {
			return soapFault(res, 500, "Receiver", "ActionNotSupported", "No PTZ");
		}
		String prefix = service[2];
		String host = RecorderApi.host() + ":" + dev.port;
		StringBuilder b = new StringBuilder();
		switch (op) {
		case "GetServices":
			b.append("<tds:GetServicesResponse>");
			for (String[] s : SERVICES) {
				if (s[0].equals(SUBSCRIPTION) || s[1].equals(PTZ) && !cam.ptz) {
					continue;
				}
				b.append("<tds:Service><tds:Namespace>").append(s[1]).append("</tds:Namespace><tds:XAddr>http://")
						.append(host).append(s[0]).append("</tds:XAddr><tds:Capabilities><").append(s[2])
						.append(":Capabilities xmlns:").append(s[2]).append("=\"").append(s[1]).append("\"/></tds:Capabilities>")
						.append("<tds:Version><tt:Major>").append(s[1].contains("ver20") ? 2 : 1)
						.append("</tt:Major><tt:Minor>0</tt:Minor></tds:Version></tds:Service>");
			}
			b.append("</tds:GetServicesResponse>");
			break;
		case "GetDeviceInformation":
			b.append("<tds:GetDeviceInformationResponse>").append(el("tds:Manufacturer", dev.attr("manufacturer", "Stand-in")))
					.append(el("tds:Model", dev.attr("model", dev.name))).append(el("tds:FirmwareVersion", dev.attr("firmware", "1.0.0")))
					.append(el("tds:SerialNumber", dev.uuid())).append(el("tds:HardwareId", dev.name))
					.append("</tds:GetDeviceInformationResponse>");
			break;
		case "GetSystemDateAndTime": {
			SimpleDateFormat f = new SimpleDateFormat("yyyy,M,d,H,m,s", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			String[] t = f.format(new Date()).split(",");
			String dt = "<tt:Date><tt:Year>" + t[0] + "</tt:Year><tt:Month>" + t[1] + "</tt:Month><tt:Day>" + t[2]
					+ "</tt:Day></tt:Date><tt:Time><tt:Hour>" + t[3] + "</tt:Hour><tt:Minute>" + t[4] + "</tt:Minute><tt:Second>"
					+ t[5] + "</tt:Second></tt:Time>";
			b.append("<tds:GetSystemDateAndTimeResponse><tds:SystemDateAndTime><tt:DateTimeType>Manual</tt:DateTimeType>")
					.append("<tt:DaylightSavings>false</tt:DaylightSavings><tt:TimeZone><tt:TZ>UTC0</tt:TZ></tt:TimeZone>")
					.append("<tt:UTCDateTime>").append(dt).append("</tt:UTCDateTime><tt:LocalDateTime>").append(dt)
					.append("</tt:LocalDateTime></tds:SystemDateAndTime></tds:GetSystemDateAndTimeResponse>");
			break;
		}
		case "GetRelayOutputs":
			b.append("<").append(prefix).append(":GetRelayOutputsResponse>");
			for (int i = 1; i <= cam.dO; i++) {
				b.append("<").append(prefix).append(":RelayOutputs token=\"DO_").append(i).append("\"><tt:Properties><tt:Mode>Bistable</tt:Mode>")
						.append("<tt:DelayTime>PT0S</tt:DelayTime><tt:IdleState>open</tt:IdleState></tt:Properties></").append(prefix)
						.append(":RelayOutputs>");
			}
			b.append("</").append(prefix).append(":GetRelayOutputsResponse>");
			break;
		case "SetRelayOutputState": {
			int n = index(text(request, "RelayOutputToken"), "DO_");
			String state = text(request, "LogicalState");
			if (n < 1 || n > cam.dO || !(state.equals("active") || state.equals("inactive"))) {
				return soapFault(res, 500, "Receiver", "InvalidArgVal", "No such relay output or state");
			}
			if (!req.account.right("do")) {
				return soapFault(res, 500, "Sender", "NotAuthorized", "Operation not permitted");
			}
			dev.outputs.put(cam.id + ":" + n, state.equals("active") ? 1 : 0);
			dev.commands.add(cam.id + " SetRelayOutputState DO_" + n + " " + state);
			b.append("<tds:SetRelayOutputStateResponse/>");
			break;
		}
		case "GetProfiles":
			b.append("<trt:GetProfilesResponse>");
			for (int i = 1; i <= profiles(cam); i++) {
				b.append("<trt:Profiles token=\"Profile_").append(i).append("\" fixed=\"true\">").append(el("tt:Name", "Stream" + i))
						.append("<tt:VideoSourceConfiguration token=\"VideoSourceConfig_1\">").append(el("tt:Name", "VideoSource_1"))
						.append("<tt:UseCount>").append(profiles(cam)).append("</tt:UseCount><tt:SourceToken>VideoSource_1</tt:SourceToken>")
						.append("</tt:VideoSourceConfiguration></trt:Profiles>");
			}
			b.append("</trt:GetProfilesResponse>");
			break;
		case "GetStreamUri": {
			int n = index(text(request, "ProfileToken"), "Profile_");
			if (n < 1 || n > profiles(cam)) {
				return soapFault(res, 500, "Sender", "NoProfile", "No such profile");
			}
			b.append("<trt:GetStreamUriResponse><trt:MediaUri>")
					.append(el("tt:Uri", "rtsp://" + host + "/onvif/live?channel=" + cam.id + "&streamid=" + n))
					.append("<tt:InvalidAfterConnect>false</tt:InvalidAfterConnect><tt:InvalidAfterReboot>false</tt:InvalidAfterReboot>")
					.append("<tt:Timeout>PT0S</tt:Timeout></trt:MediaUri></trt:GetStreamUriResponse>");
			break;
		}
		case "GetNodes":
			b.append("<tptz:GetNodesResponse><tptz:PTZNode token=\"PTZNode_1\" FixedHomePosition=\"false\">").append(el("tt:Name", "PTZ"))
					.append("<tt:SupportedPTZSpaces><tt:ContinuousPanTiltVelocitySpace>")
					.append("<tt:URI>http://www.onvif.org/ver10/tptz/PanTiltSpaces/VelocityGenericSpace</tt:URI>")
					.append("<tt:XRange><tt:Min>-1</tt:Min><tt:Max>1</tt:Max></tt:XRange><tt:YRange><tt:Min>-1</tt:Min><tt:Max>1</tt:Max></tt:YRange>")
					.append("</tt:ContinuousPanTiltVelocitySpace><tt:ContinuousZoomVelocitySpace>")
					.append("<tt:URI>http://www.onvif.org/ver10/tptz/ZoomSpaces/VelocityGenericSpace</tt:URI>")
					.append("<tt:XRange><tt:Min>-1</tt:Min><tt:Max>1</tt:Max></tt:XRange></tt:ContinuousZoomVelocitySpace></tt:SupportedPTZSpaces>")
					.append("<tt:MaximumNumberOfPresets>").append(MAX_PRESETS).append("</tt:MaximumNumberOfPresets>")
					.append("<tt:HomeSupported>false</tt:HomeSupported></tptz:PTZNode></tptz:GetNodesResponse>");
			break;
		case "GetPresets": {
			if (!profile(request, cam)) {
				return soapFault(res, 500, "Sender", "NoProfile", "No such profile");
			}
			b.append("<tptz:GetPresetsResponse>");
			List<String> presets = cam.line.list("presets");
			for (int i = 0; i < presets.size(); i++) {
				b.append("<tptz:Preset token=\"").append(i + 1).append("\">").append(el("tt:Name", presets.get(i))).append("</tptz:Preset>");
			}
			b.append("</tptz:GetPresetsResponse>");
			break;
		}
		case "GetPresetTours": {
			if (!profile(request, cam)) {
				return soapFault(res, 500, "Sender", "NoProfile", "No such profile");
			}
			b.append("<tptz:GetPresetToursResponse>");
			List<String> tours = cam.line.list("tours");
			for (int i = 0; i < tours.size(); i++) {
				Object state = dev.state.get("onvif:tour:" + (i + 1));
				b.append("<tptz:PresetTour token=\"Tour_").append(i + 1).append("\">").append(el("tt:Name", tours.get(i)))
						.append("<tt:Status><tt:State>").append(state == null ? "Idle" : state).append("</tt:State></tt:Status>")
						.append("<tt:AutoStart>false</tt:AutoStart></tptz:PresetTour>");
			}
			b.append("</tptz:GetPresetToursResponse>");
			break;
		}
		case "GotoPreset": {
			int n = index(text(request, "PresetToken"), "");
			if (!profile(request, cam) || n < 1 || n > cam.line.list("presets").size()) {
				return soapFault(res, 500, "Sender", "NoToken", "No such preset");
			}
			dev.commands.add(cam.id + " GotoPreset " + n);
			b.append("<tptz:GotoPresetResponse/>");
			break;
		}
		case "OperatePresetTour": {
			int n = index(text(request, "PresetTourToken"), "Tour_");
			String operation = text(request, "Operation");
			if (!profile(request, cam) || n < 1 || n > cam.line.list("tours").size()
					|| !(operation.equals("Start") || operation.equals("Stop") || operation.equals("Pause"))) {
				return soapFault(res, 500, "Sender", "InvalidArgVal", "No such tour or operation");
			}
			dev.state.put("onvif:tour:" + n, operation.equals("Start") ? "Touring" : operation.equals("Pause") ? "Paused" : "Idle");
			dev.commands.add(cam.id + " OperatePresetTour Tour_" + n + " " + operation);
			b.append("<tptz:OperatePresetTourResponse/>");
			break;
		}
		case "ContinuousMove": {
			if (!profile(request, cam)) {
				return soapFault(res, 500, "Sender", "NoProfile", "No such profile");
			}
			Element pan = child(request, "PanTilt");
			Element zoom = child(request, "Zoom");
			dev.commands.add(cam.id + " ContinuousMove" + (pan == null ? "" : " PanTilt " + pan.getAttribute("x") + "," + pan.getAttribute("y"))
					+ (zoom == null ? "" : " Zoom " + zoom.getAttribute("x")));
			b.append("<tptz:ContinuousMoveResponse/>");
			break;
		}
		case "Stop":
			if (!profile(request, cam)) {
				return soapFault(res, 500, "Sender", "NoProfile", "No such profile");
			}
			dev.commands.add(cam.id + " Stop PanTilt=" + text(request, "PanTilt") + " Zoom=" + text(request, "Zoom"));
			b.append("<tptz:StopResponse/>");
			break;
		case "GetDigitalInputs":
			b.append("<tmd:GetDigitalInputsResponse>");
			for (int i = 1; i <= cam.di; i++) {
				b.append("<tmd:DigitalInputs token=\"DI_").append(i).append("\"><tt:IdleState>open</tt:IdleState></tmd:DigitalInputs>");
			}
			b.append("</tmd:GetDigitalInputsResponse>");
			break;
		case "GetAudioOutputs":
			b.append("<tmd:GetAudioOutputsResponse>").append(cam.audio ? el("tmd:Token", "AudioOutput_1") : "").append("</tmd:GetAudioOutputsResponse>");
			break;
		case "GetRecordings":
			b.append("<trc:GetRecordingsResponse>");
			if (!dev.world.recordings(dev, cam.id, 0, Long.MAX_VALUE).isEmpty()) {
				b.append("<trc:RecordingItem>").append(el("tt:RecordingToken", RECORDING_TOKEN)).append("<tt:Configuration><tt:Source>")
						.append(el("tt:SourceId", "VideoSource_1")).append(el("tt:Name", cam.name)).append(el("tt:Location", dev.name))
						.append(el("tt:Description", "")).append(el("tt:Address", "")).append("</tt:Source>").append(el("tt:Content", cam.name))
						.append("<tt:MaximumRetentionTime>PT0S</tt:MaximumRetentionTime></tt:Configuration><tt:Tracks><tt:Track>")
						.append(el("tt:TrackToken", "VideoTrack_1")).append("<tt:Configuration><tt:TrackType>Video</tt:TrackType>")
						.append(el("tt:Description", "")).append("</tt:Configuration></tt:Track></tt:Tracks></trc:RecordingItem>");
			}
			b.append("</trc:GetRecordingsResponse>");
			break;
		case "GetRecordingInformation": {
			List<World.Recording> recs = recordings(request, dev, cam);
			if (recs == null) {
				return soapFault(res, 500, "Sender", "NoRecording", "No such recording");
			}
			long now = System.currentTimeMillis();
			World.Recording last = recs.get(recs.size() - 1);
			b.append("<tse:GetRecordingInformationResponse><tse:RecordingInformation>").append(el("tt:RecordingToken", RECORDING_TOKEN))
					.append("<tt:Source>").append(el("tt:SourceId", "VideoSource_1")).append(el("tt:Name", cam.name))
					.append(el("tt:Location", dev.name)).append(el("tt:Description", "")).append(el("tt:Address", "")).append("</tt:Source>")
					.append(el("tt:EarliestRecording", iso(recs.get(0).start))).append(el("tt:LatestRecording", iso(last.end)))
					.append(el("tt:Content", cam.name)).append("<tt:Track>").append(el("tt:TrackToken", "VideoTrack_1"))
					.append("<tt:TrackType>Video</tt:TrackType>").append(el("tt:Description", ""))
					.append(el("tt:DataFrom", iso(recs.get(0).start))).append(el("tt:DataTo", iso(last.end))).append("</tt:Track>")
					.append(el("tt:RecordingStatus", last.end >= now - 1000 && last.start <= now ? "Recording" : "Stopped"))
					.append("</tse:RecordingInformation></tse:GetRecordingInformationResponse>");
			break;
		}
		case "FindEvents": {
			long start = time(text(request, "StartPoint"));
			String endText = text(request, "EndPoint");
			long end = endText.isEmpty() ? System.currentTimeMillis() : time(endText);
			String included = text(request, "IncludedRecordings");
			if (start < 0 || end < 0 || !(included.isEmpty() || included.equals(RECORDING_TOKEN))) {
				return soapFault(res, 500, "Sender", "InvalidArgVal", "Bad search");
			}
			Search s = new Search();
			long from = Math.min(start, end);
			long to = Math.max(start, end);
			for (World.Recording r : dev.world.recordings(dev, cam.id, from, to)) {
				if (r.start >= from) {
					s.results.add(new String[] { iso(r.start), "true" });
				}
				if (r.end <= to && r.end < System.currentTimeMillis() - 1000) {
					s.results.add(new String[] { iso(r.end), "false" });
				}
			}
			if (start > end) {
				java.util.Collections.reverse(s.results);
			}
			int id = ((AtomicInteger) dev.state.computeIfAbsent("onvif:searches", k -> new AtomicInteger())).incrementAndGet();
			dev.state.put("onvif:search:SearchToken_" + id, s);
			b.append("<tse:FindEventsResponse>").append(el("tse:SearchToken", "SearchToken_" + id)).append("</tse:FindEventsResponse>");
			break;
		}
		case "GetEventSearchResults": {
			Object o = dev.state.get("onvif:search:" + text(request, "SearchToken"));
			if (!(o instanceof Search)) {
				return soapFault(res, 500, "Sender", "InvalidToken", "No such search");
			}
			Search s = (Search) o;
			int max = Math.max(1, number(text(request, "MaxResults"), 50));
			b.append("<tse:GetEventSearchResultsResponse><tse:ResultList>");
			StringBuilder results = new StringBuilder();
			synchronized (s) {
				int until = Math.min(s.results.size(), s.next + max);
				for (; s.next < until; s.next++) {
					String[] r = s.results.get(s.next);
					results.append("<tt:Result>").append(el("tt:RecordingToken", RECORDING_TOKEN)).append(el("tt:TrackToken", "VideoTrack_1"))
							.append(el("tt:Time", r[0])).append("<tt:Event><wsnt:Topic Dialect=\"http://www.onvif.org/ver10/tev/topicExpression/ConcreteSet\">")
							.append("tns1:RecordingHistory/Track/State</wsnt:Topic><wsnt:Message><tt:Message UtcTime=\"").append(r[0])
							.append("\"><tt:Source><tt:SimpleItem Name=\"RecordingToken\" Value=\"").append(RECORDING_TOKEN)
							.append("\"/></tt:Source><tt:Data><tt:SimpleItem Name=\"IsRecording\" Value=\"").append(r[1])
							.append("\"/></tt:Data></tt:Message></wsnt:Message></tt:Event><tt:StartStateEvent>false</tt:StartStateEvent></tt:Result>");
				}
				b.append(el("tt:SearchState", s.next >= s.results.size() ? "Completed" : "Searching"));
			}
			b.append(results).append("</tse:ResultList></tse:GetEventSearchResultsResponse>");
			break;
		}
		case "GetReplayUri":
			if (recordings(request, dev, cam) == null) {
				return soapFault(res, 500, "Sender", "NoRecording", "No such recording");
			}
			b.append("<trp:GetReplayUriResponse>").append(el("trp:Uri", "rtsp://" + host + "/onvif/replay?channel=" + cam.id))
					.append("</trp:GetReplayUriResponse>");
			break;
		case "CreatePullPointSubscription": {
			long now = System.currentTimeMillis();
			long life = duration(text(request, "InitialTerminationTime"), now);
			Subscription s = new Subscription();
			s.termination = now + life;
			s.lastPull = now;
			int id = ((AtomicInteger) dev.state.computeIfAbsent("onvif:subscriptions", k -> new AtomicInteger())).incrementAndGet();
			dev.state.put("onvif:subscription:" + id, s);
			b.append("<tev:CreatePullPointSubscriptionResponse><tev:SubscriptionReference>")
					.append(el("wsa:Address", "http://" + host + SUBSCRIPTION + "?Idx=" + id)).append("</tev:SubscriptionReference>")
					.append(el("wsnt:CurrentTime", iso(now))).append(el("wsnt:TerminationTime", iso(s.termination)))
					.append("</tev:CreatePullPointSubscriptionResponse>");
			break;
		}
		case "PullMessages":
		case "Renew":
		case "Unsubscribe":
		case "SetSynchronizationPoint": {
			String key = "onvif:subscription:" + req.param("Idx", "");
			Object o = dev.state.get(key);
			long now = System.currentTimeMillis();
			if (!(o instanceof Subscription) || ((Subscription) o).termination < now) {
				dev.state.remove(key);
				return soapFault(res, 500, "Receiver", "InvalidArgVal", "No such subscription");
			}
			Subscription s = (Subscription) o;
			if (op.equals("Unsubscribe")) {
				dev.state.remove(key);
				b.append("<wsnt:UnsubscribeResponse/>");
			} else if (op.equals("Renew")) {
				s.termination = now + duration(text(request, "TerminationTime"), now);
				b.append("<wsnt:RenewResponse>").append(el("wsnt:TerminationTime", iso(s.termination)))
						.append(el("wsnt:CurrentTime", iso(now))).append("</wsnt:RenewResponse>");
			} else if (op.equals("SetSynchronizationPoint")) {
				s.sync = true;
				b.append("<tev:SetSynchronizationPointResponse/>");
			} else {
				String messages = pull(dev, cam, s, Math.min(duration(text(request, "Timeout"), now), MAX_PULL_WAIT),
						Math.max(1, number(text(request, "MessageLimit"), 100)));
				if (messages == null) {
					return true;
				}
				now = System.currentTimeMillis();
				b.append("<tev:PullMessagesResponse>").append(el("tev:CurrentTime", iso(now)))
						.append(el("tev:TerminationTime", iso(s.termination))).append(messages).append("</tev:PullMessagesResponse>");
			}
			break;
		}
		default:
			return soapFault(res, 500, "Receiver", "ActionNotSupported", op);
		}
		res.status(200).bytes("application/soap+xml; charset=utf-8", envelope(b.toString()).getBytes(StandardCharsets.UTF_8));
		return true;
	}

	/**
	 * The notification messages since the last pull (the current states first after a
	 * synchronization point), waiting up to wait ms for one; null when the server stops meanwhile.
	 */
	private static String pull(World.Device dev, World.Camera cam, Subscription s, long wait, int limit) {
		long deadline = System.currentTimeMillis() + wait;
		while (true) {
			long now = System.currentTimeMillis();
			StringBuilder out = new StringBuilder();
			int count = 0;
			synchronized (s) {
				if (s.sync) {
					for (int i = 1; i <= cam.di; i++) {
						out.append(message("tns1:Device/Trigger/DigitalInput", now, "Initialized", "InputToken", "DI_" + i,
								"LogicalState", String.valueOf(diState(dev, cam, i, now))));
					}
					out.append(motion(now, "Initialized", motionOn(dev, cam, now)));
					s.sync = false;
					count = cam.di + 1;
				}
				long from = s.lastPull;
				List<long[]> changes = new ArrayList<>();
				for (World.Ev e : dev.world.events(dev, from - EVENT_LENGTH, now)) {
					if (!cam.id.equals(e.cam)) {
						continue;
					}
					if (e.kind.equals("di") && e.time >= from) {
						int port = e.port == null ? 1 : number(e.port, 1);
						if (port <= cam.di && count < limit) {
							out.append(message("tns1:Device/Trigger/DigitalInput", e.time, "Changed", "InputToken", "DI_" + port,
									"LogicalState", String.valueOf(e.active.equals("on"))));
							count++;
						}
					} else if (e.kind.equals("motion") || e.kind.equals("sound")) {
						if (e.time >= from) {
							changes.add(new long[] { e.time, e.kind.equals("motion") ? 1 : 2, 1 });
						}
						if (e.time + EVENT_LENGTH >= from && e.time + EVENT_LENGTH < now) {
							changes.add(new long[] { e.time + EVENT_LENGTH, e.kind.equals("motion") ? 1 : 2, 0 });
						}
					}
				}
				changes.sort((x, y) -> Long.compare(x[0], y[0]));
				for (long[] c : changes) {
					if (count >= limit) {
						break;
					}
					out.append(c[1] == 1 ? motion(c[0], "Changed", c[2] == 1)
							: message("tns1:AudioAnalytics/Audio/DetectedSound", c[0], "Changed", "AudioSourceConfigurationToken",
									"AudioSource_1", "isSoundDetected", String.valueOf(c[2] == 1)));
					count++;
				}
				if (count > 0 || now >= deadline) {
					s.lastPull = now;
					return out.toString();
				}
			}
			try {
				Thread.sleep(Math.min(200, Math.max(1, deadline - now)));
			} catch (InterruptedException e) {
				return null;
			}
		}
	}

	private static String motion(long time, String operation, boolean on) {
		return message("tns1:RuleEngine/CellMotionDetector/Motion", time, operation, "VideoSourceConfigurationToken", "VideoSourceConfig_1",
				"IsMotion", String.valueOf(on));
	}

	private static String message(String topic, long time, String operation, String sourceName, String sourceValue, String dataName,
			String dataValue) {
		return "<wsnt:NotificationMessage><wsnt:Topic Dialect=\"http://www.onvif.org/ver10/tev/topicExpression/ConcreteSet\">" + topic
				+ "</wsnt:Topic><wsnt:Message><tt:Message UtcTime=\"" + iso(time) + "\" PropertyOperation=\"" + operation
				+ "\"><tt:Source><tt:SimpleItem Name=\"" + sourceName + "\" Value=\"" + sourceValue + "\"/></tt:Source><tt:Data>"
				+ "<tt:SimpleItem Name=\"" + dataName + "\" Value=\"" + dataValue + "\"/></tt:Data></tt:Message></wsnt:Message>"
				+ "</wsnt:NotificationMessage>";
	}

	/** A DI's state: that of its last di event. */
	private static boolean diState(World.Device dev, World.Camera cam, int port, long now) {
		boolean on = false;
		for (World.Ev e : dev.world.events(dev, 0, now + 1)) {
			if (cam.id.equals(e.cam) && e.kind.equals("di") && (e.port == null ? 1 : number(e.port, 1)) == port) {
				on = e.active.equals("on");
			}
		}
		return on;
	}

	private static boolean motionOn(World.Device dev, World.Camera cam, long now) {
		for (World.Ev e : dev.world.events(dev, now - EVENT_LENGTH, now + 1)) {
			if (cam.id.equals(e.cam) && e.kind.equals("motion")) {
				return true;
			}
		}
		return false;
	}

	private static int profiles(World.Camera cam) {
		return Math.max(1, cam.line.getInt("streams", 2));
	}

	private static boolean profile(Element request, World.Camera cam) {
		int n = index(text(request, "ProfileToken"), "Profile_");
		return n >= 1 && n <= profiles(cam);
	}

	/** The camera's recordings when the request names its recording, else null. */
	private static List<World.Recording> recordings(Element request, World.Device dev, World.Camera cam) {
		List<World.Recording> recs = dev.world.recordings(dev, cam.id, 0, Long.MAX_VALUE);
		return recs.isEmpty() || !RECORDING_TOKEN.equals(text(request, "RecordingToken")) ? null : recs;
	}

	/** The SOAP operation of a request to one of the service paths, or null. */
	private static String operation(Req req) {
		if (service(req.path) == null || !req.method.equals("POST")) {
			return null;
		}
		Matcher m = Pattern.compile("<(?:[\\w.-]+:)?Body[^>]*>\\s*<(?:[\\w.-]+:)?([\\w.-]+)").matcher(req.bodyText());
		return m.find() ? m.group(1) : null;
	}

	private static String[] service(String path) {
		for (String[] s : SERVICES) {
			if (s[0].equals(path)) {
				return s;
			}
		}
		return null;
	}

	/** The account of a valid WS-Security UsernameToken in the header, or null. */
	private static World.Account usernameToken(Document doc, World.Device dev) {
		NodeList tokens = doc.getElementsByTagNameNS("*", "UsernameToken");
		if (tokens.getLength() == 0) {
			return null;
		}
		Element token = (Element) tokens.item(0);
		World.Account a = dev.account(text(token, "Username"));
		Element password = child(token, "Password");
		if (a == null || password == null) {
			return null;
		}
		String given = password.getTextContent().trim();
		if (password.getAttribute("Type").endsWith("#PasswordText")) {
			return given.equals(a.password) ? a : null;
		}
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(Base64.getDecoder().decode(text(token, "Nonce")));
			sha1.update(text(token, "Created").getBytes(StandardCharsets.UTF_8));
			sha1.update(a.password.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(sha1.digest()).equals(given) ? a : null;
		} catch (NoSuchAlgorithmException | IllegalArgumentException e) {
			return null;
		}
	}

	private static Document parse(byte[] body) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		} catch (Exception e) {
			return null;
		}
	}

	/** The first element inside the SOAP Body. */
	private static Element request(Document doc) {
		NodeList bodies = doc.getElementsByTagNameNS(SOAP, "Body");
		if (bodies.getLength() == 0) {
			return null;
		}
		for (Node n = bodies.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return (Element) n;
			}
		}
		return null;
	}

	private static Element child(Element parent, String localName) {
		NodeList l = parent.getElementsByTagNameNS("*", localName);
		return l.getLength() == 0 ? null : (Element) l.item(0);
	}

	/** The trimmed text of the first descendant with this local name, "" when absent. */
	private static String text(Element parent, String localName) {
		Element e = child(parent, localName);
		return e == null ? "" : e.getTextContent().trim();
	}

	/** n of a token "PREFIXn", or -1. */
	private static int index(String token, String prefix) {
		return token.startsWith(prefix) ? number(token.substring(prefix.length()), -1) : -1;
	}

	private static int number(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private static String el(String name, String text) {
		return "<" + name + ">" + Xml.esc(text) + "</" + name + ">";
	}

	static String iso(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	/** An xs:dateTime in ms, or -1. */
	private static long time(String text) {
		try {
			return java.time.OffsetDateTime.parse(text).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			try {
				return java.time.Instant.parse(text).toEpochMilli();
			} catch (RuntimeException e2) {
				return -1;
			}
		}
	}

	/** An xs:duration (PnDTnHnMnS) or an absolute xs:dateTime, as ms from now; 60 s when absent or bad. */
	private static long duration(String text, long now) {
		if (text.startsWith("P")) {
			try {
				return java.time.Duration.parse(text).toMillis();
			} catch (RuntimeException e) {
				return 60_000;
			}
		}
		long t = time(text);
		return t < 0 ? 60_000 : Math.max(0, t - now);
	}

	private static final Map<String, String> PREFIXES = new LinkedHashMap<>();

	static {
		PREFIXES.put("env", SOAP);
		PREFIXES.put("tds", DEVICE);
		PREFIXES.put("trt", MEDIA);
		PREFIXES.put("tptz", PTZ);
		PREFIXES.put("tmd", DEVICE_IO);
		PREFIXES.put("trc", RECORDING);
		PREFIXES.put("tse", SEARCH);
		PREFIXES.put("trp", REPLAY);
		PREFIXES.put("tev", EVENTS);
		PREFIXES.put("tt", SCHEMA);
		PREFIXES.put("wsnt", WSNT);
		PREFIXES.put("wsa", WSA);
		PREFIXES.put("tns1", TNS1);
		PREFIXES.put("ter", TER);
	}

	private static String envelope(String body) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><env:Envelope");
		for (Map.Entry<String, String> p : PREFIXES.entrySet()) {
			sb.append(" xmlns:").append(p.getKey()).append("=\"").append(p.getValue()).append('"');
		}
		return sb.append("><env:Body>").append(body).append("</env:Body></env:Envelope>").toString();
	}

	private static String fault(String code, String subcode, String reason) {
		return envelope("<env:Fault><env:Code><env:Value>env:" + code + "</env:Value><env:Subcode><env:Value>ter:" + subcode
				+ "</env:Value></env:Subcode></env:Code><env:Reason><env:Text xml:lang=\"en\">" + Xml.esc(reason)
				+ "</env:Text></env:Reason></env:Fault>");
	}

	private static boolean soapFault(Res res, int status, String code, String subcode, String reason) {
		res.status(status).bytes("application/soap+xml; charset=utf-8", fault(code, subcode, reason).getBytes(StandardCharsets.UTF_8));
		return true;
	}
}
