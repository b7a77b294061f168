package acti.tool.listener;

public interface TransferStatusListener {
	void onTransferConnect();

	void onTransferDisconnect();

	void onTransferConnectionStatus(int status);

	void onTransferFinished(int result);
}
