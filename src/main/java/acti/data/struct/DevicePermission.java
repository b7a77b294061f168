/*
 * Holds one user's permission flags on a device for live view, manual recording, PTZ, digital
 * output, audio sending, playback and video export. Each getter returns its stored flag unchanged.
 */
package acti.data.struct;

public class DevicePermission {
	/**
	 * Every flag starts false, so a fresh instance grants nothing. Any permission whose setter is
	 * never called keeps reporting false.
	 */
	private boolean live = false;
	private boolean liveManaulRecord = false;
	private boolean livePTZ = false;
	private boolean liveSendDO = false;
	private boolean playback = false;
	private boolean liveSendAudio = false;
	private boolean playbackExportVideo = false;

	public void setLive(boolean live) {
		this.live = live;
	}

	public boolean getLive() {
		return live;
	}

	public void setLiveManaulRecord(boolean liveManaulRecord) {
		this.liveManaulRecord = liveManaulRecord;
	}

	public boolean getLiveManaulRecord() {
		return liveManaulRecord;
	}

	public void setLivePTZ(boolean livePTZ) {
		this.livePTZ = livePTZ;
	}

	public boolean getLivePTZ() {
		return livePTZ;
	}

	public void setLiveSendDO(boolean liveSendDO) {
		this.liveSendDO = liveSendDO;
	}

	public boolean getLiveSendDO() {
		return liveSendDO;
	}

	public void setPlayback(boolean playback) {
		this.playback = playback;
	}

	public boolean getPlayback() {
		return playback;
	}
	
	public void setLiveSendAudio(boolean liveSendAudio){
		this.liveSendAudio = liveSendAudio;
	} 
	
	public boolean getLiveSendAudio(){
		return liveSendAudio;
	}
	
	public boolean isPlaybackExportVideo() {
		return playbackExportVideo;
	}

	public void setPlaybackExportVideo(boolean playbackExportVideo) {
		this.playbackExportVideo = playbackExportVideo;
	}
}
