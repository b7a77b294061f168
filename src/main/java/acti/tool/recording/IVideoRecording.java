package acti.tool.recording;

/**
 * A phone-camera recorder that feeds a push-video transfer.
 */
public interface IVideoRecording {

	void startPreview();

	void stopPreview();

	void startRecording();

	void stopRecording();
}
